/*
 * Builds and fills the product rows of the product chooser's list. createItemView keeps the row's
 * views in a ViewHolder set as the view's tag, and updateData reads that tag back to bind a
 * ProductInfoItemData. The search keyword is read from ReleasePostFragment's static holder each
 * time a row is bound, so rows bound after a new keyword is set show the new highlighting.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * A product row of the product chooser (and of the posts' product lists): picture, title with the
 * current search keywords in red, price and, in select mode, the selected mark.
 */
public class ReleasePostChooseProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	/**
	 * Fixed at construction; it decides whether the selected mark is shown at all.
	 */
	private boolean mIsSelectType = false;

	public ReleasePostChooseProductItemViewTypeHelper(Context context, int layoutId, boolean isSelectType) {
		super(context, layoutId);
		mIsSelectType = isSelectType;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mImage = (ImageView) view.findViewById(R.id.iv_image);
		holder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		holder.mPrice = (TextView) view.findViewById(R.id.tv_price);
		holder.mSelectedStatus = (ImageView) view.findViewById(R.id.iv_selectedStatus);
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		ProductItemBaseViewTypeHelper.ProductInfoItemData item = (ProductItemBaseViewTypeHelper.ProductInfoItemData) itemData;
		// A null or empty keyword gives plain text. Otherwise every comma-separated keyword found
		// in the brief is coloured red.
		String keyword = ReleasePostFragment.SearchSpannableKeyword.getKeyword();
		String brief = item.mBrief == null ? "" : item.mBrief;
		if (TextUtils.isEmpty(keyword)) {
			holder.mBrief.setText(brief);
		} else {
			holder.mBrief.setText(ReleasePostFragment.createSpannableText(brief, keyword, Color.RED));
		}
		holder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, item.mPrice));
		String url = item.mImageUrl;
		// Relative image paths are joined to the shared image domain, so "a/b.jpg" becomes the
		// domain plus "/a/b.jpg". Anything starting with "http" is used as is, and a null URL is
		// passed on unchanged.
		if (url != null && !url.startsWith("http")) {
			url = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain + "/" + url;
		}
		ImageLoaderUtils.loadImage(url, holder.mImage, ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
		if (mIsSelectType) {
			holder.mSelectedStatus.setVisibility(View.VISIBLE);
			holder.mSelectedStatus.setSelected(item.mIsSelected);
		} else {
			holder.mSelectedStatus.setVisibility(View.GONE);
		}
	}

	private static class ViewHolder {
		ImageView mImage;
		TextView mBrief;
		TextView mPrice;
		ImageView mSelectedStatus;
	}
}
