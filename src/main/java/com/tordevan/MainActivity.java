/*
 * Hosts the app's main screen and picks its first fragment. On create, it runs one-time global
 * setup, prepares push data, hides the footer's back button and sets up analytics. When the base
 * class asks for a fragment, it shows one of three: HomeFragment in debug mode, StartupFragment
 * once on first startup, or VarietyHomeFragment. On the VarietyHomeFragment path it also follows a
 * VIEW intent link or a pending push jump. Back presses always return to VarietyHomeFragment
 * first; leaving from there may need a second press within two seconds. A response interceptor
 * installed during global setup sends not-logged-in responses to login and verification-required
 * responses to a web verification page.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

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

public class MainActivity extends ModuleActivity {

	/**
	 * Static, so it is shared across instances and set from outside through setJumpTagForPush;
	 * goFragment reads it to decide whether to forward to the push target.
	 */
	protected static boolean mJumpTag = false;
	private FooterBar mFooterBar;

	/**
	 * True for about 2000 ms after a first back press on the home screen; the timer thread sets it
	 * back to false.
	 */
	private static Boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global setup runs before push data and the footer bar are set up; it does its work only
		// while GlobalInfo reports it is not yet inited.
		globalInit(this);
		JPushUtils.initJPushData(this);
		initFooterBar();
        MobclickAgent.setDebugMode(Debuger.getDebugMode());
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
	}

	@Override
	public void onBackPressed() {
		// On any fragment other than VarietyHomeFragment, back swaps in a new home fragment
		// instead of leaving. On the home fragment, back passes straight to super when
		// getSearchHide() is false, and needs a double press when it is true.
		Fragment frag=getFragment();
		if (frag instanceof VarietyHomeFragment) {
			FragmentSwitcher.getInstance().setNextFragment(null);
			VarietyHomeFragment fragment = (VarietyHomeFragment) frag;
			boolean flag = fragment.getSearchHide();
			if (!flag){
				super.onBackPressed();
			}else if (exitBy2Click()){
				super.onBackPressed();
			}
		}else{
			FragmentSwitcher.getInstance().pushFragmentInMainActivity(this,new VarietyHomeFragment());
		}
	}
	/**
	 * Returns false on a first press and shows the exit toast; a press within the 2000 ms window
	 * returns true. Example: press at 0 s gives false, a press at 1.5 s gives true, but a second
	 * press at 2.5 s gives false again and restarts the window.
	 */
	private boolean exitBy2Click() {
		boolean isSuccess = true;
		if (!isExit) {
			isExit = true;
			InformationBox.getInstance().Toast(this, getString(R.string.exit_app));
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
					// Cancelling after the single run lets the Timer's thread end.
					tExit.cancel();
				}
			}, 2000);
			isSuccess = false;
		}
		return isSuccess;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int initFragment() {
		// goFragment picks the fragment only when super returns nonzero; this override always
		// returns 0.
		int ret = super.initFragment();
		if (ret != 0) {
			goFragment();
		}
		return 0;
	}

	protected void goFragment() {
		if (Debuger.getDebugMode()){
			mFragment = new HomeFragment();
			FragmentSwitcher.getInstance().initFragment(this, mFragment);
		} else{
			if (GlobalInfo.getInstance().getStartupState()){
				mFragment = new StartupFragment();
                // Clearing the startup state means StartupFragment is shown only once; later calls
                // fall through to the home branch.
                GlobalInfo.getInstance().setStartupState(false);
				FragmentSwitcher.getInstance().initFragment(this, mFragment);
			}else {
				mFragment = new VarietyHomeFragment();
				FragmentSwitcher.getInstance().initFragment(this, mFragment);
				// The intent link and the push jump are handled only on this branch, after the
				// home fragment has been initialized.
				openTargetForIntent();
				if (mJumpTag){
					JPushUtils.goTargetFragment(MainActivity.this);
				}
			}
		}
	}

	@Override
	protected void initFooterBar(){
		super.initFooterBar();
		View footerBackButton= findViewById(R.id.footer_layout_back);
		footerBackButton.setVisibility(View.GONE);
	}


	private static void globalInit(Context context) {
		if (!GlobalInfo.getInstance().isGlobalInited()) {
			GlobalInfo.getInstance().setContext(context);
			GlobalInfo.getInstance().loadDeviceWindowSize();
			ImageUrlCollecter.getInstance().init(context);
        	BaseCommDataParser.setIntercepter(new LoginEventResponseIntercept());
			Debuger.Verifier.getInstance();

			CookieHelper.getInstance().loadCookieConfig();


			// The flag is set only after every step above completes, so a step that throws leaves
			// setup to be tried again.
			GlobalInfo.getInstance().setGlobalInitedStatus(true);
		}
	}
	
	public static void setJumpTagForPush(boolean jumpForPush) {
		mJumpTag = jumpForPush;
	}
	
	public boolean isJumpTag(){
		return mJumpTag;
	}

	/**
	 * Acts only on ACTION_VIEW intents whose data URI has a non-empty host; the host alone carries
	 * the target.
	 */
	protected void openTargetForIntent(){
		Intent intent = getIntent();
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)){
			if (action.equals("android.intent.action.VIEW")){
				Uri uri = intent.getData();
				if (uri != null) {
					String host = uri.getHost();
					if (!TextUtils.isEmpty(host)){
						goToTargetDetail(host);
					}
				}
			}
		}
	}

	/**
	 * Splits the host on "-" into type and id. Example: "product-123" gives type "product" and id
	 * "123"; "home" gives type "home" and an empty id; "a-b-c" uses only "a" and "b". For "abc-",
	 * split drops the trailing empty part, leaving one element, so it returns. A usage report is
	 * sent only when the unified type name is non-empty. Exceptions are printed and swallowed.
	 */
	private void goToTargetDetail(String host) {

		try {
			String id= "";
			String type;
			if(host.contains("-")){
				String[] detail = host.split("-");
				if(detail != null && detail.length >= 2){
					type = detail[0];
					id = detail[1];
				}else {
					return;
				}
			}else {
				type = host;
			}
			String openTargeType= JumpUtil.onJumpHandler(this,type,id);
			openTargeType=BaseFragment.getUnifiedTypeName(openTargeType);
			if(!TextUtils.isEmpty(openTargeType)) {
				StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
				reportData.appendParam("act", "/push")
						.appendParam("source", "urlLink")
						.appendParam("openTargeType",openTargeType)
						.appendParam("pageParam", id);
				StatisticsDataHelper.getInstance().report(reportData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the page URL as domain/verify/encode; for example, domain "h", verify "v" and encode
	 * "e" give "h/v/e". A missing key throws, and the exception is caught, so no page opens.
	 */
	private static void goToVerify(Context context, JSONObject json){
		try{
			String encodeId = json.getString("encode");
			String verifyId = json.getString("verify");
			String domain =  json.getString("domain");
			String url = domain+"/"+verifyId+"/"+encodeId;
			BaseFragment mFragment= WebVerifyFragment.newInstance(url);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, mFragment);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Installed by globalInit. It returns 1 only when it has handled a not-logged-in response by
	 * opening login; every other case returns 0, including after a verification page has been
	 * opened. It uses the context that GlobalInfo stored during global setup.
	 */
	public static class LoginEventResponseIntercept implements BaseCommDataParser.ResponseIntercept {
        
        @Override
        public int onReponse(BaseCommDataParser dataParser) {
        	int errorcode=dataParser.getErrorCode();
        	// 8002: not logged in
        	if (8002 == errorcode) {
				Debuger.printfLog("=============== LoginEventResponseIntercept ===============");
				BaseFragment mFragment = new LoginFragment();
				// The static flag is set before the login fragment is pushed.
				LoginFragment.isBackFromLogin = true;
				Context context = GlobalInfo.getInstance().getContext();
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, mFragment);
				return 1;
			}else{
				// 8056: verification required
				if (8056 == errorcode) {
					Context context = GlobalInfo.getInstance().getContext();
					String message = dataParser.getMessage();
					if (!TextUtils.isEmpty(message)) {
						InformationBox.getInstance().Toast(context, message);
					}
					JSONObject json = dataParser.getJsonData();
					goToVerify(context,json);
				}
				return 0;
			}
        }
    }

}
