/*
 * Shows one order loaded through OrderDetailDataCache. onCreateView binds the cache to this
 * fragment and forces a load. The response reaches OrderDetailReaderListener.updateUIInfo, which
 * finds the fragment through the cache and calls updateOrderData. That method parses the JSON,
 * fills the text fields, the product list and the logistics and pay areas, and keeps the parsed
 * order in mOrderInfo, which the logistics and pay clicks read. onResume reloads when the static
 * isNeedRefreshOrder flag is set, and onDetach unbinds the cache.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.UnscrollableListView;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One order (OrderDetailDataCache's order number): status, receiver, latest delivery trace, the
 * products (OrderDetailProductItemViewTypeHelper: comment, refund, buy again), the fees and, while
 * unpaid, the pay button.
 */
public class OrderDetailFragment extends BaseFragment {
	/** Set by the payment result screen: the next resume reloads the order. */
	public static boolean isNeedRefreshOrder = false;

	private UnscrollableListView mProductListView = null;
	private VarietyTypeAdapter mProductAdapter = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProduct = null;
	private OrdersListViewTypeHelper.OrderInfoData mOrderInfo = null;
	/**
	 * Keeps the resume that directly follows onCreateView from starting a second load.
	 */
	private boolean mIsFirstResume = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_order_detail, container, false);
		setRootView(v);
		initUI();

		OrderDetailDataCache dataCache = OrderDetailDataCache.getInstance();
		dataCache.initWithFragment(this);
		// Setting the stored number again rewrites the URL of an updater that already exists, so
		// the number set before this screen opened is the one requested.
		dataCache.setOrderNumber(dataCache.getOrderNumber());
		dataCache.setLoadingDataView(mLoadingDataView);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		// Cleared because the load just started will already show the order's latest state.
		isNeedRefreshOrder = false;
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		handleBackFromLogin();
		// Only later resumes with the flag set reload; the first resume comes right after the load
		// in onCreateView.
		if (!mIsFirstResume && isNeedRefreshOrder) {
			isNeedRefreshOrder = false;
			onReload();
		}
		mIsFirstResume = false;
	}

	@Override
	protected void onReload() {
		OrderDetailDataCache dataCache = OrderDetailDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
	}

	@Override
	public void onDetach() {
		// Once unbound, OrderDetailReaderListener finds no fragment for a response that arrives
		// later and returns 1 without touching views.
		OrderDetailDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		mProductListView = (UnscrollableListView) mRootView.findViewById(R.id.list_products);
		mTypeHelperManager = new ItemViewTypeHelperManager();
		mViewTypeOfProduct = new OrderDetailProductItemViewTypeHelper(getActivity(), R.layout.order_detail_product_item);
		mTypeHelperManager.addType(mViewTypeOfProduct);
		mProductAdapter = new VarietyTypeAdapter(getActivity(), mTypeHelperManager, new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mProductListView.setAdapter(mProductAdapter);

		mRootView.findViewById(R.id.layout_logistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mOrderInfo stays null until a parse succeeds, so a tap before then does nothing.
				if (mOrderInfo != null) {
					LogisticsDetailDataCache.getInstance().setOrderNumber(mOrderInfo.mOrderNumber);
					FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new LogisticsDetailFragment());
				}
			}
		});
		mRootView.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pay code, products, order number, amount and piece count all come from the
				// last parsed order, and only an order that isOrderNeedPaid accepts is paid.
				if (mOrderInfo != null && OrdersListViewTypeHelper.isOrderNeedPaid(mOrderInfo)) {
					OrderFillingFragment.payForOrder(getActivity(), mOrderInfo.mPayCode, mOrderInfo.mProductList,
							mOrderInfo.mOrderNumber, mOrderInfo.mAmount, mOrderInfo.mTotalPackage);
				}
			}
		});
		// Hidden until updateOrderData knows whether the order is still unpaid.
		mRootView.findViewById(R.id.layout_operation).setVisibility(View.GONE);
	}

	/**
	 * Takes epoch milliseconds in the device's time zone. Calendar counts months from 0, hence the
	 * +1, so the first month prints as 01; all fields after the year are zero-padded to two
	 * digits.
	 */
	private static String formatTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return String.format("%d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	private void setText(int id, String text) {
		TextView view = (TextView) mRootView.findViewById(id);
		view.setText(text);
	}

	private String money(int cents) {
		return Utility.getInstance().getMoneyFormatText(getActivity(), cents);
	}

	/**
	 * data: "domain.product.img" and "order" (the fields of an order of the orders list, plus the
	 * receiver, the fees and the latest trace).
	 */
	private int updateOrderData(JSONObject jsonData) {
		Debuger.printfLog("=================== updateOrderData ===================");
		try {
			// Written to a static field shared by every ShopcartProductItem, before any product of
			// this order is built.
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain = jsonData.getString("domain.product.img");
			JSONObject item = jsonData.getJSONObject("order");

			OrdersListViewTypeHelper.OrderInfoData order = new OrdersListViewTypeHelper.OrderInfoData();
			order.mId = item.optInt("id");
			// getString and getJSONArray fields are required: a missing one throws and the method
			// returns 1, while the optX fields fall back to their defaults.
			order.mOrderNumber = item.getString("orderNo");
			order.mStatusText = item.getString("orderStatusForUser");
			order.mStatus = item.getString("orderStatus");
			order.mPayStatus = item.getString("payStatus");
			order.mCreateTime = item.optLong("orderTime");
			order.mLogisticsNumber = item.optString("logisticsNo", "");
			// isNull is true for an absent key and for JSON null, so either leaves mPayCode unset.
			if (!item.isNull("payment")) {
				order.mPayCode = item.getJSONObject("payment").getString("payCode");
			}

			int productFee = 0;
			int shippingFee = 0;
			// Without feeWrapper, product and shipping fees show zero and mAmount keeps whatever
			// OrderInfoData starts with. productTotalFee falls back to payFee: payFee 1500 with no
			// productTotalFee shows 1500 for the products.
			if (!item.isNull("feeWrapper")) {
				JSONObject fee = item.getJSONObject("feeWrapper");
				order.mAmount = fee.getInt("payFee");
				productFee = fee.optInt("productTotalFee", order.mAmount);
				shippingFee = fee.optInt("shippingFee", 0);
			}

			if (!item.isNull("address")) {
				JSONObject address = item.getJSONObject("address");
				order.mAddressId = address.optInt("id");
				order.mConsignee = address.optString("consignee", "");
				order.mMobile = address.optString("mobile", "");
				order.mAddress = address.optString("fullAddress", "");
			}

			List<ItemViewTypeHelperManager.ItemViewData> products = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
			JSONArray array = item.getJSONArray("orderItems");
			int totalPackage = 0;
			for (int i = 0; i < array.length(); i++) {
				JSONObject productJson = array.getJSONObject(i);
				// An item for which fillProductItemData returns null is skipped and not counted.
				ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = OrdersListFragment.fillProductItemData(productJson);
				if (product != null) {
					product.mStorageNums = productJson.optInt("storageNumber", 0);
					product.mItemViewTypeHelper = mViewTypeOfProduct;
					// Counts quantities, not rows: items of 2 and 1 give a totalPackage of 3.
					totalPackage += product.mNumber;
					products.add(product);
				}
			}
			order.mProductList = products;
			order.mTotalPackage = totalPackage;
			// Set before any view is filled, so an exception in the steps below still leaves
			// mOrderInfo on this order even though the method returns 1.
			mOrderInfo = order;

			setText(R.id.tv_orderNumber, order.mOrderNumber);
			setText(R.id.tv_status, order.mStatusText);
			setText(R.id.tv_createTime, formatTime(order.mCreateTime));
			setText(R.id.tv_consignee, order.mConsignee);
			setText(R.id.tv_mobile, order.mMobile);
			setText(R.id.tv_address, order.mAddress);
			setText(R.id.tv_productFee, money(productFee));
			setText(R.id.tv_shippingFee, money(shippingFee));
			setText(R.id.tv_payFee, money(order.mAmount));

			View logistics = mRootView.findViewById(R.id.layout_logistics);
			// An absent or null lastTrace hides the logistics row, which also removes its click
			// target.
			if (!item.isNull("lastTrace")) {
				JSONObject trace = item.getJSONObject("lastTrace");
				logistics.setVisibility(View.VISIBLE);
				setText(R.id.tv_logisticsInfo, trace.optString("context", ""));
				setText(R.id.tv_logisticsTime, formatTime(trace.optLong("time")));
			} else {
				logistics.setVisibility(View.GONE);
			}

			// Visibility is set both ways, so a reload after payment hides the pay area again.
			int visible = OrdersListViewTypeHelper.isOrderNeedPaid(order) ? View.VISIBLE : View.GONE;
			mRootView.findViewById(R.id.layout_operation).setVisibility(visible);

			mProductAdapter.setListData(products);
			mProductAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	public static class OrderDetailReaderListener extends InfoReaderListener {
		public OrderDetailReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// Results: 0 when the order is shown, 1 when no fragment is bound or the data fails, 2
			// when the parser reports no success.
			int ret = 1;
			// The fragment is looked up through the shared cache instead of being held, so this
			// listener never keeps a detached screen alive.
			OrderDetailFragment fragment = (OrderDetailFragment) OrderDetailDataCache.getInstance().getFragment();
			if (fragment != null) {
				BaseCommDataParser commonParser = (BaseCommDataParser) parser;
				if (!commonParser.isSuccessed()) {
					ret = 2;
				} else {
					try {
						ret = fragment.updateOrderData(commonParser.getJsonData());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
	}

	/**
	 * The refund entry of a product row (tag: its ShopcartProductItem). A product whose refund is
	 * under way shows the refund progress; otherwise the refund application opens.
	 */
	public static class GoRefundOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The row must have set its ShopcartProductItem as the view's tag; without one the tap
			// opens nothing.
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) v.getTag();
			if (item == null) {
				return;
			}
			BaseFragment nextFragment;
			// mRefunding alone chooses the screen, and both screens receive the same item.
			if (item.mRefunding) {
				RefundSellerHandlingFragment handling = new RefundSellerHandlingFragment();
				handling.setProductItem(item);
				nextFragment = handling;
			} else {
				RefundApplyFragment apply = new RefundApplyFragment();
				apply.setProductItem(item);
				nextFragment = apply;
			}
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), nextFragment);
		}
	}
}
