// Stand-in for the Aliyun OSS SDK's OSSBucket: a named bucket (a folder of the local store).
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.model.AccessControlList;

public class OSSBucket {
    private final String mBucketName;
    private AccessControlList mAcl;
    private String mCdnHostId;

    public OSSBucket(String bucketName) {
        mBucketName = bucketName;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public void setBucketACL(AccessControlList acl) {
        mAcl = acl;
    }

    public void setCdnAccelerateHostId(String hostId) {
        mCdnHostId = hostId;
    }
}
