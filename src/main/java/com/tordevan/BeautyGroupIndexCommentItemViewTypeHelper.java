/*
 * Builds and fills show-order row views for ItemViewTypeHelperManager lists. parseItem turns one
 * JSON post into an info object, createItemView inflates a row and caches its child views in a
 * ViewHolder tag, and updateData binds an info to a possibly recycled row. The bound info is also
 * stored on the row under the R.id.tv_brief key, where the click listener finds the current item.
 * The static image helpers are shared with BeautyGroupIndexFollowItemViewTypeHelper, and relative
 * paths depend on the static mImageDomain being set before rows are bound.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A show-order (show-me comment) row: poster, text, up to three pictures and, when the helper is
 * built with showNumbers, the visit and like counts. A tap opens the show-me detail.
 */
public class BeautyGroupIndexCommentItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	/**
	 * The three picture slots of a row; the array's length, 3, also caps how many images
	 * readImages keeps.
	 */
	private static final int[] IMAGE_IDS = {R.id.iv_image1, R.id.iv_image2, R.id.iv_image3};
	/**
	 * Chosen per helper, so the same layout can show or hide the counts.
	 */
	private boolean mShowNumbers = false;

	public static class BeautyGroupIndexCommentItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		/** Shared by all items; image paths without "http" are joined to it with "/". */
		public static String mImageDomain = "";
		/**
		 * From "postId", the only required field; it is the id passed to the show-me detail.
		 */
		public int mCommentId;
		public String mBrief = "";
		public String mPosterName = "";
		public String mPosterPicture = "";
		/**
		 * From "browse"; mRepliedNumber comes from "postCommentNum"; both are 0 when missing.
		 */
		public int mVisitedNumber;
		public int mRepliedNumber;
		public List<String> mImages = new ArrayList<String>();
	}

	public BeautyGroupIndexCommentItemViewTypeHelper(Context context, int layoutId, boolean showNumbers) {
		super(context, layoutId);
		mShowNumbers = showNumbers;
	}

	/** Reads a SHOW entry of a beauty-group "posts" array; returns null when postId is missing. */
	public static BeautyGroupIndexCommentItemInfo parseItem(JSONObject postJson, ItemViewTypeHelperManager.ItemViewTypeHelper helper) {
		BeautyGroupIndexCommentItemInfo info = new BeautyGroupIndexCommentItemInfo();
		// Any JSONException, including a missing postId or a picture entry without "pictureUrl",
		// drops the whole item by returning null, so callers must skip nulls.
		try {
			info.mItemViewTypeHelper = helper;
			info.mCommentId = postJson.getInt("postId");
			info.mBrief = postJson.optString("content", "");
			info.mPosterName = postJson.optString("userName", "");
			info.mPosterPicture = postJson.optString("userHead", "");
			info.mVisitedNumber = postJson.optInt("browse", 0);
			info.mRepliedNumber = postJson.optInt("postCommentNum", 0);
			readImages(postJson, info.mImages);
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		// Child views are looked up once per created row and kept in the tag, so updateData only
		// casts and sets.
		ViewHolder holder = new ViewHolder();
		holder.mAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
		holder.mName = (TextView) view.findViewById(R.id.tv_name);
		holder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		holder.mImages = (LinearLayout) view.findViewById(R.id.layout_images);
		holder.mNumbers = view.findViewById(R.id.layout_numbers);
		holder.mVisitedNumber = (TextView) view.findViewById(R.id.tv_visitedNumber);
		holder.mRepliedNumber = (TextView) view.findViewById(R.id.tv_repliedNumber);
		view.setTag(holder);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the info that updateData last stored; a row never bound has no such tag,
				// and the tap does nothing.
				BeautyGroupIndexCommentItemInfo info = (BeautyGroupIndexCommentItemInfo) v.getTag(R.id.tv_brief);
				if (info != null) {
					UIHelper.goToShowmeDetail(v.getContext(), "" + info.mCommentId);
				}
			}
		});
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		BeautyGroupIndexCommentItemInfo info = (BeautyGroupIndexCommentItemInfo) itemData;
		holder.mName.setText(info.mPosterName);
		holder.mBrief.setText(info.mBrief);
		ImageLoaderUtils.loadImage(toUrl(BeautyGroupIndexCommentItemInfo.mImageDomain, info.mPosterPicture), holder.mAvatar, ImageLoaderUtils.initRoundOptions(R.drawable.sd_mrtx));
		showImages(holder.mImages, info.mImages, BeautyGroupIndexCommentItemInfo.mImageDomain);
		// The count texts are filled either way; mShowNumbers only decides whether they are
		// visible.
		holder.mNumbers.setVisibility(mShowNumbers ? View.VISIBLE : View.GONE);
		// The number comes before the localized suffix, e.g. 12 becomes "12" followed by the
		// beauty_group_visited_number string.
		holder.mVisitedNumber.setText(info.mVisitedNumber + mContext.getString(R.string.beauty_group_visited_number));
		holder.mRepliedNumber.setText(info.mRepliedNumber + mContext.getString(R.string.beauty_group_replied_number));
		// Stored last, replacing the info of whatever item this recycled row showed before.
		view.setTag(R.id.tv_brief, info);
	}

	/** Adds the first three "pictureUrl"s of a post's "pictureUrlList", if it has one, to images. */
	static void readImages(JSONObject postJson, List<String> images) throws JSONException {
		// A missing or non-array "pictureUrlList" leaves images unchanged. The loop also stops
		// once the list holds three entries, counting any already there, so of five pictures only
		// the first three are added.
		JSONArray array = postJson.optJSONArray("pictureUrlList");
		if (array != null) {
			for (int i = 0; i < array.length() && images.size() < IMAGE_IDS.length; i++) {
				images.add(array.getJSONObject(i).getString("pictureUrl"));
			}
		}
	}

	/**
	 * Loads images into the row's three picture views (the unused ones invisible); the strip is
	 * gone when there are none.
	 */
	static void showImages(LinearLayout layout, List<String> images, String imageDomain) {
		// Every slot is set on each bind because rows are recycled. With two images, slots one and
		// two load and slot three turns INVISIBLE, keeping its space; with none, the whole strip
		// is GONE.
		for (int i = 0; i < IMAGE_IDS.length; i++) {
			ImageView image = (ImageView) layout.findViewById(IMAGE_IDS[i]);
			if (i < images.size()) {
				image.setVisibility(View.VISIBLE);
				ImageLoaderUtils.loadImage(toUrl(imageDomain, images.get(i)), image, ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
			} else {
				image.setVisibility(View.INVISIBLE);
			}
		}
		layout.setVisibility(images.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/** A path without "http" is joined to imageDomain with "/". */
	static String toUrl(String imageDomain, String path) {
		// Null or empty paths, and those starting with "http" (so "https" too), are returned
		// unchanged; "img/1.jpg" becomes imageDomain + "/img/1.jpg".
		if (TextUtils.isEmpty(path) || path.startsWith("http")) {
			return path;
		}
		return imageDomain + "/" + path;
	}

	private static class ViewHolder {
		ImageView mAvatar;
		TextView mName;
		TextView mBrief;
		LinearLayout mImages;
		View mNumbers;
		TextView mVisitedNumber;
		TextView mRepliedNumber;
	}
}
