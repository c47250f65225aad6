// Stand-in for the TuSdk image SDK's TuSdkHelperComponent: opens TuSdk screens over an activity.
// The TuSdk camera screen is not rebuilt here, so presenting one reports an error to its delegate.
package org.lasque.tusdk.impl.components.base;

import android.app.Activity;

import org.lasque.tusdk.impl.components.camera.TuCameraFragment;

public class TuSdkHelperComponent {
    private final Activity mActivity;

    public TuSdkHelperComponent(Activity activity) {
        mActivity = activity;
    }

    public Activity activity() {
        return mActivity;
    }

    public void presentModalNavigationActivity(TuCameraFragment fragment, boolean animated) {
        if (fragment.getDelegate() != null) {
            fragment.getDelegate().onComponentError(fragment, null, new Error("no camera screen here"));
        }
    }
}
