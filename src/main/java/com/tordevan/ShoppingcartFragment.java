/*
 * Drives the cart screen. ShoppingcartDataCache loads "cart", and ShoppingcartReaderListener
 * passes the JSON to updateCartData. That method parses products, unavailable items, summary,
 * samples and coupons into fields, then rebuilds the list through updateListData. The
 * "cart/recommend" response fills mRecommendData and rebuilds the list the same way. Checking,
 * quantity changes, deletion and select-all post to "cart/select", "cart/update" or "cart/delete".
 * CartOperationResponseListener then reloads the cart on success, so rows change from server data,
 * not local edits. The static listeners reach this screen through the cache's fragment, which
 * onDetach clears.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shopping cart (footer tab 3). GET "cart" fills one list: product rows, the summary block
 * (activities, postage), the samples to pick, the user's coupons, the items that can no longer be
 * bought and the recommended products. Checking, quantities and deletion are posted to the server
 * and the cart is reloaded. Checkout opens OrderFillingFragment. An empty cart is replaced by
 * ShoppingcartEmptyFragment.
 */
public class ShoppingcartFragment extends BaseFragment {

	/** Samples of the last loaded cart; OrderFillingFragment sends the selected ones. */
	private static ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData mSampleData = null;

	private ListView mListView = null;
	private VarietyTypeAdapter mListAdapter = null;
	/**
	 * Built lazily by getItemViewTypeHelperManager; each parsed row is pointed at one of the
	 * helpers below through mItemViewTypeHelper.
	 */
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private ShoppingcartGridItemViewTypeHelper mViewTypeOfProduct = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfSummary = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfSample = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfCoupon = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfFailure = null;
	private ShoppingcartRecommendTypeHelper mViewTypeOfRecommend = null;

	/**
	 * Rebuilt from each cart response. It also drives the checkout bar total and the select-all
	 * mark.
	 */
	private List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> mProductList = new ArrayList<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>();
	private List<ItemViewTypeHelperManager.ItemViewData> mFailureList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
	private ShoppingcartSummaryBlockViewTypeHelper.SummaryBlockInfo mSummaryInfo = null;
	private ShoppingcartCouponBlockViewTypeHelper.CouponBlockData mCouponData = null;
	/**
	 * Created at field init and not cleared by updateCartData. Recommendations come from their own
	 * request and survive cart reloads.
	 */
	private ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData mRecommendData = new ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData();

	private ImageView mSelectAllImage = null;
	private TextView mTotalPrice = null;
	/**
	 * Lets onResume skip its reload when it directly follows onCreateView, which has just loaded.
	 */
	private boolean mIsFirstResume = true;

	/**
	 * Static, so it outlives this fragment. It is reset to null at the start of each cart parse
	 * and stays null when the response has no "samples".
	 */
	public static ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData getSampleData() {
		return mSampleData;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shoppingcart, container, false);
		setRootView(v);
		initUI();

		ShoppingcartDataCache dataCache = ShoppingcartDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.setLoadingDataView(mLoadingDataView);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		// Reset so the onResume that follows creation does not start a second load.
		mIsFirstResume = true;
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LoginFragment.isBackFromLogin) {
			LoginFragment.isBackFromLogin = false;
		}
		// Coming back (from a product, an order, login) reloads, since the cart may have changed.
		if (!mIsFirstResume) {
			reload();
		}
		mIsFirstResume = false;
	}

	@Override
	protected void onReload() {
		reload();
	}

	@Override
	public void onDetach() {
		// With the fragment cleared, ShoppingcartReaderListener returns 1 and
		// CartOperationResponseListener skips its reload. The static sample listener, which refers
		// to this fragment's adapter, is removed too.
		ShoppingcartDataCache.getInstance().setFragment(null);
		ShoppingcartProbationViewTypeHelper.setSampleCheckListener(null);
		super.onDetach();
	}

	private void reload() {
		ShoppingcartDataCache dataCache = ShoppingcartDataCache.getInstance();
		// Re-attaches this instance to the shared cache before forcing the load, so the response
		// reaches this fragment.
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
	}

	public ListView getListView() {
		return mListView;
	}

	private void initUI() {
		if (getActivity() instanceof MainActivity) {
			FooterBar.hideFooterBar(getActivity(), false);
		}
		mListView = (ListView) mRootView.findViewById(R.id.lv_shoppingcart);
		// The helpers are created here, before any response, because updateCartData assigns them
		// to the parsed rows.
		mListAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mListView.setAdapter(mListAdapter);

		View checkoutBar = mRootView.findViewById(R.id.layout_checkout_bar);
		mSelectAllImage = (ImageView) checkoutBar.findViewById(R.id.iv_selectedProductsStatus);
		mSelectAllImage.setOnClickListener(new SelectAllOnClickListener());
		mTotalPrice = (TextView) checkoutBar.findViewById(R.id.tv_totalPrice);
		Button checkout = (Button) checkoutBar.findViewById(R.id.btn_checkout);
		checkout.setText(getString(R.string.area7_shoppingcart_checkout));
		checkout.setOnClickListener(new CheckoutOnClickListener());

		// A sample check only redraws the rows; nothing is posted to the server here.
		ShoppingcartProbationViewTypeHelper.setSampleCheckListener(new ShoppingcartProbationViewTypeHelper.OnProbationCheckListener() {
			@Override
			public void onCheck(int checkedCount) {
				mListAdapter.notifyDataSetChanged();
			}
		});
		// With no products yet, this shows the unselected mark and a total of 0.
		updateCheckoutBar();
	}

	/**
	 * Creates the manager and its six helpers once; later calls return the same instance.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();

			mViewTypeOfProduct = new ShoppingcartGridItemViewTypeHelper(getActivity(), R.layout.shoppingcart_product_item);
			mViewTypeOfProduct.setOperationListener(new CartItemOperationListener());
			mTypeHelperManager.addType(mViewTypeOfProduct);

			mViewTypeOfSummary = new ShoppingcartSummaryBlockViewTypeHelper(getActivity(), R.layout.shoppingcart_summary);
			mTypeHelperManager.addType(mViewTypeOfSummary);

			mViewTypeOfSample = new ShoppingcartSampleBlockViewTypeHelper(getActivity(), R.layout.shoppingcart_available_sample);
			mTypeHelperManager.addType(mViewTypeOfSample);

			mViewTypeOfCoupon = new ShoppingcartCouponBlockViewTypeHelper(getActivity(), R.layout.shoppingcart_coupon);
			mTypeHelperManager.addType(mViewTypeOfCoupon);

			mViewTypeOfFailure = new ShoppingFailureItemViewTypeHelper(getActivity(), R.layout.shopping_failure_product_item);
			mTypeHelperManager.addType(mViewTypeOfFailure);

			mViewTypeOfRecommend = new RecommendBlockTypeHelper(getActivity(), R.layout.shoppingcart_recommend, false);
			mTypeHelperManager.addType(mViewTypeOfRecommend);
		}
		return mTypeHelperManager;
	}

	/**
	 * Rebuilds the list from the parsed parts, in screen order.
	 */
	private void updateListData() {
		// Row order: product lines, summary, samples and coupons (each only when non-empty),
		// unavailable items, then recommendations when there are any.
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		for (int i = 0; i < mProductList.size(); i++) {
			data.add(mProductList.get(i));
		}
		if (mSummaryInfo != null) {
			data.add(mSummaryInfo);
		}
		if (mSampleData != null && mSampleData.mSampleList.size() > 0) {
			data.add(mSampleData);
		}
		if (mCouponData != null && mCouponData.mCouponList.size() > 0) {
			data.add(mCouponData);
		}
		data.addAll(mFailureList);
		if (mRecommendData.data.size() > 0) {
			// Set here rather than when parsing, because mRecommendData exists before the helpers
			// are created.
			mRecommendData.mItemViewTypeHelper = mViewTypeOfRecommend;
			data.add(mRecommendData);
		}
		mListAdapter.setListData(data);
		mListAdapter.notifyDataSetChanged();
		updateCheckoutBar();
	}

	/**
	 * Sums price times number over the selected lines. For example, a selected line with price
	 * 1250 and number 2 adds 2500. Any unselected line clears isAllSelected, and an empty list
	 * counts as not all selected.
	 */
	private void updateCheckoutBar() {
		int total = 0;
		boolean isAllSelected = mProductList.size() > 0;
		for (int i = 0; i < mProductList.size(); i++) {
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = mProductList.get(i);
			if (item.mIsSelected) {
				total += item.mPrice * item.mNumber;
			} else {
				isAllSelected = false;
			}
		}
		mSelectAllImage.setImageResource(isAllSelected ? R.drawable.gwc_gou : R.drawable.gwc_gou3);
		mTotalPrice.setText(Utility.getInstance().getMoneyFormatText(getActivity(), total));
	}

	/**
	 * Returns 1 when the cart holds no lines and the empty screen replaces this one, otherwise 0.
	 * Every cart part is cleared first, so no rows from the previous response remain.
	 */
	private int updateCartData(JSONObject jsonData) {
		Debuger.printfLog("================== updateCartData ==================");
		mProductList.clear();
		mFailureList.clear();
		mSummaryInfo = null;
		mCouponData = null;
		mSampleData = null;
		// A single try: a missing required key stops parsing at that point and keeps what was
		// filled so far. If that leaves no products and no unavailable items, the empty screen
		// follows.
		try {
			// Stored statically on ShopcartProductItem. Product image URLs are kept as sent, while
			// unavailable-item and sample URLs get this domain and "/" prepended.
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain = jsonData.getString("domain.product.img");
			String domain = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain;

			JSONArray array = jsonData.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = fillProductItemData(array.getJSONObject(i));
				// Lines that fillProductItemData rejects are left out and the rest are kept.
				if (item != null) {
					item.mItemViewTypeHelper = mViewTypeOfProduct;
					mProductList.add(item);
				}
			}

			if (!jsonData.isNull("disabledItems")) {
				array = jsonData.getJSONArray("disabledItems");
				for (int i = 0; i < array.length(); i++) {
					ShoppingFailureItemViewTypeHelper.FailureProductItemData failure = fillFailureItemData(array.getJSONObject(i), domain);
					if (failure != null) {
						failure.mItemViewTypeHelper = mViewTypeOfFailure;
						mFailureList.add(failure);
					}
				}
			}

			// Created whenever parsing gets this far, so the summary row appears even with no
			// activities or postage flag.
			mSummaryInfo = new ShoppingcartSummaryBlockViewTypeHelper.SummaryBlockInfo();
			mSummaryInfo.mItemViewTypeHelper = mViewTypeOfSummary;
			if (!jsonData.isNull("postageFree")) {
				mSummaryInfo.mIsPostageFree = jsonData.getBoolean("postageFree");
			}
			if (!jsonData.isNull("activities")) {
				array = jsonData.getJSONArray("activities");
				for (int i = 0; i < array.length(); i++) {
					mSummaryInfo.mActivities.add(array.getString(i));
				}
			}

			if (!jsonData.isNull("samples")) {
				JSONObject samples = jsonData.getJSONObject("samples");
				mSampleData = new ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData();
				mSampleData.mItemViewTypeHelper = mViewTypeOfSample;
				// maxCount is required; when it is missing, parsing stops here, so the sample
				// items and coupons are not parsed.
				mSampleData.mMaxCount = samples.getInt("maxCount");
				array = samples.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					ShoppingcartAvailableSample.SampleItem sample = fillSampleItemData(array.getJSONObject(i), domain);
					if (sample != null) {
						mSampleData.mSampleList.add(sample);
					}
				}
			}

			if (!jsonData.isNull("userCoupons")) {
				mCouponData = new ShoppingcartCouponBlockViewTypeHelper.CouponBlockData();
				mCouponData.mItemViewTypeHelper = mViewTypeOfCoupon;
				array = jsonData.getJSONArray("userCoupons");
				for (int i = 0; i < array.length(); i++) {
					JSONObject userCoupon = array.getJSONObject(i);
					ShoppingcartCouponBlockViewTypeHelper.CouponItemData coupon = fillCouponInfo(userCoupon.getJSONObject("coupon"));
					if (coupon != null) {
						// The user coupon's own id replaces the definition id that fillCouponInfo
						// read.
						coupon.mId = userCoupon.getInt("id");
						mCouponData.mCouponList.add(coupon);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Neither products nor unavailable items: the list is not rebuilt and the empty screen is
		// installed in this one's place.
		if (mProductList.size() == 0 && mFailureList.size() == 0) {
			// Nothing in the cart: the empty screen takes this one's place.
			FragmentSwitcher.getInstance().initFragment(getActivity(), new ShoppingcartEmptyFragment());
			return 1;
		}
		updateListData();
		return 0;
	}

	void updateRecommendData(List<ItemViewTypeHelperManager.ItemViewData> products) {
		// Replaces the recommended products and rebuilds every row, including the cart parts from
		// the last parse.
		mRecommendData.data = products;
		updateListData();
	}

	/**
	 * One cart (or order confirmation) line. Returns null when a required key (id, productId,
	 * skuId, productName, productImgUrl, buyNum, price) is missing.
	 */
	public static ShoppingcartGridItemViewTypeHelper.ShopcartProductItem fillProductItemData(JSONObject item) {
		// Each getX call throws on a missing key, which makes the method return null; optional
		// keys fall back to defaults. With no "unitPrice" and a price of 1990, mOriginPrice is
		// also 1990. mStorageNums 0 skips the stock check in onNumberChanging.
		try {
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = new ShoppingcartGridItemViewTypeHelper.ShopcartProductItem();
			product.mIdInCart = item.getInt("id");
			product.mProductId = item.getInt("productId");
			product.mSkuId = item.getLong("skuId");
			product.mBrief = item.getString("productName");
			product.mImageUrl = item.getString("productImgUrl");
			product.mNumber = item.getInt("buyNum");
			product.mPrice = item.getInt("price");
			product.mOriginPrice = item.optInt("unitPrice", product.mPrice);
			if (!item.isNull("skuDesc")) {
				product.mProperties = item.getString("skuDesc");
				product.mSkuDesc = product.mProperties;
			}
			product.mIsSelected = item.optBoolean("selected", false);
			product.mIsLiveShow = item.optBoolean("liveShow", false);
			product.mEffectiveStatus = item.optInt("effectiveStatus", 0);
			product.mStorageNums = item.optInt("storageNumber", 0);
			product.mStockCount = product.mStorageNums;
			return product;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A coupon definition ("coupon" of a user coupon). The caller sets the user coupon's id and
	 * availability. Returns null when name or denomination is missing.
	 */
	public static ShoppingcartCouponBlockViewTypeHelper.CouponItemData fillCouponInfo(JSONObject coupon) {
		try {
			ShoppingcartCouponBlockViewTypeHelper.CouponItemData data = new ShoppingcartCouponBlockViewTypeHelper.CouponItemData();
			// This is the definition's id; updateCartData overwrites it with the user coupon's id.
			data.mId = coupon.optLong("id", 0);
			data.mName = coupon.getString("name");
			data.mWorth = coupon.getInt("denomination");
			data.mCondition = coupon.optString("condition", "");
			data.mConditionPrice = coupon.optInt("price", 0);
			data.mType = coupon.optString("subType", "");
			data.mStartTime = coupon.optLong("startTime", 0);
			data.mEndTime = coupon.optLong("endTime", 0);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An unavailable line, or null when id, productId, productName, productImgUrl or price is
	 * missing. The image URL is domain + "/" + path, so domain "d" and path "a.jpg" give
	 * "d/a.jpg".
	 */
	private static ShoppingFailureItemViewTypeHelper.FailureProductItemData fillFailureItemData(JSONObject item, String domain) {
		try {
			ShoppingFailureItemViewTypeHelper.FailureProductItemData data = new ShoppingFailureItemViewTypeHelper.FailureProductItemData();
			data.id = item.getInt("id");
			data.productId = item.getInt("productId");
			data.name = item.getString("productName");
			data.imageUrl = domain + "/" + item.getString("productImgUrl");
			data.price = item.getInt("price");
			data.skuType = item.optString("skuDesc", "");
			data.effectiveStatus = item.optInt("effectiveStatus", 0);
			data.failureDesc = item.optString("failureDesc", "");
			data.canOpera = item.optBoolean("canOpera", false);
			data.brandName = item.optString("brandName", "");
			data.liveShow = item.optBoolean("liveShow", false);
			data.productEffectValue = item.optString("productEffectValue", "");
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A pickable sample, or null when id, skuId, productId, productName, productImgUrl or price is
	 * missing. The image URL is built like the unavailable lines' URLs.
	 */
	private static ShoppingcartAvailableSample.SampleItem fillSampleItemData(JSONObject item, String domain) {
		try {
			ShoppingcartAvailableSample.SampleItem sample = new ShoppingcartAvailableSample.SampleItem();
			sample.mSampleId = item.getInt("id");
			sample.mSkuId = item.getLong("skuId");
			sample.mProductId = item.getInt("productId");
			sample.mBrief = item.getString("productName");
			sample.mImageUrl = domain + "/" + item.getString("productImgUrl");
			sample.mPrice = item.getInt("price");
			sample.mIsSelected = item.optBoolean("selected", false);
			return sample;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Recommended products: id, name, productImgUrl, price (cents).
	 */
	static List<ItemViewTypeHelperManager.ItemViewData> parseRecommendData(JSONObject jsonData) {
		List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		// The outer try covers the domain and the "products" array: if either is missing, the
		// result is an empty list. The inner try skips only the product that fails.
		try {
			// Stored statically on ShoppingcartRecommendData and used for each product's full
			// image URL.
			ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData.Domain = jsonData.getString("domain.product.img");
			JSONArray array = jsonData.getJSONArray("products");
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					ProductItemBaseViewTypeHelper.ProductInfoItemData product = new ProductItemBaseViewTypeHelper.ProductInfoItemData();
					product.mProductId = item.getInt("id");
					product.mBrief = item.getString("name");
					product.mImageUrl = ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData.Domain + "/" + item.getString("productImgUrl");
					product.mPrice = item.getInt("price");
					product.mIsLiveShow = item.optBoolean("liveShow", false);
					list.add(product);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> getSelectedProducts() {
		// Keeps cart order and returns the same item objects, not copies.
		List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> list = new ArrayList<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>();
		for (int i = 0; i < mProductList.size(); i++) {
			if (mProductList.get(i).mIsSelected) {
				list.add(mProductList.get(i));
			}
		}
		return list;
	}

	/**
	 * Joins cart ids with commas: ids 12, 15 and 20 give "12,15,20", and an empty list gives an
	 * empty string.
	 */
	private static String joinCartIds(List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> items) {
		String ids = "";
		for (int i = 0; i < items.size(); i++) {
			if (ids.length() > 0) {
				ids += ",";
			}
			ids += items.get(i).mIdInCart;
		}
		return ids;
	}

	/**
	 * Posts a cart change; on success the cart and the footer badge are reloaded.
	 */
	private void postCartOperation(String url, JSONObject params) {
		// CartOperationResponseListener dismisses this dialog when the response arrives.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(Request.Method.POST, url, new CartOperationResponseListener(), params);
	}

	/**
	 * Sends one request for all the given lines, setting each to the same selected state.
	 */
	private void selectProducts(List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> items, boolean isSelected) {
		try {
			JSONObject params = new JSONObject();
			params.put("ids", joinCartIds(items));
			params.put("selected", isSelected);
			postCartOperation("cart/select", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CartItemOperationListener implements ShoppingcartGridItemViewTypeHelper.OnCartItemOperationListener {
		@Override
		public void onCheck(ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item) {
			List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> items = new ArrayList<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>();
			items.add(item);
			// Sends the toggled state; the local item stays as it is until the reload brings the
			// server's value.
			selectProducts(items, !item.mIsSelected);
		}

		@Override
		public int onNumberChanging(ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item, int newNumber) {
			// A known stock limit rejects larger numbers: with storage 5, a request for 6 shows
			// the remaining stock and returns 1 without posting. With storage 0, no limit is
			// checked.
			if (item.mStorageNums > 0 && newNumber > item.mStorageNums) {
				String text = String.format(getString(R.string.orders_filling_product_stock_remain), item.mStorageNums);
				InformationBox.getInstance().Toast(getActivity(), text);
				return 1;
			}
			try {
				JSONObject params = new JSONObject();
				params.put("id", item.mIdInCart);
				params.put("buyNum", newNumber);
				postCartOperation("cart/update", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 0 means the change was posted; the shown number comes from the reload.
			return 0;
		}

		@Override
		public void onDelete(final ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item) {
			// Deletes only after the user confirms, sending the single cart id as the "ids"
			// string.
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.area7_shoppingcart_delete_prompt))
					.setNegativeButton(getString(R.string.app_cancel), null)
					.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								JSONObject params = new JSONObject();
								params.put("ids", "" + item.mIdInCart);
								postCartOperation("cart/delete", params);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
		}
	}

	private class SelectAllOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mProductList.size() == 0) {
				return;
			}
			// When every line is selected, all are deselected. Otherwise all are selected,
			// including lines that already are.
			boolean isAllSelected = getSelectedProducts().size() == mProductList.size();
			selectProducts(mProductList, !isAllSelected);
		}
	}

	private class CheckoutOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Checkout needs at least one selected line; otherwise a prompt is shown and nothing
			// opens.
			if (getSelectedProducts().size() == 0) {
				InformationBox.getInstance().Toast(v.getContext(), getString(R.string.area7_shoppingcart_no_selection));
				return;
			}
			// No arguments: OrderFillingFragment confirms the cart's selected lines and samples.
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new OrderFillingFragment());
		}
	}

	public static class CartOperationResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			// The fragment is null after onDetach; the cast relies on the cart cache holding only
			// a ShoppingcartFragment.
			ShoppingcartFragment fragment = (ShoppingcartFragment) ShoppingcartDataCache.getInstance().getFragment();
			BaseCommDataParser parser = new BaseCommDataParser();
			// A non-zero parse result shows the server message and skips the reload.
			if (parser.parse(response) != 0) {
				if (fragment != null) {
					InformationBox.getInstance().Toast(fragment.getActivity(), parser.getMessage());
				}
				return;
			}
			// The footer's cart count is refreshed on success even when the cart screen is gone.
			FooterBar.ShopcartProductCountReader.getInstance().load(null);
			if (fragment != null) {
				fragment.reload();
			}
		}
	}

	public static class ShoppingcartReaderListener extends InfoReaderListener {
		public ShoppingcartReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// Returns 1 without a fragment, 2 on a server failure, and 0 once the data was handed
			// over, even if updateCartData threw.
			int ret = 1;
			ShoppingcartFragment fragment = (ShoppingcartFragment) ShoppingcartDataCache.getInstance().getFragment();
			if (fragment != null) {
				BaseCommDataParser commonParser = (BaseCommDataParser) parser;
				if (!commonParser.isSuccessed()) {
					ret = 2;
				} else {
					try {
						fragment.updateCartData(commonParser.getJsonData());
					} catch (Exception e) {
						e.printStackTrace();
					}
					ret = 0;
				}
			}
			return ret;
		}
	}

	/**
	 * Recommended products for the cart or for the empty cart, whichever screen the cache holds.
	 */
	public static class RecommendReaderListener extends InfoReaderListener {
		private DataCache mDataCache = null;

		public RecommendReaderListener(PageInfoReader reader, DataParser parser, DataCache dataCache) {
			super(reader, parser);
			mDataCache = dataCache;
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// Uses the same codes as ShoppingcartReaderListener: 1 without a fragment, 2 on a
			// server failure, 0 otherwise.
			BaseFragment fragment = mDataCache.getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commonParser = (BaseCommDataParser) parser;
			if (!commonParser.isSuccessed()) {
				return 2;
			}
			try {
				List<ItemViewTypeHelperManager.ItemViewData> products = parseRecommendData(commonParser.getJsonData());
				// Dispatches by screen type; any other fragment type gets no update, yet the
				// method still returns 0.
				if (fragment instanceof ShoppingcartFragment) {
					((ShoppingcartFragment) fragment).updateRecommendData(products);
				} else if (fragment instanceof ShoppingcartEmptyFragment) {
					((ShoppingcartEmptyFragment) fragment).updateRecommendData(products);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	/**
	 * The recommend block, pointing each product at the block's own item helper before the
	 * horizontal list shows it.
	 */
	public static class RecommendBlockTypeHelper extends ShoppingcartRecommendTypeHelper {
		public RecommendBlockTypeHelper(Context context, int layoutId, boolean isEmpty) {
			super(context, layoutId);
			// The cart screen passes false and the empty-cart screen true.
			setIsEmpty(isEmpty);
		}

		@Override
		public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
			ShoppingcartRecommendData data = (ShoppingcartRecommendData) itemData;
			for (int i = 0; i < data.data.size(); i++) {
				// Products from parseRecommendData have no helper, so each is pointed at the
				// block's own item helper before super binds the list.
				data.data.get(i).mItemViewTypeHelper = getViewTypeHelper();
			}
			super.updateData(view, itemData, position);
		}
	}
}
