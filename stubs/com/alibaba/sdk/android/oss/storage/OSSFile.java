// Stand-in for the Aliyun OSS SDK's OSSFile: an object of the local store. upload() copies the
// chosen file's bytes to the object's file on this machine; getResourceURL() gives its file: URL.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSSFile {
    private final File mTarget;
    private File mSource;
    private String mContentType;

    public OSSFile(File target) {
        mTarget = target;
    }

    public void setUploadFilePath(String filePath, String contentType) throws FileNotFoundException {
        File source = new File(filePath);
        if (!source.isFile()) {
            throw new FileNotFoundException(filePath);
        }
        mSource = source;
        // The content type is stored but never used here, because nothing is sent to a server; the
        // real SDK sends it with the object as its Content-Type.
        mContentType = contentType;
    }

    public void upload() throws OSSException {
        InputStream in = null;
        OutputStream out = null;
        try {
            mTarget.getParentFile().mkdirs();
            in = new FileInputStream(mSource);
            out = new FileOutputStream(mTarget);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new OSSException("upload to " + mTarget + " failed", e);
        } finally {
            close(in);
            close(out);
        }
    }

    public String getResourceURL() {
        return mTarget.toURI().toString();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
