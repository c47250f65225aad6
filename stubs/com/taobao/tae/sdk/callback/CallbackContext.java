// Stand-in for Taobao TAE's CallbackContext: no SDK screen is ever started here, so no activity
// result belongs to it.
package com.taobao.tae.sdk.callback;

import android.content.Intent;

public class CallbackContext {

    /** Returns whether the result was the SDK's; never the case here. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
