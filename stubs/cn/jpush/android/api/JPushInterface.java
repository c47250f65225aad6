// Stand-in for the JPush SDK's JPushInterface: there is no push service here, so nothing is
// registered, no message arrives, and alias/tag requests report that the service is unavailable.
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.Set;

public class JPushInterface {

    /** Bundle keys under which a push carries its message, extra JSON and notification id. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

    /** Broadcast actions of the push service: a notification arrived, or the user opened one. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /** Result code given to TagAliasCallback: the push service is not present on this device. */
    public static final int ERROR_SERVICE_UNAVAILABLE = 6001;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (callback != null) {
            callback.gotResult(ERROR_SERVICE_UNAVAILABLE, alias, tags);
        }
    }

    /** Without the service no notification is posted. */
    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
    }
}
