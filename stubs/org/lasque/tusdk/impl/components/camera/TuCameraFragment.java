// Stand-in for the TuSdk image SDK's TuCameraFragment: the camera screen and its delegate.
package org.lasque.tusdk.impl.components.camera;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public class TuCameraFragment extends TuFragment {

    public interface TuCameraFragmentDelegate {
        void onTuCameraFragmentCaptured(TuCameraFragment fragment, TuSdkResult result);

        boolean onTuCameraFragmentCapturedAsync(TuCameraFragment fragment, TuSdkResult result);

        void onComponentError(TuFragment fragment, TuSdkResult result, Error error);
    }

    private TuCameraFragmentDelegate mDelegate;

    public void setDelegate(TuCameraFragmentDelegate delegate) {
        mDelegate = delegate;
    }

    public TuCameraFragmentDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Empty in this stub; in the TuSdk SDK it closes the fragment's progress hub at once.
     */
    public void hubDismissRightNow() {
    }

    public void dismissActivityWithAnim() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
