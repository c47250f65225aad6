// Stand-in for the Aliyun OSS SDK's AuthenticationType: how requests would be signed.
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
    FEDERATION_TOKEN
}
