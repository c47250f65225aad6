/*
 * Binds a banner row to a NetworkAdvertiseView in a recycled list item. createItemView inflates
 * the layout, attaches the shared banner click listener and stores a ViewHolder as the view's tag.
 * updateData casts the row data to BeautyGroupIndexBannerItemInfo and records the bound item as
 * the banner's own tag, so rebinding the same item object skips both resizing and image loading.
 * Only image entries whose URL contains "http" reach the banner, which is sized to the screen
 * width with autoplay turned off.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页类型的广告栏的类型适配辅助类
 * 
 */
public class BeautyGroupIndexBannerItemViewTypeHelper extends
		ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * The fragment passes R.layout.beauty_group_index_banner as id, and super.createItemView
	 * inflates the view from it.
	 */
	public BeautyGroupIndexBannerItemViewTypeHelper(Context context, int id) {
		super(context, id);
	}

	/**
	 * 创建页面并赋值事件监听器，设置广告类的对应监听，对各个视图的监听器
	 * 
	 * @return 包含各个事件组件的根视图
	 */
	@Override
	public View createItemView() {
		View view = super.createItemView();

		// The holder caches the banner lookup so updateData can reach it through getTag without
		// searching the view again.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mAdvertisingImage = (NetworkAdvertiseView) view
				.findViewById(R.id.slideshowView);
		// One shared listener serves every banner; a tap uses the context of the tapped view.
		VarietyHomeHeadItemViewTypeHelper.BannerItemOnClickListener onClickListener = VarietyHomeHeadItemViewTypeHelper.BannerItemOnClickListener.getInstance();

		viewHolder.mAdvertisingImage.setImageOnClickListener(onClickListener);

		view.setTag(viewHolder);

		return view;
	}

	/**
	 * 设置广告栏的尺寸，宽为屏幕宽度，高按屏幕宽度的260/640计算
	 * 
	 * @param viewHolder
	 *            视图持有者
	 * @param view
	 *            临时变量，修改视图内容的对象
	 */
	private void setAdvertisingImageViewSize(ViewHolder viewHolder, View view) {
		Point screenSize = GlobalInfo.getInstance().loadDeviceWindowSize();

		// Multiplying before dividing keeps precision; for example, a 1080-pixel-wide screen gives
		// 1080*260/640 = 438 after integer truncation.
		final int advertisingImageHeight = screenSize.x * 260 / 640;
		viewHolder.mAdvertisingImage.setAutoPlayState(false);
		WidgetController.setViewSize(viewHolder.mAdvertisingImage,
				screenSize.x, advertisingImageHeight);
	}

	/**
	 * 更新数据
	 */
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		// The view must come from createItemView and itemData must be a
		// BeautyGroupIndexBannerItemInfo; otherwise these casts throw ClassCastException.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		BeautyGroupIndexBannerItemInfo itemInfo = (BeautyGroupIndexBannerItemInfo) itemData;

		BeautyGroupIndexBannerItemInfo tmp = (BeautyGroupIndexBannerItemInfo) viewHolder.mAdvertisingImage
				.getTag();
		// Compares by reference, so an equal but newly parsed item object still triggers a full
		// rebind.
		if (tmp != itemInfo) {
			// With an empty image list the banner keeps whatever size it had before.
			if (itemInfo.mAdvertisedImageList.size() > 0) {
				setAdvertisingImageViewSize(viewHolder, view);
			}

			updateAdvertisingImages(view, viewHolder, itemInfo);
			viewHolder.mAdvertisingImage.setTag(itemInfo);
		}
	}

	/**
	 * 更新广告数据，更新数据为从服务器取用的数据，若数据为0，则不更新
	 * 
	 * @param rootViewOfItem
	 *            视图的根对象
	 * @param viewHolder
	 *            视图持有者
	 * @param item
	 *            数据对象
	 * @return 更新处理状态，固定返回0
	 */
	private int updateAdvertisingImages(View rootViewOfItem,
			ViewHolder viewHolder, BeautyGroupIndexBannerItemInfo item) {
		NetworkAdvertiseView bitImageView = viewHolder.mAdvertisingImage;

		List<NetworkAdvertiseView.AdvertiseImageData> dataList = createAdapterForBigImageView(item);
		// An empty filtered list leaves the banner's previous images in place, while the tag is
		// still updated to the new item.
		if (dataList.size() != 0) {
			bitImageView.initImages(dataList);
			bitImageView.loadImageFromServer(dataList, null);
		}

		// Always returns 0, and updateData ignores the value.
		return 0;
	}

	/**
	 * 创建显示广告内容对象
	 * 
	 * @param item
	 *            数据对象
	 * @return 临时变量，广告图片显示业务对象
	 */
	private List<NetworkAdvertiseView.AdvertiseImageData> createAdapterForBigImageView(
			BeautyGroupIndexBannerItemInfo item) {
		List<NetworkAdvertiseView.AdvertiseImageData> productimageList = new ArrayList<NetworkAdvertiseView.AdvertiseImageData>();
		// A null list yields an empty result rather than an exception.
		if (item.mAdvertisedImageList != null) {
			Debuger.printfLog("=============== advertising image urls ===============");
			for (int i = 0; i < item.mAdvertisedImageList.size(); i++) {
				VarietyHomeHeadItemViewTypeHelper.BannerImage itemData = item.mAdvertisedImageList.get(i);
				String url = itemData.mImageUrl;
				// Keeps an entry when "http" appears anywhere in its URL. A null URL throws
				// NullPointerException, which nothing in this class catches.
				if (-1 != url.indexOf("http")) {
					itemData.mImageUrl = url;

					// Each BannerImage is added as is, so it must be an AdvertiseImageData for
					// this list to accept it.
					productimageList.add(itemData);
					// Logs the total count, the index and the accepted URL for each kept entry.
					Debuger.printfLog(String.format(
							"count: %d, current= %d,\n url: %s",
							item.mAdvertisedImageList.size(), i,
							itemData.mImageUrl));
				}
			}
		}

		return productimageList;
	}

	/**
	 * 广告显示的视图
	 * 
	 */
	private class ViewHolder {
		/**
		 * 广告欄图片
		 */
		public NetworkAdvertiseView mAdvertisingImage;
	}
	/**
	 * 广告图片数据属性
	 */
	public static class BeautyGroupIndexBannerItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		/**
		 * 广告图片列表
		 */
		public List<VarietyHomeHeadItemViewTypeHelper.BannerImage> mAdvertisedImageList = new ArrayList<VarietyHomeHeadItemViewTypeHelper.BannerImage>();
	}
}
