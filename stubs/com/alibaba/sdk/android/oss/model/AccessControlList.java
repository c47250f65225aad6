// Stand-in for the Aliyun OSS SDK's AccessControlList: who may read a bucket.
package com.alibaba.sdk.android.oss.model;

public enum AccessControlList {
    PUBLIC_READ
}
