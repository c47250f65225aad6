/*
 * Builds each points-mall grid cell once with a ViewHolder kept in its tag. updateData fills that
 * holder for each position and stores the product in it, and the click listener set at creation
 * reads that product back to open the product detail.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * A points-mall product: picture, name and price in points. A tap opens the bonus-points product
 * detail.
 */
public class BonusPointsMallProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public BonusPointsMallProductItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mImage = (ImageView) view.findViewById(R.id.imageview_pointsmall);
		holder.mName = (TextView) view.findViewById(R.id.textview_pointsmall_name);
		holder.mPoints = (TextView) view.findViewById(R.id.textview_pointsmall_price);
		// Set once per view. It reads whatever product was bound last, so a recycled cell opens
		// its current product.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PointsMallProduct product = ((ViewHolder) v.getTag()).mProduct;
				// Null until updateData has bound the cell.
				if (product != null) {
					UIHelper.goToPointsMallProductDetail(v.getContext(), String.valueOf(product.mProductId));
				}
			}
		});
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		// Expects a view made by createItemView and an item of type PointsMallProduct.
		ViewHolder holder = (ViewHolder) view.getTag();
		PointsMallProduct product = (PointsMallProduct) itemData;
		holder.mProduct = product;
		holder.mName.setText(product.mName);
		// The points value fills the format string's argument.
		holder.mPoints.setText(mContext.getString(R.string.points_mall_product_points, product.mPayPoints));
		ImageLoaderUtils.loadImage(product.mImageUrl, holder.mImage,
				ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
	}

	private static class ViewHolder {
		ImageView mImage;
		TextView mName;
		TextView mPoints;
		PointsMallProduct mProduct;
	}

	/**
	 * mProductId is passed to the detail page as a string.
	 */
	public static class PointsMallProduct extends ItemViewTypeHelperManager.ItemViewData {
		public int mProductId;
		public String mName;
		/** Full picture address (image domain included). */
		public String mImageUrl;
		public int mPayPoints;
	}
}
