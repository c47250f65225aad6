/*
 * Shows the brand header row: an image that spans the full window width at half that height, plus
 * a time label. The image is loaded from the shared static domain joined to the item's path with a
 * slash. The label gets a ProductDetailTimeHelper as its tag, which carries the start and end time
 * of the item's GroupDiscount. The image size is worked out once per helper and used both to size
 * the view and to load the image.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

public class BrandSpecialImageItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	/**
	 * Cached by getImageSize; null until the first row is created.
	 */
	private Point mImageSize = null;
	
	private class ViewHolder
	{
		public ImageView mImageView;
		public TextView mTime;
		public ViewGroup mLayoutOfTime;
	}
	
	/**
	 * Data for the header row. mImageDomain is static and is set by the fragment before each item
	 * is built.
	 */
	public static class BrandImageItemInfo extends ItemViewTypeHelperManager.ItemViewData
    {
    	public static String mImageDomain;
    	public String mImageUrl;
    	public ProductDetailBriefInfoItemViewTypeHelper.GroupDiscount mGroupDiscount = new ProductDetailBriefInfoItemViewTypeHelper.GroupDiscount();
    }
	
	public BrandSpecialImageItemViewTypeHelper(Context context, int layoutId) 
	{
		super(context, layoutId);
	}
	
	@Override
	public View createItemView() 
	{
		View view = super.createItemView();
		
		ViewHolder viewHolder =new ViewHolder();
		viewHolder.mImageView = (ImageView) view.findViewById(R.id.iv_image);
		Point imageSize = getImageSize();
		WidgetController.setViewSize(viewHolder.mImageView, imageSize.x, imageSize.y);
		
		viewHolder.mTime = (TextView) view.findViewById(R.id.tv_time);
		viewHolder.mLayoutOfTime = (ViewGroup) view.findViewById(R.id.layout_couponTime);
		
		view.setTag(viewHolder);

		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) 
	{
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		BrandImageItemInfo dataInfo = (BrandImageItemInfo) itemData;
		
		BrandSpecialDataCache.getInstance().getFragment();
		String url = BrandImageItemInfo.mImageDomain + "/" + dataInfo.mImageUrl;
		ImageLoaderUtils.loadImage(viewHolder.mImageView, url, R.drawable.default_product_image_middle, getImageSize());	
		
		updateTimeHelper(viewHolder.mTime, dataInfo.mGroupDiscount);
	}
	
	/**
	 * Reuses the helper already tagged on the view if there is one, so a recycled row only has its
	 * data swapped.
	 */
	public static void updateTimeHelper(TextView timeView, ProductDetailBriefInfoItemViewTypeHelper.GroupDiscount discountInfo)
	{
		ProductDetailTimeHelper timeHelper = (ProductDetailTimeHelper)timeView.getTag();
		if (timeHelper == null) 
		{
			timeHelper = new ProductDetailTimeHelper();
		}
		
		timeHelper.setData(discountInfo);
		timeView.setTag(timeHelper);
	}
	
	// image spans the window width with a 640x320 aspect ratio
	private Point getImageSize()
	{
		Point ret = null;
		if (mImageSize != null) 
		{
			ret = mImageSize;
		}
		else 
		{
			Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
			int width = windowSize.x;
			// Integer arithmetic on the window width: 1080 gives 1080 * 320 / 640 = 540, and odd
			// widths round down, so 1081 also gives 540.
			int height = width * 320 / 640;
			mImageSize = new Point(width, height);
			ret = mImageSize;
		}
		
		return ret;
	}
	
	/**
	 * Adapts a GroupDiscount to the TimeHelper interface. setData must be called before either
	 * getter, since mItemData starts as null.
	 */
	public static class ProductDetailTimeHelper implements VarietyHomeBrandItemViewTypeHelper.TimeHelper
    {
		private ProductDetailBriefInfoItemViewTypeHelper.GroupDiscount mItemData = null;
    	public void setData(ProductDetailBriefInfoItemViewTypeHelper.GroupDiscount itemData)
    	{
    		mItemData = itemData;
    	}
    	
		@Override
		public long getStartTime() 
		{
			return mItemData.mStartTime;
		}

		@Override
		public long getEndTime() 
		{
			return mItemData.mEndTime;
		}
    }
	
}
