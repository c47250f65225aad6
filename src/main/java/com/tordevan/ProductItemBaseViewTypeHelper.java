/*
 * Binds a product card showing image, brief, price and discount, and routes a tap to product
 * detail through one shared listener that finds the product in the item layout's tag.
 * ProductInfoItemData is the serializable product record these cards display, and ProductPrice
 * turns amounts in fen into display text. Subclasses can change the view holder, discount display
 * and image size through the protected createViewHolder, updateDiscountInfo and getImageSize.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.io.Serializable;

public class ProductItemBaseViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	 
	/**
	 * One listener instance serves every item view this helper creates; it tells products apart
	 * only by the tag updateData puts on the item layout.
	 */
	private ProductListFragment.GoProductDetailClickListener mGoProductDetailListener = 
	 		                                                  new ProductListFragment.GoProductDetailClickListener();
	/**
	 * Protected so subclasses can preset it or supply their own size.
	 */
	protected Point mImageSize = null;
	 
	 
	 public ProductItemBaseViewTypeHelper(Context context, int layout_id)
	 {
		 super(context, layout_id);
	 }
	 
	 /**
	  * mImageDomain is static, so it is shared by every instance and is not written when an
	  * instance is serialized.
	  */
	 public static class ProductInfoItemData extends ItemViewTypeHelperManager.ItemViewData implements NetworkAdvertiseView.AdvertiseImageData, Serializable
	 {
		 private static final long serialVersionUID = 7465873906625075658L;
		 public static String mImageDomain = "";
		 
		 public int mProductId;
		 public String mImageUrl;
		 public String mBrief;
		 
		 public String mDiscountText = "";
		 public float mDiscount;
		 
		 public int mPrice;

		 public int mOriginPrice;
		 public int mHKPrice;
		 
		 public int mSellCount;
		 public int mPopularity;
		 public boolean mCanComment;
		 public boolean mCommented;
		 
		 public boolean mOnAfterSaleProcessing;
		 public boolean mRefundOnly;
		 public boolean mRefunding;
		 
		 public boolean mCanRefund;
		 public boolean mCanRebuy;
		 
		 public boolean mIsGroupDiscount = false;
		 public boolean mIsSelected = false;
		 public ProductPrice mVMeiPrice = null;
		 public ProductPrice mDesignatedShopPrice = null;
		 public String mAfterSaleStatus;
		 public boolean mIsLiveShow = false;
		 
		 public String mSkuDesc;
		 public long mSkuId;
		 
		 public int mStockCount = -1;
		 
		 public int mEffectiveStatus;
		 public float mExchangeRate = 1;
		 public ShoppingcartGridItemViewTypeHelper.ProductBackOrder mBackOrder;
		
		 /**
		  * Copies only id, image path, brief, discount, the three int prices and sell count;
		  * discount text, the flags, ProductPrice objects and SKU fields keep this object's
		  * values.
		  */
		 public void copy(ProductInfoItemData info)
		 {
			mProductId = info.mProductId;
			mImageUrl = info.mImageUrl;
			mBrief = info.mBrief;
		
			mDiscount = info.mDiscount;
			mPrice = info.mPrice;
			mOriginPrice = info.mOriginPrice;
			mHKPrice = info.mHKPrice;
			mSellCount = info.mSellCount;
		 }
		 
		@Override
		public String getImageUrl()
		{
			return mImageUrl;
		}
	 }
	 
	 public static class ViewHolder
	 {
		public ViewGroup mLayoutOfDesignatedShopPrice;
		public ViewGroup mLayoutOfItem;
		public ImageView mImage;
		public TextView mBrief;
		public TextView mDiscount;
		public TextView mPrice;

		public ViewGroup  mLayoutOfTime;
		
	 }
	 
	 /**
	  * Subclasses can return a ViewHolder subclass; createItemView fills the base fields on
	  * whatever is returned.
	  */
	 protected ViewHolder createViewHolder()
	 {
		 ViewHolder viewHolder = new ViewHolder();
		 
		 return viewHolder;
	 }
	 
	 @Override
	 public View createItemView()
	 {
		View view = super.createItemView();
			
		ViewHolder viewHolder = createViewHolder();
		viewHolder.mImage = (ImageView)view.findViewById(R.id.iv_image);
	    viewHolder.mBrief = (TextView)view.findViewById(R.id.tv_brief);
	    
	    viewHolder.mPrice = (TextView)view.findViewById(R.id.tv_price);
	    viewHolder.mDiscount = (TextView)view.findViewById(R.id.tv_discount);

        
	    viewHolder.mLayoutOfItem = (ViewGroup)view.findViewById(R.id.layout_productItem);
	    viewHolder.mLayoutOfItem.setOnClickListener(mGoProductDetailListener);
	    
	    view.setTag(viewHolder);

	    return view;
	}
	
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
	{
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
		ProductInfoItemData dataInfo = (ProductInfoItemData)itemData;
	    viewHolder.mBrief.setText(dataInfo.mBrief);
    
	    viewHolder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, dataInfo.mPrice));		
        // Lets the shared listener know which product was tapped.
        viewHolder.mLayoutOfItem.setTag(dataInfo);
        String imageUrl = ProductInfoItemData.mImageDomain + "/";
        loadImage(mBaseAdapter, viewHolder.mImage, imageUrl + dataInfo.mImageUrl, getImageSize());
		
        // Goes through the instance overload so a subclass override changes how the discount is
        // shown.
        updateDiscountInfo(viewHolder, dataInfo);
	}
	
	protected void updateDiscountInfo(ViewHolder viewHolder, ProductInfoItemData dataInfo)
	{
		updateDiscountInfo(viewHolder.mDiscount, dataInfo);
	}
	
	/**
	 * Explicit mDiscountText wins; otherwise the numeric discount shows unless within 0.1 of 10.
	 * E.g. 8.5 shows "8.5" followed by the home_sold_discount string, 9.95 is hidden, and the
	 * field default 0 shows "0.0".
	 */
	protected static void updateDiscountInfo(TextView tvDiscount, ProductInfoItemData dataInfo)
	{
		// discount
		if (!TextUtils.isEmpty(dataInfo.mDiscountText))
		{
		  tvDiscount.setText(dataInfo.mDiscountText);
	      tvDiscount.setVisibility(View.VISIBLE);
		}
		else if (Math.abs(dataInfo.mDiscount - (float)(10)) >= 0.1)
        {
          String strValue = String.format("%.1f", dataInfo.mDiscount);
          
          String text = tvDiscount.getContext().getString(R.string.home_sold_discount);
          tvDiscount.setText(strValue + text);
          tvDiscount.setVisibility(View.VISIBLE);
        }
        else
        {
          tvDiscount.setVisibility(View.GONE);
        }
	}
	
	/**
	 * 150 by 164 dp, computed once per helper and then reused.
	 */
	protected Point  getImageSize()
    {
    	if (mImageSize != null)
    		return mImageSize;
    	
    	int width = GlobalInfo.getInstance().dip2px(150);
    	int height = GlobalInfo.getInstance().dip2px(164);
    	mImageSize = new Point(width, height);
    	
    	return mImageSize;
    }
	
	public static void loadImage(VarietyTypeAdapter baseAdapter, ImageView imgView, String url, Point imageSize)
	{
		// The image view is tagged with its URL before the load starts.
		imgView.setTag(url);
		ImageLoaderUtils.loadImage(imgView, url, R.drawable.default_product_image_small, imageSize);
	}
	
	
	
	/**
	 * Display price; the formatting methods divide by 100 and prefix the money symbol or a given
	 * currency label.
	 */
	public static class ProductPrice implements Serializable
	{
		public String mPriceName = "";
		
		public String mCurrencyType = "";
		public String mAreaName = "";
		public int mAmount;
		
		// when not -1, the price is shown as a range
		public int mMaximumAmount = -1;		
		
		public float  mExchangeRate = 1.0f;
		
		/** 货币符号 */
		public String mMoneySymbol = "";
		public String mImageUrl = "";
		public int mRMBAmount;
		
		public ProductPrice(){}
		
		public ProductPrice(int amount)
		{
			mAmount = amount;
		}
	    
	    // mAmount is unit in fen
	    
	    public String getAmountText()
	    {
	    	// Defaults to showing the upper bound whenever a range is set.
	    	return getAmountText(true);
	    }

	    /**
	     * Integer division drops the fen: mAmount 12345 with symbol "¥" gives "¥123", and with
	     * mMaximumAmount 20000 and showAmountMax, "¥123~200".
	     */
	    public String getAmountText(boolean showAmountMax)
	    {
	    	String amountText = mMoneySymbol + (mAmount / 100);
	    	if (-1 != mMaximumAmount && showAmountMax)
	    		amountText += ("~" + (mMaximumAmount / 100));
	    	
	    	return amountText;
	    }
	    
	    public String getAmountFloatText(boolean showAmountMax)
	    {
	    	// Keeps two decimals: 12345 gives "123.45", and a range gives "123.45~200.00" with the
	    	// symbol printed once.
	    	String amountText = String.format("%s%.2f", mMoneySymbol, (double)mAmount / 100);
	    	if (-1 != mMaximumAmount && showAmountMax)
	    		amountText = String.format("%s%.2f~%.2f", mMoneySymbol, (double)mAmount / 100, (double)mMaximumAmount / 100);
	    	
	    	return amountText;
	    		
	    }
	    
	    public String getRMBAmountText(String rmbMoneyType)
	    {
	    	return getRMBAmountText(rmbMoneyType, true);
	    }
	    
	    /**
	     * Lower bound uses mRMBAmount directly; the upper one divides mMaximumAmount by
	     * mExchangeRate, then by 100, then truncates, e.g. 20000 at rate 0.8 gives 250.
	     */
	    public String getRMBAmountText(String rmbMoneyType, boolean showAmountMax)
	    {
	    	String amountText = rmbMoneyType + (mRMBAmount / 100);
	    	if (-1 != mMaximumAmount && showAmountMax)
	    		amountText += ("~" + (int)(mMaximumAmount / mExchangeRate / 100));
	    	
	    	return amountText;
	    }
	}

}
