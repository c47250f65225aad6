// Stand-in for the TuSdk image SDK's common step options: where a step's result image is kept.
package org.lasque.tusdk.impl.components.base;

public class TuImageResultOption {
    private boolean mAutoRemoveTemp;
    private boolean mSaveToAlbum;
    private String mSaveToAlbumName;

    public void setAutoRemoveTemp(boolean autoRemoveTemp) {
        mAutoRemoveTemp = autoRemoveTemp;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        mSaveToAlbum = saveToAlbum;
    }

    public void setSaveToAlbumName(String albumName) {
        mSaveToAlbumName = albumName;
    }
}
