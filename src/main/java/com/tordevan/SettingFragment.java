/*
 * Shows the settings screen: it wires its rows and the logout button to clicks, shows the logout
 * button only when GlobalInfo reports a login, and keeps a cache-size label current. The cache
 * work runs on plain background threads that post to mHandler, so the label is only touched on the
 * handler's thread. Message what 0 carries the size string, and what 1 asks for a recount.
 * Clearing the cache therefore triggers a fresh size count, which then updates the label.
 */
package com.tordevan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordevan.base.DataCleanManager;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.video.PersonalCenterFragment;

public class SettingFragment extends BaseFragment implements View.OnClickListener{

	private TextView mCacheSizeText;
	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that
	 * constructs the fragment, so messages are handled there.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :{
					String cacheSize = (String)msg.obj;
					if(mCacheSizeText != null){
						mCacheSizeText.setText(cacheSize);
					}
				}
				break;
				
				case 1 :{
					// Recounts after a clear so the label shows the new size instead of the old
					// one.
					calculateCacheSize();
				}
				break;
				
				default :{
					
				}
				break;
			}
			
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting, container, false);
		setRootView(v);
		
		// Hides the host activity's footer bar while settings are shown.
		FooterBar.hideFooterBar(getActivity());
		
		initUI();
		
		return v;
	}
	
	private void initUI(){
		mRootView.findViewById(R.id.layout_my_address).setOnClickListener(this);
		mRootView.findViewById(R.id.layout_account_security).setOnClickListener(this);
		mRootView.findViewById(R.id.layout_clear_cache).setOnClickListener(this);
		mRootView.findViewById(R.id.layout_version).setOnClickListener(this);
		mCacheSizeText = (TextView)mRootView.findViewById(R.id.tv_cache_size);
		Button logoutBtn = (Button)mRootView.findViewById(R.id.btn_logout);
		logoutBtn.setOnClickListener(this);
		// The login state is read once here, so the button's visibility is not refreshed if login
		// changes while this view exists.
		boolean isLogined = GlobalInfo.getInstance().getLoginStatus();
		if(isLogined){
			logoutBtn.setVisibility(View.VISIBLE);
		}else{
			logoutBtn.setVisibility(View.GONE);
		}
		
		
		// Starts the first asynchronous count; the label keeps its layout text until message 0
		// arrives.
		calculateCacheSize();


	}
	
	@Override
	public void onClick(View view) {
		int pos = view.getId();
		if (pos == R.id.layout_my_address) {
			BaseFragment fragment = new AddressListFragment();
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(this.getActivity(), fragment);
		} else if (pos == R.id.layout_account_security) {
			// Unlike the other rows, this one stages the fragment on FragmentSwitcher first and
			// then starts ModuleActivity itself.
			Intent intent = new Intent(getActivity(), ModuleActivity.class);
			BaseFragment nextFragment = new AccountSecurityFragment();
			FragmentSwitcher.getInstance().setNextFragment(
					nextFragment);
			startActivity(intent);
		}else if(pos == R.id.layout_version){
			BaseFragment aboutFragment = new AboutFragment();
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), aboutFragment);
		}else if(pos == R.id.layout_clear_cache){
			clearDataCache();
		}else if(pos == R.id.btn_logout){
			// Logout clears the stored login info, calls sendUpdateUIReceiver and then closes the
			// host activity.
			PersonalCenterFragment.clearLoginInfo(getActivity());
			sendUpdateUIReceiver(getActivity());
			getActivity().finish();
		}
	}
	
	private void clearDataCache(){
		// If clearing throws, the exception is printed, no recount message is sent and the label
		// keeps its old value.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
				DataCleanManager.clearAllCache(getActivity());
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				mHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	private void calculateCacheSize(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
				// If the size lookup throws, nothing is posted and the label keeps its previous
				// text.
				String cacheSize = DataCleanManager.getTotalCacheSize(getActivity());
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.obj = cacheSize;
				mHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}).start();
	}

}
