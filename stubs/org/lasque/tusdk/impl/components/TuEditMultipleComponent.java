// Stand-in for the TuSdk image SDK's multi-step image editor: no editing UI here, so showing it
// hands back the image (and its file and media entry) that it was given, unchanged.
package org.lasque.tusdk.impl.components;

import android.graphics.Bitmap;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

import java.io.File;

public class TuEditMultipleComponent extends TuSdkComponent {
    private TuEditMultipleComponentOption mOption;
    private final TuSdkResult mResult = new TuSdkResult();

    public TuEditMultipleComponent(TuSdkComponentDelegate delegate) {
        super(delegate);
    }

    public void setComponentOption(TuEditMultipleComponentOption option) {
        mOption = option;
    }

    public TuEditMultipleComponent setImage(Bitmap image) {
        mResult.image = image;
        return this;
    }

    public TuEditMultipleComponent setImageSqlInfo(TuSdkResult.ImageSqlInfo info) {
        mResult.imageSqlInfo = info;
        return this;
    }

    public TuEditMultipleComponent setTempFilePath(File file) {
        mResult.imageFile = file;
        return this;
    }

    @Override
    public void showComponent() {
        finish(mResult, null);
    }
}
