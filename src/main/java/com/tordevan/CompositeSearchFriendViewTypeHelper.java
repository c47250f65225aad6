/*
 * Builds and fills list rows for the friend results of the composite search, and handles the
 * follow button and row taps. createItemView looks up the row's views once and keeps them in a
 * ViewHolder tag. updateData fills those views and tags the follow button and the row layout with
 * the item, so the shared listeners can read it back. The follow button sends an add or cancel
 * request, and its response listener reloads the content fragment held by data cache 3. The user
 * detail screen opened by a row tap reports follow changes back by forcing that cache to reload.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import org.json.JSONObject;

public class CompositeSearchFriendViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

		
	public CompositeSearchFriendViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	public static class CompositeSearchFriendItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		
		/**
		 * Static, so one image host prefix is shared by every item; updateData joins it to each
		 * picture path with a slash.
		 */
		public static String mUpdateImageDomain;

		public String mName = ""; // 用户昵称
		public String mPicture = ""; // 头像
		public int mCountOfFollower; // 粉丝数
		public int mCountOfFriend; // 好友数
		public boolean mIsFollowedByMe; // 是否已经被我关注。
		/**
		 * Sent as userId in follow requests and put into UserInfoDataCache when the row is tapped.
		 */
		public int mUserId;
	}

	private class ViewHolder {

		public View mLayoutOfItem; // 表示这个布局
		public TextView mName; // 显示用户昵称
		public ImageView mPicture; // 显示头像
		public TextView mCountOfFollower; // 粉丝数
		public TextView mCountOfFriend; // 好友数
		public TextView mFollowedStatus; // 是否已经被我关注。
	}

	/**
	 * 一系列的action.
	 */
	private GotoUserInfoOnClickListener mGotoUserInfoOnClickListener = new GotoUserInfoOnClickListener();

	/**
	 * Opens the tapped user's detail screen in a new activity, after setting the user id in the
	 * shared UserInfoDataCache; a view with no tag does nothing.
	 */
	public static class GotoUserInfoOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			CompositeSearchFriendItemInfo friendInfo = (CompositeSearchFriendItemInfo) v.getTag();
			if (friendInfo != null) {

				UserInfoDataCache.getInstance().setUserId(friendInfo.mUserId);
				UserInfoFragment fragment = new UserInfoFragment();
				fragment.setFollowedStatusChangeListener(new FriendContentOnFollowedStatusChangeListener());
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(
						v.getContext(), fragment);
			}
		}
	}

	/**
	 * 当粉丝信息改变时。
	 */
	public static class FriendContentOnFollowedStatusChangeListener implements UserInfoFragment.OnFollowedStatusChangeListener {

		@Override
		public void onChange(boolean followedStatus) {
			// Forces a reload of data cache 3, then refreshes the UI only if that cache still has
			// a fragment attached.
			DataCache dataCache = CompositeSearchDataCache.CompositeSearchDataCacheFactory.getDataCache(3);
			dataCache.forceReload();
			
			
			/**
			 * 刷新界面中的好友信息。
			 */
			BaseFragment fragment = dataCache.getFragment();
			if (fragment != null) {
				dataCache.updateUIInfo(fragment.getActivity());
			} 
		}
	};

	/**
	 * One listener instance serves the follow button of every row; it reads the item from the
	 * clicked view's tag.
	 */
	private FollowUserOnClickListener mFollowUserOnClickListener = new FollowUserOnClickListener();

	/**
	 * 关注该用户.
	 */
	public static class FollowUserOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			CompositeSearchFriendItemInfo friendInfo = (CompositeSearchFriendItemInfo) v.getTag();
			if (friendInfo != null) {
				
				Response.Listener<JSONObject> responseListener ;
				// The request inverts the current state: a user already followed gets a cancel
				// request, and a user not yet followed gets an add request.
				if (friendInfo.mIsFollowedByMe) {
					responseListener = new FollowFriendReaderListener(FollowFriendReaderListener.FRIEND_UN_FOLLOW);
				} else {
					responseListener = new FollowFriendReaderListener(FollowFriendReaderListener.FRIEND_FOLLOW);
				}

				followUser(!friendInfo.mIsFollowedByMe, friendInfo.mUserId, responseListener);
			}
		}
	}
	
	public static class FollowFriendReaderListener implements Response.Listener<JSONObject> {
		
		public static final int FRIEND_FOLLOW =  0;
		public static final int FRIEND_UN_FOLLOW = 1;
		
		private int mOperationType = 0;
		public FollowFriendReaderListener(int type){
			mOperationType = type;
		}
		
		@Override
		public void onResponse(JSONObject response) {
			try{
				
				/**
				 * get the fragment and then add the toast prompt message.
				 */
				 Debuger.printfLog("FollowFriendReaderListener::onResponse");
					
				 DataCache dataCache = CompositeSearchDataCache.CompositeSearchDataCacheFactory.getDataCache(3);
				 CompositeSearchContentFragment fragment 
				 	= (CompositeSearchContentFragment)dataCache.getFragment();
				 // Nothing happens when data cache 3 holds no fragment.
				 if(fragment != null){
				 		
						 BaseCommDataParser baseParser = new BaseCommDataParser();
		
						 int result = baseParser.parse(response);
						 // A non-zero parse result is shown as a toast with the server message;
						 // zero reloads all page data so the follow labels show the change.
						 if (result != 0) {
						 	baseParser.getErrorCode();
							InformationBox.getInstance().Toast(fragment.getActivity(),baseParser.getMessage());
						 } else {
							
							/**
							 * refresh the fragment content, reloading all page data.
							 */
							fragment.loadData(true);
												
				     }
				}
			}catch(Exception e){
				// Any failure while handling the response, including a failed cast of the
				// fragment, is printed and otherwise dropped.
				e.printStackTrace();
			}
		}
		
	};

	/**
	 * 处理关注该用户
	 */
	public static int followUser(boolean isFollow, int userId, Response.Listener<JSONObject> responseListener) {


		// The user id goes both into the JSON body and into the query string; for id 42 the add
		// path is beauty/user/follow/add?userId=42. The method returns 0 in every case.
		JSONObject object = new JSONObject();
		try {
			object.put("userId", userId);
		} catch (Exception e) {
		}

		if (isFollow == true) {
			PostRequestHelper.postJsonInfo(1, "beauty/user/follow/add?userId=" + userId, 
					responseListener, object);
		} else {
			PostRequestHelper.postJsonInfo(0, "beauty/user/follow/cancel?userId="
					+ userId, responseListener, object);
		}
		
		return 0;
	}

	@Override
	public View createItemView() {

		// The base class inflates the layout; the holder built here is stored as the view's tag,
		// which updateData reads back, and the shared listeners are attached once per row view.
		View view = super.createItemView();
		
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mName = (TextView) view.findViewById(R.id.tv_user_name);
		viewHolder.mPicture = (ImageView) view.findViewById(R.id.iv_user_icon);
		viewHolder.mCountOfFollower = (TextView) view.findViewById(R.id.tv_follower);
		viewHolder.mCountOfFriend = (TextView) view.findViewById(R.id.tv_friend);
		viewHolder.mFollowedStatus = (TextView) view.findViewById(R.id.tv_followedStatus);
		viewHolder.mFollowedStatus.setOnClickListener(mFollowUserOnClickListener);
		viewHolder.mLayoutOfItem = view.findViewById(R.id.layout_friendItem);
		viewHolder.mLayoutOfItem.setOnClickListener(mGotoUserInfoOnClickListener);

		view.setTag(viewHolder);
		return view;
	}

	private Point mImageSize = null;
	/**
	 * Square image size of 79 dip in pixels, computed on the first call and reused for every row
	 * of this helper.
	 */
	private Point getImageSize() {
		if (mImageSize != null) {
			return mImageSize;
		}

		int imageWidth = GlobalInfo.getInstance().dip2px(79);
		int imageHeight =  imageWidth;
		mImageSize = new Point(imageWidth, imageHeight);
		
		return mImageSize;
	}
	
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {

		ViewHolder viewHolder = (ViewHolder) view.getTag();

		CompositeSearchFriendItemInfo dataInfo = (CompositeSearchFriendItemInfo) itemData;

		/**
		 * 用户昵称,用颜色表示搜索字符.
		 */
		Utility.TextViewColorStringBuilder colorBuilder = new Utility.TextViewColorStringBuilder();
		// Parts of the nickname that match the current search keyword are drawn in red.
		colorBuilder.setTextColor(dataInfo.mName, CompositeSearchContentFragment.getKeyWord(),
				mContext.getResources().getColor(R.color.text_color_red));
		viewHolder.mName.setText(colorBuilder.getSpannableString());

		/**
		 * 粉丝数
		 */
		String text = mContext.getString(R.string.follow);
		// Shown as number, space, label; a count of 12 gives "12 " followed by the follow string.
		viewHolder.mCountOfFollower.setText("" + dataInfo.mCountOfFollower
				+ " " + text);

		/**
		 * 好友数
		 */
		text = mContext.getString(R.string.composite_search_friend);
		viewHolder.mCountOfFriend.setText("" + dataInfo.mCountOfFriend + " "
				+ text);

		/**
		 * 是否被关注。
		 */
		if (dataInfo.mIsFollowedByMe) {
			text = mContext.getString(R.string.composite_search_friend_followed);
		} else {
			text = mContext.getString(R.string.composite_search_friend_not_followed);
		}
		viewHolder.mFollowedStatus.setText(text);
		// The selected state marks the button when the user is not yet followed, so the layout can
		// style the follow action.
		viewHolder.mFollowedStatus.setSelected(!dataInfo.mIsFollowedByMe);
		// FollowUserOnClickListener reads this tag, so it is reset on every bind; a reused row
		// would otherwise act on its previous item.
		viewHolder.mFollowedStatus.setTag(dataInfo);

		/**
		 * 头像.
		 */
		Point imageSize = getImageSize();
		// A domain "D" and a picture "a.jpg" give the URL "D/a.jpg"; the default avatar is used
		// while loading.
		String imageUrl = CompositeSearchFriendItemInfo.mUpdateImageDomain
				+ "/" + dataInfo.mPicture;
		ImageLoaderUtils.loadImage(viewHolder.mPicture, imageUrl, R.drawable.sd_mrtx, imageSize);

		/**
		 * 用于点击进入用户详情页面
		 */
		viewHolder.mLayoutOfItem.setTag(dataInfo);
		
	}
}
