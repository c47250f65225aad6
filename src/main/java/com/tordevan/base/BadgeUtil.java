/*
 * Keeps the app's launcher icon badge in step with a count. sendBadgeNumber raises a negative
 * count to zero, finds the app's launch activity and broadcasts the package, class and count.
 * resetBadgeNumber sends zero to clear the badge.
 */
package com.tordevan.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The unread count on the launcher icon, sent as the badge broadcast that launchers supporting
 * badges listen for.
 */
public class BadgeUtil {
	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	public static void sendBadgeNumber(Context context, int number) {
		if (null == context) {
			return;
		}
		if (number < 0) {
			number = 0;
		}
		// With no launch intent there is no activity to name, so nothing is sent.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (null == launchIntent) {
			return;
		}
		ComponentName launcher = launchIntent.getComponent();
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", number);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		// An empty class name is sent when the launch intent has no component.
		intent.putExtra("badge_count_class_name", (null != launcher) ? launcher.getClassName() : "");
		context.sendBroadcast(intent);
	}

	public static void resetBadgeNumber(Context context) {
		sendBadgeNumber(context, 0);
	}
}
