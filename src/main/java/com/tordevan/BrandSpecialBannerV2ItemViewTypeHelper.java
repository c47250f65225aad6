package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.LiveShowShoppingcartBar;
import com.tordevan.base.ui.WidgetController;

/**
 * Brand group product (second style): a big designed picture across the row, or a small picture,
 * with the number of buyers, the free-postage tag and an add-to-cart button that opens the SKU
 * popup.
 */
public class BrandSpecialBannerV2ItemViewTypeHelper extends BrandSpecialBannerItemViewTypeHelper {
	private boolean mIsBigImage;
	private Point mImageSize = null;

	public BrandSpecialBannerV2ItemViewTypeHelper(Context context, int layoutId, boolean isBigImage) {
		super(context, layoutId);
		mIsBigImage = isBigImage;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ImageView image = (ImageView) view.findViewById(R.id.iv_image);
		Point size = getImageSize();
		WidgetController.setViewSize(image, size.x, size.y);
		view.findViewById(R.id.btn_addShopcart).setOnClickListener(AddToShopcartOnClickListener.getInstance());
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		super.updateData(view, itemData, position);
		CategoryProductInfo info = (CategoryProductInfo) itemData;
		TextView bought = (TextView) view.findViewById(R.id.tv_boughtPopulation);
		bought.setText(mContext.getString(R.string.brand_special_bought_population, info.mBoughtPopulation));
		view.findViewById(R.id.tv_freePostage).setVisibility(info.mIsFreePostage ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_addShopcart).setTag(info);
	}

	/**
	 * Big pictures span the screen width at 640:300; small ones are a 150 dp square.
	 */
	@Override
	protected Point getImageSize() {
		if (mImageSize != null)
			return mImageSize;
		if (mIsBigImage) {
			int width = GlobalInfo.getInstance().loadDeviceWindowSize().x;
			mImageSize = new Point(width, width * 300 / 640);
		} else {
			int width = GlobalInfo.getInstance().dip2px(150);
			mImageSize = new Point(width, width);
		}
		return mImageSize;
	}

	/**
	 * Shared listener of the add-to-cart buttons: loads the product's SKUs and shows the
	 * add-to-cart popup over the parent view (the brand special screen's root).
	 */
	public static class AddToShopcartOnClickListener implements View.OnClickListener {
		private static AddToShopcartOnClickListener mInstance = null;
		private View mParentView = null;

		private AddToShopcartOnClickListener() {
		}

		public static AddToShopcartOnClickListener getInstance() {
			if (mInstance == null) {
				mInstance = new AddToShopcartOnClickListener();
			}
			return mInstance;
		}

		public void setParentView(View parentView) {
			mParentView = parentView;
		}

		@Override
		public void onClick(View v) {
			ProductItemBaseViewTypeHelper.ProductInfoItemData product = (ProductItemBaseViewTypeHelper.ProductInfoItemData) v.getTag();
			if (product == null)
				return;
			View parent = (mParentView != null) ? mParentView : v.getRootView();
			new LiveShowShoppingcartBar.ProductSkuRequest(parent, product.mProductId).load();
		}
	}
}
