/*
 * Fills a shopping-cart row for a product that cannot be ordered, showing its picture, price,
 * name, properties and a stock message. createItemView builds the row once and stores a ViewHolder
 * in its tag. updateData reads that holder back on every bind and fills it from a
 * ShopcartProductItem.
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

public class FailureProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper{
	/**
	 * Caches the row's child views so binding does not repeat findViewById calls.
	 */
	private class ViewHolder{
		public ImageView icon;
		public TextView  skuType;
		public TextView  price;
		public TextView  name;
		public TextView failureDesc;
		public TextView opera;
	}

	public FailureProductItemViewTypeHelper(Context context, int nlayoutResId) {
		super(context, nlayoutResId );
	}

	/**
	 * Image size for the thumbnail, computed on the first bind and then reused by this helper.
	 */
	private Point size = null;
	@Override
	public View createItemView() {
		View view = super.createItemView();
		FailureProductItemViewTypeHelper.ViewHolder holder = new FailureProductItemViewTypeHelper.ViewHolder();
		holder.icon = (ImageView)view.findViewById(R.id.img_failure_product);
		holder.skuType = (TextView)view.findViewById(R.id.tv_failure_product_skuType);
		holder.price = (TextView)view.findViewById(R.id.tv_failure_product_price);
		holder.name = (TextView)view.findViewById(R.id.tv_failure_product_name);
		holder.failureDesc = (TextView)view.findViewById(R.id.tv_failure_product_failureDesc);
		holder.opera = (TextView) view.findViewById(R.id.tv_failure_product_opera);
		// updateData casts this tag back, so it only works on views that came from createItemView.
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData dataItem, int position) {
		FailureProductItemViewTypeHelper.ViewHolder holder = (FailureProductItemViewTypeHelper.ViewHolder)view.getTag();
		ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem)dataItem;

		// The price is stored in hundredths; for example, 1999 is shown as "￥19.99".
		holder.price.setText("￥"+String.format("%.2f", (float)item.mPrice / 100.f));
		holder.name.setText(item.mBrief);
		holder.skuType.setText(item.mProperties);

		// Statuses 2, 3 and 4 pick the message; any other value leaves whatever text the view
		// already holds.
		if( item.mEffectiveStatus == 2 ){
			holder.failureDesc.setText(mContext.getString(R.string.orders_filling_product_sku_stock_null));
		}else if( item.mEffectiveStatus == 3 ){
			holder.failureDesc.setText(mContext.getString(R.string.orders_filling_product_stock_null));
		}else if( item.mEffectiveStatus == 4 ){
			String temp = mContext.getString(R.string.orders_filling_product_stock_scantily);
			// For example, with 3 in storage the text becomes the low-stock message, a comma, then
			// the remaining-count message formatted with 3.
			if( item.mStorageNums > 0 ) {
				temp += "," + String.format(mContext.getString(R.string.orders_filling_product_stock_remain),item.mStorageNums);
			}
			holder.failureDesc.setText(temp);
		}
		// The operation control is always hidden in these rows.
		holder.opera.setVisibility(View.GONE);
		ImageLoaderUtils.loadImage(holder.icon, ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain+"/"+item.mImageUrl,
				R.drawable.default_product_image_small, getSize() );
	}
	
	private Point getSize(){
		if( size == null ){
			// A 60dp square is converted to pixels once, then kept in size.
			int size_ = GlobalInfo.getInstance().dip2px(60);
			size = new Point(size_, size_);
		}
		return size;
	}
}
