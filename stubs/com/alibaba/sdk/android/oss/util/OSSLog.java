// Stand-in for the Aliyun OSS SDK's OSSLog: switches the SDK's logging on.
package com.alibaba.sdk.android.oss.util;

public class OSSLog {
    private static boolean sEnabled;

    public static void enableLog() {
        sEnabled = true;
    }
}
