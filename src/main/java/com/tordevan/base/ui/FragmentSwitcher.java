package com.tordevan.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.tordevan.MainActivity;
import com.tordevan.R;
import com.tordevan.base.CrashHandler;
import com.tordevan.base.Debuger;

import java.util.List;

/**
 * The app's navigation. A push stores the fragment as the next fragment and starts the host
 * activity; the ModuleActivity that starts reads it with getNextFragment and shows it with
 * initFragment. The next fragment is kept until it is replaced or cleared with
 * setNextFragment(null).
 */
public class FragmentSwitcher {

	private static FragmentSwitcher mInstance = null;

	private Fragment mNextFragment = null;

	private FragmentSwitcher() {
	}

	public static FragmentSwitcher getInstance() {
		if (mInstance == null) {
			mInstance = new FragmentSwitcher();
		}
		return mInstance;
	}

	public Fragment getNextFragment() {
		return mNextFragment;
	}

	public void setNextFragment(Fragment fragment) {
		mNextFragment = fragment;
	}

	/**
	 * Shows the fragment in the activity's fragment area (activity_skeleton's fragmentLayout),
	 * replacing the one shown there.
	 */
	public void initFragment(FragmentActivity activity, Fragment fragment) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentLayout, fragment);
		transaction.commit();

		if (activity instanceof ModuleActivity) {
			((ModuleActivity) activity).mFragment = fragment;
		}
	}

	/**
	 * Opens the fragment in MainActivity; CLEAR_TOP returns to the MainActivity of the task.
	 */
	public void pushFragmentInMainActivity(Context context, Fragment fragment) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pushFragmentInNewActivity(context, fragment, intent);
	}

	/**
	 * Opens the fragment in a new ModuleActivity.
	 */
	public void pushFragmentInNewActivity(Context context, Fragment fragment) {
		pushFragmentInNewActivity(context, fragment, ModuleActivity.class);
	}

	/**
	 * Opens the fragment in a new activity of the given class (a ModuleActivity subclass).
	 */
	public void pushFragmentInNewActivity(Context context, Fragment fragment, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);
		pushFragmentInNewActivity(context, fragment, intent);
	}

	/**
	 * Opens the fragment in the activity that the intent names; its extras reach the fragment
	 * through getActivity().getIntent(). Without a fragment nothing is started.
	 */
	public void pushFragmentInNewActivity(Context context, Fragment fragment, Intent intent) {
		if (fragment == null) {
			return;
		}
		mNextFragment = fragment;
		// Started from the application context, the activity needs a task of its own.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Debuger.printfLog("FragmentSwitcher push: " + fragment);
		context.startActivity(intent);
	}

	/**
	 * Replaces the fragment of the topmost activity (the last one CrashHandler has recorded) in
	 * place.
	 */
	public void pushReplaceFragment(Fragment fragment) {
		List<Activity> activities = CrashHandler.getInstance().getActivities();
		if (activities == null) {
			return;
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (activity instanceof FragmentActivity && !activity.isFinishing()) {
				initFragment((FragmentActivity) activity, fragment);
				return;
			}
		}
	}
}
