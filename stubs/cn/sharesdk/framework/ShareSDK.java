// Stand-in for ShareSDK's entry point: hands out the stand-in platforms by name (one instance per
// name); nothing is initialised as there is no share service here.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> sPlatforms = new LinkedHashMap<String, Platform>();

    static {
        add(new SinaWeibo());
        add(new Wechat());
        add(new Platform("WechatMoments"));
        add(new ShortMessage());
        add(new QQ());
        add(new Platform("QZone"));
    }

    private static void add(Platform platform) {
        sPlatforms.put(platform.getName(), platform);
    }

    public static void initSDK(Context context) {
    }

    /** The platform of that name, or null for an unknown name. */
    public static Platform getPlatform(String name) {
        synchronized (sPlatforms) {
            return sPlatforms.get(name);
        }
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    public static Platform[] getPlatformList() {
        synchronized (sPlatforms) {
            return sPlatforms.values().toArray(new Platform[sPlatforms.size()]);
        }
    }
}
