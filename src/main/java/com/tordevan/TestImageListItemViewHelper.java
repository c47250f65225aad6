/*
 * Binds one grid cell of the image test list. createItemView keeps the image and name views in a
 * ViewHolder set as the root view's tag. updateData fills them from a ProductInfoItemData and
 * loads the picture through ImageLoaderUtils at a fixed square size.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * Cell of the image test list: a product picture with its name below.
 */
public class TestImageListItemViewHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	/**
	 * Target size in pixels, computed once per helper on the first bind.
	 */
	private Point mImageSize = null;

	public TestImageListItemViewHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mImage = (ImageView) view.findViewById(R.id.iv_image);
		holder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		ProductItemBaseViewTypeHelper.ProductInfoItemData info = (ProductItemBaseViewTypeHelper.ProductInfoItemData) itemData;
		holder.mBrief.setText(info.mBrief);
		// The path always gets the shared static domain in front, even when it already starts with
		// "http". With no path the small default image is set, so a reused cell drops its old
		// picture.
		if (info.mImageUrl != null) {
			String url = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain + "/" + info.mImageUrl;
			ImageLoaderUtils.loadImage(holder.mImage, url, R.drawable.default_product_image_small, getImageSize());
		} else {
			holder.mImage.setImageResource(R.drawable.default_product_image_small);
		}
	}

	private Point getImageSize() {
		if (mImageSize == null) {
			// 150 dp on both sides, converted to pixels by GlobalInfo.
			int width = GlobalInfo.getInstance().dip2px(150);
			mImageSize = new Point(width, width);
		}
		return mImageSize;
	}

	private static class ViewHolder {
		ImageView mImage;
		TextView mBrief;
	}

	/**
	 * A product of the list; with no fields set it serves as an empty placeholder entry.
	 */
	public static class ProductItemInfo extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		private static final long serialVersionUID = 1L;
	}
}
