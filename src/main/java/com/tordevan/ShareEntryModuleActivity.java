/*
 * Presents a share sheet of platform rows and sends the content held in the nested ShareData store
 * through ShareSDK. Callers fill ShareData, either as the default instance or as per-type entries
 * keyed by SHARE_TYPE_* values, and may set the static mCallback before the activity starts. Each
 * row handler builds Platform.ShareParams from that data and hands it to the platform together
 * with mShareActionListener. Results come back through UIHandler to the listener's handleMessage,
 * which shows a toast, fires mCallback and finishes the activity. For rows that set isSharing,
 * success is instead reported in onResume when the user returns.
 */
package com.tordevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;

import com.mob.tools.utils.UIHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.ui.InformationBox;

import java.util.HashMap;

public class ShareEntryModuleActivity extends Activity {
	
	/**
	 * Row ids are ordered so that each SHARE_TYPE_* value is its index. The click listener
	 * compares the clicked id with LAYOUT_IDS[type], so reordering either list changes which share
	 * runs.
	 */
	public static final int[] LAYOUT_IDS = 
		{
		 R.id.layout_xinlang,
		 R.id.layout_wechat,
		 R.id.layout_wechat_group,
		 R.id.layout_message,
		 R.id.layout_qq_friend,
		 R.id.layout_qq_space
		 };
	
	/**
	 * Type codes also serve as keys for ShareData.getShareData(int) and as the cases of
	 * getPlatform.
	 */
	public static final int SHARE_TYPE_XINLANG = 0x00;
	public static final int SHARE_TYPE_WECHAT = 0x01;
	public static final int SHARE_TYPE_WECHAT_GROUP = 0x02;
	public static final int SHARE_TYPE_MESSAGE = 0x03;
	public static final int SHARE_TYPE_QQ_FRIEND = 0x04;
	public static final int SHARE_TYPE_QQ_SPACE = 0x05;
	
	/**
	 * The callback is static, so it outlives this instance. It is cleared after firing in onResume
	 * and in onDestroy, so a caller must set it again for each share.
	 */
	public static ShareSuccessCallback mCallback;
	
	/**
	 * Set only by the text-message and QQ-friend rows. onResume then treats the next return to
	 * this activity as a finished share.
	 */
	private boolean isSharing = false;
	
	public interface ShareSuccessCallback{
		public void onSuccess();
	}
	
	public int mShareType = SHARE_TYPE_XINLANG;
	
	/**
	 * Both flags are reset on every item click. mIsShareSinaWeibo suppresses the success toast,
	 * and mIsShareShortMessage makes handleMessage skip the whole success branch.
	 */
	private boolean mIsShareSinaWeibo = false;
	private boolean mIsShareShortMessage = false;
	
	private ShareActionListener mShareActionListener = new ShareActionListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_share_entry);
		
		// Initializes ShareSDK with this activity before any row can start a share.
		ShareSDK.initSDK(this);
		
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reached when the user comes back from an external share screen. The share counts as
		// done, the callback fires once and is dropped, and the sheet closes.
		if(isSharing){
			isSharing = false;
			if(mCallback != null){
				mCallback.onSuccess();
				mCallback = null;
			}
			finish();
		}
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCallback = null;
	}
 

	private void initUI() {
		View view = findViewById(R.id.tv_copy);
		view.setOnClickListener(new CopyUrlOnClickListener());
		
		view = findViewById(R.id.ly_cancel);
		view.setOnClickListener(new CancelOnClickListener());
		
		TextView tv = (TextView)findViewById(R.id.tv_awardText);
		// The award text comes from the default ShareData, not from a per-type entry. When it is
		// null or empty, the layout's own text stays.
		if(ShareData.getShareData().mShareAwardText != null 
				&& ShareData.getShareData().mShareAwardText.length() > 0){
			tv.setText(ShareData.getShareData().mShareAwardText);
		}
		
		ShareItemOnClickListener itemOnClickListener = new ShareItemOnClickListener();
		// One listener instance serves every row and tells them apart by view id.
		for(int i = 0; i < LAYOUT_IDS.length; i++){
			view = findViewById(LAYOUT_IDS[i]);
			view.setOnClickListener(itemOnClickListener);
		}
		
	}

	public class ShareItemOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			// Resetting the flags per click keeps an earlier share choice from changing how the
			// new one's result is reported.
			mIsShareShortMessage = false;
			mIsShareSinaWeibo = false;
			
			int id = v.getId();
			if(LAYOUT_IDS[SHARE_TYPE_XINLANG] == id){
				onShareSinaWeibo();
			}else if(LAYOUT_IDS[SHARE_TYPE_WECHAT] == id){
				// When Utility.isAvilible reports the package missing, a toast made of the
				// app-name string and the cannot-share string is shown and nothing is shared.
				if(!Utility.isAvilible(v.getContext(), "com.tencent.mm")){
					String apkName = v.getContext().getString(R.string.share_platform_apk_wechat);
					String text = v.getContext().getString(R.string.share_platform_cannot_share);
					InformationBox.getInstance().Toast(v.getContext(), apkName+text);
				}else{
					onShareWeChat();
				}
			}else if(LAYOUT_IDS[SHARE_TYPE_WECHAT_GROUP] == id){
				if(!Utility.isAvilible(v.getContext(), "com.tencent.mm")){
					String apkName = v.getContext().getString(R.string.share_platform_apk_wechat);
					String text = v.getContext().getString(R.string.share_platform_cannot_share);
					InformationBox.getInstance().Toast(v.getContext(), apkName+text);
				}else{
					onShareWeChatGroup();
				}
			}else if(LAYOUT_IDS[SHARE_TYPE_MESSAGE] == id){
				// isSharing is set before sending, so success is reported from onResume;
				// handleMessage skips success for text messages.
				isSharing = true;
				onShareShortMessage();
			}else if(LAYOUT_IDS[SHARE_TYPE_QQ_FRIEND] == id){
				if(!Utility.isAvilible(v.getContext(), "com.tencent.mm")){
					String apkName = v.getContext().getString(R.string.share_platform_apk_qq);
					String text = v.getContext().getString(R.string.share_platform_cannot_share);
					InformationBox.getInstance().Toast(v.getContext(), apkName+text);
				}else{
					isSharing = true;
					onShareQQ();
				}
			}else if(LAYOUT_IDS[SHARE_TYPE_QQ_SPACE] == id){
				if(!Utility.isAvilible(v.getContext(), "com.tencent.mm")){
					String apkName = v.getContext().getString(R.string.share_platform_apk_qq);
					String text = v.getContext().getString(R.string.share_platform_cannot_share);
					InformationBox.getInstance().Toast(v.getContext(), apkName+text);
				}else{
					onShareQZone();
				}
			}
		}
		
	}
	
	@SuppressLint("NewApi")
	public class CopyUrlOnClickListener implements View.OnClickListener{

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// Looks up the clipboard service by its string name and puts the default ShareData URL
			// on it as plain text.
			ClipboardManager cmb = (ClipboardManager) ShareEntryModuleActivity.this.getSystemService("clipboard");  
			cmb.setText(ShareData.getShareData().mUrl); 
			
			Debuger.printfLog("share url >>>>>>>>>>>>>>> "+ShareData.getShareData().mUrl);
			
			String text = v.getContext().getString(R.string.share_platform_copy_completed);
			InformationBox.getInstance().Toast(v.getContext(), text);
		}
		
	}
	
	public class CancelOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			ShareEntryModuleActivity.this.finish();
		}
		
	}
	
	
	
	/**
	 * 分享微信好友
	 */
	private void onShareWeChat(){
		// Uses the generic params from initShareParams and the platform name from getPlatform;
		// results go to the shared listener.
		Platform.ShareParams sp = initShareParams(SHARE_TYPE_WECHAT);
		
		Platform plat = ShareSDK.getPlatform(this, getPlatform(SHARE_TYPE_WECHAT));
		plat.setPlatformActionListener(mShareActionListener); 
		plat.share(sp);
	}
	
	/**
	 * 分享微信朋友圈
	 */
	private void onShareWeChatGroup(){
		ShareData shareData = ShareData.getShareData(SHARE_TYPE_WECHAT_GROUP);
		Platform.ShareParams sp = initShareParams(SHARE_TYPE_WECHAT_GROUP);
		// When the per-type data is flagged mIsFriendGroup, the title is replaced with
		// mFriendGroupText; otherwise it stays mTitle, which initShareParams already set.
		if(shareData.mIsFriendGroup){
			sp.setTitle(shareData.mFriendGroupText);
		}else{
			sp.setTitle(shareData.mTitle);
		}
		
		Platform plat = ShareSDK.getPlatform(this, getPlatform(SHARE_TYPE_WECHAT_GROUP));
		plat.setPlatformActionListener(mShareActionListener); 
		plat.share(sp);
	}
	
	/**
	 * 分享新浪微博
	 */
	private void onShareSinaWeibo(){
		// The URL is appended directly after the title or friend-group text with no separator; for
		// example, title "Hi" and URL "/p" give "Hi/p".
		ShareData shareData = ShareData.getShareData(SHARE_TYPE_XINLANG);
		Platform.ShareParams sp = initShareParams(SHARE_TYPE_XINLANG);
		String text;
		if(shareData.mIsFriendGroup){
			text = shareData.mFriendGroupText + shareData.mUrl;
		}else{
			text = shareData.mTitle + shareData.mUrl;
		}
		sp.setText(text);
		// Marks this share so that the success handler omits its own toast.
		mIsShareSinaWeibo = true;
		Platform platform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		platform.setPlatformActionListener(mShareActionListener); 
		platform.share(sp);
	}
	
	/**
	 * 分享到QQ空间
	 */
	private void onShareQZone(){
		ShareData shareData = ShareData.getShareData(SHARE_TYPE_QQ_SPACE);
		// These params are built from scratch rather than through initShareParams. The title links
		// to mUrl, and the site name and site URL reuse mTitle and mUrl.
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitleUrl(shareData.mUrl);
		if(shareData.mIsFriendGroup){
			sp.setTitle(shareData.mFriendGroupText);
		}else{
			sp.setTitle(shareData.mTitle);
		}
		sp.setText(shareData.mText);
		if(!TextUtils.isEmpty(shareData.mImageUrl)){
			sp.setImageUrl(shareData.mImageUrl);
		}
		sp.setComment("我对此分享内容的评论");
		sp.setSite(shareData.mTitle);
		sp.setSiteUrl(shareData.mUrl);
		if(shareData.mImageData != null){
			sp.setImageData(shareData.mImageData);
		}
		// The platform is looked up by a literal name that matches what getPlatform returns for
		// SHARE_TYPE_QQ_SPACE.
		Platform qzone = ShareSDK.getPlatform(this, "QZone");
		qzone.setPlatformActionListener(mShareActionListener); 
		qzone.share(sp);
	}
	
	/**
	 * 分享到QQ好友
	 */
	private void onShareQQ(){
		ShareData shareData = ShareData.getShareData(SHARE_TYPE_QQ_FRIEND);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(shareData.mTitle);
		sp.setTitleUrl(shareData.mUrl);
		sp.setText(shareData.mText);
		if(!TextUtils.isEmpty(shareData.mImageUrl)){
			sp.setImageUrl(shareData.mImageUrl);
		}
		if(shareData.mImageData != null){
			sp.setImageData(shareData.mImageData);
		}
		sp.setComment("我对此分享内容的评论");
		sp.setSite(shareData.mTitle);
		sp.setSiteUrl(shareData.mUrl);
		
		Platform qq = ShareSDK.getPlatform(this, "QQ");
		qq.setPlatformActionListener(mShareActionListener); 
		qq.share(sp);
	}
	
	/**
	 * 分享到短信
	 */
	private void onShareShortMessage(){
		// The message body is the content text and the URL joined by one space.
		ShareData shareData = ShareData.getShareData(SHARE_TYPE_MESSAGE);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setAddress("");
		sp.setText(shareData.mText+" "+shareData.mUrl);
		Platform circle = ShareSDK.getPlatform(this, ShortMessage.NAME);
		// When the platform lookup returns null, nothing is sent and no listener is attached.
		if(circle != null){
			mIsShareShortMessage = true;
			circle.setPlatformActionListener(mShareActionListener);
			circle.share(sp);
		}
	}
	
	/**
	 * Returns null only when a null entry is stored for the type; without an entry, the default
	 * instance is used. The bitmap and image URL are set only when present, and mUrl goes to
	 * setUrl.
	 */
	private Platform.ShareParams initShareParams(int shareType){
		Platform.ShareParams sp  = null;
		ShareData sharedData = ShareData.getShareData(shareType);
		if(sharedData!=null){
			sp = new Platform.ShareParams();
			sp.setShareType(1);
			sp.setShareType(4);
			if(sharedData.mImageData != null){
				sp.setImageData(sharedData.mImageData);
			}
			
			sp.setTitle(sharedData.mTitle);
			sp.setText(sharedData.mText);
			sp.setUrl(sharedData.mUrl);
			if (!TextUtils.isEmpty(sharedData.mImageUrl)) {
				sp.setImageUrl(sharedData.mImageUrl);
			}
		}
		return sp;
	}
	
	/**
	 * Maps a SHARE_TYPE_* value to a ShareSDK platform name; any other value gives an empty
	 * string.
	 */
	private String getPlatform(int position) {
    	String platform="";
    	switch(position){
    		case 0:
    			platform = "SinaWeibo";
    			break;
    		case 1:
    			platform = "Wechat";
    			break;
    		case 2:
    			platform = "WechatMoments";
    			break;
    		case 3:
    			platform = "ShortMessage";
    			break;
    		case 4:
    			platform = "QQ";
    			break;
    		case 5:
    			platform = "QZone";
    			break;
    	}
        return platform;
    }

	/**
	 * Moves ShareSDK callbacks onto UIHandler. Each callback puts a result code in arg1 (1
	 * complete, 2 error, 3 cancel) and the action in arg2, and handleMessage below receives it
	 * with this object as the callback.
	 */
	public class ShareActionListener implements PlatformActionListener,Handler.Callback{
		
		@Override
		public void onCancel(Platform palt, int action) {
			Message msg = new Message();
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = palt;
			UIHandler.sendMessage(msg, this);
		}

		@Override
		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			Message msg = new Message();
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = plat;
			UIHandler.sendMessage(msg, this);
		}

		@Override
		public void onError(Platform palt, int action, Throwable t) {
			// The error is only printed; the platform is not attached, since handleMessage reads
			// only arg1 and arg2.
			t.printStackTrace();
			Message msg = new Message();
			msg.arg1 = 2;
			msg.arg2 = action;
			UIHandler.sendMessage(msg, this);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// The action name is computed here, but each of the three result codes overwrites text
			// with a resource string before it is shown.
			String text = actionToString(msg.arg2);
			switch (msg.arg1) {
               case 1:
            	   // For a text-message share, the success branch is skipped entirely: no toast
            	   // and no finish, which leaves closing to onResume. Otherwise, isSharing is
            	   // cleared only when a callback exists, the callback fires, and the activity
            	   // finishes.
            	   if(!mIsShareShortMessage){
            		   //成功
            		   if(mCallback != null){
            			   isSharing = false;
            			   mCallback.onSuccess();
            		   }
            		   text = getString(R.string.share_platform_share_success);
            		   if(!mIsShareSinaWeibo){
            			   InformationBox.getInstance().Toast(ShareEntryModuleActivity.this, text);
            		   }
            		   ShareEntryModuleActivity.this.finish();
            	   }
            	   // Returns here so that the common toast below is not shown a second time.
            	   return false;
               case 2:
            	   //失败
            	   text = getString(R.string.share_platform_share_failure);
            	   break;
               case 3:{
            	   //取消
            	   text = getString(R.string.share_platform_share_cancelled);
               }
               break;
            }
            // Only the failure and cancel results reach this toast.
            InformationBox.getInstance().Toast(ShareEntryModuleActivity.this, text);
            return false;
		}

	}
	
	/**
	 * Maps ShareSDK action codes to names. Codes 3 and 4, like any unlisted code, give UNKNOWN.
	 */
	public static String actionToString(int action) {
		String text = "";
		switch (action) {
			case 1:
				text = "ACTION_AUTHORIZING";
				break;
			case 2:
				text = "ACTION_GETTING_FRIEND_LIST";
				break;
			case 6:
				text = "ACTION_FOLLOWING_USER";
				break;
			case 5:
				text = "ACTION_SENDING_DIRECT_MESSAGE";
				break;
			case 9:
				text = "ACTION_SHARE";
				break;
			case 7:
				text = "ACTION_TIMELINE";
				break;
			case 8:
				text = "ACTION_USER_INFOR";
				break;
			default:
				text = "UNKNOWN";
				break;
		}
		return text;
	}
	
	/**
	 * 分享需要的数据
	 */
	public static class ShareData{
		
		/**
		 * The no-argument constructor leaves the strings and bitmap null and mIsFriendGroup false;
		 * callers fill the fields and may register the instance with createShareData.
		 */
		public ShareData(){}
		
		/**
		 * Two static stores: a lazily created default instance and a map from SHARE_TYPE_* value
		 * to a type-specific instance. Both live until destory() runs.
		 */
		private static ShareData mShareData = null;
		private static HashMap<Integer, ShareData> mShareDataMap = null;
		
		public Bitmap mImageData = null;
		
		/**
		 * 包含分享按钮的模块的图片URL
		 */
		public String mImageUrl;
		
		/**
		 * 所属分享的链接
		 */
		public String mUrl;
		
		/**
		 * 红包金额和红包信息
		 */
		public String mShareAwardText;
		
		/**
		 * 分享内容的标题
		 */
		public String mTitle;
		
		/**
		 * 分享内容的文案
		 */
		public String mText;
		
		/**
		 * 是否是分享朋友圈
		 */
		public boolean mIsFriendGroup;
		
		/**
		 * 分享朋友圈的文字提示
		 */
		public String mFriendGroupText;
		
		public String mPromptOfLinkText;
		
		public static ShareData getShareData(){
			if(mShareData == null){
				mShareData = new ShareData();
			}
			
			return mShareData;
		}
		
		public static HashMap<Integer, ShareData> getShareDataMap(){
			if(mShareDataMap == null){
				mShareDataMap = new HashMap<Integer, ShareData>();
			}
			
			return mShareDataMap;
		}
		
		/**
		 * A per-type entry is used if the map exists and holds the key; otherwise the default
		 * instance is returned. For example, with only type 1 registered, type 3 gets the default.
		 */
		public static ShareData getShareData(int type){
			if(mShareDataMap != null && mShareDataMap.containsKey(type)){
				return mShareDataMap.get(type);
			}
			
			return getShareData();
		}
		
		/**
		 * Creates the map on first use and replaces any earlier entry for the same type.
		 */
		public static void createShareData(int type, ShareData data){
			getShareDataMap().put(type, data);
		}
		
		/**
		 * Besides filling this instance, the constructor copies the image URL, link and award text
		 * onto the default instance, so getShareData() and types without their own entry see them
		 * too.
		 */
		public ShareData(String imageUrl, String url, String shareAwardText){
			mImageUrl = imageUrl;
			mUrl = url;
			mShareAwardText = shareAwardText;
			
			//创建分享信息
			getShareData().mImageUrl = imageUrl;
			getShareData().mUrl = mUrl;
			getShareData().mShareAwardText = mShareAwardText;
		}
		
		/**
		 * 使用完,记得清空
		 */
		public static void destory(){
			// Drops both stores; the next getShareData() builds a fresh empty default.
			mShareData = null;
			
			if(mShareDataMap != null){
				mShareDataMap.clear();
				mShareDataMap = null;
			}
		}
	}
}
