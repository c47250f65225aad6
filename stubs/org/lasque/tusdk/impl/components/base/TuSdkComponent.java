// Stand-in for the TuSdk image SDK's TuSdkComponent: a component that reports its outcome once,
// to its delegate.
package org.lasque.tusdk.impl.components.base;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * Always hands the delegate null as the last fragment and never dismisses, whereas TuSdk passes
 * its last fragment.
 */
public abstract class TuSdkComponent {

    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }

    private final TuSdkComponentDelegate mDelegate;
    private boolean mAutoDismissWhenCompleted;

    protected TuSdkComponent(TuSdkComponentDelegate delegate) {
        mDelegate = delegate;
    }

    public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismiss) {
        mAutoDismissWhenCompleted = autoDismiss;
        return this;
    }

    public abstract void showComponent();

    protected void finish(TuSdkResult result, Error error) {
        if (mDelegate != null) {
            mDelegate.onComponentFinished(result, error, null);
        }
    }
}
