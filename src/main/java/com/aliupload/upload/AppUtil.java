package com.aliupload.upload;

import com.alibaba.sdk.android.oss.OSSService;

/**
 * Upload settings shared by the app: TordevanApp fills them at start-up and UploadRequest uses the
 * service.
 */
public class AppUtil {
    public static String bucketName;
    public static String endPoint;
    public static OSSService ossService;
}
