// Stand-in for the Aliyun OSS SDK's StsTokenGetter: supplies STS credentials on request.
package com.alibaba.sdk.android.oss.model;

public interface StsTokenGetter {
    OSSFederationToken getFederationToken();
}
