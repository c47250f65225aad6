/*
 * Application subclass that keeps itself in a static field for global context access. In onCreate
 * it starts shared services: push, image loading, the StatisticsDataHelper singleton, the Alibaba
 * SDK asynchronously, server time sync, OSS upload settings, a local crash handler, and Bugly
 * crash reporting tied to the session id.
 */
package com.tordevan;

import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.util.OSSLog;
import com.aliupload.upload.AppUtil;
import com.tordevan.base.CrashHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.JPushUtils;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.taobao.tae.sdk.callback.InitResultCallback;
import com.tencent.bugly.crashreport.CrashReport;

import org.lasque.tusdk.core.TuSdk;

public class TordevanApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance and getAppContext return this instance from this point on.
        instance = this;
        StatisticsDataHelper.getInstance();
        JPushUtils.init(this);
        ImageLoaderUtils.init(this);
        if (Debuger.getDebugMode()) {
        }
        if (Debuger.getDebugMode()) {
            TuSdk.enableDebugLog(true);
        }
        AlibabaSDK.asyncInit(this, new InitResultCallback() {
            @Override
            public void onSuccess() {
                //初始化成功，可以调用SDK中的方法了
            }

            @Override
            public void onFailure(int code, String msg) {
                //初始化失败，可以根据code和msg判断失败原因
            }
        });
        //同步服务器时间
        TimeSychronizeHelper.getInstance().synchronize();
        initAliUploadConfig();
        CrashHandler.getInstance().init(getApplicationContext());
        CrashReport.initCrashReport(this, TENCENT_BUGLY_APPID, Debuger.getDebugMode());
        initCrashReportUserId();
    }

    /**
     * Fills AppUtil's static bucket, endpoint and OSS service fields for upload code. The endpoint
     * also serves as the default host, and authentication uses federation tokens.
     */
    private void initAliUploadConfig () {
        AppUtil.bucketName = "example-ugc";
        AppUtil.endPoint = "oss-cn-hangzhou.aliyuncs.com";
        AppUtil.ossService = OSSServiceProvider.getService();
        AppUtil.ossService.setApplicationContext(getApplicationContext());//请确保在application中调用
        AppUtil.ossService.setGlobalDefaultHostId(AppUtil.endPoint);
        AppUtil.ossService.setAuthenticationType(AuthenticationType.FEDERATION_TOKEN);
        OSSLog.enableLog();
    }

    /**
     * Each time CookieHelper reports a session update, the current session id becomes the Bugly
     * user id; this code sets no id before the first update.
     */
    private void initCrashReportUserId(){
        CookieHelper.getInstance().setUpdateSessionListener(new CookieHelper.UpdateSessionListener() {
            @Override
            public void onUpdate() {
                String userId = CookieHelper.getInstance().getSessionId();
                CrashReport.setUserId(userId);
            }
        });
    }

    public static TordevanApp getInstance(){
        return instance;
    }

    /**
     * Precondition: onCreate must have run, because instance is null before then.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private static TordevanApp instance = null;

    private static final String TUSDK_SECRET_KEY = "YOUR_TUSDK_SECRET_KEY";
    private static final String TENCENT_BUGLY_APPID = "YOUR_BUGLY_APP_ID";
}
