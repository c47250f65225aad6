// Stand-in for the TuSdk image SDK's avatar component (take or pick a photo, then cut it): neither
// the camera nor the album screen is rebuilt here, so it finishes with an error and no image.
package org.lasque.tusdk.impl.components;

import org.lasque.tusdk.impl.components.base.TuSdkComponent;

public class TuAvatarComponent extends TuSdkComponent {
    private final TuAvatarComponentOption mOption = new TuAvatarComponentOption();

    public TuAvatarComponent(TuSdkComponentDelegate delegate) {
        super(delegate);
    }

    public TuAvatarComponentOption componentOption() {
        return mOption;
    }

    @Override
    public void showComponent() {
        finish(null, new Error("no camera or photo album screen here"));
    }
}
