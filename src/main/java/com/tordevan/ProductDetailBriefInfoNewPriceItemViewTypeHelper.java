/*
 * Renders the price section of a product detail summary item: a bold-italic main price, a
 * secondary description line with price and postage tags, a designated-shop price with currency
 * icon, exchange rate and discount, a banner background sized to the window, and a countdown for
 * timed discounts. The outer helper overrides hooks of its parent, so the parent's view-holder
 * creation, price update, shop-price update, timer creation and brief-info update all land here.
 * Price text goes through ProductDetailPriceInfoUpdater, while ProductDetailNewPriceTimeHelper
 * chooses between counting down to the start or to the end of a discount. Views are found once
 * into NewPriceViewHolder and refreshed on each update.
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
import com.tordevan.base.ui.WidgetController;

import java.util.Calendar;

public class ProductDetailBriefInfoNewPriceItemViewTypeHelper extends ProductDetailBriefInfoItemViewTypeHelper
{
	/**
	 * Adds the banner background image, the price banner container and the exchange-rate layout to
	 * the parent holder; createViewHolder returns this type, which is what lets
	 * initPriceRelatedView and updateBannerImageBackground cast the holder they receive.
	 */
	protected class NewPriceViewHolder extends ViewHolder
	{
		public ImageView		mImageBackground;
		public ViewGroup		mLayoutOfExchangeRate;
		public View				mPriceBanner;
	}

	public ProductDetailBriefInfoNewPriceItemViewTypeHelper(Context context, int resId)
	{
		super(context, resId);
		
		mNeedRMBSymbol = false;
	}

	@Override
	protected ViewHolder createViewHolder()
	{
		return new NewPriceViewHolder();
	}

	@Override
	protected void initPriceRelatedView(ViewHolder superViewHolder, View itemView)
	{
		NewPriceViewHolder viewHolder = (NewPriceViewHolder)superViewHolder;

		viewHolder.mPrice = (TextView)itemView.findViewById(R.id.tv_price);
		// Padding is cleared so the price text sits flush inside its parent layout.
		viewHolder.mPrice.setPadding(0, 0, 0, 0);
		viewHolder.mLayoutOfVMeiPrice = (ViewGroup)itemView.findViewById(R.id.layout_wmeiPrice);
		viewHolder.mLayoutOfDesignatedShopPrice = (ViewGroup)itemView.findViewById(R.id.layout_shoppe_price);
		viewHolder.mLayoutOfExchangeRate = (ViewGroup)itemView.findViewById(R.id.layout_exchangeRate);
		
		viewHolder.mImageBackground = (ImageView)itemView.findViewById(R.id.iv_backgroundImage);
		
		viewHolder.mPriceBanner = (View)itemView.findViewById(R.id.layout_priceBanner);
	}

	/**
	 * Computes the banner size from the current window width: the width is the window width minus
	 * a margin, and the height is that width scaled by 84 over originalWidth with integer
	 * division. For example, if the window is 1080 px wide and the margin converts to 30 px, a
	 * long banner is 1050 px wide and 1050 * 84 / 620 = 142 px high.
	 */
	private Point getBannerImageSize(boolean isLongBanner)
	{
		Point size = GlobalInfo.getInstance().loadDeviceWindowSize();
		int symmetricalAlignmentDistance = GlobalInfo.getInstance().dip2px(112);
		int originalWidth = 446;
		// Long banners use a smaller margin and a wider reference width than the default short
		// banner.
		if (isLongBanner)
		{
			symmetricalAlignmentDistance = GlobalInfo.getInstance().dip2px(10);
			originalWidth = 620;
		}
		int width = size.x - symmetricalAlignmentDistance;
		int height = (size.x - symmetricalAlignmentDistance) * 84 / originalWidth;
		return new Point(width, height);
	}

	@Override
	protected void updatePriceInfo(ProductDetailBriefInfoItemViewTypeHelper.ViewHolder viewHolder, int lowPrice, int highPrice)
	{
		// Builds a single price from lowPrice with highPrice as its maximum; the updater is then
		// called with shouldShowRange false, so only one amount is asked for. Its override looks
		// up tv_price inside the parent of mPrice, so that parent must contain the tv_price id.
		ProductItemBaseViewTypeHelper.ProductPrice price = new ProductItemBaseViewTypeHelper.ProductPrice(lowPrice);
		price.mMoneySymbol = getRMBMoneySymbol(getContext());
		price.mMaximumAmount = highPrice;
		ProductListItemViewTypeHelper.ProductPriceInfoUpdater priceInfoUpdater = new ProductDetailPriceInfoUpdater(false);
		priceInfoUpdater.updatePriceInfo((ViewGroup)viewHolder.mPrice.getParent(), price, false);
	}
	
	@Override
	protected ProductDetailTimeHelper createTimerHelper()
	{
		// Supplies the countdown variant defined below in place of the parent's timer helper.
		return new ProductDetailNewPriceTimeHelper();
	}
	
	@Override
	protected void updateShoppePriceInfo(ViewHolder viewHolder, ProductDetailBriefItem item)
	{
		// This updater passes true for ignoreArea, unlike the one in updatePriceInfo, and fills
		// the secondary price layout and the designated-shop layout in one call.
		ProductDetailPriceInfoUpdater priceInfoUpdater = new ProductDetailPriceInfoUpdater(true);
		priceInfoUpdater.updateProductExtraPriceInfo(getContext(), viewHolder.mLayoutOfVMeiPrice, viewHolder.mLayoutOfDesignatedShopPrice, item);
	}
	
	/**
	 * Extends the list-item price updater with detail-page rules: the main price is rendered bold
	 * and italic, and the extra price info is split into the secondary line and the
	 * designated-shop block. The data passed in must be a ProductDetailBriefItem, since the
	 * private helpers cast to it.
	 */
	public class ProductDetailPriceInfoUpdater extends ProductListItemViewTypeHelper.ProductPriceInfoUpdater
	{
		public ProductDetailPriceInfoUpdater(boolean ignoreArea)
		{
			super(ignoreArea);
		}
		
		@Override
		public void updateProductExtraPriceInfo(Context context, ViewGroup layoutOfVMeiPrice, ViewGroup layoutOfDesignatedShopPrice, ProductItemBaseViewTypeHelper.ProductInfoItemData dataInfo)
		{
			updateVmeiPrice(context, layoutOfVMeiPrice, dataInfo);			
			
			updateShoppePrice(context, layoutOfDesignatedShopPrice, dataInfo);
			
		}
		
		@Override
		protected void updatePriceInfo(ViewGroup layoutOfPrice, ProductItemBaseViewTypeHelper.ProductPrice price, boolean shouldShowRange)
		{
			TextView tv = (TextView)layoutOfPrice.findViewById(R.id.tv_price);
			
			// The amount comes from getAmountFloatText, then the whole string is styled bold and
			// italic through the colour string builder and set as spannable text.
			String text = price.getAmountFloatText(shouldShowRange);
			Utility.TextViewColorStringBuilder stringBuilder = new Utility.TextViewColorStringBuilder();
			stringBuilder.setBoldAndItalic(text, text, 3);
			tv.setText(stringBuilder.getSpannableString());
		}
		
		private void updateVmeiPrice(Context context, ViewGroup layoutOfVMeiPrice, ProductItemBaseViewTypeHelper.ProductInfoItemData dataInfo)
		{
			ProductDetailBriefItem briefInfo = (ProductDetailBriefItem)dataInfo;
			TextView tvPrice = (TextView)layoutOfVMeiPrice.findViewById(R.id.tv_wmeiPrice);
			// An empty or null description hides the text with INVISIBLE, so the line keeps its
			// height; a present one is shown with a leading "=".
			if (!TextUtils.isEmpty(briefInfo.mHKPriceDesc))
			{
				tvPrice.setText("=" + briefInfo.mHKPriceDesc);
				tvPrice.setVisibility(View.VISIBLE);
			}
			else
			{
				tvPrice.setVisibility(View.INVISIBLE);
			}
			// Both tags share one helper; an empty tag is set GONE, so the other tag closes up the
			// space.
			upateTagInfos(layoutOfVMeiPrice, R.id.tv_tag1, briefInfo.mPriceTag);
			upateTagInfos(layoutOfVMeiPrice, R.id.tv_tag2, briefInfo.mPostageTag);			
		}

		private void upateTagInfos(ViewGroup layoutOfVMeiPrice, int resId, String strTag)
		{
			TextView tvTap = (TextView)layoutOfVMeiPrice.findViewById(resId);
			if (!TextUtils.isEmpty(strTag))
			{
				tvTap.setText(strTag);
				tvTap.setVisibility(View.VISIBLE);
			}
			else
			{
				tvTap.setVisibility(View.GONE);
			}
		}

		private void updateShoppePrice(Context context, ViewGroup layoutOfDesignatedShopPrice, ProductItemBaseViewTypeHelper.ProductInfoItemData dataInfo)
		{
			// Exchange rate and discount are refreshed before the null check below, so they stay
			// current even when the item has no designated-shop price; in that case the currency
			// icon, label and amount keep whatever they showed before.
			updateExchangeRateInfo(layoutOfDesignatedShopPrice, dataInfo);
			
			updateDiscountInfo(layoutOfDesignatedShopPrice, dataInfo);
			
			ProductItemBaseViewTypeHelper.ProductPrice shoppePrice = dataInfo.mDesignatedShopPrice;
			if (shoppePrice == null)
				return;
			
			ImageView imageView = (ImageView)layoutOfDesignatedShopPrice.findViewById(R.id.iv_currencyType);
			// The flag_hongkong drawable is passed into the loader options for the currency icon.
			ImageLoaderUtils.loadImage(shoppePrice.mImageUrl, imageView, ImageLoaderUtils.initOptions(R.drawable.flag_hongkong));
			TextView tv = (TextView)layoutOfDesignatedShopPrice.findViewById(R.id.tv_currencyText);
			// Area name and price name are joined with no separator.
			String priceText = shoppePrice.mAreaName + shoppePrice.mPriceName;
			tv.setText(priceText);

			tv = (TextView)layoutOfDesignatedShopPrice.findViewById(R.id.tv_shoppe_price);
			// Uses getAmountText(false), the non-range form, rather than the float text used for
			// the main price.
			String text = shoppePrice.getAmountText(false);
			tv.setText(text);
		}
		
		private void updateDiscountInfo(ViewGroup layoutOfDesignatedShopPrice, ProductItemBaseViewTypeHelper.ProductInfoItemData dataInfo)
		{
			TextView tv = (TextView)layoutOfDesignatedShopPrice.findViewById(R.id.tv_discount);
			ProductDetailBriefItem briefInfo = (ProductDetailBriefItem)dataInfo;
			
			// Hidden as INVISIBLE, keeping its space, when there is no discount object or its text
			// is empty.
			if(briefInfo.mDiscountPrice == null || TextUtils.isEmpty(briefInfo.mDiscountPrice.mDiscountInfo))
			{
				tv.setVisibility(View.INVISIBLE);
			}
			else
			{
				tv.setText(briefInfo.mDiscountPrice.mDiscountInfo);
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		private void updateExchangeRateInfo(ViewGroup layoutOfDesignatedShopPrice, ProductItemBaseViewTypeHelper.ProductInfoItemData dataInfo)
		{
			ProductDetailBriefItem briefInfo = (ProductDetailBriefItem)dataInfo;
			// The exchange-rate layout is looked up inside the designated-shop layout and set GONE
			// when the rate text is empty, so it takes no space.
			View layout = (View)layoutOfDesignatedShopPrice.findViewById(R.id.layout_exchangeRate);
			
			if(TextUtils.isEmpty(briefInfo.mExchangedRateInfo))
			{
				layout.setVisibility(View.GONE);
			}
			else
			{
				TextView exchangeRateView = (TextView)layoutOfDesignatedShopPrice.findViewById(R.id.tv_exchangeRate);
				exchangeRateView.setText(briefInfo.mExchangedRateInfo);
				layout.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Countdown for timed group discounts: each update picks the target (start or end), splits the
	 * remaining milliseconds into two-digit day, hour, minute and second fields, and styles the
	 * digits and colons for that phase.
	 */
	public static class ProductDetailNewPriceTimeHelper extends ProductDetailTimeHelper
	{
		private void updateTime(ViewGroup layoutOfTime, long intervalTime, int backgroundResId)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(intervalTime);

			String text;

			// Successive division and remainder split the interval. For example, 90061000 ms gives
			// 90061 s, so second 1; then 1501 min, so minute 1; then 25 h, so hour 1; then 1 day.
			// The day field is taken modulo 100, so 100 or more days wraps around.
			intervalTime /= 1000;
			int second = (int)(intervalTime % 60);

			intervalTime /= 60;
			int minute = (int)(intervalTime % 60);

			intervalTime /= 60;
			int hour = (int)(intervalTime % 24);

			intervalTime /= 24;
			int day = (int)(intervalTime % 100);
			text = String.format("%02d", day);
			TextView tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_date);
			tvTime.setText(text);
			tvTime.setBackgroundResource(backgroundResId);

			text = String.format("%02d", hour);
			tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_hour);
			tvTime.setText(text);
			tvTime.setBackgroundResource(backgroundResId);

			text = String.format("%02d", minute);
			tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_minute);
			tvTime.setText(text);
			tvTime.setBackgroundResource(backgroundResId);

			text = String.format("%02d", second);
			tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_second);
			tvTime.setText(text);
			tvTime.setBackgroundResource(backgroundResId);
		}

		/**
		 * The same coloured ":" spannable is set on all three colon views.
		 */
		private void setColonColor(ViewGroup layoutOfTime, int colorResId)
		{
			String text = ":";
			Utility.TextViewColorStringBuilder stringBuilder = new Utility.TextViewColorStringBuilder();
			stringBuilder.setTextColor(text, text, colorResId);

			TextView tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_colon_1);
			tvTime.setText(stringBuilder.getSpannableString());
			tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_colon_2);
			tvTime.setText(stringBuilder.getSpannableString());
			tvTime = (TextView)layoutOfTime.findViewById(R.id.tv_colon_3);
			tvTime.setText(stringBuilder.getSpannableString());
		}

		@Override
		public void updateTime(View itemView, TextView timerView, ViewGroup layoutOfTime)
		{
			// Passes this helper as the time source, then shows the whole timer layout only when
			// the bound item is a group discount; getData() must return data with a non-null
			// mGroupDiscountInfo.
			updateTime(this, layoutOfTime, timerView);
			layoutOfTime.setVisibility(getData().mGroupDiscountInfo.mIsGroupDiscount ? View.VISIBLE : View.GONE);
			itemView.invalidate();
		}

		protected void updateTime(VarietyHomeBrandItemViewTypeHelper.TimeHelper timeHelper, ViewGroup layoutOfTime, TextView timeView)
		{
			Context context = layoutOfTime.getContext();

			long startTime = timeHelper.getStartTime();
			long endTime = timeHelper.getEndTime();
			long currentTime = System.currentTimeMillis();
			// Before the start the countdown runs to startTime with the black background; between
			// start and end it runs to endTime with the other background and a fixed colon colour;
			// at or after endTime neither branch runs and the views keep their last content.
			if (currentTime < startTime)
			{
				String text = context.getString(R.string.product_detail_discount_start);
				TextView info = (TextView)layoutOfTime.findViewById(R.id.tv_discountTimeInfo);
				info.setText(text);
				updateTime(layoutOfTime, startTime - currentTime, R.drawable.shape_border_round_black);
				setColonColor(layoutOfTime, context.getResources().getColor(R.color.text_color_black3));
			}
			else if (currentTime < endTime)
			{
				String text = context.getString(R.string.product_detail_discount_end);
				TextView info = (TextView)layoutOfTime.findViewById(R.id.tv_discountTimeInfo);
				info.setText(text);
				updateTime(layoutOfTime, endTime - currentTime, R.drawable.shape_border_round_yellow2);
				setColonColor(layoutOfTime, 0xFFFF681D);
			}
		}
	}

	/**
	 * Group-discount items get the short banner image and size, others the long one. The
	 * background image gets the computed size, while the price banner spans the full window width
	 * at the same height. Requires item.mGroupDiscountInfo to be non-null and the holder to be a
	 * NewPriceViewHolder.
	 */
	private void updateBannerImageBackground(ProductDetailBriefItem item, ViewHolder viewHolder)
	{
		NewPriceViewHolder newPriceViewHolder = (NewPriceViewHolder)viewHolder;
		
		int imageResId;
		Point size;
		if(item.mGroupDiscountInfo.mIsGroupDiscount)
		{
			imageResId = R.drawable.biaoqian_2x;
			size = getBannerImageSize(false);			
		}
		else
		{
			imageResId = R.drawable.biaoqian2_long_2x;
			size = getBannerImageSize(true);
		}

		newPriceViewHolder.mImageBackground.setImageResource(imageResId);

		WidgetController.setViewSize(newPriceViewHolder.mImageBackground, size.x, size.y);

		int height = size.y;
		size = GlobalInfo.getInstance().loadDeviceWindowSize();
		WidgetController.setViewSize(newPriceViewHolder.mPriceBanner, size.x, height);		
	}
	
	@Override
	protected void updateBriefInfo(ProductDetailBriefInfoItemViewTypeHelper.ViewHolder viewHolder, ProductDetailBriefItem item)
	{
		// Refreshes the timer first, then the text fields, banner, sell-out overlay and comment
		// count.
		updateTimeHelper(viewHolder.mTime, item);

		viewHolder.mBrief.setText(item.mBrief);

		// The monthly count is formatted as a plain integer and followed by the localized suffix
		// string, so 25 becomes "25" plus that suffix.
		String text = String.format("%d", item.mMonthSellCount) + mContext.getString(R.string.orders_count_value);
		viewHolder.mMonthSellCount.setText(text);

		updateBannerImageBackground(item, viewHolder);

		// The sell-out overlay uses INVISIBLE rather than GONE when the current SKU is in stock,
		// so the layout does not shift.
		int i = item.mIsCurrentSkuSellOut ? View.VISIBLE : View.INVISIBLE;
		viewHolder.mLayoutOfSellOutStatus.setVisibility(i);

		viewHolder.mCommentCount.setText("" + item.mCommentCount);
	}
}
