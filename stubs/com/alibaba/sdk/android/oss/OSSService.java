// Stand-in for the Aliyun OSS SDK's OSSService: a small local object store. Buckets are folders
// under the folder that the oss.dir setting names (else <app files dir>/oss, or java.io.tmpdir/oss
// before a context is set) and objects are files in them; the shop server's stand-in serves them
// from oss.dir at /img/<object key>. No Aliyun server is contacted, so the authentication settings
// are only kept.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.StsTokenGetter;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

import java.io.File;

public class OSSService {

    private Context mContext;
    private String mHostId;
    private AuthenticationType mAuthenticationType;
    private StsTokenGetter mStsTokenGetter;

    OSSService() {
    }

    public void setApplicationContext(Context context) {
        mContext = context;
    }

    public void setGlobalDefaultHostId(String hostId) {
        mHostId = hostId;
    }

    public void setAuthenticationType(AuthenticationType type) {
        mAuthenticationType = type;
    }

    public void setGlobalDefaultStsTokenGetter(StsTokenGetter getter) {
        mStsTokenGetter = getter;
    }

    public OSSBucket getOssBucket(String bucketName) {
        return new OSSBucket(bucketName);
    }

    public OSSFile getOssFile(OSSBucket bucket, String objectKey) {
        return new OSSFile(new File(new File(storageRoot(), bucket.getBucketName()), objectKey));
    }

    private File storageRoot() {
        if (System.getProperty("oss.dir") != null) {
            return new File(System.getProperty("oss.dir"));
        }
        File base = mContext != null ? mContext.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "oss");
    }
}
