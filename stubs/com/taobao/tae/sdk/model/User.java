// Stand-in for Taobao TAE's User: the Taobao account of a session.
package com.taobao.tae.sdk.model;

public class User {
    public String id;
    public String nick;
    public String avatarUrl;
}
