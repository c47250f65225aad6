/*
 * Builds and fills the header row of the home list: a banner slideshow above a menu bar.
 * createItemView inflates the row, attaches the shared banner click listener, initialises the menu
 * bar and stores a holder in the tag. updateData rebinds only when given a different HeadItemInfo
 * instance, keeping the last one bound in the banner view's tag. Banner URLs without "http" get
 * the static image domain as a prefix, and images load against the fragment held in
 * VarietyHomeDataCache.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

public class VarietyHomeHeadItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	
	public static class BannerImage extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		/**
		 * Shared by all banners; prefixed to any image URL that does not contain "http".
		 */
		public static String mImageDomain;// 资源服务器；
		
		public String mLink;
		public String mType;
		public String mPostType;
		public int mPostId;
	}

	public VarietyHomeHeadItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
		// One menu bar per helper; createItemView calls init on it with each new header view.
		mMenuBar = new VarietyHomeHeadMenuBar(context);
	}

	private VarietyHomeHeadMenuBar mMenuBar;

	@Override
	public View createItemView() {
		View headItem = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mAdvertisingImage = (NetworkAdvertiseView)headItem.findViewById(R.id.slideshowView);
		
		// One listener is shared by every header view; a tap uses the context of the tapped view.
		final BannerItemOnClickListener listener = BannerItemOnClickListener.getInstance();
		holder.mAdvertisingImage.setImageOnClickListener(listener);
		
		mMenuBar.init(headItem);
		
		headItem.setTag(holder);
		return headItem;
	}
	
	/**
	 * Fills the screen width at a 640:256 ratio, so a 1080 px wide screen gives a height of 1080 *
	 * 256 / 640 = 432 px. Auto play is switched off here.
	 */
	private void setAdvertisingImageViewSize(ViewHolder viewHolder, View rootViewOfItem){
		Point onePoint = GlobalInfo.getInstance().loadDeviceWindowSize();

		final int nHeight = 256;
		final int nWidth = 640;
		int nViewHeight = onePoint.x * nHeight / nWidth;

		viewHolder.mAdvertisingImage.setAutoPlayState(false);
		WidgetController.setViewSize(viewHolder.mAdvertisingImage,onePoint.x,nViewHeight);
	}

	public static class BannerItemOnClickListener implements View.OnClickListener{
		private static BannerItemOnClickListener mInstance=null;
		private BannerItemOnClickListener()
		{
		}
		/**
		 * Created on the first call and reused after that, so every banner tap goes through one
		 * instance.
		 */
		public static BannerItemOnClickListener getInstance()
		{
			if(mInstance==null)
				mInstance=new BannerItemOnClickListener();
			return mInstance;
		}
		public void onClick(View v) {
			BannerImage itemData=(BannerImage)v.getTag();
			// Taps on views without a BannerImage tag are ignored.
			if(itemData==null)
				return;
			JumpUtil.onJumpHandler(v.getContext(),itemData.mType,itemData.mLink);
		}
	};


	@Override
	public void updateData(View viewItem, ItemViewTypeHelperManager.ItemViewData itemData, int nPos) {

		ViewHolder holder = (ViewHolder) viewItem.getTag();
		HeadItemInfo info = (HeadItemInfo)itemData;
		HeadItemInfo tmpInfo = (HeadItemInfo)holder.mAdvertisingImage.getTag();

		// Compares references, so binding the same HeadItemInfo object again does no reloading; a
		// new object with equal contents does reload.
		if(tmpInfo != info){
			// The banner is resized only when there are images to show.
			if(info.mAdvertisedImageList.size() > 0)
				setAdvertisingImageViewSize(holder, viewItem);
			updateAdvertisingImages(viewItem, holder, info);
			holder.mAdvertisingImage.setTag(info);
			updateMenuBar(info);
		}
	}

	private void updateMenuBar(HeadItemInfo headItemInfo){
		// A null or empty menu list hides the bar and assigns nothing.
		if(headItemInfo.mMenuList == null || headItemInfo.mMenuList.size() == 0){
			mMenuBar.hide();
			return;
		}

		for(int i = 0; i < headItemInfo.mMenuList.size(); ++i){
			// Each menu item is pointed at the menu bar's own view type helper before the bar is
			// given the list.
			headItemInfo.mMenuList.get(i).mItemViewTypeHelper = mMenuBar.getViewTypeHelper();
		}

		mMenuBar.updateItemData(headItemInfo.mMenuList);
	}

	private int updateAdvertisingImages(View rootViewOfItem, ViewHolder viewHolder, HeadItemInfo headItem) {

		NetworkAdvertiseView bitImageView = viewHolder.mAdvertisingImage;
		List<NetworkAdvertiseView.AdvertiseImageData> dataList = createAdapterForBigImageView(headItem);

		// With no images, the view is neither given images nor asked to load any.
		if (dataList.size() != 0) {
			bitImageView.initImages(dataList);
			bitImageView.loadImageFromServer(dataList,
					VarietyHomeDataCache.getInstance().getFragment());
		}

		return 0;
	}

	private List<NetworkAdvertiseView.AdvertiseImageData> createAdapterForBigImageView(HeadItemInfo headItem) {

		List<NetworkAdvertiseView.AdvertiseImageData> productimageList = new ArrayList<NetworkAdvertiseView.AdvertiseImageData>();
		if (headItem.mAdvertisedImageList != null){
			Debuger.printfLog("=============== advertising image urls ===============");
			for(int i = 0; i<headItem.mAdvertisedImageList.size();i++){
				BannerImage itemData=headItem.mAdvertisedImageList.get(i);
				String url = itemData.mImageUrl;

				// must include http header;
				if (-1 == itemData.mImageUrl.indexOf("http")) {
					itemData.mImageUrl = BannerImage.mImageDomain + '/' + url;

					Debuger.printfLog(String.format("count: %d, current= %d,\n url: %s",
							headItem.mAdvertisedImageList.size(), i, itemData.mImageUrl));
				}
				productimageList.add(itemData);
			}
		}
		return productimageList;
	}

	private class ViewHolder {
		public NetworkAdvertiseView mAdvertisingImage;
	}

	/**
	 * Header data: banner items, a name and an optional menu list, where null means no menu.
	 */
	public static class HeadItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		public List<BannerImage>  mAdvertisedImageList = new ArrayList<BannerImage>();
		public String mName;
		public List<ItemViewTypeHelperManager.ItemViewData> mMenuList = null;
	}
}
