/*
 * Binds the product-detail header row of a grid: createItemView looks up the child views into a
 * ViewHolder and wires click listeners, and updateData fills brief text, favourite icon, property
 * rows, service declarations, promotion rows and SKU pricing from a ProductDetailBriefItem.
 * Pricing runs from updateSkuListData through setPriceRange and setDiscountPrice into
 * updatePriceInfo and updateShoppePriceInfo, with prices passed on as rounded hundredths. The
 * NumberControl and the mNumber count are helper fields shared by all rows, so initViewHolder must
 * run before updateSkuListData and the two count listeners use them. Nested classes drive the
 * group-discount countdown, send favourite add and remove requests and handle their replies, and
 * show a fixed hang view once an indicator row scrolls off the top.
 */
package com.tordevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mContext, mLayoutInflater, mBaseAdapter, getContext and createItemView used below come from the
 * ItemViewTypeHelper base class.
 */
public class ProductDetailBriefInfoItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * Purchase count last accepted by either count listener, starting at 1; a new value equal to
	 * it is ignored by both listeners.
	 */
	protected int mNumber = 1;
	/**
	 * Reassigned by every initViewHolder call, so it holds the control of the most recently
	 * created item view, and the count listeners write accepted values back to it.
	 */
	protected NumberControl mNumberControl = null;
	private ProductDetailBriefItem mPreviousItem = null;
	/**
	 * When false, getRMBMoneySymbol returns an empty string and prices are drawn without a
	 * currency symbol.
	 */
	protected boolean mNeedRMBSymbol = true;
	/**
	 * Passed to SkuListView.initData on each update, so a listener set after binding only reaches
	 * rows on their next updateData.
	 */
	private SkuListView.OnSkuCheckListener mSkuCheckListener = null;
	/**
	 * Built with cycle 500 and exposed through getCountDownTask; the task finds each row's
	 * ProductDetailTimeHelper through the time view's tag.
	 */
	private VarietyHomeBrandItemViewTypeHelper.CountDownTask mCountDownTask = new ProductDetailCountDownTask(500);
	
	public ProductDetailBriefInfoItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	/**
	 * Cached child views of one item view, stored as the view's tag by createItemView and cast
	 * back in updateData.
	 */
	protected class ViewHolder {
		public ImageView mAddToFavourite;
		public TextView mBrief;
		public TextView mPrice;
		public TextView mPriceInfo;
		public TextView mDiscount;
		public TextView mTime;
		public TextView mSellCount;
		public TextView mMonthSellCount;
		public TextView mCommentCount;
		public View mLayoutContat;
		public TextView mGoBrand;
		public TextView mConsult;
		public TextView mWareHouse;
		public TextView mTaxText;
		public ImageView mServiceBanner;
		public ImageView mTaxLogo;
		public SkuListView mSkuListView;
		public View mServiceDeclare;
		public ViewGroup mBrandEfficiencyLayout;
		public View mLayoutOfActivity;
		public ViewGroup mLayoutParentOfActivity;
		public ViewGroup mLayoutOfTime;
		public ViewGroup mLayoutOfVMeiPrice;
		public ViewGroup mLayoutOfDesignatedShopPrice;
		public View mLayoutOfSellOutStatus;
	}
	
	// item data for ProductDetailBriefInfoItemViewTypeHelper
	public static class ProductDetailBriefItem extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		public String mBrand;
		public double mPerfectCommentRate;
		public JSONObject mJsonProductDetail;
		public String mPriceTag = ""; 
		public String mHKPriceDesc = "";
		public String mPostageTag = "";
		public String mExchangedRateInfo = "";
		/**
		 * Chooses the discount-price label over the bought-price label in updateBriefInfo.
		 */
		public boolean mIsDiscountPrice = false;
		public boolean mIsInFavouriteList;
		/**
		 * Shows the sold-out layout; when false the layout is INVISIBLE, so it still keeps its
		 * space.
		 */
		public boolean mIsCurrentSkuSellOut = false;
		public GroupDiscount mGroupDiscountInfo = new GroupDiscount();
		/**
		 * Pushed into the NumberControl on each SKU update; the count listeners write accepted
		 * counts into the fragment's brief item, not into this object.
		 */
		public int mNumber = 1;
		/**
		 * Null means no special price, which makes setDiscountPrice return 1 and lets SKU prices
		 * be shown instead.
		 */
		public DiscountActivityPrice mDiscountPrice = null;
		/**
		 * When null, updateSkuListData skips the count control, the SKU list and all price
		 * updates.
		 */
		public SkuPropertyHelper mSkuPropertyHelper = null;
		public int mCommentCount;
		public int mMonthSellCount;
		public List<ProductProperty> mPropertyList = null;
		public List<ServiceDeclare> mServiceDeclareList = null;
		/**
		 * 0 shows the horizontal declaration layout and hides the vertical one; any other value
		 * does the reverse; ServiceDeclareOnClickListener toggles it between 0 and 1.
		 */
		public int mServiceViewType = 0;
		/**
		 * Null or empty hides the whole activity block.
		 */
		public List<PromotionActivityInfo> mPromotionActivityList = null;
		public String mTaxLogo;
		public String mTaxNote;
		public String mWarehouse;
		public String mServiceBanner;
		public boolean mIsBonded = false;
	}
	
	// 团购信息
	public static class GroupDiscount {
		public boolean mIsGroupDiscount = false;
		/**
		 * Read on every countdown tick to decide whether the countdown layout is VISIBLE or GONE.
		 */
		public boolean mShouldShow;
		/**
		 * Start and end times are passed unchanged to
		 * VarietyHomeBrandItemViewTypeHelper.updateTime.
		 */
		public long mStartTime;
		public long mEndTime;
	}
	
	// 折扣价格信息
	public static class DiscountActivityPrice {
		/**
		 * Both bounds are in hundredths; setDiscountPrice treats 0 in either as a missing bound.
		 */
		public int mMinPrice;
		public int mMaxPrice;
		public String mDiscountInfo = "";
	}
	
	// 商品属性
	public static class ProductProperty {
		public String mName = "";
		/**
		 * Values are joined with a space after each one when the property row is drawn.
		 */
		public List<String> mValueList = new ArrayList<String>();
	}
	
	// 服务声明
	public static class ServiceDeclare {
		/**
		 * Id of this declaration's layout; it is looked up inside both the vertical and the
		 * horizontal declaration parents, so both must contain it.
		 */
		public int mLayoutId;
		public String mKeyName;
		public String mBrief;
		public String mContent;
		/**
		 * False hides the declaration's layout; true shows it and fills its brief and detail text.
		 */
		public boolean mIsExisting = false;
	}
	
	// 商品活动
	public static class PromotionActivityInfo {
		public String mLabel;
		public String mBrief;
	}
	
	/**
	 * Overridable factory, so a subclass can return a wider holder while initViewHolder still
	 * fills the shared fields.
	 */
	protected ViewHolder createViewHolder() {
		ViewHolder viewHolder = new ViewHolder();
		return viewHolder;
	}
	
	/**
	 * Resets tv_price to red text with no background or padding before any price is set, then
	 * caches the price label and the two extra price layouts.
	 */
	protected void initPriceRelatedView(ViewHolder viewHolder, View itemView) {
		viewHolder.mPrice = (TextView) itemView.findViewById(R.id.tv_price);
		viewHolder.mPrice.setBackgroundDrawable(null);
		int textColor = mContext.getResources().getColor(R.color.text_color_red);
		viewHolder.mPrice.setTextColor(textColor);
		viewHolder.mPrice.setPadding(0, 0, 0, 0);
		viewHolder.mPriceInfo = (TextView) itemView.findViewById(R.id.tv_text_price);
		viewHolder.mLayoutOfVMeiPrice = (ViewGroup) itemView.findViewById(R.id.layout_vmeiPrice);
		viewHolder.mLayoutOfDesignatedShopPrice = (ViewGroup) itemView.findViewById(R.id.layout_designatedShopPrice);
	}
	
	/**
	 * Looks up every child view once per created item view; the NumberControl goes into the shared
	 * field rather than the holder.
	 */
	protected ViewHolder initViewHolder(View itemView) {
		ViewHolder viewHolder = createViewHolder();
		viewHolder.mBrief = (TextView) itemView.findViewById(R.id.tv_brief);
		initPriceRelatedView(viewHolder, itemView);
		viewHolder.mTime = (TextView) itemView.findViewById(R.id.tv_time);
		viewHolder.mLayoutOfTime = (ViewGroup) itemView.findViewById(R.id.layout_couponTime);
		viewHolder.mMonthSellCount = (TextView) itemView.findViewById(R.id.tv_monthSellCount);
		viewHolder.mCommentCount = (TextView) itemView.findViewById(R.id.tv_commentCount);
		@SuppressWarnings("unused")
		View tempView = itemView.findViewById(R.id.layout_property);
		viewHolder.mBrandEfficiencyLayout = (ViewGroup) itemView.findViewById(R.id.layout_property_efficiency);
		viewHolder.mLayoutOfActivity = itemView.findViewById(R.id.layout_activities);
		viewHolder.mLayoutParentOfActivity = (ViewGroup) itemView.findViewById(R.id.layout_activityParent);
		viewHolder.mLayoutOfSellOutStatus = itemView.findViewById(R.id.layoutOfSellOutStatus);
		
		// The content-detail entry uses the fragment's single shared click listener.
		View childView = itemView.findViewById(R.id.layout_goContentDetail);
		childView.setOnClickListener(ProductDetailFragment.HangViewOnClickListener.getInstance());
		
		mNumberControl = (NumberControl) itemView.findViewById(R.id.numberControl);
		// Type 2 is passed to the control as given.
		mNumberControl.setType(2);
		viewHolder.mSkuListView = (SkuListView) itemView.findViewById(R.id.skuView);
		
		// These three wire listeners that later read tags set during updateData, so a click before
		// the first bind finds no tag.
		initFavourite(viewHolder, itemView);
		initProductContact(viewHolder, itemView);
		initServiceDeclareUI(viewHolder, itemView);
		return viewHolder;
	}
	
	@Override
	public View createItemView() {
		// The base class builds the view; attaching the holder as its tag is what lets updateData
		// cast view.getTag() back to a ViewHolder.
		View view = super.createItemView();
		// init details updater of product view 
		ViewHolder viewHolder = initViewHolder(view);
		view.setTag(viewHolder);
		
		return view;
	}
	
	// 初始化效率收藏功能
	public void initFavourite(ViewHolder viewHolder, View view) {
		viewHolder.mAddToFavourite = (ImageView) view.findViewById(R.id.iv_addFavourite);
		viewHolder.mAddToFavourite.setOnClickListener(new AddFavouriteOnClickListener());
	}
	
	// 初始化联系商家
	protected void initProductContact(ViewHolder viewHolder, View view) {
		viewHolder.mLayoutContat = view.findViewById(R.id.layout_detail_contact);
		viewHolder.mGoBrand  = (TextView) view.findViewById(R.id.tv_goBrand);
		viewHolder.mGoBrand.setOnClickListener(new GoBrandOnClickListener());
		viewHolder.mConsult  = (TextView) view.findViewById(R.id.tv_consult);
		viewHolder.mConsult.setOnClickListener(new GoConsultOnClickListener());
	}
	
	// 初始化服务声明UI
	protected void initServiceDeclareUI(ViewHolder viewHolder, View view) {
		viewHolder.mServiceDeclare = view.findViewById(R.id.layout_declare_);
		viewHolder.mServiceDeclare.setOnClickListener(new ServiceDeclareOnClickListener());
	}
	
	// 选择服务声明显示界面的状态
	public void switchDeclareLayoutStatus(View view, int viewType) {
		int visibility = (viewType == 0)? View.GONE : View.VISIBLE;
		View layout = view.findViewById(R.id.layout_declare_vertical);
		layout.setVisibility(visibility);
		
		visibility = (viewType == 0)? View.VISIBLE : View.GONE;
		layout = view.findViewById(R.id.layout_declare_hotizontal);
		layout.setVisibility(visibility);
	}
	
	/**
	 * initServiceDeclareItemStatus: 初始化所有服务声明项目的状态
	 * @param layout_declare_view 显示服务声明控件的父控件
	 */
	private void initServiceDeclareItemStatus(ProductDetailBriefItem item, View layout_declare_view) {
		for (int i = 0; i < item.mServiceDeclareList.size(); i++) {
			ServiceDeclare declareItem = item.mServiceDeclareList.get(i);
			ViewGroup layout = (ViewGroup)layout_declare_view.findViewById(declareItem.mLayoutId);
			if (!declareItem.mIsExisting) {
				layout.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.VISIBLE);
				TextView text = (TextView)layout.findViewById(R.id.tv_declareBrief);
				if (text != null) {
					text.setText(declareItem.mBrief);
				}
				text = (TextView)layout.findViewById(R.id.tv_declareDetail);
				if (text != null) {
					text.setText(declareItem.mContent);
				}
			}
		}
	}
	
	/**
	 * Fills both the vertical and horizontal variants so the click toggle can switch layouts
	 * without rebinding; a null list leaves whatever the recycled view showed before.
	 */
	protected void updateServiceDeclare(ViewHolder viewHolder, View view, ProductDetailBriefItem item, int position) {
		if (item.mServiceDeclareList != null) {
			View layout = view.findViewById(R.id.layout_declare_vertical);
			initServiceDeclareItemStatus(item, layout);
			
			layout = view.findViewById(R.id.layout_declare_hotizontal);
			initServiceDeclareItemStatus(item, layout);
			// Position tag lets ServiceDeclareOnClickListener fetch this row's item from the
			// adapter.
			viewHolder.mServiceDeclare.setTag(position);
			switchDeclareLayoutStatus(viewHolder.mServiceDeclare, item.mServiceViewType);
		}
	}
	
	/**
	 * One inflated row per activity with label and brief text.
	 */
	protected void updatePromotionActivity(ViewHolder viewHolder, ProductDetailBriefItem item) {
		if (item.mPromotionActivityList != null && item.mPromotionActivityList.size() > 0) {
			viewHolder.mLayoutOfActivity.setVisibility(View.VISIBLE);
			// Clearing first keeps a recycled view from piling up activity rows from earlier
			// binds.
			viewHolder.mLayoutParentOfActivity.removeAllViews();
			for (int i = 0; i < item.mPromotionActivityList.size(); i++) {
				PromotionActivityInfo activity = item.mPromotionActivityList.get(i);
				LayoutInflater inflater = LayoutInflater.from(viewHolder.mLayoutParentOfActivity.getContext());
				// Inflating with attachToRoot false and then adding the view gives the row layout
				// params from the parent without adding it twice.
				View activityView = inflater.inflate(R.layout.product_detail_brief_activity,  viewHolder.mLayoutParentOfActivity , false);
				viewHolder.mLayoutParentOfActivity.addView(activityView);
				TextView viewOfText = (TextView)activityView.findViewById(R.id.tv_label);
				viewOfText.setText(activity.mLabel);
				viewOfText = (TextView)activityView.findViewById(R.id.tv_activityBrief);
				viewOfText.setText(activity.mBrief);
			}
		} else {
			viewHolder.mLayoutOfActivity.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns 1 when the caller should show a single SKU's price (no default SKU, or every
	 * in-stock SKU priced within 0.01) and 0 when a discount or a range has already been drawn.
	 */
	private int setPriceRange(ViewHolder viewHolder, ProductDetailBriefItem item) {
		SkuPropertyHelper.CombinedSkuValue defaultSkuValue = item.mSkuPropertyHelper.getDefaultSkuValue();
		if (defaultSkuValue == null) {
			return 1;
		}
		// The default SKU seeds both bounds, so it counts even if its stock is zero.
		double lowPrice = defaultSkuValue.mPrice;
		double highPrice = defaultSkuValue.mPrice;
		double lowOriginPrice = defaultSkuValue.mOriginPrice;
		double highOriginPrice = defaultSkuValue.mOriginPrice;
		SkuPropertyHelper skuHelper = item.mSkuPropertyHelper;
		// A nonzero result means no discount price, so the range is worked out from the SKU list.
		if (setDiscountPrice(viewHolder, item) != 0) {
			try {
				JSONObject jsonObj = skuHelper.mJsonDetail.getJSONObject("product");
				JSONArray skuArray = jsonObj.getJSONArray("skuList");
				// Scans product.skuList from the helper's JSON, ignoring SKUs whose stock is 0;
				// for example default 99.00 with in-stock SKUs at 89.00 and 109.00 gives bounds
				// 89.00 and 109.00.
				for (int skuIndex = 0; skuIndex < skuArray.length(); skuIndex++) {
					JSONObject skuContent = skuArray.getJSONObject(skuIndex);
					SkuPropertyHelper.CombinedSkuValue value = skuHelper.getSkuValueFromJson(skuContent);
					if (value.mStorageNums != 0) {
						if (lowPrice > value.mPrice) {
							lowPrice = value.mPrice;
						}
						if (highPrice < value.mPrice) {
							highPrice = value.mPrice;
						}
						
						if (lowOriginPrice > value.mOriginPrice) {
							lowOriginPrice = value.mOriginPrice;
						}
						if (highOriginPrice < value.mOriginPrice) {
							highOriginPrice = value.mOriginPrice;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A spread in either the price or the original price above 0.01 shows a range; only
			// when both are flat does the caller fall back to one SKU.
			if (!(Math.abs(lowPrice - highPrice) > 0.01) && !(Math.abs(lowOriginPrice - highOriginPrice) > 0.01)) {
				return 1;
			} else {
				// Prices go on as rounded hundredths, so 89.00 and 109.00 become 8900 and 10900.
				updatePriceInfo(viewHolder, (int)Math.round(lowPrice * 100), (int)Math.round(highPrice * 100));
				// Arguments 1 and 2 fill the two extra price fields that updateShoppePriceInfo
				// then draws.
				item.mVMeiPrice = item.mSkuPropertyHelper.getProductPriceRangeInfo(1);
				item.mDesignatedShopPrice = item.mSkuPropertyHelper.getProductPriceRangeInfo(2);
				updateShoppePriceInfo(viewHolder, item);
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	/**
	 * Both amounts are in hundredths; highPrice 0 marks a single price, which sets the last
	 * argument to false.
	 */
	protected void updatePriceInfo(ViewHolder viewHolder, int lowPrice, int highPrice) {
		ProductItemBaseViewTypeHelper.ProductPrice price = new ProductItemBaseViewTypeHelper.ProductPrice(lowPrice);
		price.mMoneySymbol = getRMBMoneySymbol(getContext());
		price.mMaximumAmount = highPrice;
		ProductListItemViewTypeHelper.ProductPriceInfoUpdater priceInfoUpdater = new ProductListItemViewTypeHelper.ProductPriceInfoUpdater(null, null, false);
		priceInfoUpdater.updatePriceInfo(viewHolder.mPrice, price, highPrice != 0);
	}
	
	protected String getRMBMoneySymbol(Context context) {	
		return !mNeedRMBSymbol ? "" : context.getString(R.string.money_symbol);
	}
	
	/**
	 * Listeners are rebuilt with this item on every bind, so count limits are checked against the
	 * SKUs of the item last bound.
	 */
	protected void updateSkuListData(ViewHolder viewHolder, ProductDetailBriefItem item) {
		if (item.mSkuPropertyHelper != null) {
			mNumberControl.setListener(new CountChangedListener(item));
			mNumberControl.setListener2(new CountEditChangedListener(item));
			mNumberControl.setNumber(item.mNumber);
			viewHolder.mSkuListView.initData(ProductDetailDataCache.getInstance().getFragment(), item.mSkuPropertyHelper, mSkuCheckListener);
			SkuPropertyHelper.CombinedSkuValue selectedSkuValue = item.mSkuPropertyHelper.getSelectedSkuValue();
			// With no selected SKU, a drawn discount or range ends the update; otherwise the
			// default SKU's price is shown below.
			if (selectedSkuValue == null) {
				if (setPriceRange(viewHolder, item) == 0) {
					return;
				} else {
					selectedSkuValue = item.mSkuPropertyHelper.getDefaultSkuValue();
				}
			} else {
				Debuger.printfLog("================== selected sku value ==================");
				Debuger.printfLog(String.format("sku id %d, price %.2f", selectedSkuValue.mId, selectedSkuValue.mPrice));
			}
			// setDiscountPrice draws the discount again here when one exists, and only without one
			// is the SKU price drawn and stored.
			if (setDiscountPrice(viewHolder, item) != 0 && selectedSkuValue != null) {
				updatePriceInfo(viewHolder, (int)Math.round(selectedSkuValue.mPrice * 100), 0); // sku在没有特价时，才按选中结果更新价格信息
				// Stored in hundredths, the same scale passed to updatePriceInfo.
				item.mHKPrice = (int)Math.round(selectedSkuValue.mPrice * 100);
				// The SKU id is passed as a string to fetch both extra prices for this SKU.
				item.mVMeiPrice = item.mSkuPropertyHelper.getVmeiProductPrice(String.valueOf(selectedSkuValue.mId));
				item.mDesignatedShopPrice = item.mSkuPropertyHelper.getDesignatedShopProductPrice(String.valueOf(selectedSkuValue.mId));
				updateShoppePriceInfo(viewHolder, item);
			}
		}
	}
	
	// 商品商城价格更新
	protected void updateShoppePriceInfo(ViewHolder viewHolder, ProductDetailBriefItem item) {
		ProductListItemViewTypeHelper.ProductPriceInfoUpdater priceUpdater = new ProductListItemViewTypeHelper.ProductPriceInfoUpdater(mBaseAdapter, ProductDetailDataCache.getInstance().getFragment(), false);
		priceUpdater.updateProductExtraPriceInfo(viewHolder.mBrief.getContext(), viewHolder.mLayoutOfVMeiPrice, viewHolder.mLayoutOfDesignatedShopPrice, item);
	}
	
	/**
	 * setDiscountPrice: 如果设定了折扣价格信息， 则显示折扣价格信息
	 * @return: 0表示有特价，且成功显示了价格信息; 1表示没有特价
	 */
	private int setDiscountPrice(ViewHolder viewHolder, ProductDetailBriefItem item) {
		if (item.mDiscountPrice == null) {
			return 1;
		} else {
			// Shows one price when either bound is 0 or both are equal: the minimum if it is
			// nonzero, else the maximum; for example min 0 and max 5900 shows 5900, and min 4500
			// and max 6500 shows a 4500 to 6500 range.
			if (item.mDiscountPrice.mMaxPrice == 0 || item.mDiscountPrice.mMinPrice == 0 || item.mDiscountPrice.mMaxPrice == item.mDiscountPrice.mMinPrice) {
				// Converting to yuan and back with rounding keeps the value at the hundredths
				// passed in.
				double price = item.mDiscountPrice.mMinPrice / 100.0;
				if (price - 0 < 0.001) {
					price = item.mDiscountPrice.mMaxPrice / 100.0;
				}
				updatePriceInfo(viewHolder, (int)Math.round(price * 100), 0);
				
			} else {
				updatePriceInfo(viewHolder, item.mDiscountPrice.mMinPrice, item.mDiscountPrice.mMaxPrice);
			}
			updateShoppePriceInfo(viewHolder, item);
			return 0;
		}
	}
	
	/**
	 * Stored for updateSkuListData, which hands it to the SKU list on each bind.
	 */
	public void setSkuCheckListener(SkuListView.OnSkuCheckListener listener) {
		mSkuCheckListener = listener;
	}
	
	/**
	 * Allows one row of margin on each side; with first visible 3 and last visible 8, positions 2
	 * through 9 return true, and with no fragment every position returns false.
	 */
	protected boolean isThisPositionVisible(int position) {
		ProductDetailFragment fragment = (ProductDetailFragment)ProductDetailDataCache.getInstance().getFragment();
		if (fragment != null) {
			GridView gridView = fragment.getGridView();
			if (position >= gridView.getFirstVisiblePosition() - 1 && position <= gridView.getLastVisiblePosition() + 1) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		if (isThisPositionVisible(position)) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			ProductDetailBriefItem item = (ProductDetailBriefItem) itemData;
			updateBriefInfo(viewHolder, item);
			updateDetailContact(viewHolder, item);
			updateFavouriteData(viewHolder, item);
			updateProperties(viewHolder, item);
			updateServiceDeclare(viewHolder, view, item, position);
			updatePromotionActivity(viewHolder, item);
			updateSkuListData(viewHolder, item);
		}
	}
	
	protected void updateBriefInfo(ViewHolder viewHolder, ProductDetailBriefItem item) {
		// Keeps the countdown helper on the time view pointed at this item.
		updateTimeHelper(viewHolder.mTime, item);
		viewHolder.mBrief.setText(item.mBrief);
		int resStringId;
		if (item.mIsDiscountPrice) {
			resStringId = R.string.home_discount_price_text;
		} else {
			resStringId = R.string.home_bought_price_text;
		}
		String txt = mContext.getString(resStringId);
		viewHolder.mPriceInfo.setText(txt);
		// Month count is printed as a plain integer followed by the orders-count suffix string.
		String text = String.format("%d", item.mMonthSellCount) + mContext.getString(R.string.orders_count_value);
		viewHolder.mMonthSellCount.setText(text);
		int sellOutVisibility = (item.mIsCurrentSkuSellOut)? View.VISIBLE : View.INVISIBLE;
		viewHolder.mLayoutOfSellOutStatus.setVisibility(sellOutVisibility);
		viewHolder.mCommentCount.setText(String.format("%d", item.mCommentCount));
	}
	
	protected void updateDetailContact(ViewHolder viewHolder, ProductDetailBriefItem item) {
		// These tags are what the brand and consult listeners read on click.
		viewHolder.mGoBrand.setTag(item);
		viewHolder.mConsult.setTag(item);
	}
	
	protected void updateFavouriteData(ViewHolder viewHolder, ProductDetailBriefItem item) {
		// The icon reflects the cached flag; it only changes after a favourite reply triggers a
		// reload and rebind.
		int iconRes = (item.mIsInFavouriteList)? R.drawable.xqy_like2 : R.drawable.xqy_like;
		viewHolder.mAddToFavourite.setImageResource(iconRes);
		viewHolder.mAddToFavourite.setTag(item);
	}
	
	/**
	 * Each property becomes one inflated row of "name:" and its values followed by spaces, for
	 * example ["red", "blue"] gives "red blue "; a null list leaves old rows in place, and the
	 * result is always 0.
	 */
	protected int updateProperties(ViewHolder viewHolder, ProductDetailBriefItem item) {
		List<ProductProperty> propertyList = item.mPropertyList;
		if (propertyList != null) {
			String allProperty = "";
			viewHolder.mBrandEfficiencyLayout.removeAllViews();
			for (int i = 0; i < propertyList.size(); i++) {
				String values = "";
				ProductProperty property = propertyList.get(i);
				for (int j = 0; j < property.mValueList.size(); j++) {
					String value = property.mValueList.get(j);
					values += value + " ";
				}
				
				View propertyItem = mLayoutInflater.inflate(R.layout.brand_property, viewHolder.mBrandEfficiencyLayout, false);
				viewHolder.mBrandEfficiencyLayout.addView(propertyItem);
				TextView name = (TextView) propertyItem.findViewById(R.id.tv_name);
				name.setText(property.mName + ":");
				TextView value = (TextView) propertyItem.findViewById(R.id.tv_value);
				value.setText(values);
				allProperty += values + ", ";
			}
		}
		return 0;
	}
	/**
	 * Overridable factory for the time helper stored on the time view.
	 */
	protected ProductDetailTimeHelper createTimerHelper() {
		return new ProductDetailTimeHelper();
	}
	
	/**
	 * Reuses the helper already tagged on a recycled time view, so each view keeps one helper that
	 * always points at the last item bound.
	 */
	public void updateTimeHelper(TextView timeView, ProductDetailBriefItem item) {
		ProductDetailTimeHelper timeHelper = (ProductDetailTimeHelper) timeView.getTag();
		if (timeHelper == null) {
			timeHelper = createTimerHelper();
		}
		timeHelper.setData(item);
		timeView.setTag(timeHelper);
	}

	public VarietyHomeBrandItemViewTypeHelper.CountDownTask getCountDownTask() {
		return mCountDownTask;
	}
	
	/***************************************************************************************
	 * class ProductDetailTimeHelper:                                                      *
	 * this class is used to process time information of product detail for module details *
	 ***************************************************************************************/
	public static class ProductDetailTimeHelper implements VarietyHomeBrandItemViewTypeHelper.TimeHelper {
		
		private ProductDetailBriefItem mItemData = null;
				
		public void setData(ProductDetailBriefItem itemData) {
			mItemData = itemData;
		}
		
		public ProductDetailBriefItem getData() {
			return mItemData;
		}
		
		@Override
		public long getStartTime() {
			return mItemData.mGroupDiscountInfo.mStartTime;
		}

		@Override
		public long getEndTime() {
			return mItemData.mGroupDiscountInfo.mEndTime;
		}
		
		/**
		 * The visibility is set after the shared update call, so mShouldShow decides the final
		 * state of the countdown layout.
		 */
		public void updateTime(View itemView, TextView timerView, ViewGroup layoutOfTime) {
			VarietyHomeBrandItemViewTypeHelper.updateTime(timerView.getContext(), timerView, getStartTime(), getEndTime(), layoutOfTime, false);
			itemView.invalidate();
			// 根据mShouldShow决定是否显示团购倒计时
			layoutOfTime.setVisibility((getData().mGroupDiscountInfo.mShouldShow)? View.VISIBLE : View.GONE);
		}
		
	}
	
	/**
	 * The constructor clears the base class flag mToSetVisibileStatus after passing the cycle on.
	 */
	public static class ProductDetailCountDownTask extends VarietyHomeBrandItemViewTypeHelper.CountDownTask {

		public ProductDetailCountDownTask(int cycle) {
			super(cycle);
			mToSetVisibileStatus = false;
		}

		@Override
		protected GridView getGridView() {
			ProductDetailFragment fragment = (ProductDetailFragment)ProductDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return null;
			} else {
				return fragment.getGridView();
			}
		}

		@Override
		protected void updateSubTimeView(View itemView) {
			TextView timerView = (TextView) itemView.findViewById(R.id.tv_time);
			ViewGroup layoutOfTime = (ViewGroup) itemView.findViewById(R.id.layout_couponTime);
			if (timerView != null && layoutOfTime != null) {
				ProductDetailTimeHelper timeHelper = (ProductDetailTimeHelper) timerView.getTag();
				if (timeHelper != null) {
					timeHelper.updateTime(itemView, timerView, layoutOfTime);
				}
			}
		}
		
	}
	
	/**
	 * Flips the row's layout mode and stores it on the item, so a later rebind shows the same
	 * variant; for example 0 becomes 1 and shows the vertical layout.
	 */
	public class ServiceDeclareOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Integer pos = (Integer)view.getTag();
			if (pos != null) {
				ProductDetailBriefItem briefItem = (ProductDetailBriefItem) mBaseAdapter.getItem(pos.intValue());
				briefItem.mServiceViewType = briefItem.mServiceViewType == 0 ? 1 : 0;
				switchDeclareLayoutStatus(view, briefItem.mServiceViewType);
			}
		}
		
	}
	
	// 跳转到品牌
	public class GoBrandOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ProductDetailBriefItem detailInfo = (ProductDetailBriefItem) v.getTag();
			if (detailInfo != null) {
				// Builds a product-list path that searches by the item's brand as keyword.
				String urlParam = "/products?keyword=" + detailInfo.mBrand;
				CategoryFragment.gotoProductList(v.getContext(), urlParam);
			}
		}
	}

	// 商品咨询
	public class GoConsultOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ProductDetailBriefItem detailInfo = (ProductDetailBriefItem)v.getTag();
			if (detailInfo != null) {
				// The image path is the shared image domain joined to the item's image url with a
				// slash.
				String name = ProductDetailBriefItem.mImageDomain + "/" + detailInfo.mImageUrl;
				LiveIndexItemViewTypeHelper.gotoConsultFragment(v.getContext(), detailInfo.mProductId, name, detailInfo.mBrief);
			}
		}
	}
	
	/**
	 * Handles the favourite add or delete reply; the operation type only picks the success
	 * message.
	 */
	public static class AddFavouriteReaderListener implements Response.Listener<JSONObject> {
		
		public static final int FAVOURITE_OPERTION_ADD = 0;
		public static final int FAVOURITE_OPERTION_DELETE = 1;
		private int mOperationType   = FAVOURITE_OPERTION_ADD;
		
		public AddFavouriteReaderListener(int operationType) {
			mOperationType = operationType;
		}
		
		@Override
		public void onResponse(JSONObject response) {
			try {
				Debuger.printfLog("AddFavouriteReaderListener::onResponse");
				ProductDetailFragment fragment = (ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
				if (fragment != null) {
					BaseCommDataParser baseParser = new BaseCommDataParser();
					// A nonzero parse result shows the server message; success shows the matching
					// toast, forces a cache reload and refreshes the brief info UI.
					if (baseParser.parse(response) != 0) {
						int errorCode = baseParser.getErrorCode();
						InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
					} else {
						int i = (1 == mOperationType)? R.string.deletefavourite_success : R.string.add2favourite_success;
						Context context = fragment.getActivity();
						InformationBox.getInstance().Toast(context, context.getString(i));
						ProductDetailDataCache.getInstance().forceReload();
						ProductDetailDataCache.getInstance().getBriefInfoUpdater().updateUIInfo(fragment.getActivity());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
	}
	
	/**
	 * Sends unCollect when the item is already a favourite and collect otherwise; only the collect
	 * path also sends a statistics report.
	 */
	public class AddFavouriteOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			ProductDetailBriefItem item = (ProductDetailBriefItem)view.getTag();
			if (item == null) {
				Debuger.printfError("no data is set!");
			} else {
				JSONObject obj = new JSONObject();
				try {
					// If the put fails the body is posted without a productId.
					obj.put("productId", ProductDetailDataCache.getInstance().getProductId());
				} catch (Exception e) {
				}
				if (item.mIsInFavouriteList) {
					PostRequestHelper.postJsonInfo(1, "my/account/unCollect", new AddFavouriteReaderListener(AddFavouriteReaderListener.FAVOURITE_OPERTION_DELETE), obj);
				} else {
					PostRequestHelper.postJsonInfo(1, "product/collect", new AddFavouriteReaderListener(AddFavouriteReaderListener.FAVOURITE_OPERTION_ADD), obj);
					
					// send report data
					StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
					// Report carries the favourite action and the product id formatted as a
					// decimal integer.
					reportData.appendParam("act", "/favorite").appendParam("product_id", String.format("%d", ProductDetailDataCache.getInstance().getProductId()));
					StatisticsDataHelper.getInstance().report(reportData);
				}
			}
		}
		
	}

	/***********************************************************************************************************************
	 * class GridOnScrollListener: A listener to handle things of hung top action button when list view is scrolled        *
	 ***********************************************************************************************************************/
	public static class GridOnScrollListener implements AbsListView.OnScrollListener {
		
		/**
		 * The adapter, hang view and indicator position must all be set before scrolling, and
		 * position -1 turns the hang logic off.
		 */
		private BaseAdapter  mGridAdapter = null;
		private View mHangView = null; // the hang view layout is fixed in top of grid view in this special page to avoid layout performance demage
		protected ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfIndicatorViewIn;
		private int mPositionOfItem = -1; // 用于指示悬挂view层是否可见的view所在的单元格的位置
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					View v = (View) view.getChildAt(view.getChildCount() - 1);
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					int y = location[1];
				}
			}
		}

		private void hangViewCheck(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						
			if (firstVisibleItem >= 0) {
				View indicatorView = null;
				mGridAdapter.getItem(0);
				
				if (indicatorView != null) {
					int topOfView = indicatorView.getTop();
					int visibleStatus = indicatorView.getVisibility();
					if (visibleStatus == View.VISIBLE) {
						if (topOfView > 0) {
							indicatorView.setVisibility(View.INVISIBLE);
						}
					} else {
						if (topOfView < 0) {
							indicatorView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int firstVisiblePos = view.getFirstVisiblePosition();
			int count =  view.getChildCount();
			
			if (visibleItemCount != 0 && mPositionOfItem != -1) {
				ItemViewTypeHelperManager.ItemViewData item = (ItemViewTypeHelperManager.ItemViewData) mGridAdapter.getItem(firstVisibleItem);
				// When the indicator row is first, the hang view becomes VISIBLE once the
				// indicator's top (row top plus its offset) is above the grid, and INVISIBLE once
				// it is below; 4 is the value of View.INVISIBLE. Example: row top -120 and offset
				// 80 give -40, so it is shown.
				if (firstVisiblePos == mPositionOfItem) {
					View itemView = view.getChildAt(0);
					View indicatorView = itemView.findViewById(R.id.layout_hangIndicatorView);
					if (4 == mHangView.getVisibility() && itemView.getTop() + indicatorView.getTop() < 0) {
						mHangView.setVisibility(View.VISIBLE);
					} else {
						if (mHangView.getVisibility() == View.VISIBLE && itemView.getTop() + indicatorView.getTop() > 0) {
							mHangView.setVisibility(View.INVISIBLE);
						}
					}
				} else if (firstVisiblePos > mPositionOfItem) {
					if (4 == mHangView.getVisibility()) {
						mHangView.setVisibility(View.VISIBLE);
					}
				} else {
					mHangView.setVisibility(View.INVISIBLE);
				}
			}
		}

		// set hang view layout referenced in this listener by setting this function
		public void setHangView(View hangView) {
			mHangView = hangView;
		}
		
		public void setViewTypeHelperOfIndicatorViewIn(ItemViewTypeHelperManager.ItemViewTypeHelper viewTypeHelper) {
			mViewTypeOfIndicatorViewIn = viewTypeHelper;
		}
		
		public void setIndicatorViewPosition(int position) {
			mPositionOfItem = position;
		}
		
		public int getIndicatorViewPosition() {
			return mPositionOfItem;
		}
		
		public void setGridAdapter(BaseAdapter adapter) {
			mGridAdapter = adapter;
		}
	}
	
	/**
	 * Returns 1 and leaves the count unchanged for a count below 1, no usable SKU, or a count
	 * above a positive trade limit or positive stock; 0 means accepted or unchanged. Example:
	 * limit 5, stock 3, count 4 is rejected with the stock toast.
	 */
	protected class CountChangedListener implements NumberControl.OnNumberChangeListener {
		private ProductDetailBriefItem item;
		
		public CountChangedListener(ProductDetailBriefItem item) {
			this.item = item;
		}
		
		@Override
		public int onChanging(NumberControl v, int number) {
			if (mNumber != number){
				if(number < 1) {
					return 1;
				}
				
				SkuPropertyHelper.CombinedSkuValue skuValue = item.mSkuPropertyHelper.getSelectedSkuValue();
				if (skuValue == null) {
					skuValue = item.mSkuPropertyHelper.getDefaultSkuValue();
				}
				if (skuValue == null) {
					return 1;
				}
				
				if (skuValue.mTradeMaxNums > 0 && number > skuValue.mTradeMaxNums) {
					InformationBox.getInstance().Toast(getContext(), 
							String.format(mContext.getString(R.string.product_detail_max_buy_count), skuValue.mTradeMaxNums));
					return 1;
				} else if (skuValue.mStorageNums > 0 && number > skuValue.mStorageNums){
					InformationBox.getInstance().Toast(getContext(), String.format(mContext.getString(R.string.product_detail_store_not_enough), skuValue.mStorageNums));
					
					return 1;
				}
				// The shared count and the control are updated before the fragment check, so with
				// no fragment the count still changes but 1 is returned.
				mNumber = number;
				mNumberControl.setNumber(number);
				ProductDetailFragment fragment = (ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
				if (fragment == null) {
					return 1;
				}
				ProductDetailBriefItem brief = fragment.getBriefInfo();
				brief.mNumber = number;
			}
			return 0;
		}
		
	}
	
	/**
	 * Unlike CountChangedListener, typed values are clamped rather than rejected: below 1 becomes
	 * 1, above the trade limit becomes the smaller of the limit and positive stock, and above
	 * stock becomes the stock.
	 */
	private class CountEditChangedListener implements NumberControl.OnEditNumberChangeListener {
		private ProductDetailBriefItem item;
		
		/**
		 * Writes the clamped count into the fragment's brief item so it matches the control.
		 */
		private void updateBriefNumber(int number) {
			ProductDetailFragment fragment = (ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
			if (fragment != null) {
				fragment.getBriefInfo().mNumber = number;
			}
		}
		
		public CountEditChangedListener(ProductDetailBriefItem item) {
			this.item = item;
		}
		
		@Override
		public int onChanging(NumberControl v, int number) {
			if (mNumber != number){
				if(number < 1) {
					InformationBox.getInstance().Toast(mContext, String.format(mContext.getString(R.string.product_detail_min_buy_count), 1));
					mNumber = 1;
					mNumberControl.setNumber(1);
					updateBriefNumber(1);
					return 1;
				}
				
				SkuPropertyHelper.CombinedSkuValue skuValue = item.mSkuPropertyHelper.getSelectedSkuValue();
				if (skuValue == null) {
					skuValue = item.mSkuPropertyHelper.getDefaultSkuValue();
				}
				if (skuValue == null) {
					return 1;
				}
				
				if (skuValue.mTradeMaxNums > 0 && number > skuValue.mTradeMaxNums) {
					InformationBox.getInstance().Toast(getContext(), 
							String.format(mContext.getString(R.string.product_detail_max_buy_count), skuValue.mTradeMaxNums));
					// Example: limit 5, stock 3, typed 8 gives 3; with stock 0 the limit 5 is
					// used.
					int maxNumber = skuValue.mTradeMaxNums;
					if (skuValue.mStorageNums > 0 && skuValue.mStorageNums < maxNumber) {
						maxNumber = skuValue.mStorageNums;
					}
					mNumber = maxNumber;
					mNumberControl.setNumber(maxNumber);
					updateBriefNumber(maxNumber);
					return 1;
				} else if (skuValue.mStorageNums > 0 && number > skuValue.mStorageNums){
					InformationBox.getInstance().Toast(getContext(), String.format(mContext.getString(R.string.product_detail_store_not_enough), skuValue.mStorageNums));
					mNumber = skuValue.mStorageNums;
					mNumberControl.setNumber(skuValue.mStorageNums);
					updateBriefNumber(skuValue.mStorageNums);
					return 1;
				}
				mNumber = number;
				mNumberControl.setNumber(number);
				ProductDetailFragment fragment = (ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
				if (fragment == null) {
					return 1;
				}
				ProductDetailBriefItem brief = fragment.getBriefInfo();
				brief.mNumber = number;
			}
			return 0;
		}
		
	}
}
