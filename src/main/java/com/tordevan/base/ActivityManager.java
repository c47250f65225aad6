package com.tordevan.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the activities that register themselves, so that another screen can close them by class
 * (e.g. the login dialog activity after a login).
 */
public class ActivityManager {
	private static ActivityManager mInstance = null;
	private List<Activity> mActivities = new ArrayList<Activity>();

	public static synchronized ActivityManager getActivityUtil() {
		if (null == mInstance) {
			mInstance = new ActivityManager();
		}
		return mInstance;
	}

	public void add(Activity activity) {
		// activities closed meanwhile are dropped here
		Iterator<Activity> iter = mActivities.iterator();
		while (iter.hasNext()) {
			if (iter.next().isFinishing()) {
				iter.remove();
			}
		}
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	/** Finishes and forgets every registered activity of the class. */
	public void finish(Class<?> cls) {
		Iterator<Activity> iter = mActivities.iterator();
		while (iter.hasNext()) {
			Activity activity = iter.next();
			if (activity.getClass().equals(cls)) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
				iter.remove();
			}
		}
	}
}
