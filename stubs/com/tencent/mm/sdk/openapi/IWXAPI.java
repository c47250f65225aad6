// Stand-in for the WeChat SDK's IWXAPI: the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /** Passes a WeChat request or response carried by the intent to the handler; returns whether there was one. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
