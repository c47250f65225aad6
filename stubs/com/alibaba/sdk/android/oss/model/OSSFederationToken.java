// Stand-in for the Aliyun OSS SDK's OSSFederationToken: STS credentials and their expiry time.
package com.alibaba.sdk.android.oss.model;

public class OSSFederationToken {
    private final String mTempAk;
    private final String mTempSk;
    private final String mSecurityToken;
    private final long mExpiration;

    public OSSFederationToken(String tempAk, String tempSk, String securityToken, long expiration) {
        mTempAk = tempAk;
        mTempSk = tempSk;
        mSecurityToken = securityToken;
        mExpiration = expiration;
    }
}
