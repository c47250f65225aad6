/*
 * Binds an image row in comment detail. It sizes the image from the item's own dimensions, an
 * expected width and an optional default aspect ratio, then sets layout params and loads the image
 * at that size. The caption is shown only when non-empty. Tapping the image opens ImageWebView
 * with the image URL and its original width and height as extras. The nested 618 variant sizes
 * images against 0.618 of the window width instead of nearly the full width.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

public class CommentDetailImageItemViewTypeHelper extends
		ItemViewTypeHelperManager.ItemViewTypeHelper {

	public static class CommentDetailImageItem extends
			PostDetailCiteViewTypeHelper.PostDetailInfo {
		public String imgPath;
		public int height;
		public int width;
		public String content;
	}

	protected DataCache mDataCache = null;

	class ViewHolder {
		ImageView img;
		TextView content;
	}

	public CommentDetailImageItemViewTypeHelper(Context context,
			int layoutResId, DataCache dataCache,
			Point defaultImageSize) {
		super(context, layoutResId);
		mDataCache = dataCache;
		this.mDefaultImageSize = defaultImageSize;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.content = (TextView) view
				.findViewById(R.id.tv_comment_detail_img_desc);
		viewHolder.img = (ImageView) view.findViewById(R.id.img_comment_detail);
		view.setTag(viewHolder);
		return view;
	}

	public void setDataCache(DataCache dataCache) {
		this.mDataCache = dataCache;
	}

	protected Point mDefaultImageSize = null;

	/**
	 * The expected width is the window width minus dip2px(10) on each side. If the window is 1080
	 * wide and dip2px(10) returns 30, that gives 1020.
	 */
	protected Point getImageSize(CommentDetailImageItem imageItem) {
		Point size;

		Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
		int expectWidth = imageItem.width;
		expectWidth = windowSize.x
				- GlobalInfo.getInstance().dip2px(10) * 2;
		size = getImageSize(imageItem, expectWidth);
		return size;
	}

	/**
	 * A known 2000x1000 image with an expected width of 1020 becomes 1020x510. Images smaller than
	 * expected keep their width. With a 0 width or height, a 4x3 default size gives 1020x765, and
	 * with no default size the result is a 1020x1020 square.
	 */
	protected Point getImageSize(CommentDetailImageItem imageItem,
			int expectedWidth) {
		int width, height;
		if (imageItem.width == 0 || imageItem.height == 0) {
			width = expectedWidth;
			height = width;
			if (mDefaultImageSize != null) {
				width = expectedWidth;
				height = width * mDefaultImageSize.y
						/ mDefaultImageSize.x;
			}
		} else {
			width = Math.min(imageItem.width, expectedWidth);
			height = width * imageItem.height
					/ imageItem.width;
		}
		Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
		// Cap the height at 1.5 screen heights, scaling the width to match
		if (height > windowSize.y * 1.5) {
			// In a window 1920 high the cap is 2880. A 500x4000 image becomes 360x2880
			// (500*2880/4000, integer division).
			int heightNew = (int) (windowSize.y * 1.5);
			width = width * heightNew / height;
			height = heightNew;
		}
		return new Point(width, height);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		CommentDetailImageItem imageItem = (CommentDetailImageItem) itemData;
		Point size = getImageSize(imageItem);
		float height = size.y;
		viewHolder.img.setLayoutParams(new LinearLayout.LayoutParams(size.x,
				(int) height));
		viewHolder.img.setPadding(0, 0, 0, 0);
		ImageLoaderUtils.loadImage(viewHolder.img, imageItem.imgPath,
				R.drawable.default_product_image_middle, new Point(size.x,
						size.y));
		if (TextUtils.isEmpty(imageItem.content)) {
			viewHolder.content.setVisibility(View.GONE);
		} else {
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.content.setText(imageItem.content);
		}
		// ImageViewOnClick reads the item back from this tag, so the tag must be set for every
		// bound row.
		viewHolder.img.setTag(imageItem);
		viewHolder.img.setOnClickListener(new ImageViewOnClick());
	}

	private class ImageViewOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Object object = v.getTag();
			CommentDetailImageItem imageItem = (CommentDetailImageItem) object;
			String url = imageItem.imgPath;
			List<String> imageUrls = new ArrayList<String>();
			imageUrls.add(url);
			Intent intent = new Intent(GlobalInfo.getInstance()
					.getApplicationContext(), ImageWebView.class);
			intent.putExtra("com.tordevan.WebViewActivity_Url", url);
			intent.putExtra("com.tordevan.WebViewActivity_Url.Height",
					imageItem.height);
			intent.putExtra("com.tordevan.WebViewActivity_Url.Width",
					imageItem.width);
			mContext.startActivity(intent);
		}

	}

	/**
	 * Calls the parent sizing, then replaces its result with one based on 0.618 of the window
	 * width. A window 1080 wide gives an expected width of 667 (667.44 truncated).
	 */
	public static class CommentDetailImage618ItemViewTypeHelper extends
			CommentDetailImageItemViewTypeHelper {

		public CommentDetailImage618ItemViewTypeHelper(Context context,
				int layoutResId, DataCache dataCache, Point defaultImageSize) {
			super(context, layoutResId, dataCache, defaultImageSize);
		}

		@Override
		protected Point getImageSize(CommentDetailImageItem imageItem) {
			Point size = super.getImageSize(imageItem);

			Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
			int expectWidth = (int) (windowSize.x * 0.618f);
			size = getImageSize(imageItem, expectWidth);
			return size;
		}
	}

}
