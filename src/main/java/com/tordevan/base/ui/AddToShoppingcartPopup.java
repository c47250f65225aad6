/*
 * Builds a full-screen popup where the user picks a product SKU and a quantity, sees the price and
 * stock state, and posts the chosen SKU to the cart. The constructor inflates the layout, and
 * initUI wires the views, draws an initial price and then asks the server for a discount. That
 * request is per product when the SKU helper can't pick a SKU, and per selected SKU otherwise.
 * Replies pass through DiscountPriceReaderListener into updateDiscountPrice or
 * updateSkuDiscountPrice, which store the price on the shared brief item and redraw through
 * updateSku. The brief item also carries the quantity, discount and sold-out flag that the
 * listeners and the cart request read and write.
 */
package com.tordevan.base.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.FooterBar;
import com.tordevan.NumberControl;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper;
import com.tordevan.R;
import com.tordevan.ShoppingcartFragment;
import com.tordevan.SkuListView;
import com.tordevan.SkuPropertyHelper;
import com.tordevan.StatisticsDataHelper;
import com.tordevan.Utility;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TipsAnimation;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class AddToShoppingcartPopup implements View.OnClickListener {
	private Context mContext;
	private PopupWindow mPopupWindow;
	private SkuListView mSkuList;
	private NumberControl mNumberControl;
	private TextView mShoppingcartNumText;
	private TextView mPriceText;
	private View mLayoutOfSellOutStatus;
	/**
	 * Shared product state: supplies the SKU helper, product id and quantity, and receives the
	 * discount price, designated shop price, discount flag and sold-out flag written here.
	 */
	private ProductDetailBriefInfoItemViewTypeHelper.ProductDetailBriefItem mBriefInfo;
	private View mParentView;
	private LayoutInflater mLayoutInflater;
	private Button mAddShoppingcartBtn;
	private View mShadow;

	public AddToShoppingcartPopup(Context ctx, ProductDetailBriefInfoItemViewTypeHelper.ProductDetailBriefItem briefItem) {
		mContext = ctx;
		mBriefInfo = briefItem;
		
		//产品规格
		mLayoutInflater = LayoutInflater.from(ctx); 
		// Inflated with no parent, so the root's size comes only from the PopupWindow that wraps
		// it in initUI.
		mParentView = mLayoutInflater.inflate(R.layout.liveshow_add_shoppingcart_item, null);
		
		// Must follow the inflate above, because initUI and its touch listener read mParentView.
		initUI(mParentView);
	}
	
	private void initUI(View parentView) {
		if(mPopupWindow == null)
			mPopupWindow = new PopupWindow(parentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		// A non-null background is what lets outside touches and the back key dismiss a
		// PopupWindow on older platform versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());  
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(R.style.PopupAnimation2);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				hideView();
			}
		});
		
		mParentView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    		// Compares where the finger lifts with the content panel's top: with the panel
		    		// top at 400 and a release at y=120 the popup dismisses, while a release at
		    		// y=500 does nothing. Returning true consumes every event reaching the root.
		    		int top = mParentView.findViewById(R.id.content).getTop();
				int y = (int) event.getY();
				//if popupwindow open, click some position will close it.
	            if(event.getAction() == MotionEvent.ACTION_UP){
	                if(y < top){
	                    dismiss();
	                }
	            }
		        return true;
		    }
		});
		
		mShadow = parentView.findViewById(R.id.view_shadow);
		mSkuList = (SkuListView) parentView.findViewById(R.id.skuView);
		mNumberControl = (NumberControl) parentView.findViewById(R.id.numberControl);
		mLayoutOfSellOutStatus = parentView.findViewById(R.id.layoutOfSellOutStatus);
		// Stays hidden until updateSellOutStatus finds zero stock for the resolved SKU.
		mLayoutOfSellOutStatus.setVisibility(View.GONE);
		
		View goShopcartLayout = parentView.findViewById(R.id.layout_goShopcart);
		mShoppingcartNumText = (TextView) parentView.findViewById(R.id.tv_number);
		mPriceText = (TextView) parentView.findViewById(R.id.text_price);
		mAddShoppingcartBtn = (Button) parentView.findViewById(R.id.btn_add_shoppingcart);

		// Quantity changes reach mBriefInfo.mNumber only through this listener, and later cart and
		// discount requests read that value.
		mNumberControl.setListener(new CountChangedListener());
		mNumberControl.setNumberEditable(false);
		
		mShadow.setOnClickListener(this);
		goShopcartLayout.setOnClickListener(this);
		mAddShoppingcartBtn.setOnClickListener(this);
		
		// Draws a price from the SKU data first; the discount reply later calls updateSku again
		// and overwrites it.
		updateSku();
		SkuPropertyHelper.CombinedSkuValue selectSkuCombinedValue = mBriefInfo.mSkuPropertyHelper.selectCertainSkuValue();
		// With no SKU resolved, the product-wide discount range is requested with the parameters
		// in the query string and no JSON body; otherwise the selected SKU is posted to the
		// per-SKU endpoint.
		if(selectSkuCombinedValue == null){
			String httpUrl = "promotion/productDiscountWithRate";
			// Locale.US keeps the digits ASCII whatever the device locale is.
			httpUrl = PostRequestHelper.appendUrlParam(httpUrl, "productId", String.format(Locale.US, "%d", mBriefInfo.mProductId));
			httpUrl = PostRequestHelper.appendUrlParam(httpUrl, "key", "YOUR_API_KEY");
			
			PostRequestHelper.postJsonInfo(0, httpUrl, 
					new DiscountPriceReaderListener(DiscountPriceReaderListener.DISCOUNT_BY_PRODUCT), null);
		}
		else
			this.getDiscountPriceBySelectedSku(mBriefInfo.mSkuPropertyHelper);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_shadow:
			this.dismiss();
			break;
		// Opens the cart fragment without dismissing the popup.
		case R.id.layout_goShopcart:
			FragmentSwitcher fragmentSwitcher = FragmentSwitcher.getInstance();
			fragmentSwitcher.pushFragmentInMainActivity(mContext, new ShoppingcartFragment());
			break;
		case R.id.btn_add_shoppingcart:
			addToShoppingcartEvent();
			break;
		}
	}
	
	
	//--------------------------------------------------------
	// PopupWindow related
	private void reloadShoppingcartNum(){
		// The shared reader loads asynchronously, and the count arrives later in
		// PopShopcartCountChangedListener, which writes it to the badge.
		FooterBar.ShopcartProductCountReader shopcartProdCountReader = FooterBar.ShopcartProductCountReader.getInstance();
		shopcartProdCountReader.load(new PopShopcartCountChangedListener());
	}
	
	public class PopShopcartCountChangedListener implements FooterBar.ShopcartProductCountReader.ProductCountChangedListener{
		@Override
		public void onCountChanged(int count) {
			updateShoppingcartNum(count);
		} 
	}
	
	
	private void updateShoppingcartNum(int num) {
		if (mShoppingcartNumText != null) {
			mShoppingcartNumText.setText(String.format("%d", num));
		}
	}
	
	public void onPopupShow(View parent) {
		mPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		mPopupWindow.getContentView().getMeasuredHeight();
		// Anchored to the bottom of the parent's root view. The badge below uses the reader's
		// cached count without reloading it.
		mPopupWindow.showAtLocation(parent.getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mPopupWindow.update();
		
		FooterBar.ShopcartProductCountReader shopcartProdCountReader = FooterBar.ShopcartProductCountReader.getInstance();
		int nProdCount = shopcartProdCountReader.getProductCount();
		updateShoppingcartNum(nProdCount);
	}
	
	public void dismiss() {
		// Dismissing a popup that isn't showing does nothing. The window's own dismiss listener
		// also calls hideView.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			hideView();
			mPopupWindow.dismiss();
		}
	}
	
	private void hideView() {
	}
	
	private void addToShoppingcartEvent(){
		// A missing brief item or SKU helper shows the no-SKU notice, and an incomplete SKU
		// selection shows the select-SKU prompt. Only a complete selection posts skuId and buyNum
		// to the cart and reports a /cart statistics event.
		if(mBriefInfo != null && mBriefInfo.mSkuPropertyHelper != null){
			SkuPropertyHelper.CombinedSkuValue skuv = mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue();
			if(skuv == null){
				String notificateMsg = mContext.getString(R.string.product_detail_select_sku);
				InformationBox.getInstance().showBox(mContext, notificateMsg);
			}
			else{
				//add to shopping cart
				int skuId = (int)skuv.mId;
				// The quantity last stored by CountChangedListener.
				int buyNum = mBriefInfo.mNumber;
				JSONObject jsonParam = new JSONObject();
				try {
					jsonParam.put("skuId", skuId);
					jsonParam.put("buyNum", buyNum);
				} catch (Exception e) {
				}
				// JSON请求：添加子商品到购物车里面
				PostRequestHelper.postJsonInfo(1, "cart",
						new AddToShopcartReaderListener(), jsonParam);
				
				//-----------------------------------
				// 数据统计
				StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
				// Reported as soon as the request is posted, without waiting for the server's
				// reply.
				reportData.appendParam("act", "/cart").appendParam("sku_id", String.format("%d", skuId)).appendParam("product_id", String.format("%d", mBriefInfo.mProductId));
				StatisticsDataHelper.getInstance().report(reportData);
			}
		}
		else{
			String notificateMsg = mContext.getString(R.string.product_detail_no_sku);
			InformationBox.getInstance().showBox(mContext, notificateMsg);
		}
	}
	
	private class AddToShopcartReaderListener implements Response.Listener<JSONObject>{
		@SuppressLint("NewApi")
		@Override
		public void onResponse(JSONObject arg0) {
			BaseCommDataParser baseDataParser = new BaseCommDataParser();
			// A parse result of 0 takes the success branch; any other result shows the parser's
			// message as a toast.
			if( baseDataParser.parse(arg0) == 0 ){
				
				// The flying-ball animation relies on Animator, which exists from API 11
				// (HONEYCOMB); older systems get the toast and count reload straight away.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					//added into shopcart , call shopping ball animation	
					int start_location[] = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
					mAddShoppingcartBtn.getLocationInWindow(start_location);// 这是获取购买按钮的在屏幕的X、Y坐标

					// 起点取按钮的水平中点
					start_location[0] = start_location[0] + mAddShoppingcartBtn.getWidth() / 2;
					
					int[] end_locaton = new int[2];
					View cartBtnView = mParentView.findViewById(R.id.layout_goShopcart);
					cartBtnView.getLocationInWindow(end_locaton);
					// The flight ends 10 dp right of the cart layout's left edge, at a fixed
					// height of 50 dp.
					int end_x = end_locaton[0] + GlobalInfo.getInstance().dip2px(10);
						
					//动画监听器
					Animator.AnimatorListener animationListener = new Animator.AnimatorListener(){
						@Override
						public void onAnimationStart(Animator arg0) {
							// The shared flag stays true while the ball is in flight. The success
							// toast and the badge reload wait for the animation to end.
							ShoppingAnimation.mIsRuning = true;
						}
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						@Override
						public void onAnimationEnd(Animator arg0) {
							InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.add2cart_success));
							//更新购物车数量
							reloadShoppingcartNum();
							ShoppingAnimation.mIsRuning = false;
						}
						@Override
						public void onAnimationCancel(Animator arg0) {
						}
					};
					int end_y = GlobalInfo.getInstance().dip2px(50);
					TipsAnimation shoppingAnima = new ShoppingAnimation(mParentView, 
							start_location[0], start_location[1], end_x, end_y, 5, 2, true, animationListener);
					shoppingAnima.startAnimation();
				}else{
					//兼容老版本的安卓系统
					InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.add2cart_success));
					
					//更新购物车数量
					reloadShoppingcartNum();
				}
			}
			else{
				InformationBox.getInstance().Toast(mContext, baseDataParser.getMessage());
			}
		}
	}
	
	private void updateSku(){
		// Rebinds the SKU list on every call, then picks a price. A selected SKU gives its own
		// price. With no selection, setPriceRange runs; if it returns 0 it has already shown the
		// lowest price and this method returns early, skipping the sold-out update. If it returns
		// 1, the default SKU's price is shown. Any stored discount then overrides the price text.
		mSkuList.initData(null, mBriefInfo.mSkuPropertyHelper, mSkuCheckListener);
		
		SkuPropertyHelper.CombinedSkuValue combinedValue = mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue();
		if (combinedValue == null) {
			int count = setPriceRange();
			if (count == 0) {
				return;
			}
			combinedValue = mBriefInfo.mSkuPropertyHelper.getDefaultSkuValue();
		}
		
		if (combinedValue != null) {
			String text = mContext.getString(R.string.money_symbol);
			mPriceText.setText(String.format("%s%.2f", text, combinedValue.mPrice));
			
			// Looks up the designated shop price by the SKU id as a string.
			mBriefInfo.mDesignatedShopPrice = mBriefInfo.mSkuPropertyHelper.getDesignatedShopProductPrice(String.valueOf(combinedValue.mId));
		}
		
		if(mBriefInfo.mDiscountPrice != null){
			// Discount prices are in cents. Min 0 and max 1990 take this branch and show 19.90
			// through the money formatter. Min 1500 and max 2000 go to the else branch, which
			// shows the money symbol and 15.00.
			if(mBriefInfo.mDiscountPrice.mMaxPrice == 0 || mBriefInfo.mDiscountPrice.mMinPrice == 0 ||
					mBriefInfo.mDiscountPrice.mMaxPrice == mBriefInfo.mDiscountPrice.mMinPrice){
				float priceYuan = ((float)mBriefInfo.mDiscountPrice.mMinPrice) / 100;
				// A minimum of zero (or below) falls back to the maximum.
				if((priceYuan - 0) < 0.001)
					priceYuan = ((float)mBriefInfo.mDiscountPrice.mMaxPrice) / 100;
				// Converts back to cents: Math.round absorbs the float error in 19.90f*100 and
				// yields 1990.
				String priceText = Utility.getInstance().getMoneyFormatText(mContext, Math.round(priceYuan * 100));
				mPriceText.setText(priceText);
			}
			else{
				String text = mContext.getString(R.string.money_symbol);
				mPriceText.setText(String.format("%s%.2f", text, ((float)mBriefInfo.mDiscountPrice.mMinPrice) / 100));
			}
		}
		// combinedValue is null here when there is no default SKU; updateSellOutStatus ignores
		// null.
		updateSellOutStatus(combinedValue);
	}

	/**
	 * Scans every SKU in the product JSON, starting from the default SKU; without one it returns 1.
	 * Returns 1 when prices and original prices each agree within 0.01, otherwise 0. A parse error
	 * stops the scan but keeps the extremes found so far.
	 */
	private int setPriceRange() {
		SkuPropertyHelper.CombinedSkuValue combinedValue = mBriefInfo.mSkuPropertyHelper.getDefaultSkuValue();
		if (combinedValue == null) {
			return 1;
		}
		double minPrice = combinedValue.mPrice;
		double maxPrice = combinedValue.mPrice;
		double minOriginPrice = combinedValue.mOriginPrice;
		double maxOriginPrice = combinedValue.mOriginPrice;
		
		SkuPropertyHelper skuPropertyHelper = mBriefInfo.mSkuPropertyHelper;
		
		try {
			JSONObject productObj = skuPropertyHelper.mJsonDetail.getJSONObject("product");
			JSONArray jsonArray = productObj.getJSONArray("skuList");
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				SkuPropertyHelper.CombinedSkuValue value = skuPropertyHelper.getSkuValueFromJson(jsonObject);
				
				if (minPrice > value.mPrice) {
					minPrice = value.mPrice;
				}
				if (maxPrice < value.mPrice) {
					maxPrice = value.mPrice;
				}
				if (minOriginPrice > value.mOriginPrice) {
					minOriginPrice = value.mOriginPrice;
				}
				if (maxOriginPrice < value.mOriginPrice) {
					maxOriginPrice = value.mOriginPrice;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 最低价与最高价相差超过0.01元时，只显示最低价
		int count = 1;
		// Example: SKU prices 10.00 and 12.50 differ by 2.50, so count becomes 0 and the text
		// shows the money symbol and 10.00.
		if (Math.abs(minPrice - maxPrice) > 0.01 || Math.abs(minOriginPrice - maxOriginPrice) > 0.01) {
			count = 0;
			
			String text = mContext.getString(R.string.money_symbol);
			mPriceText.setText(String.format("%s%.2f", text, minPrice));
		}
		
		return count;
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initUI passes it to the SKU list through updateSku.
	 */
	private SkuListView.OnSkuCheckListener mSkuCheckListener = new SkuListView.OnSkuCheckListener(){

		@Override
		public void onCheck(SkuPropertyHelper skuPropertyHelper, SkuPropertyHelper.SkuProperty skuProperty, int oldValueId) {
			SkuPropertyHelper.CombinedSkuValue combinedValue = skuPropertyHelper.getSelectedSkuValue();
			// Only a complete selection reacts. The discount request goes out first, and its reply
			// later calls updateSku, replacing the plain price set here.
			if (combinedValue != null) {
				getDiscountPriceBySelectedSku(skuPropertyHelper);				
				mPriceText.setText(String.format("%s%.2f", mContext.getString(R.string.money_symbol), combinedValue.mPrice));
				
				updateSellOutStatus(combinedValue);
			}
		}
		
	};

	
	private void updateSellOutStatus(SkuPropertyHelper.CombinedSkuValue value){
		if(value != null){
			// Only a stock count of exactly 0 disables the button; any other value, including a
			// negative one, enables it.
			if(value.mStorageNums == 0){
				mBriefInfo.mIsCurrentSkuSellOut = true;
				mLayoutOfSellOutStatus.setVisibility(View.VISIBLE);
				mAddShoppingcartBtn.setEnabled(false);
				int grayColor = mContext.getResources().getColor(R.color.text_color_gray);
				mAddShoppingcartBtn.setBackgroundColor(grayColor);
			}
			else{
				mBriefInfo.mIsCurrentSkuSellOut = false;
				mLayoutOfSellOutStatus.setVisibility(View.GONE);
				mAddShoppingcartBtn.setEnabled(true);
				mAddShoppingcartBtn.setBackgroundResource(R.drawable.btn_add_shoppingcart_selector);
			}
		}
	}

	private class CountChangedListener implements NumberControl.OnNumberChangeListener{
		@Override
		public int onChanging(NumberControl v, int changeto) {
			// The requested value is written back into the control. No discount is requested here,
			// so a change of quantity alone doesn't refresh the price.
			mNumberControl.setNumber(changeto);
			mBriefInfo.mNumber = changeto;
			return 0;
		}
	}

	//------------------------------------------------------------
	// 获取折扣价
	private void getDiscountPriceBySelectedSku(SkuPropertyHelper skuPropertyHelper) {
		// Cleared first, so that a failed or rejected reply leaves no discount from an earlier SKU
		// for later updateSku calls to show.
		mBriefInfo.mDiscountPrice = null;
		
		SkuPropertyHelper.CombinedSkuValue combinedValue = skuPropertyHelper.getSelectedSkuValue();
		if (combinedValue != null) {
			// JSON请求：获取折扣价
			JSONObject jsonParam = new JSONObject();
			try {
				JSONObject jsonItemData = new JSONObject();
				jsonItemData.put("productId", mBriefInfo.mProductId);
				jsonItemData.put("skuId", String.format(Locale.US, "%d", mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue().mId));
				// The price is sent in cents: 19.9 becomes the string "1990".
				jsonItemData.put("itemPrice", String.format(Locale.US, "%d", (int) Math.round(mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue().mPrice * 100))); // 精确2位小数
				jsonItemData.put("buyNum", String.format(Locale.US, "%d", mBriefInfo.mNumber));
				
				// must jsonarray
				JSONArray jsonArr = new JSONArray();
				jsonArr.put(jsonItemData);
				// The items array is serialized into a string field rather than nested as a JSON
				// array.
				jsonParam.put("items", jsonArr.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Debuger.printfLog("=============== select a sku ===============");
			Debuger.printfLog(jsonParam.toString());
			PostRequestHelper.postJsonInfo(1, "promotion/skuDiscountWithRate", 
					new DiscountPriceReaderListener(DiscountPriceReaderListener.DISCOUNT_BY_SKU), jsonParam);
		}
	}
	
	private void updateDiscountPrice(JSONObject jsonContent) {
		try {
			Debuger.printfLog("============ updateDiscountPrice ============");
			// getInt throws when a key is missing or not numeric; the catch below then skips the
			// redraw.
			int maxValue = jsonContent.getInt("maxPrice");
			int minValue = jsonContent.getInt("minPrice");
			Debuger.printfLog(String.format("max price: %d, low price : %d", maxValue, minValue));

			if(mBriefInfo != null){
				mBriefInfo.mDiscountPrice = new ProductDetailBriefInfoItemViewTypeHelper.DiscountActivityPrice();
				mBriefInfo.mDiscountPrice.mMaxPrice = maxValue;
				mBriefInfo.mDiscountPrice.mMinPrice = minValue;
				
				// A missing isDiscount throws after mDiscountPrice has been stored, so the new
				// range is kept but updateSku is skipped. The flag is only ever set to true here.
				int isDiscount = jsonContent.getInt("isDiscount");
				if(1 == isDiscount){
					mBriefInfo.mIsDiscountPrice = true;
				}
				
				updateSku();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateSkuDiscountPrice(JSONObject jsonContent) {
		try {
			Debuger.printfLog("============ updateSkuDiscountPrice ============");
			int nActivityPrice = jsonContent.getInt("activityFee");
			Debuger.printfLog(String.format("activity price: %d", nActivityPrice));
			
			if(mBriefInfo != null){
				mBriefInfo.mDiscountPrice = new ProductDetailBriefInfoItemViewTypeHelper.DiscountActivityPrice();
				// One activity fee fills both bounds, so updateSku takes the equal-price branch
				// and shows exactly that fee.
				mBriefInfo.mDiscountPrice.mMaxPrice = nActivityPrice;
				mBriefInfo.mDiscountPrice.mMinPrice = nActivityPrice;
				
				updateSku();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class DiscountPriceReaderListener implements Response.Listener<JSONObject>{
		public static final int DISCOUNT_BY_PRODUCT = 1;
		public static final int DISCOUNT_BY_SKU = 2;
		/**
		 * Selects which update method parses the reply's data object. Replies whose parse result
		 * is not 0 are ignored.
		 */
		private int mInfoType = DISCOUNT_BY_PRODUCT;
		
		public DiscountPriceReaderListener(int infoType){
			mInfoType = infoType;
		}
		
		@Override
		public void onResponse(JSONObject jsonContent) {
			Debuger.printfLog(">>>> DiscountPriceReaderListener::onResponse");
			BaseCommDataParser baseDataParser = new BaseCommDataParser();
			if( baseDataParser.parse(jsonContent) == 0 ){
				try {
					JSONObject jsonData = jsonContent.getJSONObject("data");
					if(DISCOUNT_BY_PRODUCT == mInfoType){
						updateDiscountPrice(jsonData);
					}
					else if(DISCOUNT_BY_SKU == mInfoType){
						updateSkuDiscountPrice(jsonData);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
}
