/*
 * Parses feed posts into BeautyGroupIndexFollowItemInfo and binds them to recycled rows, reusing
 * the image and URL helpers of BeautyGroupIndexCommentItemViewTypeHelper. updateData stores the
 * bound info under the R.id.tv_title key. The row's ItemOnClickListener reads it back and picks a
 * destination from mPostType. Relative image paths use the static mImageDomain of this info type,
 * which must be set before binding.
 */
package com.tordevan;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post row of the beauty-group feeds: poster, title, brief, up to three pictures and the
 * visit / reply counts. A tap opens the post (a video post opens the video detail, a show-order
 * post the show-me detail).
 */
public class BeautyGroupIndexFollowItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	public static class BeautyGroupIndexFollowItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		/**
		 * Shared by all items of this type and kept apart from the comment helper's domain; used
		 * for the avatar and pictures of every row.
		 */
		public static String mImageDomain = "";
		public int mPostId;
		/**
		 * "POST" when the JSON lacks postType. "VIDEO" and "SHOW" choose other destinations on
		 * tap; any other value opens the post detail.
		 */
		public String mPostType = "POST";
		public String mTitle = "";
		public String mBrief = "";
		public String mPosterName = "";
		public String mPosterPicture = "";
		/**
		 * When non-empty, it is put before the title with " | ".
		 */
		public String mCategoryName = "";
		public String mCreateTime = "";
		public int mVisitedNumber;
		public int mRepliedNumber;
		public List<String> mImages = new ArrayList<String>();
	}

	public BeautyGroupIndexFollowItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	/** Reads one entry of a "posts" array; returns null when postId is missing. */
	public static BeautyGroupIndexFollowItemInfo parseItem(JSONObject postJson, ItemViewTypeHelperManager.ItemViewTypeHelper helper) {
		BeautyGroupIndexFollowItemInfo info = new BeautyGroupIndexFollowItemInfo();
		// getInt on a missing postId, or readImages on a malformed picture entry, throws, and the
		// item becomes null.
		try {
			info.mItemViewTypeHelper = helper;
			info.mPostId = postJson.getInt("postId");
			info.mPostType = postJson.optString("postType", "POST");
			info.mTitle = postJson.optString("title", "");
			info.mBrief = postJson.optString("content", "");
			info.mCategoryName = postJson.optString("categoryName", "");
			info.mCreateTime = postJson.optString("createTime", "");
			info.mVisitedNumber = postJson.optInt("browse", 0);
			info.mRepliedNumber = postJson.optInt("postCommentNum", 0);
			info.mPosterName = postJson.optString("userName", "");
			info.mPosterPicture = postJson.optString("userHead", "");
			BeautyGroupIndexCommentItemViewTypeHelper.readImages(postJson, info.mImages);
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
		holder.mName = (TextView) view.findViewById(R.id.tv_name);
		holder.mTime = (TextView) view.findViewById(R.id.tv_time);
		holder.mTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		holder.mImages = (LinearLayout) view.findViewById(R.id.layout_images);
		holder.mVisitedNumber = (TextView) view.findViewById(R.id.tv_visitedNumber);
		holder.mRepliedNumber = (TextView) view.findViewById(R.id.tv_repliedNumber);
		view.setTag(holder);
		// The listener holds no state and reads the item from the view's tag, so one instance per
		// row serves every item bound to it.
		view.setOnClickListener(new ItemOnClickListener());
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		BeautyGroupIndexFollowItemInfo info = (BeautyGroupIndexFollowItemInfo) itemData;
		holder.mName.setText(info.mPosterName);
		holder.mTime.setText(info.mCreateTime);
		// E.g. category "Skin" and title "Tips" show "Skin | Tips"; an empty category shows just
		// "Tips".
		holder.mTitle.setText(TextUtils.isEmpty(info.mCategoryName) ? info.mTitle : info.mCategoryName + " | " + info.mTitle);
		holder.mBrief.setText(info.mBrief);
		holder.mVisitedNumber.setText(info.mVisitedNumber + mContext.getString(R.string.beauty_group_visited_number));
		holder.mRepliedNumber.setText(info.mRepliedNumber + mContext.getString(R.string.beauty_group_replied_number));
		// The avatar path follows the same toUrl rule as the pictures.
		ImageLoaderUtils.loadImage(BeautyGroupIndexCommentItemViewTypeHelper.toUrl(BeautyGroupIndexFollowItemInfo.mImageDomain, info.mPosterPicture),
				holder.mAvatar, ImageLoaderUtils.initRoundOptions(R.drawable.sd_mrtx));
		BeautyGroupIndexCommentItemViewTypeHelper.showImages(holder.mImages, info.mImages, BeautyGroupIndexFollowItemInfo.mImageDomain);
		// Stored under R.id.tv_title, a different key from the comment helper's R.id.tv_brief, and
		// replaced on each rebind.
		view.setTag(R.id.tv_title, info);
	}

	private static class ItemOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A row that was never bound has no info, and the tap is ignored.
			BeautyGroupIndexFollowItemInfo info = (BeautyGroupIndexFollowItemInfo) v.getTag(R.id.tv_title);
			if (info == null) {
				return;
			}
			// The comparisons are exact and case-sensitive, so "video" falls through to the post
			// detail.
			if ("VIDEO".equals(info.mPostType)) {
				BeautyGroupVideoItemViewTypeHelper.switchToVideoFragment(info.mPostId, v.getContext());
			} else if ("SHOW".equals(info.mPostType)) {
				UIHelper.goToShowmeDetail(v.getContext(), "" + info.mPostId);
			} else {
				UIHelper.goToPostDetail(v.getContext(), info.mPostId);
			}
		}
	}

	private static class ViewHolder {
		ImageView mAvatar;
		TextView mName;
		TextView mTime;
		TextView mTitle;
		TextView mBrief;
		LinearLayout mImages;
		TextView mVisitedNumber;
		TextView mRepliedNumber;
	}
}
