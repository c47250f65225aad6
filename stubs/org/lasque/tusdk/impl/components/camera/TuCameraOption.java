// Stand-in for the TuSdk image SDK's TuCameraOption: camera settings, and the camera screen built
// from them.
package org.lasque.tusdk.impl.components.camera;

import org.lasque.tusdk.impl.components.base.TuImageResultOption;

public class TuCameraOption extends TuImageResultOption {
    private boolean mEnableFilters;
    private boolean mShowFilterDefault;
    private boolean mEnableFilterConfig;
    private boolean mSaveLastFilter;
    private boolean mAutoSelectGroupDefaultFilter;
    private boolean mEnableFiltersHistory;
    private boolean mDisplayFiltersSubtitles;
    private boolean mEnableLongTouchCapture;

    public void setEnableFilters(boolean enable) {
        mEnableFilters = enable;
    }

    public void setShowFilterDefault(boolean show) {
        mShowFilterDefault = show;
    }

    public void setEnableFilterConfig(boolean enable) {
        mEnableFilterConfig = enable;
    }

    public void setSaveLastFilter(boolean save) {
        mSaveLastFilter = save;
    }

    public void setAutoSelectGroupDefaultFilter(boolean auto) {
        mAutoSelectGroupDefaultFilter = auto;
    }

    public void setEnableFiltersHistory(boolean enable) {
        mEnableFiltersHistory = enable;
    }

    public void setDisplayFiltersSubtitles(boolean display) {
        mDisplayFiltersSubtitles = display;
    }

    public void setEnableLongTouchCapture(boolean enable) {
        mEnableLongTouchCapture = enable;
    }

    /**
     * This stub returns a bare fragment that ignores every option set above, whereas TuSdk's
     * option builds its camera fragment configured from them.
     */
    public TuCameraFragment fragment() {
        return new TuCameraFragment();
    }
}
