package com.tordevan.base;

import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedList;

/**
 * The ids of the push notifications shown, oldest first. Only the latest
 * JPushUtils.MAX_NOTIFICATION_NUM stay in the notification bar; an older one is taken out.
 */
public class JPushNotificationQueue {
	private static JPushNotificationQueue mInstance = null;
	private LinkedList<Integer> mIds = new LinkedList<Integer>();

	public static synchronized JPushNotificationQueue getInstance() {
		if (null == mInstance) {
			mInstance = new JPushNotificationQueue();
		}
		return mInstance;
	}

	public synchronized void put(Context context, int notificationId) {
		mIds.addLast(Integer.valueOf(notificationId));
		while (mIds.size() > JPushUtils.MAX_NOTIFICATION_NUM) {
			int oldestId = mIds.removeFirst().intValue();
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null != manager) {
				manager.cancel(oldestId);
			}
		}
	}

	/** Forgets a notification the user has opened. */
	public synchronized void remove(int notificationId) {
		mIds.remove(Integer.valueOf(notificationId));
	}
}
