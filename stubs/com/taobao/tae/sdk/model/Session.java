// Stand-in for Taobao TAE's Session: a signed-in Taobao session and its user.
package com.taobao.tae.sdk.model;

public class Session {
    private final User mUser;

    public Session(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
