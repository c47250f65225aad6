/*
 * Bottom action bar on a product screen with collect, comment, share and add-to-cart controls;
 * these start server requests or forward clicks to an OnBarItemClickListener. The owner sets the
 * product id, name and collect state first, and every action is ignored while the id is 0. Collect
 * switches between collect and uncollect requests, and their response listener updates the icon
 * and informs the listener. Add-to-cart goes through ProductSkuRequest, which fetches the
 * product's SKU data, builds a brief item and opens an AddToShoppingcartPopup over the bar. The
 * layout is inflated only by the constructor that takes attributes.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper;
import com.tordevan.ProductDetailFragment;
import com.tordevan.R;
import com.tordevan.SkuPropertyHelper;
import com.tordevan.StatisticsDataHelper;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

public class LiveShowShoppingcartBar extends LinearLayout implements
		View.OnClickListener {
	private Context mContext;
	private View mBarView;
	private Button mAddShoppingcartBtn;
	private int mProductId = 0;
	private String mProductName = "";
	private boolean mIsCollect = false;
	private OnBarItemClickListener mListener;
	private ImageView mCollectImage;

	/**
	 * Skips init, so no layout is inflated and the view fields stay null with this constructor.
	 */
	public LiveShowShoppingcartBar(Context context) {
		super(context, null);
		mContext = context;
	}

	public LiveShowShoppingcartBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs,
				R.styleable.ShoppingcartBar);
		// is_collect_first picks one of two bar layouts. Both must contain the collect, comment
		// and share layouts, the add-to-cart button and the collect image, since their ids are
		// looked up without null checks.
		boolean isCollectFirst = typedArray.getBoolean(
				R.styleable.ShoppingcartBar_is_collect_first, false);

		if (isCollectFirst) {
			mBarView = inflater.inflate(R.layout.liveshow_shoppingcart_bar_1,
					this, true);
		} else {
			mBarView = inflater.inflate(R.layout.liveshow_shoppingcart_bar_2,
					this, true);
		}
		LinearLayout mCollectLayout = (LinearLayout) mBarView
				.findViewById(R.id.layout_collect);
		LinearLayout mCommentLayout = (LinearLayout) mBarView
				.findViewById(R.id.layout_comment);
		LinearLayout mShareLayout = (LinearLayout) mBarView
				.findViewById(R.id.layout_share);
		mAddShoppingcartBtn = (Button) mBarView
				.findViewById(R.id.btn_add_shoppingcart);

		mCollectLayout.setOnClickListener(this);
		mCommentLayout.setOnClickListener(this);
		mShareLayout.setOnClickListener(this);
		mAddShoppingcartBtn.setOnClickListener(this);

		mCollectImage = (ImageView) mBarView.findViewById(R.id.image_collect);
		typedArray.recycle();
	}

	/**
	 * 设置下部添加购物车按钮是否显示为已售罄
	 * 
	 * @param isSellOut
	 *            true,显示为已售罄; false 为正常显示添加购物车
	 */
	public void setAddShoppingcartBtnSellOut(boolean isSellOut) {
		// Sold out disables the button and gives it a flat grey background; the other branch
		// restores the enabled state, the add-to-cart text and the selector background.
		if (isSellOut) {
			mAddShoppingcartBtn.setEnabled(false);
			mAddShoppingcartBtn.setText(mContext
					.getString(R.string.lveshow_produc_sellout));
			mAddShoppingcartBtn.setBackgroundColor(Color.rgb(186, 186, 186));
		} else {
			mAddShoppingcartBtn.setEnabled(true);
			mAddShoppingcartBtn.setText(mContext
					.getString(R.string.product_detail_add_shopcart));
			mAddShoppingcartBtn
					.setBackgroundResource(R.drawable.btn_add_shoppingcart_selector);
		}
	}

	/**
	 * 设置产品Id
	 * 
	 * @param productId
	 *            产品Id
	 */
	public void setProductId(int productId) {
		mProductId = productId;
	}

	/**
	 * 设置产品名称
	 * 
	 * @param productName
	 *            产品名称
	 */
	public void setProductName(String productName) {
		mProductName = productName;
	}

	/**
	 * 设置产品页面收藏状态
	 */
	public void setCollectStatus(boolean isCollect) {
		// Only updates the icon and the flag that decides the next collect click's request;
		// nothing is sent to the server.
		mIsCollect = isCollect;
		int iconRes = isCollect ? R.drawable.icon_liveshow_collect_p
				: R.drawable.icon_liveshow_collect_selector;
		mCollectImage.setImageResource(iconRes);
	}

	/**
	 * 设置公共回调接口
	 */
	public void setOnBarItemClickListener(OnBarItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Comment and add-to-cart are checked for a nonzero product id here; collect and share
		// check it in their own methods.
		switch (v.getId()) {
		case R.id.layout_collect:

			doCollectProductEvent();

			break;

		case R.id.layout_comment:
			if (mProductId != 0) {
				if (mListener != null) {
					mListener.OnCommentClickListener(mProductId);
				}
			}
			break;

		case R.id.layout_share:
			doShareEvent();
			break;

		case R.id.btn_add_shoppingcart:
			if (mProductId != 0) {
				// A new request object is made per click, so repeated clicks start separate SKU
				// loads.
				ProductSkuRequest skuRequest = new ProductSkuRequest(
						mBarView, mProductId);
				skuRequest.load();
			}
			break;

		default:
			break;
		}
	}

	private void doCollectProductEvent() {
		if (0 != mProductId) {
			// A failed put is ignored, and the request still goes out with whatever the object
			// holds.
			JSONObject object = new JSONObject();
			try {
				object.put("productId", mProductId);
			} catch (Exception e) {
			}
			// The current flag picks uncollect with a delete listener (type 1) or collect with an
			// add listener (type 0); mIsCollect itself changes only when the response succeeds.
			if (mIsCollect) {
				PostRequestHelper.postJsonInfo(1,
						"my/account/unCollect",
						new AddFavouriteReaderListener(1), object);
			} else {
				PostRequestHelper.postJsonInfo(1,
						"product/collect",
						new AddFavouriteReaderListener(0), object);
				// Only the collect path reports a statistics event, with the product id as a
				// decimal string.
				StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
				reportData.appendParam("act", "/favorite").appendParam(
						"product_id", String.format("%d", mProductId));
				StatisticsDataHelper.getInstance().report(reportData);
			}
		}
	}

	private void doShareEvent() {
		if (0 != mProductId) {
			// Locale.US keeps ASCII digits in the path, so id 42 gives
			// "product/shareUrl?productId=42".
			String urlParam = String.format(Locale.US, "product/shareUrl?productId=%d",
					mProductId);
			PostRequestHelper.postJsonInfo(0,
					urlParam, new getShareContentReaderListener(), null);
		}
	}

	private class getShareContentReaderListener implements
			Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			try {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				// A nonzero parse result means the server reported an error, and its message is
				// shown as a toast. Any exception, including a missing key inside share, is only
				// printed.
				if (baseParser.parse(response) != 0) {
					InformationBox.getInstance().Toast(mContext,
							baseParser.getMessage());
				} else {

					JSONObject jsonData = response.getJSONObject("data");
					share(jsonData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private class AddFavouriteReaderListener implements
			Response.Listener<JSONObject> {
		/**
		 * The operation type also decides the outcome: after success, ADD marks the icon collected
		 * and reports true, while DELETE marks it uncollected and reports false.
		 */
		public static final int FAVOURITE_OPERTION_ADD = 0x0000;
		public static final int FAVOURITE_OPERTION_DELETE = 0x0001;
		private int mOperationType = FAVOURITE_OPERTION_ADD;

		public AddFavouriteReaderListener(int type) {
			mOperationType = type;
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				if (baseParser.parse(response) != 0) {
					InformationBox.getInstance().Toast(mContext,
							baseParser.getMessage());
				} else {
					int stringId = FAVOURITE_OPERTION_DELETE == mOperationType ? R.string.deletefavourite_success
							: R.string.add2favourite_success;
					InformationBox.getInstance().Toast(mContext,
							mContext.getString(stringId));
					setCollectStatus(FAVOURITE_OPERTION_ADD == mOperationType);
					if (mListener != null) {
						mListener.OnFavouriteResult(FAVOURITE_OPERTION_ADD == mOperationType ? true
								: false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * shareUrl, domain.product.img and productUrl are required and throw JSONException if absent,
	 * while a missing yongjin leaves the award text empty. The image URL joins domain and path
	 * with a slash, so "d" and "p.jpg" give "d/p.jpg".
	 */
	private void share(JSONObject jsonObject) throws Exception {
		String shareUrl = jsonObject.getString("shareUrl");
		String imgDomain = jsonObject.getString("domain.product.img");
		String productUrl = jsonObject.getString("productUrl");
		String awardText = "";
		try {
			awardText = jsonObject.getString("yongjin");
		} catch (Exception e) {

		}
		String title = mProductName;
		String imageUrl = String.format("%s/%s", imgDomain, productUrl);
		String content = getResources().getString(R.string.product_share_content);
		String linkText = GlobalInfo.getInstance().getContext().getString(R.string.product_share_buy_link);
		ShareSDKUtils.shareProductDetail(mContext, title,
				imageUrl, content,
				shareUrl, awardText,linkText);
	}

	/*
	 * 产品详情底部回调接口, 点击评论和开启或取消收藏
	 */
	public interface OnBarItemClickListener {
		/**
		 * 产品详情界面点击评论功能回调
		 * 
		 * @param productId
		 *            产品Id
		 */
		public void OnCommentClickListener(int productId);

		/**
		 * 操作添加收藏之后后是否开启或取消收藏产品
		 * 
		 * @param isFavourite
		 *            isFavourite true,开启收藏状态; false,取消收藏状态
		 */
		public void OnFavouriteResult(boolean isFavourite);

	}

	/**
	 * Fetches SKU data for one product, with a loading view and an error listener tied to the
	 * parent view's context. On success it shows the add-to-cart popup anchored on that view.
	 */
	public static class ProductSkuRequest {
		private View mParentView = null;
		private int mProductId = 0;
		private AddToShoppingcartPopup popup;

		public ProductSkuRequest(View parentView, int productId) {
			mProductId = productId;
			mParentView = parentView;
		}

		public void load() {
			String urlApi = String.format(Locale.US, "product/sku/%d",
					mProductId);
			PostRequestHelper.postJsonInfo(0,
					urlApi, new getProductSkuListener(), null,
					new VolleyResponseErrorListener(mParentView
							.getContext()), new LoadingDataView(mParentView.getContext(), 1));
		}

		private class getProductSkuListener implements Response.Listener<JSONObject> {
			@Override
			public void onResponse(JSONObject response) {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				// A nonzero parse result is dropped here without any message, and exceptions from
				// updateSku are only printed.
				if (baseParser.parse(response) == 0) {
					try {
						JSONObject jsonObject = response.getJSONObject("data");
						updateSku(jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		/**
		 * Expects imgPath and a product object holding salesPerMonth, productCommentNum,
		 * defaultSku and a nested product. That nested product needs name, sellCount, productId,
		 * discount, minPriceYuan and maxPriceYuan. A missing key throws before the popup appears.
		 */
		private void updateSku(JSONObject jsonObject) throws Exception {
			ProductDetailBriefInfoItemViewTypeHelper.ProductDetailBriefItem brief = new ProductDetailBriefInfoItemViewTypeHelper.ProductDetailBriefItem();
			String imagePath = jsonObject.getString("imgPath");
			JSONObject object = jsonObject.getJSONObject("product");
			brief.mMonthSellCount = object.getInt("salesPerMonth");
			brief.mCommentCount = object.getInt("productCommentNum");
			JSONObject product = object.getJSONObject("product");
			brief.mBrief = product.getString("name");
			brief.mSellCount = product.getInt("sellCount");
			brief.mProductId = product.getInt("productId");
			brief.mDiscount = Float.valueOf(product.getString("discount"));

			BigDecimal minPrice = new BigDecimal(
					product.getString("minPriceYuan"));
			BigDecimal maxPrice = new BigDecimal(
					product.getString("maxPriceYuan"));
			brief.mDiscountPrice = new ProductDetailBriefInfoItemViewTypeHelper.DiscountActivityPrice();
			// Prices are scaled by 100 to cents. For example, "12.99"
			// gives 1299.
			brief.mDiscountPrice.mMinPrice = minPrice.multiply(BigDecimal.valueOf(100)).intValue();
			// intValue drops any digits past the cents for both prices, so "12.995" becomes 1299.
			brief.mDiscountPrice.mMaxPrice = maxPrice.multiply(BigDecimal.valueOf(100)).intValue();

			SkuPropertyHelper skuHelper = new SkuPropertyHelper(object,
					imagePath);
			brief.mSkuPropertyHelper = skuHelper;
			// The default SKU from the response is turned into a combined value and stored as the
			// helper's default selection.
			JSONObject defaultSku = object.getJSONObject("defaultSku");
			SkuPropertyHelper.CombinedSkuValue value = skuHelper.getSkuValueFromJson(defaultSku);
			skuHelper.setDefaultSkuValue(value);

			int skuPropertyCount = skuHelper.getPropertyCount();
			int skuValueCount = skuHelper.getValueCount(skuHelper
					.getProperty(0));
			// With exactly one property that has exactly one value, that value is preselected, so
			// the popup needs no choice.
			if (1 == skuPropertyCount && 1 == skuValueCount) {
				skuHelper.getProperty(0).mSelectedValueIndex = 0;
			}

			ProductDetailFragment.setVisibleStatus(skuHelper);

			// The popup is held in this request's field and shown anchored on the parent view.
			popup = new AddToShoppingcartPopup(mParentView.getContext(), brief);
			popup.onPopupShow(mParentView);

		}
	}

}
