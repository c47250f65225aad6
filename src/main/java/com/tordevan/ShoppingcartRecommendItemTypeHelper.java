/*
 * Binds one product of a horizontal recommendation list. createItemView builds the cell, keeps its
 * views in a ViewHolder stored as the root view's tag and attaches the product-detail click
 * listener once. updateData then fills a possibly reused cell from a ProductInfoItemData. The
 * product travels as the clickable layout's tag, so the listener opens whichever product was bound
 * last.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * One "guess you like" product of the cart's horizontal list: image, name and price; a tap opens
 * the product.
 */
public class ShoppingcartRecommendItemTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	private class ViewHolder {
		public View mLayoutOfProduct;
		public ImageView mImage;
		public TextView mBrief;
		public TextView mPrice;
	}

	/**
	 * Pixel size of the square image, computed on first use and then reused for every cell.
	 */
	private Point mImageSize = null;

	public ShoppingcartRecommendItemTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mLayoutOfProduct = view.findViewById(R.id.layout_product);
		holder.mImage = (ImageView) view.findViewById(R.id.iv_image);
		holder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		holder.mPrice = (TextView) view.findViewById(R.id.tv_price);
		holder.mLayoutOfProduct.setOnClickListener(new ShoppingcartGridItemViewTypeHelper.GoProductDetailOnClickListener());
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		ProductItemBaseViewTypeHelper.ProductInfoItemData product = (ProductItemBaseViewTypeHelper.ProductInfoItemData) itemData;
		// The tag must be refreshed on every bind, because a recycled cell keeps the listener
		// attached in createItemView.
		holder.mLayoutOfProduct.setTag(product);
		holder.mBrief.setText(product.mBrief);
		holder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, product.mPrice));
		String url = product.mImageUrl;
		// A relative path is joined to the recommendation data's domain, so "p/1.jpg" becomes
		// Domain + "/p/1.jpg"; a URL starting with "http", or a null path, is passed on unchanged.
		if (url != null && !url.startsWith("http")) {
			url = ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData.Domain + "/" + url;
		}
		ProductItemBaseViewTypeHelper.loadImage(mBaseAdapter, holder.mImage, url, getImageSize());
	}

	private Point getImageSize() {
		if (mImageSize == null) {
			int size = GlobalInfo.getInstance().dip2px(90);
			mImageSize = new Point(size, size);
		}
		return mImageSize;
	}
}
