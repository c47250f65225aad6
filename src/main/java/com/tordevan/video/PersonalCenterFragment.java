/*
 * Builds the personal center screen and refreshes it on every resume. Each refresh rewires the
 * rows, shows either the login layout or the profile layout, and posts a profile request. The
 * request's static listener finds the live fragment through PersonalCenterDataCache, fills the
 * UserInfo singleton and then the views. The cache size is measured on worker threads and reported
 * back through mHandler. The logout, sharing and store-link helpers are static and need only a
 * Context.
 */
package com.tordevan.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.CommentListFragment;
import com.tordevan.CookieHelper;
import com.tordevan.FooterBar;
import com.tordevan.LoginFragment;
import com.tordevan.MyPointsFragment;
import com.tordevan.MyRedPacketFragment;
import com.tordevan.NotifyFragment;
import com.tordevan.PersonalCenterDataCache;
import com.tordevan.PersonalInfoFragment;
import com.tordevan.SettingFragment;
import com.tordevan.ShareEntryModuleActivity;
import com.tordevan.UserInfoJumpFragment;
import com.tordevan.UserSuggestionFragment;
import com.tordevan.base.DataCleanManager;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JPushUtils;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.CommonDialogView;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;

import net.appkraft.parallax.ParallaxScrollView;

import org.json.JSONObject;

/**
 * One listener serves every clickable row: onClick gives the id to openEntry first and handles the
 * remaining ids itself.
 */
public class PersonalCenterFragment extends BaseFragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_personal_center, container, false);
		setRootView(v);

		// Registering the fragment lets the static PersonalCenterReaderListener reach it when a
		// response arrives; onDetach unregisters it.
		PersonalCenterDataCache dataCache = PersonalCenterDataCache.getInstance();
		dataCache.initWithFragment(this);
		return v;
	}

    /**
     * initUI must run before the request is posted, because updateUIInfo relies on mHeadImage,
     * which initUI assigns.
     */
    @Override
    protected void onReload()
    {
        initUI();
        loadAccountProfile();
    }
    
    /**
     * The request is posted to the relative path with no body and its result goes only to the
     * listener. If no fragment is registered when the reply comes back, the reply is dropped.
     */
    public static void loadAccountProfile()
    {
        String url = "my/account/profile";
        PostRequestHelper.postJsonInfo(0, url, new PersonalCenterReaderListener(), null);
    }
    
    public static class PersonalCenterReaderListener implements Response.Listener<JSONObject>{
        @Override
        public void onResponse(JSONObject response) {
            // The fragment is looked up when the response arrives, not when the request is sent,
            // so a reply that lands after onDetach finds null and is ignored.
            PersonalCenterFragment fragment = (PersonalCenterFragment)PersonalCenterDataCache.getInstance().getFragment();
            if(fragment != null) {         	
                try {
					int code = response.getInt("apiCode");
					// Only apiCode 1200 applies the data. Code 8002 clears the local login state
					// and reruns initUI so the login layout shows again. Any other code is
					// ignored, and a missing key lands in the catch.
					if (code == 1200) {
						JSONObject data = response.getJSONObject("data");
						fragment.updateUserInfo(data);
					} else if (code == 8002) {
						clearUnLoginStatus(fragment.getActivity());
						fragment.initUI();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }
    
    @Override
    public void onResume() {        
        super.onResume();  
        // Because of this call, coming back from the login or profile screens shows the current
        // login state and data.
        onReload();//need refresh ui      
    }
    
    @Override
    public void onPause() {                
        super.onPause();
    }
    
    @Override
	public void onDetach() {
		// The fragment is cleared before super.onDetach so that any response arriving afterwards
		// is ignored by the listener.
		PersonalCenterDataCache.getInstance().setFragment(null); 
		super.onDetach();
	}
	
	 // 初始化UI
	public void initUI() {
       	   // Can run many times: every call rewires the same listeners, rereads the notify count,
       	   // starts a new cache-size thread and picks the visible layout again.
       	   FooterBar.hideFooterBar(getActivity());   	   
       	  
        // 个人中心页面滚动动画
       ParallaxScrollView parallaxScrollView = (ParallaxScrollView) mRootView.findViewById(R.id.parallax_scrollview);
       ImageView image = (ImageView) mRootView.findViewById(R.id.image_bg);
       parallaxScrollView.setImageViewToParallax(image);
 
       
       LinearLayout loginLayout = (LinearLayout) mRootView.findViewById(R.id.layout_personal_login);
       View layoutInfo = mRootView.findViewById(R.id.layout_personalInfo);      
         
       //登录注册按钮
       Button registerBtn = (Button) mRootView.findViewById(R.id.btn_login_register);
       registerBtn.setOnClickListener(this);
       
       //头像
       RelativeLayout headLayout = (RelativeLayout)mRootView.findViewById(R.id.layout_head);
       headLayout.setOnClickListener(this);
       // Kept in a field so that updateUIInfo can load the avatar into it later.
       mHeadImage = (ImageView)mRootView.findViewById(R.id.image_head);
       
       //用户反馈
       View suggest = mRootView.findViewById(R.id.layout_user_suggestion);
       suggest.setOnClickListener(this);

       //清除缓存
       View clearCache = mRootView.findViewById(R.id.layout_clear_cache);
       clearCache.setOnClickListener(this);       
       
       mCacheSizeText = (TextView)mRootView.findViewById(R.id.tv_cache_size);
       // Runs asynchronously; the result comes back as a what=0 message to mHandler, which writes
       // it into mCacheSizeText.
       calculateCacheSize();
       
       //分享邀请好友
       View shareInvite = mRootView.findViewById(R.id.layout_share_invite);
       shareInvite.setOnClickListener(this);

       //App评分
       View commentApp = mRootView.findViewById(R.id.layout_comment_tordevan);
       commentApp.setOnClickListener(this);
       
       //下载其它App
       View downloadTordevan = mRootView.findViewById(R.id.layout_download_tordevan);
       downloadTordevan.setOnClickListener(this);

       
       //订单、优惠券、余额、积分、红包、评价、消息、咨询、设置
       for (int entryId : ENTRY_IDS) {
           // Every id in ENTRY_IDS routes to onClick and from there to openEntry.
           mRootView.findViewById(entryId).setOnClickListener(this);
       }
       updateNotifyNum();

       // When logged in, the login/register layout is hidden and the profile layout shown; when
       // logged out, the reverse.
       boolean isLogined = GlobalInfo.getInstance().getLoginStatus();
       if (isLogined)
       {
           loginLayout.setVisibility(View.GONE);     
           layoutInfo.setVisibility(View.VISIBLE);
       }
       else
       {
           loginLayout.setVisibility(View.VISIBLE);     
           layoutInfo.setVisibility(View.GONE);
       }
	}  
	
	public void onClick(View view)
    {
    	int id = view.getId();
    	// The ten entry rows are handled by openEntry. Ids that neither openEntry nor the branches
    	// below match do nothing.
    	if (openEntry(id)) {
    		return;
    	}
		if (id == R.id.btn_login_register)
        {
        	BaseFragment loginFragment = new LoginFragment();
        	FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), loginFragment);
        }	
		else if (id == R.id.layout_head)
		{
        	BaseFragment personalInfoFragment = new PersonalInfoFragment();
        	FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), personalInfoFragment);
        }	
		else if (id == R.id.layout_user_suggestion)  //用户反馈
        {   		
        	BaseFragment userSuggestionFragment = new UserSuggestionFragment();
        	FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), userSuggestionFragment);
        }
		else if (id == R.id.layout_share_invite)  //分享邀请好友
		{
			shareInviteFriends(getActivity());
		}
		else if (id == R.id.layout_comment_tordevan)  //点赞
		{
			goMarket(getActivity());
		}
		else if (id == R.id.layout_download_tordevan)  //下载其它App
		{
			goDownloadTordevan(getActivity());
		}
		else if (id == R.id.layout_clear_cache)  //清除缓存
		{
			// Clearing needs confirmation: Cancel has no listener and only closes the dialog,
			// while OK starts clearDataCache.
			CommonDialogView commonDialogView = new CommonDialogView(getActivity());
			commonDialogView.setContent(getString(R.string.setting_confirm_clear_cache));
			commonDialogView.setNegativeButton(getString(R.string.cancel), null);
			commonDialogView.setPositiveButton(getString(R.string.app_ok),new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearDataCache();
				}
			});
			commonDialogView.show();		
		}
    }
	
	public static void shareInviteFriends(Context context) {
		// Share data left from an earlier share is released before the new share UI is built.
		ShareEntryModuleActivity.ShareData.destory();

		String logoUrl = "http://assets.shop.example/system/wechat/images/logo-share.png"; 			
		String shareUrl = "http://m.shop.example/app?s=appshare&t=app&f=from-mzq-share";		
        String title = context.getString(R.string.share_invite_friends_title);      
        String content = context.getString(R.string.share_invite_friends_content);
                                
        // The last two arguments are passed as empty strings.
        ShareSDKUtils.showShareUI(context, title, logoUrl, content, shareUrl, "", "");        
    }
	
	public static void goMarket(Context context) {
		// Opens this app's own store page. If no installed app handles the market: scheme,
		// nothing is opened.
		String url = "market://details?id=" + context.getPackageName();
		Intent localIntent = new Intent(Intent.ACTION_VIEW);
		localIntent.setData(Uri.parse(url));
		try {
			context.startActivity(localIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like goMarket but opens the store page of the fixed package id com.tordevan. A missing
	 * store app is only logged.
	 */
	public static void goDownloadTordevan(Context context) {
		String url = "market://details?id=com.tordevan";
		Intent localIntent = new Intent(Intent.ACTION_VIEW);
		localIntent.setData(Uri.parse(url));
		try {
			context.startActivity(localIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * The cache is deleted off the main thread. On success a what=1 message makes mHandler measure
	 * again, so the label shows the new size. If clearing throws, no message is sent and the label
	 * keeps the old size.
	 */
	private void clearDataCache(){		
		new Thread(new Runnable(){
			public void run() {
				try {					
					DataCleanManager.clearAllCache(getActivity());            	
                	Message msg = mHandler.obtainMessage();
                	msg.what = 1;         						
            		mHandler.sendMessage(msg);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Measures on a worker thread and posts the size string as a what=0 message.
	 */
	private void calculateCacheSize(){		
		new Thread(new Runnable(){
			public void run() {
				try {					
					String cacheSize = DataCleanManager.getTotalCacheSize(getActivity());
	                	
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.obj = cacheSize;       						
					mHandler.sendMessage(msg);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Full logout: clears the session state, reloads the cart count with a null argument, and
	 * blanks the stored userName, password and userId preferences.
	 */
	public static void clearLoginInfo(Context context) {
		clearUnLoginStatus(context);
		FooterBar.ShopcartProductCountReader.getInstance().load(null);
		GlobalInfo.setSharePreference(context, "userName", "");
		GlobalInfo.setSharePreference(context, "password", "");			
		GlobalInfo.setSharePreference(context, "userId", "");
	}
	
	/**
	 * Drops the cookie and both login flags, and always stores "false" for autoLoginStatus,
	 * because the flag is set just before it is read. It then resets the account data,
	 * re-initialises push data, clears the share authorisation and blanks the cookie_with_ss
	 * preference.
	 */
	public static void clearUnLoginStatus(Context context) {
		CookieHelper.getInstance().clearCookie();
		GlobalInfo.getInstance().setLoginStatus(false);		// 需要清理登录状态
		LoginFragment.LoginStatusManager.getInstance().setLoginStatus(false, "");
				
		GlobalInfo.AppConfig configInfo = GlobalInfo.getInstance().getConfig();
		configInfo.mIsAutoLogin = false;
		String autoLoginCfgStatus = (configInfo.mIsAutoLogin) ? "true" : "false";
		GlobalInfo.setSharePreference(context, "autoLoginStatus", autoLoginCfgStatus);

		GlobalInfo.AccountInfo accountInfo = GlobalInfo.getInstance().getAccountInfo();
		// The fresh defaults are copied into the existing AccountInfo object instead of replacing
		// it, so any code holding that reference sees the reset.
		accountInfo.copy(new GlobalInfo.AccountInfo());
		
		JPushUtils.initJPushData(context);
		
		ShareSDKUtils.clearAuth(context);
		
		GlobalInfo.setSharePreference(context, "cookie_with_ss", "");
	}
	
	/**
	 * Returns 0 after filling UserInfo and refreshing the views, or 1 if a required key is
	 * missing. On 1, fields assigned before the failure keep their new values, but the views are
	 * not refreshed.
	 */
	public int updateUserInfo(JSONObject jsonResponse) {
		try {	
	        UserInfo accountInfo = UserInfo.getInstance();
	        try {
	            jsonResponse.getJSONObject("userData");
	        }
	        catch(Exception ex) {		            
	        }

	        // nickname, phone, payPoints and headPicUrl come from "user". userGradeName and
	        // encryptNickname come from the top level of data.
	        JSONObject userObject = jsonResponse.getJSONObject("user");	        

	        accountInfo.mNickName = userObject.getString("nickname");
	        // Example: nickname "" with userName "tom" stores "tom". A missing "userName" key
	        // throws, and the method returns 1.
	        if(accountInfo.mNickName.length() == 0) {
	        	accountInfo.mNickName = userObject.getString("userName");
	        }

	        accountInfo.mMobile = userObject.getString("phone");	   
	        // optInt gives 0 when payPoints is absent, so a missing or non-numeric value never
	        // fails the update.
	        accountInfo.mBonusPoints = userObject.optInt("payPoints");
	        
	        accountInfo.mRank = jsonResponse.getString("userGradeName");
	        
	        accountInfo.mHeadPicUrl = userObject.getString("headPicUrl");
	        
	        accountInfo.mEncryptNickname = jsonResponse.getString("encryptNickname");	        
		}
		catch(Exception ex) {				
			ex.printStackTrace();
			return 1;
		}

		// The views are refreshed only after every field has been read successfully.
		updateUIInfo();		
        		
		return 0;
	}

    /**
     * The name label shows mEncryptNickname, not mNickName. The camera icon shows only when there
     * is no avatar URL.
     */
    public void updateUIInfo(){
    	UserInfo accountInfo = UserInfo.getInstance();
        TextView nameText = (TextView)mRootView.findViewById(R.id.tv_userName);
        nameText.setText(accountInfo.mEncryptNickname);
		        
        TextView RankView = (TextView)mRootView.findViewById(R.id.text_level);
        RankView.setText(accountInfo.mRank);
        
        ImageView cameraImage = (ImageView)mRootView.findViewById(R.id.image_camera);
        if(TextUtils.isEmpty(accountInfo.mHeadPicUrl))
        	cameraImage.setVisibility(View.VISIBLE);
        else
        	cameraImage.setVisibility(View.GONE);
               
        // The avatar is decoded at 60 dp square with round options, and pc_default_avatar is used
        // as the placeholder.
        ImageLoaderUtils.loadImage(accountInfo.mHeadPicUrl, mHeadImage, new Point(GlobalInfo.getInstance().dip2px(60),GlobalInfo.getInstance().dip2px(60)),
        ImageLoaderUtils.initRoundOptions(R.drawable.pc_default_avatar));        

        // If the personal info screen is open, its avatar is refreshed from the same data.
        if(PersonalInfoFragment.mFragment != null)
        {
        	PersonalInfoFragment.mFragment.updateAvatar();
        }
    }
    
    //更新
    public void updateNiceName(){
    	// Unlike updateUIInfo, this shows the plain mNickName in the name label.
    	UserInfo accountInfo = UserInfo.getInstance();
        TextView nameText = (TextView)mRootView.findViewById(R.id.tv_userName);
        nameText.setText(accountInfo.mNickName);
    }
    
    /**
     * Sets the list height to the sum of all row heights plus the dividers between rows. Example:
     * 3 rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px. With an empty adapter the height
     * is 0.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {  
        if (listView == null) {  
            return;  
        }  
        // 获取ListView对应的Adapter  
        ListAdapter listAdapter = listView.getAdapter();   
        if (listAdapter == null) {  
            return;  
        }  
  
        int totalHeight = 0;  
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目  
            View listItem = listAdapter.getView(i, null, listView);  
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height whatever the list's width.
            listItem.measure(0, 0); // 计算子项View 的宽高  
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
        }  
  
        ViewGroup.LayoutParams params = listView.getLayoutParams();  
        // Math.max keeps the divider term at 0 when the adapter is empty instead of going
        // negative.
        params.height = totalHeight  
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));  
        listView.setLayoutParams(params);  
    }  
	
	/**
	 * The Handler is bound to the looper of the thread that creates the fragment. Message 0 writes
	 * a measured size, and message 1, sent after a clear, starts a new measurement, which in turn
	 * sends 0.
	 */
	private Handler mHandler = new Handler() {   
		@Override
	    public void handleMessage(Message msg) {
		    switch (msg.what) {	   		
		   		case 0:
		   			{		   						    			
						String cacheSize = (String) msg.obj;							
						// The text is skipped while the label field is unset.
						if(mCacheSizeText != null) {							
							mCacheSizeText.setText(cacheSize);
						}	
						break;
	   			}
		   		case 1:
		   			{	                   	  
                    	calculateCacheSize();
						break;
	   			}                  
		    }
	    }
    };
	
	/**
	 * Rows wired in initUI. Each id needs a branch in openEntry; otherwise openEntry returns false
	 * and onClick does nothing for it.
	 */
	private static final int[] ENTRY_IDS = {R.id.layout_my_orders, R.id.layout_my_coupon, R.id.layout_my_balance,
			R.id.layout_my_points, R.id.layout_my_redpacket, R.id.layout_my_comments, R.id.layout_my_beautygroup,
			R.id.layout_my_notify, R.id.layout_my_consult, R.id.layout_setting};

	/**
	 * Opens the account screen behind an entry of the list; false for any other view.
	 */
	private boolean openEntry(int id) {
		// Four entries hand off to UIHelper and return at once. The other six build a fragment
		// that is pushed in a new activity at the end.
		BaseFragment nextFragment = null;
		if (id == R.id.layout_my_orders) {
			UIHelper.goToOrderList(getActivity());
			return true;
		} else if (id == R.id.layout_my_coupon) {
			UIHelper.goToMyCoupon(getActivity());
			return true;
		} else if (id == R.id.layout_my_balance) {
			UIHelper.goToMyBalance(getActivity());
			return true;
		} else if (id == R.id.layout_my_consult) {
			UIHelper.goToMyConsultation(getActivity());
			return true;
		} else if (id == R.id.layout_my_points) {
			nextFragment = new MyPointsFragment();
			Bundle args = new Bundle();
			// Passes the points from the last profile load as the "point" argument; this is 0
			// before any load or when payPoints was absent.
			args.putInt("point", UserInfo.getInstance().mBonusPoints);
			nextFragment.setArguments(args);
		} else if (id == R.id.layout_my_redpacket) {
			nextFragment = new MyRedPacketFragment();
		} else if (id == R.id.layout_my_comments) {
			nextFragment = new CommentListFragment();
		} else if (id == R.id.layout_my_beautygroup) {
			nextFragment = new UserInfoJumpFragment();
		} else if (id == R.id.layout_my_notify) {
			nextFragment = new NotifyFragment();
		} else if (id == R.id.layout_setting) {
			nextFragment = new SettingFragment();
		}
		if (nextFragment == null) {
			return false;
		}
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), nextFragment);
		return true;
	}

	/**
	 * Shows the unread notification count kept by GlobalInfo (NotifyUnReadCountReaderListener);
	 * hidden when there is none.
	 */
	public void updateNotifyNum() {
		// The count is read again on each call, and initUI calls this each time it runs.
		TextView notifyNumText = (TextView) mRootView.findViewById(R.id.text_notify_num);
		int count = GlobalInfo.getInstance().getNotifyUnReadCount(getActivity());
		if (count > 0) {
			notifyNumText.setText(String.valueOf(count));
			notifyNumText.setVisibility(View.VISIBLE);
		} else {
			notifyNumText.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the plain user fields; the fields from mId onward hold community profile counts and
	 * flags.
	 */
	public static class BaseUserInfo {
		public String mNickName;
        public String mRank;
        public int mBonusPoints;        
        public String mHeadPicUrl;
        // community profile (UserInfoFragment, UserInfoJumpFragment)
        public int mId;
        public int mIdolsCount;
        public int mFansCount;
        public boolean mIsFollowedByMe;
        public int mPublishCount;
        public int mPostCount;
        public int mCollectCount;
        public int mVideoCount;
       }
       
	/**
	 * UserInfo.getInstance() is the single shared copy that updateUserInfo fills and the screens
	 * read.
	 */
	public static class UserInfo extends BaseUserInfo    
	{	       
        public String  mEmail;
        public String  mQQ;
        public String  mPhone;
        public String  mOfficePhone;
        public String  mMobile;
        public int     mFollowCount;
        public int     mFollowedCount;
        public String  mEncryptNickname;
                
        private static UserInfo mInstance = null;
        /**
         * Created lazily on the first call and kept for the life of the process.
         */
        public  static UserInfo getInstance() {
        	if(mInstance == null)
        		mInstance = new UserInfo();
        	
        	return mInstance;
        }

       	/**
       	 * Field-by-field copy; any field not listed here keeps its current value in this object,
       	 * so clone() leaves such fields at their defaults.
       	 */
       	public void copy(UserInfo src) {         
			mNickName = src.mNickName;
			mRank     = src.mRank;
			mBonusPoints = src.mBonusPoints;
			mEmail = src.mEmail;
			mQQ    = src.mQQ;
			mPhone = src.mPhone;
			mOfficePhone = src.mOfficePhone;
			mMobile = src.mMobile;
			mHeadPicUrl = src.mHeadPicUrl;
			mFollowCount = src.mFollowCount;
			mFollowedCount = src.mFollowedCount;			
			mEncryptNickname = src.mEncryptNickname;			
       	}
       	
       	/**
       	 * Returns a new independent object, not the singleton.
       	 */
       	@Override
       	public UserInfo clone() {
       		UserInfo info = new UserInfo();
       		info.copy(this);
       		return info;
       	}
	}
	
	/**
	 * Both fields are assigned in initUI and stay null until it has run.
	 */
	private TextView mCacheSizeText;
	private ImageView mHeadImage;
}
