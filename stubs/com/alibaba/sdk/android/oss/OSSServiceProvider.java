// Stand-in for the Aliyun OSS SDK's OSSServiceProvider: hands out the one OSSService, which keeps
// uploaded objects in a folder on this machine (see OSSService).
package com.alibaba.sdk.android.oss;

public class OSSServiceProvider {

    private static final OSSService sService = new OSSService();

    public static OSSService getService() {
        return sService;
    }
}
