// Stand-in for the TuSdk image SDK's TuEditMultipleComponentOption: the settings of each editing
// step of the multi-step editor.
package org.lasque.tusdk.impl.components;

import org.lasque.tusdk.impl.components.edit.TuEditCuterOption;
import org.lasque.tusdk.impl.components.edit.TuEditMultipleOption;
import org.lasque.tusdk.impl.components.filter.TuEditAdjustOption;
import org.lasque.tusdk.impl.components.filter.TuEditApertureOption;
import org.lasque.tusdk.impl.components.filter.TuEditFilterOption;
import org.lasque.tusdk.impl.components.filter.TuEditSharpnessOption;
import org.lasque.tusdk.impl.components.filter.TuEditSkinOption;
import org.lasque.tusdk.impl.components.filter.TuEditVignetteOption;
import org.lasque.tusdk.impl.components.sticker.TuEditStickerOption;

public class TuEditMultipleComponentOption {
    private final TuEditMultipleOption mMultiple = new TuEditMultipleOption();
    private final TuEditCuterOption mCuter = new TuEditCuterOption();
    private final TuEditFilterOption mFilter = new TuEditFilterOption();
    private final TuEditAdjustOption mAdjust = new TuEditAdjustOption();
    private final TuEditApertureOption mAperture = new TuEditApertureOption();
    private final TuEditSharpnessOption mSharpness = new TuEditSharpnessOption();
    private final TuEditSkinOption mSkin = new TuEditSkinOption();
    private final TuEditVignetteOption mVignette = new TuEditVignetteOption();
    private final TuEditStickerOption mSticker = new TuEditStickerOption();

    public TuEditMultipleOption editMultipleOption() {
        return mMultiple;
    }

    public TuEditCuterOption editCuterOption() {
        return mCuter;
    }

    public TuEditFilterOption editFilterOption() {
        return mFilter;
    }

    public TuEditAdjustOption editAdjustOption() {
        return mAdjust;
    }

    public TuEditApertureOption editApertureOption() {
        return mAperture;
    }

    public TuEditSharpnessOption editSharpnessOption() {
        return mSharpness;
    }

    public TuEditSkinOption editSkinOption() {
        return mSkin;
    }

    public TuEditVignetteOption editVignetteOption() {
        return mVignette;
    }

    public TuEditStickerOption editStickerOption() {
        return mSticker;
    }
}
