package com.aliupload.upload;

/**
 * Temporary (STS) credentials for uploading to OSS, as handed out by the app's server.
 * expiration is in seconds since the epoch.
 */
public class FederationToken {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private long expiration;

    public FederationToken(String accessKeyId, String accessKeySecret, String securityToken, long expiration) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.expiration = expiration;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public long getExpiration() {
        return expiration;
    }
}
