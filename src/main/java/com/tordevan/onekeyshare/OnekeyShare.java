/*
 * Collects share fields into one ShareSDK ShareParams through its setters, then show() offers
 * every platform ShareSDK lists in a plain dialog. Picking one calls share(), which applies the
 * SSO flag, attaches a listener that reports completion, error or cancellation as a toast, and
 * shares the collected params.
 */
package com.tordevan.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.tordevan.R;

import java.util.HashMap;

/**
 * One-key share: gathers a share's fields, lets the user pick a platform from ShareSDK's list, and
 * hands the fields to that platform. The result is shown as a toast.
 */
public class OnekeyShare {

    /**
     * One params object serves every share made from this instance, so fields set after show() but
     * before a platform is picked are still sent.
     */
    private final Platform.ShareParams mParams = new Platform.ShareParams();
    private OnekeyShareTheme mTheme = OnekeyShareTheme.CLASSIC;
    private boolean mDialogMode;
    private boolean mDisableSSO;

    /**
     * Takes effect only at the next share(), where the flag is passed to SSOSetting; it stays
     * false unless this is called.
     */
    public void disableSSOWhenAuthorize() {
        mDisableSSO = true;
    }

    public void setTheme(OnekeyShareTheme theme) {
        mTheme = theme;
    }

    public void setDialogMode() {
        mDialogMode = true;
    }

    public void setTitle(String title) {
        mParams.setTitle(title);
    }

    public void setTitleUrl(String titleUrl) {
        mParams.setTitleUrl(titleUrl);
    }

    public void setText(String text) {
        mParams.setText(text);
    }

    public void setUrl(String url) {
        mParams.setUrl(url);
    }

    public void setComment(String comment) {
        mParams.setComment(comment);
    }

    public void setSite(String site) {
        mParams.setSite(site);
    }

    public void setSiteUrl(String siteUrl) {
        mParams.setSiteUrl(siteUrl);
    }

    /** Shows the platform chooser; context must be an Activity. */
    public void show(final Context context) {
        // The SDK is initialised before its platform list is read.
        ShareSDK.initSDK(context);
        final Platform[] platforms = ShareSDK.getPlatformList();
        // names is built in the same order as platforms, so the dialog's which index picks the
        // matching Platform; with no platforms the dialog shows no items.
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].getName();
        }
        new AlertDialog.Builder(context)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(context, platforms[which]);
                    }
                })
                .show();
    }

    private void share(final Context context, Platform platform) {
        // Toasts must be shown from a thread with a looper; posting to the main looper works
        // whatever thread the listener is called on.
        final Handler handler = new Handler(Looper.getMainLooper());
        platform.SSOSetting(mDisableSSO);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                toast(handler, context, R.string.share_platform_share_success);
            }

            @Override
            public void onError(Platform plat, int action, Throwable t) {
                toast(handler, context, R.string.share_platform_share_failure);
            }

            @Override
            public void onCancel(Platform plat, int action) {
                toast(handler, context, R.string.share_platform_share_cancelled);
            }
        });
        // The SSO flag and the listener are set first so that they apply to this share.
        platform.share(mParams);
    }

    private static void toast(Handler handler, final Context context, final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
