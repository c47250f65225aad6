/*
 * Builds and fills order-confirm product rows for an item-view-type manager. createItemView finds
 * each row's child views once and stores them in a ViewHolder set as the view's tag. updateData
 * reads that tag to show a cart item's brief, properties, prices, quantity and image. The product
 * area is tagged with the item so its click listener can open the product detail screen.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class OrderConfirmProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * Filled on the first updateData and reused for every row after that.
	 */
	private Point mSuitableImageSize = null;

	public OrderConfirmProductItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mImage = (ImageView) view.findViewById(R.id.iv_image);
		viewHolder.mImageLayout = view.findViewById(R.id.layoutOfImage);
		viewHolder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		viewHolder.mProperty = (TextView) view.findViewById(R.id.tv_properties);
		viewHolder.mPrice = (TextView) view.findViewById(R.id.tv_price);
		viewHolder.mOriginPrice = (TextView) view.findViewById(R.id.tv_originPrice);
		// Applied once when the view is created; updateData only changes the text.
		GlobalInfo.getInstance().setTextStrikethru(viewHolder.mOriginPrice);
		viewHolder.mNumber = (TextView) view.findViewById(R.id.tv_count);
		
		// 点击商品区域进入商品详情
		viewHolder.mLayoutOfGoProduct = view.findViewById(R.id.layout_goProduct);
		viewHolder.mLayoutOfGoProduct.setOnClickListener(new GoProductDetailOnClickListener());
		
		view.setTag(viewHolder);

		return view;
	}

	/**
	 * Converts a fixed 79 by 108 dp box to pixels after loading the device window size, then
	 * returns the cached Point on later calls.
	 */
	private Point getSuitableImageSize(ShoppingcartGridItemViewTypeHelper.ShopcartProductItem dataInfo) {
		if (mSuitableImageSize != null)
			return mSuitableImageSize;
		GlobalInfo.getInstance().loadDeviceWindowSize();
		int width = GlobalInfo.getInstance().dip2px(79);
		int height = GlobalInfo.getInstance().dip2px(108);
		mSuitableImageSize = new Point(width, height);

		return mSuitableImageSize;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		// The view must come from createItemView so its tag is a ViewHolder, and the item must be
		// a ShopcartProductItem, or the cast throws ClassCastException.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		ShoppingcartGridItemViewTypeHelper.ShopcartProductItem dataInfo = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) itemData;

		viewHolder.mBrief.setText(dataInfo.mBrief);
		viewHolder.mProperty.setText(dataInfo.mProperties);
		String moneySymbol = viewHolder.mPrice.getContext().getString(R.string.money_symbol);
		// Prices are kept in hundredths: an mPrice of 1999 shows as the symbol followed by 19.99.
		viewHolder.mPrice.setText(String.format("%s%.2f", moneySymbol, dataInfo.mPrice / 100f));

		viewHolder.mOriginPrice.setText(String.format("%s%.2f", moneySymbol, dataInfo.mOriginPrice / 100f));
		String text = String.format("x %d", dataInfo.mNumber);
		viewHolder.mNumber.setText(text);
		
		// 点击时用于显示商品详情的数据
		viewHolder.mLayoutOfGoProduct.setTag(dataInfo);
		viewHolder.mImageLayout.setTag(dataInfo);
		

		Point size = getSuitableImageSize(dataInfo);
		String imageUrl = dataInfo.mImageUrl;
		// Relative paths get the image domain and a slash put in front; null passes through, and
		// text starting with http is used as it is.
		if (imageUrl != null && !imageUrl.startsWith("http")) {
			imageUrl = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain + "/" + imageUrl;
		}
		ProductItemBaseViewTypeHelper.loadImage(mBaseAdapter, viewHolder.mImage, imageUrl, size);
	}

	private class ViewHolder {
		public View mImageLayout;
		public ImageView mImage;
		public TextView mBrief;
		public TextView mProperty;
		public TextView mPrice;
		public TextView mOriginPrice;
		public TextView mNumber;
		
		public View mLayoutOfGoProduct;

	}
	
	/**
	 * Casts the clicked view's tag to ProductInfoItemData and does nothing when the tag is null; a
	 * tag of another type makes the cast throw.
	 */
	public static class GoProductDetailOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			ProductItemBaseViewTypeHelper.ProductInfoItemData item = (ProductItemBaseViewTypeHelper.ProductInfoItemData) v.getTag();
			if (item != null) {
				String url = item.mImageUrl;
				// Relative paths are completed the same way as in updateData, then the product id,
				// live-show flag and full image URL open the detail screen.
				if (url != null && !url.startsWith("http")) {
					url = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain + "/" + item.mImageUrl;
				}
				CommentDetailProductItemViewTypeHelper.gotoProductDetailFragment(v.getContext(), item.mProductId, item.mIsLiveShow, url);
			}

		}
	}

}
