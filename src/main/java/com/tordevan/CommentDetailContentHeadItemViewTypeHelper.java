/*
 * Binds a comment's header row to a recycled list item view: avatar, user name, level badge, floor
 * number and text. createItemView looks up the child views once and stores them in a ViewHolder
 * tag. updateData reads that tag back, so it requires views made by createItemView. In edit mode
 * the floor label is hidden and the user area gets no tap handler. The DataCache is only stored
 * and handed out through getDataCache.
 */
package com.tordevan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import org.json.JSONObject;

public class CommentDetailContentHeadItemViewTypeHelper extends
		ItemViewTypeHelperManager.ItemViewTypeHelper {

	public static class CommentDetailContentHeadItem extends
			ItemViewTypeHelperManager.ItemViewData {
		public JSONObject ownerJsonObject;
		/**
		 * Stored as the tag of the user area, where PostDetailFragment.PersonOnClickListener can
		 * read it on tap.
		 */
		public int id;
		public String content;
		public String imgPath;
		public int floor;
		public String userName;
		public String gradeDesc;
	}

	private DataCache mDataCache = null;

	class ViewHolder {
		TextView content;
		ImageView img;
		TextView floor;
		TextView userName;
		ImageView img_level;
		View mUserLayout;
	}

	Resources mResources;

	private boolean mIsEdit;
	
	/**
	 * When true, the content text is forced visible. When false, its visibility is left as the
	 * layout or an earlier binding set it.
	 */
	private boolean isComment;

	public CommentDetailContentHeadItemViewTypeHelper(Context context,
			DataCache dataCache, int layoutResId, boolean isEdit,boolean isComment) {
		super(context, layoutResId);
		mResources = context.getResources();
		this.mIsEdit = isEdit;
		mDataCache = dataCache;
		this.isComment = isComment;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.content = (TextView) view
				.findViewById(R.id.tv_comment_detail_content_head_text);
		viewHolder.img = (ImageView) view
				.findViewById(R.id.img_comment_detail_content_head_user_icon);
		viewHolder.floor = (TextView) view
				.findViewById(R.id.tv_comment_detail_content_head_floor);
		viewHolder.userName = (TextView) view
				.findViewById(R.id.tv_comment_detail_content_head_user_name);
		viewHolder.img_level = (ImageView) view.findViewById(R.id.img_level);
		viewHolder.mUserLayout = view.findViewById(R.id.user_layout);
		view.setTag(viewHolder);
		return view;
	}

	public DataCache getDataCache() {
		return mDataCache;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.img.measure(0, 0);
		CommentDetailContentHeadItem imageItem = (CommentDetailContentHeadItem) itemData;

		if (mIsEdit) {
			viewHolder.floor.setVisibility(View.GONE);
		} else {
			// Floors above zero are shown through the comment_floor format string, so floor 3
			// fills that pattern with 3. Zero or negative floors become INVISIBLE, which keeps
			// their space in the row.
			if (imageItem.floor > 0) {
				viewHolder.floor.setVisibility(View.VISIBLE);
				viewHolder.floor.setText(String.format(
						mResources.getString(R.string.comment_floor),
						imageItem.floor));
			} else {
				viewHolder.floor.setVisibility(View.INVISIBLE);
			}
			viewHolder.mUserLayout.setTag(imageItem.id);
			viewHolder.mUserLayout
					.setOnClickListener(new PostDetailFragment.PersonOnClickListener());

		}
		
		// The dengji fallback means "no known level", and the badge is then hidden. So "LV10",
		// "lv1" or null all produce no badge.
		int lv = UserLvImage(imageItem.gradeDesc);
		if (lv == R.drawable.dengji) {
			viewHolder.img_level.setVisibility(View.GONE);
		} else {
			viewHolder.img_level.setVisibility(View.VISIBLE);
			viewHolder.img_level.setBackgroundResource(lv);
		}
		if(isComment){
			viewHolder.content.setVisibility(View.VISIBLE);
		}
		viewHolder.content.setText(imageItem.content);
		viewHolder.userName.setText(imageItem.userName);
		ImageLoaderUtils.loadImage(viewHolder.img, imageItem.imgPath,
				R.drawable.sd_mrtx, getImageSize());
	}

	/**
	 * Maps "LV1" to "LV9" by exact, case-sensitive match to a badge drawable. Any other value,
	 * null included, maps to R.drawable.dengji.
	 */
	private int UserLvImage(String gradeDesc) {
		int img_lv = 0;
		if ("LV1".equals(gradeDesc)) {
			img_lv = R.drawable.lv1;
		} else if ("LV2".equals(gradeDesc)) {
			img_lv = R.drawable.lv2;
		} else if ("LV3".equals(gradeDesc)) {
			img_lv = R.drawable.lv3;
		} else if ("LV4".equals(gradeDesc)) {
			img_lv = R.drawable.lv4;
		} else if ("LV5".equals(gradeDesc)) {
			img_lv = R.drawable.lv5;
		} else if ("LV6".equals(gradeDesc)) {
			img_lv = R.drawable.lv6;
		} else if ("LV7".equals(gradeDesc)) {
			img_lv = R.drawable.lv7;
		} else if ("LV8".equals(gradeDesc)) {
			img_lv = R.drawable.lv8;
		} else if ("LV9".equals(gradeDesc)) {
			img_lv = R.drawable.lv9;
		} else {
			img_lv = R.drawable.dengji;
		}
		return img_lv;
	}

	private Point mImageSize = null;

	/**
	 * Computed on first use and then reused for every row: a square of dip2px(45) on each side.
	 */
	private Point getImageSize() {
		int width;
		if (mImageSize != null) {
			return mImageSize;
		}
		width = GlobalInfo.getInstance().dip2px(45.0f);
		int height = width;
		mImageSize = new Point(width, height);
		return mImageSize;
	}
}
