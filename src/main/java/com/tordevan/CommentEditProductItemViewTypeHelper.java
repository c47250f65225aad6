/*
 * Renders a product attached to a comment in the editor and lets the user remove it.
 * createItemView wires the delete button once per view, and updateData fills the brief, the
 * formatted price and the picture, then tags the delete button with the row's data so the shared
 * RemoveImageItemOnClickListener knows which item to drop.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.network.DataCache;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * A product attached to a comment being written: picture, title, price and a delete button that
 * asks before removing it (CommentEditFragment.RemoveImageItemOnClickListener).
 */
public class CommentEditProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	private DataCache mDataCache = null;

	public static class CommentEditProductInfoItemData extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		private static final long serialVersionUID = 1L;

		/**
		 * Copies the five fields a product row shows (id, image, brief, price, original price)
		 * from a chosen product into an editor row.
		 */
		public void copy(ProductItemBaseViewTypeHelper.ProductInfoItemData data) {
			mProductId = data.mProductId;
			mImageUrl = data.mImageUrl;
			mBrief = data.mBrief;
			mPrice = data.mPrice;
			mOriginPrice = data.mOriginPrice;
		}
	}

	public CommentEditProductItemViewTypeHelper(Context context, int layoutId, DataCache dataCache) {
		super(context, layoutId);
		mDataCache = dataCache;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		view.findViewById(R.id.iv_delete).setOnClickListener(new CommentEditFragment.RemoveImageItemOnClickListener(false));
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		CommentEditProductInfoItemData data = (CommentEditProductInfoItemData) itemData;
		((TextView) view.findViewById(R.id.tv_brief)).setText(data.mBrief);
		((TextView) view.findViewById(R.id.tv_price)).setText(Utility.getInstance().getMoneyFormatText(mContext, data.mPrice));
		String url = data.mImageUrl;
		// Relative paths get the shared product image domain, e.g. "p/1.jpg" becomes
		// "{domain}/p/1.jpg"; values starting with "http" and null pass through unchanged.
		if (url != null && !url.startsWith("http")) {
			url = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain + "/" + url;
		}
		ImageLoaderUtils.loadImage(url, (ImageView) view.findViewById(R.id.iv_image), ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
		// Set on every bind so the tag always follows the row this view currently shows.
		view.findViewById(R.id.iv_delete).setTag(data);
	}
}
