// Stand-in for the Aliyun OSS SDK's OSSException: a failed storage operation.
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {
    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
