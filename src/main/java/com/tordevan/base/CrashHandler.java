/*
 * Process-wide uncaught-exception handler kept as a singleton. init stores the context and creates
 * the activity list used by addActivity and removeActivity. It installs the handler only when
 * debug mode is off. On a crash it logs the error and schedules MainActivity to relaunch unless
 * FragmentSwitcher's next fragment is the home fragment. It then finishes every recorded activity
 * and kills the process.
 */
package com.tordevan.base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.tordevan.MainActivity;
import com.tordevan.VarietyHomeFragment;
import com.tordevan.base.ui.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private List<Activity> acts;
	private static CrashHandler INSTANCE;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	/**
	 * init must run first, because it creates the list this adds to.
	 */
	public void addActivity(Activity act) {
		acts.add(act);
	}

	public void removeActivity(Activity act) {
		acts.remove(act);
	}

	public void init(Context context) {
		this.context = context;
		acts = new ArrayList<Activity>();

		if (!Debuger.getDebugMode()) {
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashHandler", "Uncaught exception in thread " + thread.getName(), ex);
		// A null fragment skips both the log line and the relaunch.
		Fragment currentActivity = FragmentSwitcher.getInstance().getNextFragment();
		if (currentActivity != null) {
			Debuger.printfError("程序异常退" + currentActivity.getClass().getName());
		}
		// 崩溃时不在首页，则10ms后重新启动应用
		if (currentActivity != null && !(currentActivity instanceof VarietyHomeFragment)) {
			Intent intent = new Intent(context, MainActivity.class);
			PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The alarm is set 10 ms ahead on the wall clock, so it fires after exitSystem has
			// ended this process.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, restartIntent);
		}
		exitSystem();
	}

	/**
	 * 退出应用：结束已记录的Activity并结束进程
	 */
	public void exitSystem() {
		if (acts != null) {
			for (Activity act : acts) {
				act.finish();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public List<Activity> getActivities() {
		return acts;
	}
}
