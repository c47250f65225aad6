// Stand-in for the TuSdk image SDK's TuSdkResult: what a component hands back.
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

import java.io.File;

public class TuSdkResult {
    public Bitmap image;
    public File imageFile;
    public ImageSqlInfo imageSqlInfo;

    /** The media-store entry of a saved image. */
    public static class ImageSqlInfo {
        public String path;
    }
}
