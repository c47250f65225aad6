// Stand-in for the TuSdk image SDK's entry point: the album, editor and avatar components. No
// TuSdk UI is rebuilt here: the editor hands back the image it was given, while the album and
// avatar components, which have nothing to pick from, finish with an error and no result.
package org.lasque.tusdk.core;

import android.app.Activity;

import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

public class TuSdk {

    public static void enableDebugLog(boolean enable) {
    }

    public static TuSdkComponent albumCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuSdkComponent(delegate) {
            @Override
            public void showComponent() {
                finish(null, new Error("no photo album component here"));
            }
        };
    }

    public static TuEditMultipleComponent editMultipleCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(delegate);
    }

    public static TuEditMultipleComponent editMultipleCommponent(TuFragment fragment, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(delegate);
    }

    public static TuAvatarComponent avatarCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuAvatarComponent(delegate);
    }
}
