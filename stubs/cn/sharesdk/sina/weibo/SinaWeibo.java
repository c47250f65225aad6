// Stand-in for ShareSDK's Sina Weibo platform: see cn.sharesdk.framework.Platform (nothing is sent).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME);
    }
}
