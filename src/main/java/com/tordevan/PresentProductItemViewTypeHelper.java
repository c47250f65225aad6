/*
 * Binds a shopping-cart sample row, showing a thumbnail, name, price and selection tick taken from
 * a ShoppingcartAvailableSample.SampleItem passed as the item data. createItemView caches the
 * child views in a tag that updateData reads back on each bind.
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

public class PresentProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public PresentProductItemViewTypeHelper(Context c, int resId) {
		super(c, resId);
	}

	private class ViewHolder {
		public ImageView icon;
		public ImageView status;
		public TextView price;
		public TextView title;
	}
	
	@Override
	public View createItemView() {
		View v = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView)v.findViewById(R.id.img_present_product);
		holder.status = (ImageView) v.findViewById(R.id.img_present_product_checkStatus);
		holder.price = (TextView) v.findViewById(R.id.tv_present_product_price);
		holder.title = (TextView) v.findViewById(R.id.tv_present_product_name);
		v.setTag(holder);
		return v;
	}
	
	@Override
	public void updateData(View v, ItemViewTypeHelperManager.ItemViewData data, int position) {
		ViewHolder holder = (ViewHolder) v.getTag();
		
		ShoppingcartAvailableSample.SampleItem sampleItem = (ShoppingcartAvailableSample.SampleItem)data;
		// mPrice is divided by 100 and shown with two decimals, so 1999 becomes "￥19.99".
		holder.price.setText("￥" + (String.format("%.2f", ((float)sampleItem.mPrice /100))));
		holder.title.setText(sampleItem.mBrief);
		
		if(sampleItem.mIsSelected) {
			// gwc_gou4 marks a selected sample and gwc_gou5 an unselected one; both branches set
			// an image so recycled rows never keep a stale tick.
			holder.status.setImageResource(R.drawable.gwc_gou4);
		}else {
			holder.status.setImageResource(R.drawable.gwc_gou5);
		}

		ImageLoaderUtils.loadImage(holder.icon, sampleItem.mImageUrl, R.drawable.default_product_image_small, getSize());
	}
	
	private Point size = null;
	/**
	 * The 50 dp square is computed once on first use and reused for every row.
	 */
	private Point getSize() {
		if(size == null) {
			int sz = GlobalInfo.getInstance().dip2px(50);
			size = new Point(sz, sz);
		}

		return size;
	}
}
