package com.tordevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.tordevan.base.JPushUtils;

/**
 * Receives the push service's broadcasts: an arrived notification is reposted as a local one, an
 * opened one opens its target (JPushUtils).
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			JPushUtils.onNotificationReceiver(context, intent.getExtras());
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			JPushUtils.onNotificationOpen(context, intent.getExtras());
		}
	}
}
