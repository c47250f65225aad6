// Stand-in for Taobao TAE's LoginCallback: the result of a Taobao sign-in.
package com.taobao.tae.sdk.callback;

import com.taobao.tae.sdk.model.Session;

public abstract class LoginCallback {
    public abstract void onSuccess(Session session);

    public abstract void onFailure(int code, String msg);
}
