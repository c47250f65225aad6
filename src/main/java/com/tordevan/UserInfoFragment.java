/*
 * Shows a user's profile card. On view creation it binds the header, count and follow widgets,
 * hands itself to the shared UserInfoDataCache singleton, and asks the cache to reload and
 * refresh. When UserInfoReaderListener gets a parsed reply, it fetches the fragment back from that
 * cache and passes the JSON to updateUserInfo(JSONObject), which builds a BaseUserInfo and fills
 * the views through updateUserInfo(BaseUserInfo). That object is then set as the tag of each
 * clickable view, so the click listeners read the user id and follow state from the clicked view,
 * not from the fragment. A follow or unfollow request answers through FollowFriendReaderListener,
 * which triggers another reload and notifies the optional follow-status listener.
 */
package com.tordevan;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.video.PersonalCenterFragment;

import org.json.JSONObject;

public class UserInfoFragment extends BaseFragment {
	private View mFollowedStatusView = null;
	private View mPostView = null; 
	private View mVideoView = null; 
	private View mProductView = null; 
	private View mFriendView = null;
	/**
	 * Last user passed to updateUserInfo(BaseUserInfo), replaced on every refresh.
	 */
	private PersonalCenterFragment.BaseUserInfo mUserInfo;
	private TextView mReleaseText = null;
	private TextView mCollctText = null;
	private TextView mParInText = null;
	private TextView mVideoText = null;
	
	private OnFollowedStatusChangeListener mFollowedStatusChangeListener = null;
	/**
	 * Head-image size in pixels, computed on the first call to getImageSize and reused after that.
	 */
	private Point mImageSize = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_user_info, container, false);
    	// The root view must be stored before initUI, because initUI and both updateUserInfo
    	// methods look up their views through mRootView.
    	setRootView(v);
    	
    	initUI();
    	
		UserInfoDataCache datacache = UserInfoDataCache.getInstance();
		// The fragment is registered before the reload is forced, because both reply listeners
		// fetch their fragment from this cache through getFragment and do nothing when it returns
		// null.
		datacache.initWithFragment(UserInfoFragment.this);
		datacache.forceReload();
		datacache.updateUIInfo(getActivity());
    	return v;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
	/**
	 * Runs once per view creation. Each id must exist in fragment_user_info, or the
	 * setOnClickListener calls below throw a NullPointerException on a null view.
	 */
	private void initUI() {
		mFollowedStatusView = mRootView.findViewById(R.id.tv_followedStatus);
		mPostView = mRootView.findViewById(R.id.layout_post); 
		mVideoView = mRootView.findViewById(R.id.layout_video); 
		mProductView = mRootView.findViewById(R.id.layout_product); 
		mFriendView = mRootView.findViewById(R.id.layout_friend);
		mReleaseText = (TextView)mRootView.findViewById(R.id.post);
		mCollctText = (TextView)mRootView.findViewById(R.id.collect);
		mParInText = (TextView)mRootView.findViewById(R.id.partIn);
		mVideoText = (TextView)mRootView.findViewById(R.id.video);
		
		
		// Each listener takes its BaseUserInfo from the clicked view's tag, so clicks do nothing
		// until updateUserInfo(BaseUserInfo) has set the tags.
		mFollowedStatusView.setOnClickListener(new FollowUserOnClickListener());
		mPostView.setOnClickListener(new PostLayoutOnClickListener());  
		mVideoView.setOnClickListener(new VideoLayoutOnClickListener());
		mProductView.setOnClickListener(new ProductLayoutOnClickListener());
		mFriendView.setOnClickListener(new FriendLayoutOnClickListener());  
	}
	
	/**
	 * Receives the result of a follow request. The flag is true when the completed request was a
	 * follow and false when it was an unfollow; it does not come from the reloaded data.
	 */
	public interface OnFollowedStatusChangeListener{
		void onChange(boolean bisFollowed);
	}
	
	/**
	 * Holds a single listener: a later call replaces the earlier one, and passing null stops
	 * notifications.
	 */
	public void setFollowedStatusChangeListener(OnFollowedStatusChangeListener followedStatusChangeListener){
		mFollowedStatusChangeListener = followedStatusChangeListener;
	}
	
	/**
	 * Fills every profile widget from an already parsed user. It must run on the UI thread after
	 * initUI, since it touches views and reads the fields bound there.
	 */
	private void updateUserInfo(final PersonalCenterFragment.BaseUserInfo userInfo){
		mUserInfo = userInfo;

		TextView  tv;
		tv = (TextView)mRootView.findViewById(R.id.tv_userName);
		tv.setText(userInfo.mNickName);
		
		tv = (TextView)mRootView.findViewById(R.id.tv_idolCount);
		// Appending "" turns the int into its decimal text; passing the bare int to setText would
		// make Android treat it as a string resource id.
		tv.setText(userInfo.mIdolsCount + "");
		
		tv = (TextView)mRootView.findViewById(R.id.tv_fansCount);
		tv.setText(userInfo.mFansCount + "");
		
		tv = (TextView)mRootView.findViewById(R.id.tv_bonusPoints);
		tv.setText(userInfo.mBonusPoints + "");
		
		tv = (TextView)mRootView.findViewById(R.id.tv_bonusPoints);
		tv.setText(userInfo.mBonusPoints + "");
		
		String strFollowedStatus;
		
		// The button shows the current relation, and FollowUserOnClickListener reads the same flag
		// from the tag to decide whether a click follows or unfollows.
		if (userInfo.mIsFollowedByMe) 
			strFollowedStatus = getString(R.string.composite_search_friend_followed);
		else
			strFollowedStatus = getString(R.string.composite_search_friend_not_followed);
		
		
		tv = (TextView)mRootView.findViewById(R.id.tv_followedStatus);
		tv.setText(strFollowedStatus);

		// 设置用户信息
		tv = (TextView)mRootView.findViewById(R.id.tv_level);
		tv.setText("" + userInfo.mBonusPoints);

		// A null or empty rank falls back to L1, so this label always ends up showing rank text.
		if (!TextUtils.isEmpty(userInfo.mRank))
			tv.setText(userInfo.mRank);
		else
			tv.setText("L1");

		ImageView userPicture;
		Point    imageSize;
		String   imageUrl;

		// 设置用户图标
		userPicture = (ImageView) mRootView.findViewById(R.id.image_head);
		// The URL is null when the server sent an empty headPicUrl, because the JSON parser only
		// sets mHeadPicUrl for a non-empty path.
		imageSize   = getImageSize();
		imageUrl = userInfo.mHeadPicUrl;
		ImageLoaderUtils.loadImage(userPicture, imageUrl, R.drawable.sd_mrtx, imageSize);

		// Each label is a localized prefix followed directly by the count; a publish count of 12
		// gives the release prefix ending in 12.
		mReleaseText.setText(getString(R.string.post_detail_post_release)+ userInfo.mPublishCount);
		mCollctText.setText(getString(R.string.post_detail_post_collect)+ userInfo.mCollectCount);
		mParInText.setText(getString(R.string.post_detail_post_partin)+ userInfo.mPostCount);
		mVideoText.setText(getString(R.string.post_detail_post_partin)+ userInfo.mVideoCount);

		//把用户信息带给子控件
		mFollowedStatusView.setTag(userInfo);
		// These tags are the only way the click listeners get the user, so any new clickable
		// section needs the same tag.
		mPostView.setTag(userInfo);
		mVideoView.setTag(userInfo);
		mProductView.setTag(userInfo);
		mFriendView.setTag(userInfo);

	}
	
	/**
	 * Static, so it holds no reference to the fragment; the reply listener finds the fragment
	 * again through UserInfoDataCache.
	 */
	public static class FollowUserOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			PersonalCenterFragment.BaseUserInfo  userInfo;
			userInfo = (PersonalCenterFragment.BaseUserInfo) v.getTag();
			
			if (userInfo != null) {
				Response.Listener<JSONObject> responseListener;
				
				// An already followed user gets an unfollow: followUser receives false and the
				// reply listener receives FRIEND_UN_FOLLOW. Otherwise both say follow.
				if (userInfo.mIsFollowedByMe) {
					responseListener = new FollowFriendReaderListener(FollowFriendReaderListener.FRIEND_UN_FOLLOW);
				} else {
					responseListener = new FollowFriendReaderListener(FollowFriendReaderListener.FRIEND_FOLLOW);
				}
				
				CompositeSearchFriendViewTypeHelper.followUser(userInfo.mIsFollowedByMe ? false : true, 
						                                       userInfo.mId, 
						                                       responseListener);
			}
		}
	}
	
	/**
	 * Called after a successful follow or unfollow reply. Instead of flipping mIsFollowedByMe
	 * locally, it asks the cache to reload, so the displayed follow state comes from the next
	 * parsed reply. The callback receives the request type.
	 */
	public void updateFollowingStatus(boolean bIsFollowingSuccessed) {
		UserInfoDataCache  dataCache;

		dataCache = UserInfoDataCache.getInstance();
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		
		if (mFollowedStatusChangeListener != null)
			mFollowedStatusChangeListener.onChange(bIsFollowingSuccessed);
	}

	/**
	 * Converts the fixed dp size to pixels only once; the same Point object is returned on every
	 * later call.
	 */
	private Point getImageSize(){
		if ( mImageSize != null )
			return mImageSize;

		int imageSizeInt = GlobalInfo.getInstance().dip2px(79);

		mImageSize = new Point(imageSizeInt, imageSizeInt);

		return mImageSize;
	}

	/**
	 * Identity fields sit under "user", while the upload domain, follow flag and counts sit at the
	 * top level of the reply. A missing key or a wrong type throws JSONException, which is caught
	 * below; the views then keep their previous contents and the method still returns 0.
	 */
	private int updateUserInfo(JSONObject jsonData){
		JSONObject     jsonUserInfo;
		PersonalCenterFragment.BaseUserInfo  userInfo;
		String          strPicture;
		String          uploadDomain;

		Debuger.printfLog("=========== updateUserInfo ===========");

		try {
			// 解析用户信息
			jsonUserInfo = jsonData.getJSONObject("user");
			uploadDomain = jsonData.getString("domain.upload.img");

			userInfo = new PersonalCenterFragment.BaseUserInfo();

			userInfo.mId = jsonUserInfo.getInt("id");
			userInfo.mNickName = jsonUserInfo.getString("nickname");
			userInfo.mRank = jsonUserInfo.getString("gradeDesc");
			userInfo.mBonusPoints = jsonUserInfo.getInt("payPoints");
			strPicture = jsonUserInfo.getString("headPicUrl");

			// Only a non-empty path is joined with the upload domain: domain D and path P give
			// "D/P".
			if ( strPicture != null && strPicture.length() > 0 ) {
				strPicture = uploadDomain + "/" + strPicture;
				userInfo.mHeadPicUrl = strPicture;
			}

			userInfo.mIdolsCount = jsonData.getInt("followCount");
			userInfo.mFansCount = jsonData.getInt("followedCount");
			userInfo.mIsFollowedByMe = jsonData.getBoolean("isFollow");

			// 文章发布数量
			userInfo.mPublishCount = jsonData.getInt("postPublishCount");
			// 文章参与数量
			userInfo.mPostCount = jsonData.getInt("postPartakeCount");
			// 文章收藏数量
			userInfo.mCollectCount = jsonData.getInt("postCollectCount");
			// 视频参与数量
			userInfo.mVideoCount = jsonData.getInt("videoPartakeCount");

			updateUserInfo(userInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reply handler for UserInfoDataCache. It delivers parsed data to whichever UserInfoFragment
	 * is currently registered with that cache.
	 */
	public static class UserInfoReaderListener extends InfoReaderListener{

		public UserInfoReaderListener(PageInfoReader pageInfoReader,
				DataParser dataParser) {
			super(pageInfoReader, dataParser);
		}

		@Override
		public int updateUIInfo(DataParser dataParser) {
			BaseCommDataParser commParser;
			// Expects the parser to have finished before this method is called.
			Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("UserInfoReaderListener::updateUIInfo");
			UserInfoFragment  pFragment;
			pFragment = (UserInfoFragment)UserInfoDataCache.getInstance().
					                                            getFragment();
			// Returns 1 when no fragment is registered, 2 when the server reported failure, and 0
			// otherwise, including when applying the data threw.
			if ( pFragment == null ) {
				return 1;
			}
			commParser = (BaseCommDataParser) dataParser;
			if (!commParser.isSuccessed()) {
				return 2;
			}
			try {
				org.json.JSONObject object = commParser.getJsonData();
				pFragment.updateUserInfo(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

	}
	
	/**
	 * Handles the follow or unfollow reply. The operation type is fixed at construction, so one
	 * instance serves exactly one request.
	 */
	public static class FollowFriendReaderListener implements Response.Listener<JSONObject> { 
		public final static int FRIEND_FOLLOW = 0;
		public final static int FRIEND_UN_FOLLOW = 1;
		
		private int mOperationType = FRIEND_FOLLOW;

		public FollowFriendReaderListener(int operationType){
			mOperationType = operationType;
		}

		@Override
		public void onResponse(JSONObject jsonReturnValue) {
			final String TAG = "FollowFriendReaderListener::onResponse";
			
			try {
				String               strMessage;
				Debuger.printfLog(TAG);
				DataCache  dataCache;
				UserInfoFragment  pFragment;
				dataCache = (DataCache)UserInfoDataCache.getInstance();
				pFragment = (UserInfoFragment)dataCache.getFragment();
				// The fragment is looked up when the reply arrives, not captured at click time, so
				// a fragment removed from the cache in the meantime is skipped.
				if ( pFragment == null ) {
					return;
				}
				// 解析vollery返回的数据
				BaseCommDataParser baseParser = new BaseCommDataParser();
				// A nonzero result from parse means the reply carries an error. Its message is
				// shown as a toast, and no reload or callback happens.
				if (baseParser.parse(jsonReturnValue) != 0) {
					// 解析返回数据错误
			 		baseParser.getErrorCode();
					strMessage = baseParser.getMessage();
					InformationBox.getInstance().Toast(pFragment.getActivity(), strMessage);
				} else {
					// 更新界面
					pFragment.updateFollowingStatus(mOperationType == FRIEND_FOLLOW);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Opens the tagged user's video list in a new activity, passing isSelect false and the user's
	 * id.
	 */
	public class VideoLayoutOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			PersonalCenterFragment.BaseUserInfo  userInfo;
			userInfo = (PersonalCenterFragment.BaseUserInfo) v.getTag();
			if ( userInfo != null) {
				ChooseNativeVideoFragment videoFragment = new ChooseNativeVideoFragment();
				Bundle b = new Bundle();
				b.putBoolean("isSelect", false);
				b.putInt("userId",userInfo.mId);
				videoFragment.setArguments(b);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), videoFragment);
			}
		}

	}
	/**
	 * Same pattern as the video listener, opening that user's post list.
	 */
	public class PostLayoutOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			PersonalCenterFragment.BaseUserInfo  userInfo;
			userInfo = (PersonalCenterFragment.BaseUserInfo) v.getTag();
			if ( userInfo != null) {
				ChoosePostFragment postFragment = new ChoosePostFragment();
				Bundle b = new Bundle();
				b.putBoolean("isSelect", false);
				b.putInt("userId",userInfo.mId);
				postFragment.setArguments(b);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), postFragment);
			}
		}

	}
	/**
	 * Same pattern, opening that user's filtered product list.
	 */
	public class ProductLayoutOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			PersonalCenterFragment.BaseUserInfo  userInfo;
			userInfo = (PersonalCenterFragment.BaseUserInfo) v.getTag();
			if ( userInfo != null) {
				ChooseFilterProductFragment filterFragment = new ChooseFilterProductFragment();
				Bundle b = new Bundle();
				b.putBoolean("isSelect", false);
				b.putInt("userId",userInfo.mId);
				filterFragment.setArguments(b);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), filterFragment);
			}

		}

	}
	/**
	 * Same pattern, opening that user's friend list.
	 */
	public class FriendLayoutOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			PersonalCenterFragment.BaseUserInfo  userInfo;
			userInfo = (PersonalCenterFragment.BaseUserInfo) v.getTag();
			if ( userInfo != null) {
				ChooseFriendsFragment friendsFragment = new ChooseFriendsFragment();
				Bundle b = new Bundle();
				b.putBoolean("isSelect", false);
				b.putInt("userId",userInfo.mId);
				friendsFragment.setArguments(b);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), friendsFragment);
			}
		}

	}


}
