// Stand-in for the Alibaba SDK's Taobao LoginService: no Taobao sign-in here, so every attempt
// ends as cancelled by the user.
package com.alibaba.sdk.android.login;

import android.app.Activity;

import com.taobao.tae.sdk.callback.LoginCallback;

public class LoginService {

    /** onFailure code: the user cancelled the sign-in. */
    public static final int CODE_USER_CANCELLED = 10003;

    public void showLogin(Activity activity, LoginCallback callback) {
        if (callback != null) {
            callback.onFailure(CODE_USER_CANCELLED, "用户取消登录");
        }
    }
}
