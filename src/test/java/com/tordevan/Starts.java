package com.tordevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.video.VideoMainActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a start: the app as its users start it, under Robolectric. */
public final class Starts {
	/** Nothing listens here: the shop server's calls end in the app's own network-error handling. */
	public static final String NO_SERVER = "http://127.0.0.1:9/";

	private Starts() {
	}

	/** Launches "release", "debug" (a debuggable app) or "video" and runs past the startup page. */
	public static Activity launch(String start) {
		return launch(start, NO_SERVER);
	}

	/** As launch(start), with the debug build's server setting pointing at the given server. */
	public static Activity launch(String start, String server) {
		Activity activity = create(start, server);
		for (int t = 0; t < 40 && isStartup(activity); t++) {
			run(100);
		}
		run(300);
		return activity;
	}

	/**
	 * Creates the start's launcher activity as a fresh process would, with the debug build's
	 * server setting (the ip dialog's) pointing at the given server on this machine.
	 */
	public static Activity create(String start, String server) {
		return Robolectric.buildActivity(prepare(start, server)).setup().get();
	}

	/** Sets up a fresh process's state for the start and returns its launcher activity. */
	public static Class<? extends Activity> prepare(String start, String server) {
		GlobalInfo.DomainName = server;
		GlobalInfo.LoginDomainName = server;
		GlobalInfo.getInstance().setGlobalInitedStatus(false);
		GlobalInfo.getInstance().setStartupState(true);
		FragmentSwitcher.getInstance().setNextFragment(null);
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		if ("debug".equals(start)) {
			info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		} else {
			info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
		return "video".equals(start) ? VideoMainActivity.class : MainActivity.class;
	}

	private static boolean isStartup(Activity activity) {
		String name = String.valueOf(((ModuleActivity) activity).getFragment());
		return name.startsWith("StartupFragment");
	}

	/**
	 * Creates the activity that the given one started last (as the system would), runs the main
	 * looper and returns it; null when none was started.
	 */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			run(300);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks a view and returns the activity that the click started, or null. */
	public static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		run(200);
		return next(activity);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The fragment that a ModuleActivity shows. */
	public static Object fragment(Activity activity) {
		return ((ModuleActivity) activity).getFragment();
	}

	/** Runs the main looper for the given time, letting replies from network threads arrive. */
	public static void run(long millis) {
		for (long t = 0; t < millis; t += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
	}

	/** The texts of the text views that are shown. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	public static void writePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
