// Stand-in for the TuSdk image SDK's CameraHelper: tells the user when the device has no camera.
package org.lasque.tusdk.core.utils.hardware;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class CameraHelper {

    /** Returns true (after a short notice) when the device has no camera. */
    public static boolean showAlertIfNotSupportCamera(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return false;
        }
        Toast.makeText(activity, "设备不支持相机", Toast.LENGTH_SHORT).show();
        return true;
    }
}
