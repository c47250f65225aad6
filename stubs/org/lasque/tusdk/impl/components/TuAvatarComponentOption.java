// Stand-in for the TuSdk image SDK's avatar component options: its camera and cut steps.
package org.lasque.tusdk.impl.components;

import org.lasque.tusdk.impl.components.camera.TuCameraOption;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutOption;

public class TuAvatarComponentOption {
    private final TuCameraOption mCamera = new TuCameraOption();
    private final TuEditTurnAndCutOption mTurnAndCut = new TuEditTurnAndCutOption();

    public TuCameraOption cameraOption() {
        return mCamera;
    }

    public TuEditTurnAndCutOption editTurnAndCutOption() {
        return mTurnAndCut;
    }
}
