/*
 * Hosts one fragment inside a shared skeleton layout: onCreate builds the layout, takes the next
 * fragment from FragmentSwitcher, registers with CrashHandler and builds the footer bar, in that
 * order. It then restores global state if the process was restarted. The activity forwards
 * lifecycle events to analytics and push helpers. It also routes activity results and the back key
 * to the hosted fragment.
 */
package com.tordevan.base.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.tordevan.BackKeyResponseInterface;
import com.tordevan.BindAccountFragment;
import com.tordevan.FooterBar;
import com.tordevan.LoginFragment;
import com.tordevan.R;
import com.tordevan.VarietyHomeFragment;
import com.tordevan.base.CrashHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JPushUtils;
import com.umeng.analytics.MobclickAgent;

public class ModuleActivity extends FragmentActivity {
	
	protected Fragment mFragment = null;
	protected FooterBar mFooterBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		initializeUI();

		// Runs after the UI exists; onAppRestart rebuilds global state when the app is relaunched
		// without it being initialised.
		if (!GlobalInfo.getInstance().isGlobalInited()) {
			GlobalInfo.getInstance().onAppRestart(this);
		}
	}	
	
	/**
	 * Subclasses can override this; the layout must be set first because the later steps look
	 * views up in it.
	 */
	protected void initializeUI() {
		setContentView(R.layout.activity_skeleton);
		initFragment();		
		initControls();
		initFooterBar();
	}
	
	public void setStartUpBackground(Drawable drawable) {
		View view =findViewById(R.id.layout_main);
		// Clears the main layout's background so the window background set below shows through; a
		// null drawable falls back to the startup image.
		view.setBackgroundResource(R.color.transparent);
		
		if (drawable == null) {
			getWindow().setBackgroundDrawableResource(R.drawable.startup);
		} else {
			getWindow().setBackgroundDrawable(drawable);
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		
		// Balances the addActivity call made in initControls.
		CrashHandler.getInstance().removeActivity(this);
		
		if (mFooterBar != null) {
			mFooterBar.clearUp();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);    //友盟统计
		JPushUtils.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		MobclickAgent.onResume(this);   //友盟统计
		JPushUtils.onResume(this);
	}
	
	/**
	 * Returns 0 when a fragment was obtained and handed to the switcher, or 1 when none was
	 * available, in which case mFragment stays null.
	 */
	protected int initFragment() {
		int iError = 0;
		FragmentSwitcher fragSwitcher = FragmentSwitcher.getInstance();
		
		//得到下一个要加载的fragment
		Fragment fragment = fragSwitcher.getNextFragment();
		
		if (fragment == null) {
			//fragment获取失败
			iError = 1;
		} else {
			fragSwitcher.initFragment(this, fragment);
			mFragment = fragment;
			
			if (mFragment != null) {
				Debuger.printfLog("ModuleActivity create with fragment: " + mFragment.getClass().getName());
			}
		}
		
		return iError;
	}
	
	public Fragment getFragment() {
		return mFragment;
	}
	
	protected void initFooterBar() { 
		mFooterBar = new FooterBar(this);
		mFooterBar.init();
	}
	
	
	private void initControls() {
		CrashHandler.getInstance().addActivity(this);
	}
	
	/**
	 * A tap shows a toast and then finishes this activity.
	 */
	public class HomeMenuListener implements View.OnClickListener {
		@Override 
		public void onClick(View v) {
			Toast.makeText(ModuleActivity.this, "home menu is clicked.", Toast.LENGTH_LONG).show(); 
			ModuleActivity.this.finish();
		}	
	}
	
	/**
	 * 将结果转交给LoginFragment或BindAccountFragment处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed on explicitly because mFragment is given only what this activity
		// forwards.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mFragment instanceof LoginFragment) {
			LoginFragment fragment = (LoginFragment)mFragment;
			fragment.onActivityResult(requestCode, resultCode, data);
		}
		if(mFragment instanceof BindAccountFragment){
			BindAccountFragment fragment = (BindAccountFragment)mFragment;
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// A fragment implementing BackKeyResponseInterface that returns true consumes the key; if
		// it returns false, the checks below still run.
		if(mFragment instanceof BackKeyResponseInterface){
			BackKeyResponseInterface backKeyResponseFragment = (BackKeyResponseInterface)mFragment;
			if(backKeyResponseFragment.onBackPressed()){
				return;
			}
		}

		if(mFragment!=null&&mFragment instanceof VarietyHomeFragment){
			VarietyHomeFragment homeFragment = (VarietyHomeFragment)mFragment;
			// For the home fragment, true means the activity should go back.
			boolean isNeedBack = homeFragment.onBackPressed();
			if (isNeedBack)
				super.onBackPressed();
			
		}else if(mFragment!=null&&mFragment instanceof BaseFragment){
			BaseFragment baseFragment = (BaseFragment)mFragment;
			// For a BaseFragment the meaning is reversed: true means the fragment handled the key,
			// so the activity only goes back on false.
			boolean isOnTouchFocusViewBack = baseFragment.onBackPressed();
			if (!isOnTouchFocusViewBack)
				super.onBackPressed();
			
		}else{
			super.onBackPressed();
		}
	}
}
