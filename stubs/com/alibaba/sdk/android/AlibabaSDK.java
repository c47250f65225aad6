// Stand-in for the Alibaba (Taobao TAE) SDK entry point: there is no Alibaba service here.
// asyncInit reports its result (success: nothing needs setting up) on the main thread, and the
// only service handed out is a LoginService whose sign-in reports that the user cancelled.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.login.LoginService;
import com.taobao.tae.sdk.callback.InitResultCallback;

public class AlibabaSDK {

    private static final LoginService sLoginService = new LoginService();

    public static void asyncInit(Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** The service of that type, or null for any type other than LoginService. */
    public static <T> T getService(Class<T> type) {
        if (type == LoginService.class) {
            return type.cast(sLoginService);
        }
        return null;
    }
}
