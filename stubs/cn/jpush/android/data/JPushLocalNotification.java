// Stand-in for the JPush SDK's JPushLocalNotification: holds the fields of a local notification.
package cn.jpush.android.data;

public class JPushLocalNotification {
    private int builderId;
    private long notificationId;
    private String content;
    private String extras;

    public void setBuilderId(int builderId) {
        this.builderId = builderId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
