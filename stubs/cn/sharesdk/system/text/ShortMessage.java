// Stand-in for ShareSDK's SMS platform: see cn.sharesdk.framework.Platform (nothing is sent).
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {
    public static final String NAME = "ShortMessage";

    public ShortMessage() {
        super(NAME);
    }
}
