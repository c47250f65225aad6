/*
 * Specialises the brief-info row for bonded products. It reuses the parent's view creation and
 * update steps, then adds a tax note, tax logo, warehouse text and a service banner. It also hides
 * the add-to-favourite button, and leaves the contact and service-declare hooks empty so nothing
 * is set up for them. createItemView depends on the parent having already stored its ViewHolder as
 * the view tag, and fills the extra fields on that same holder.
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
import com.tordevan.base.ui.WidgetController;

public class ProductDetailBondedBriefInfoItemViewTypeHelper extends
		ProductDetailBriefInfoItemViewTypeHelper {
	/**
	 * Lazily filled by getSize and then reused for every tax logo load.
	 */
	private Point size = null;

	public ProductDetailBondedBriefInfoItemViewTypeHelper(Context context,
			int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {

		View convertView = super.createItemView();

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		initBondedInfo(viewHolder, convertView);

		convertView.setTag(viewHolder);

		return convertView;
	}

	private void initBondedInfo(ViewHolder viewHolder, View convertView) {
		viewHolder.mTaxText = (TextView) convertView
				.findViewById(R.id.tv_tax_note);
		viewHolder.mTaxLogo = (ImageView) convertView
				.findViewById(R.id.img_tax_logo);
		viewHolder.mWareHouse = (TextView) convertView
				.findViewById(R.id.tv_tax_warehouse);
		viewHolder.mServiceBanner = (ImageView) convertView
				.findViewById(R.id.img_service_banner);
	}

	@Override
	public void initFavourite(ViewHolder viewHolder, View convertView) {
		viewHolder.mAddToFavourite = (ImageView) convertView
				.findViewById(R.id.iv_addFavourite);
		viewHolder.mAddToFavourite.setVisibility(View.GONE);
	}

	@Override
	protected void initProductContact(ViewHolder viewHolder, View convertView) {
	}

	@Override
	protected void initServiceDeclareUI(ViewHolder viewHolder, View convertView) {
	}

	@Override
	public void updateData(View rootViewOfItem, ItemViewTypeHelperManager.ItemViewData itemData,
			int dataIndex) {
		// Rows at positions reported as not visible are left untouched, keeping whatever they last
		// showed.
		if (this.isThisPositionVisible(dataIndex)) {
			ViewHolder viewHolder = (ViewHolder) rootViewOfItem.getTag();
			ProductDetailBriefItem data = (ProductDetailBriefItem) itemData;

			updateBriefInfo(viewHolder, data);

			updateProperties(viewHolder, data);

			updatePromotionActivity(viewHolder, data);

			updateSkuListData(viewHolder, data);
			
			// Runs after the parent's update steps, so the bonded fields are written last.
			updateBondedInfo(viewHolder, data);
		}
	}

	private void updateBondedInfo(ViewHolder viewHolder, ProductDetailBriefItem data) {
		viewHolder.mTaxText.setText(data.mTaxNote);
		viewHolder.mWareHouse.setText(data.mWarehouse);
		ImageLoaderUtils.loadImage(viewHolder.mTaxLogo, data.mTaxLogo, R.drawable.ziyingdian, getSize(), false);
		Point size = GlobalInfo.getInstance().loadDeviceWindowSize();
		int width  = size.x;
		// Keeps a 640:229 ratio, e.g. a 720 px wide window gives 720*229/640 = 257 px after
		// truncation.
		int height = width*229/640;
		WidgetController.setViewSize(viewHolder.mServiceBanner, width, height);
		ImageLoaderUtils.loadImage(viewHolder.mServiceBanner, data.mServiceBanner, R.drawable.fuwu1, new Point(width, height), false);
	}
	
	
	/**
	 * Computed once from 55 x 45 dp on first call; later calls return the same Point object, so a
	 * caller that changes it also changes the cached value.
	 */
	public Point getSize() {
		if (null == size)
		{
			int w = GlobalInfo.getInstance().dip2px(55.0F);
			int h = GlobalInfo.getInstance().dip2px(45.0F);
			size = new Point(w, h);
		}
		return size;
	}
}
