/*
 * Hosts the video module. On creation it runs one-time global setup, push setup, footer bar setup
 * and MobclickAgent settings, then chooses between a startup screen and the main video list
 * fragment. Back presses on the main list need two presses within two seconds to finish the
 * activity. A response interceptor installed during global setup reacts to server error codes by
 * opening a login or web verification screen in a new activity, using the context stored in
 * GlobalInfo. When the activity is launched with a VIEW intent, the URI host is split into a type
 * and an id and handed to JumpUtil, and a statistics report is sent when a target is resolved.
 */
package com.tordevan.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.tordevan.CookieHelper;
import com.tordevan.FooterBar;
import com.tordevan.LoginFragment;
import com.tordevan.MainActivity;
import com.tordevan.StatisticsDataHelper;
import com.tordevan.WebVerifyFragment;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JPushUtils;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.ImageUrlCollecter;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ModuleActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoMainActivity extends ModuleActivity {
    private FooterBar mFooterBar;

    /**
     * Static so that setJumpTagForPush can set it without an instance; goFragment reads it only
     * after the main list fragment is installed, to forward to the push target.
     */
    protected static boolean mJumpTag=false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // globalInit works only while GlobalInfo reports it is not inited, so later instances keep
        // the context stored by the first one.
        globalInit(this);
        JPushUtils.initJPushData(this);
        initFooterBar();
        MobclickAgent.setDebugMode(Debuger.getDebugMode());
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
    }

    /**
     * Static, so it is shared across instances; true only during the two-second window after a
     * first back press.
     */
    private static Boolean mIsExit = false;
    @Override
    public void onBackPressed() {// press back twice to exit
        // The double-press exit applies only when the current fragment is the main list; any other
        // fragment gets the default back handling.
        Fragment fragment = getFragment();
        if (fragment instanceof VideoMainFragment){
            if (exitBy2Click()) {
                FragmentSwitcher.getInstance().setNextFragment(null);
                fragment.getActivity().finish();
            }
        }else {
            super.onBackPressed();
        }
    }

    /**
     * The first press sets the flag, shows the exit toast and schedules a Timer that clears the
     * flag after 2000 ms and then cancels itself; a second press inside that window returns true.
     * For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms each just
     * show the toast.
     */
    private boolean exitBy2Click() {
        boolean ret = false;
        if (!mIsExit) {
            mIsExit = true;
            InformationBox.getInstance().Toast(this, getString(R.string.exit_app));
            final Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    mIsExit = false;
                    tExit.cancel();
                }
            }, 2000);
        } else
            ret = true;
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int initFragment() {
        // Lets the parent try first; a nonzero result means this class must create the fragment
        // itself. The method reports 0 whatever the parent returned.
        int ret = super.initFragment();
        if (ret!=0){
            goFragment();
        }
        return 0;
    }

    protected void goFragment(){
        // The startup state is consumed on first use, so the next goFragment call goes straight to
        // the main list.
        if (GlobalInfo.getInstance().getStartupState()) {
            mFragment = new StartupFragment();
            GlobalInfo.getInstance().setStartupState(false);
            FragmentSwitcher.getInstance().initFragment(this, mFragment);
        } else {
            mFragment = new VideoMainFragment();
            FragmentSwitcher.getInstance().initFragment(this, mFragment);
            // Intent links and the push jump are handled only on the main-list branch, after the
            // list fragment is installed; the startup branch runs neither.
            openTargetForIntent();
            if (mJumpTag){
                JPushUtils.goTargetFragment(this);
            }
        }
    }

    @Override
    protected void initFooterBar() {
        super.initFooterBar();

        // Hides the footer's back control for this activity after the parent has built the footer
        // bar.
        View tmpBackView = findViewById(R.id.footer_layout_back);
        tmpBackView.setVisibility(View.GONE);
    }

    private static void globalInit(Context context) {
        // The inited status is set last, so an exception part way through leaves it unset and the
        // next call repeats the whole setup.
        if (GlobalInfo.getInstance().isGlobalInited() == false) {
            GlobalInfo.getInstance().setContext(context);
            GlobalInfo.getInstance().loadDeviceWindowSize();
            ImageUrlCollecter.getInstance().init(context);
            BaseCommDataParser.setIntercepter(new LoginEventResponseIntercept());
            Debuger.Verifier verifier = Debuger.Verifier.getInstance();
            CookieHelper cookieHelper = CookieHelper.getInstance();
            cookieHelper.loadCookieConfig();
            GlobalInfo.getInstance().setGlobalInitedStatus(true);
        }
    }

    /**
     * Returns 1 after routing a login-required response to a LoginFragment in a new activity. It
     * returns 0 in every other case, including after starting verification for 8056; what the
     * return value changes is up to BaseCommDataParser.
     */
    public static class LoginEventResponseIntercept implements BaseCommDataParser.ResponseIntercept {
        @Override
        public int onReponse(BaseCommDataParser dataParser) {
            // 8002: login required
            if (8002 == dataParser.getErrorCode()) {
                Debuger.printfLog("=============== LoginEventResponseIntercept ===============");
                BaseFragment fragment = new LoginFragment();
                // The static flag is set before the push, so LoginFragment already sees it when it
                // is created in the new activity.
                LoginFragment.isBackFromLogin = true;
                Context activityContext = GlobalInfo.getInstance().getContext();
                FragmentSwitcher.getInstance().pushFragmentInNewActivity(activityContext, fragment);
                return 1;
            }else {
                // 8056: verification required
                if (8056 == dataParser.getErrorCode()) {
                    Context context = GlobalInfo.getInstance().getContext();
                    String tipMsg = dataParser.getMessage();
                    // A null or empty message gives no toast, but verification still starts.
                    if (!TextUtils.isEmpty(tipMsg)) {
                        InformationBox.getInstance().Toast(context, tipMsg);
                    }
                    JSONObject jsonObject = dataParser.getJsonData();
                    goToVerify(context, jsonObject);
                }
            }
            return 0;
        }
    }

    public static void setJumpTagForPush(boolean jumpTag) {
        VideoMainActivity.mJumpTag = jumpTag;
    }

    public boolean isJumpTag() {
        return mJumpTag;
    }

    /**
     * When global init completes from any context other than MainActivity, it clears the queued
     * fragment and restarts MainActivity with CLEAR_TOP, which removes activities above an
     * existing MainActivity instance.
     */
    public static class AppGlobalInitializer extends GlobalInfo.GlobalInitializer {
        @Override
        public void onInited(Context context) {
            if (!(context instanceof MainActivity)) {
                Debuger.printfLog("AppGlobalInitializer::onInited");
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                FragmentSwitcher.getInstance().setNextFragment(null);
                context.startActivity(i);
            }
        }
    }

    protected void openTargetForIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only ACTION_VIEW intents with a non-empty URI host are handled; a missing action,
        // missing data or empty host opens nothing.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_VIEW)) {
                Uri data = intent.getData();
                if (data != null) {
                    String host = data.getHost();
                    if (!TextUtils.isEmpty(host)) {
                        goToTargetDetail(host);
                    }
                }
            }
        }
    }

    /**
     * A host such as "video-42" splits into type "video" and id "42", and any segments after the
     * second are dropped. A host with no dash becomes the type, with an empty id. "a-" or "-"
     * splits into fewer than two parts, because trailing empty strings are removed, so the method
     * returns without jumping.
     */
    private void goToTargetDetail(String host) {
        try {
            String type = "";
            String id = "";
            if (host.contains("-")) {
                String[] infos = host.split("-");
                if (infos != null && infos.length >= 2) {
                    type = infos[0];
                    id = infos[1];
                }else {
                    return;
                }
            }else {
                type = host;
            }
            // The report is sent only when JumpUtil's result maps to a non-empty unified type
            // name; any exception from the jump or the report is printed and swallowed.
            String openTargeType = JumpUtil.onJumpHandler(this, type, id);
            String openTarget = BaseFragment.getUnifiedTypeName(openTargeType);
            if (!TextUtils.isEmpty(openTarget)) {
                StatisticsDataHelper.BusinessReportData brd = new StatisticsDataHelper.BusinessReportData();
                brd.appendParam("act", "/push")
                        .appendParam("source","urlLink")
                        .appendParam("openTargeType",openTarget).appendParam("pageParam",id);
                StatisticsDataHelper.getInstance().report(brd);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the URL as domain/verify/encode, for example "A/B/C" from domain A, verify B and
     * encode C. A missing key makes getString throw, and so does a null jsonObject; both end in
     * the catch and no verification screen opens.
     */
    private static void goToVerify(Context context,JSONObject jsonObject){
        try {
            String encode=jsonObject.getString("encode");
            String verify=jsonObject.getString("verify");
            String domain=jsonObject.getString("domain");
            String verifyUrl =domain+"/"+verify+"/"+encode;
            BaseFragment fragment = WebVerifyFragment.newInstance(verifyUrl);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, fragment);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
