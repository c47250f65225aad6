package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshGridView;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product grid of one home category (argument "categoryId", 0 for all), paged by pulling from the
 * bottom.
 */
public class VarietyHomeCategoryItemFragment extends BaseFragment {
	public static final String ARG_CATEGORY_ID = "categoryId";

	private int mCategoryId = 0;
	private int mCurPage = 0;
	private boolean mIsLoadNew = true;
	private PullToRefreshGridView mPullRefreshGridView;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager mTypeHelperManager;
	private VarietyHomeProductItemViewTypeHelper mViewTypeOfProduct;
	private VarietyHomeCategoryProductRequset mRequest;

	public static VarietyHomeCategoryItemFragment newInstance(int categoryId) {
		VarietyHomeCategoryItemFragment fragment = new VarietyHomeCategoryItemFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_CATEGORY_ID, categoryId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCategoryId = getArguments().getInt(ARG_CATEGORY_ID, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_variety_home_categiry_item, container, false);
		setRootView(v);

		mPullRefreshGridView = (PullToRefreshGridView) v.findViewById(R.id.gv_category_products);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mIsLoadNew = mPullRefreshGridView.hasPullFromTop();
				mRequest.loadData(mIsLoadNew ? 0 : mCurPage, mCategoryId, true);
			}
		});
		GridView gridView = mPullRefreshGridView.getRefreshableView();

		mTypeHelperManager = new ItemViewTypeHelperManager();
		mViewTypeOfProduct = new VarietyHomeProductItemViewTypeHelper(getActivity(),
				R.layout.variety_home_product_item_new_price, this);
		mTypeHelperManager.addType(mViewTypeOfProduct);
		mViewTypeOfProduct.getCountDownTask().setGridView(gridView);

		mAdapter = new VarietyTypeAdapter(getActivity(), mTypeHelperManager, new ArrayList<ItemViewData>());
		gridView.setAdapter(mAdapter);

		mRequest = new VarietyHomeCategoryProductRequset(mViewTypeOfProduct, new ProductsListener(),
				new VolleyResponseErrorListener(getActivity()) {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (mPullRefreshGridView.isRefreshing()) {
							mPullRefreshGridView.onRefreshComplete();
						}
						super.onErrorResponse(error);
					}
				});
		mRequest.loadData(0, mCategoryId, false);
		return v;
	}

	@Override
	public void onDetach() {
		if (mViewTypeOfProduct != null) {
			mViewTypeOfProduct.getCountDownTask().stop();
		}
		super.onDetach();
	}

	private class ProductsListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			if (mPullRefreshGridView.isRefreshing()) {
				mPullRefreshGridView.onRefreshComplete();
			}
			BaseCommDataParser parser = new BaseCommDataParser();
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
				return;
			}
			try {
				List<ItemViewData> data = new ArrayList<ItemViewData>();
				mRequest.updateCategoryProductsData(response.getJSONObject("data"), data);
				List<ItemViewData> list = mAdapter.getListData();
				if (mIsLoadNew) {
					list.clear();
					mCurPage = 1;
				} else {
					mCurPage += 1;
				}
				list.addAll(data);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the products of a home category page by page (page counts start at 1, so
	 * loadData(pagesLoaded, ...) fetches the next page) and turns them into product items of the
	 * given helper.
	 */
	public static class VarietyHomeCategoryProductRequset {
		private static final int PAGE_SIZE = 10;
		private static final String URL_FORMAT = "index/products?categoryId=%d&page=%d&pageSize=%d";

		private ItemViewTypeHelper mItemViewTypeHelper;
		private Response.Listener<JSONObject> mListener;
		private VolleyResponseErrorListener mErrorListener;

		public VarietyHomeCategoryProductRequset(ItemViewTypeHelper itemViewTypeHelper,
				Response.Listener<JSONObject> listener, VolleyResponseErrorListener errorListener) {
			mItemViewTypeHelper = itemViewTypeHelper;
			mListener = listener;
			mErrorListener = errorListener;
		}

		/**
		 * pagesLoaded is the number of pages already shown; isForcedRefresh skips the cached reply.
		 */
		public void loadData(int pagesLoaded, int categoryId, boolean isForcedRefresh) {
			String url = String.format(Locale.US, URL_FORMAT, categoryId, pagesLoaded + 1, PAGE_SIZE);
			PostRequestHelper.postJsonInfo(Request.Method.GET, url, mListener, null, mErrorListener,
					true, isForcedRefresh);
		}

		/**
		 * Appends the products of data.products to items; products missing a field are skipped.
		 */
		public void updateCategoryProductsData(JSONObject jsonData, List<ItemViewData> items) {
			try {
				VarietyHomeProductItemViewTypeHelper.CategoryProductInfo.mImageDomain =
						jsonData.getString("domain.product.img");
				JSONArray array = jsonData.getJSONArray("products");
				for (int i = 0; i < array.length(); i++) {
					VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product =
							fillProductInfo(array.getJSONObject(i));
					if (product != null) {
						items.add(product);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private VarietyHomeProductItemViewTypeHelper.CategoryProductInfo fillProductInfo(JSONObject item) {
			try {
				VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product =
						new VarietyHomeProductItemViewTypeHelper.CategoryProductInfo();
				product.mProductId = item.getInt("productId");
				product.mBrief = item.getString("productName");
				product.mImageUrl = item.getString("newPictureUrl");
				product.mOriginPrice = item.getInt("price");
				product.mPrice = item.getInt("activityPrice");
				// Discount on a scale of 10, e.g. 80 of 100 gives 8.0.
				product.mDiscount = Float.valueOf(product.mPrice) / Float.valueOf(product.mOriginPrice) * 10.0f;
				product.mStartTime = item.getLong("startTime");
				product.mEndTime = item.getLong("endTime");
				if (!item.isNull("buyNum")) {
					product.mBoughtPopulation = item.getInt("buyNum");
				}
				if (!item.isNull("postage")) {
					product.mIsFreePostage = item.getBoolean("postage");
				}
				if (!item.isNull("storageNumber")) {
					product.mStockCount = item.getInt("storageNumber");
				}
				try {
					product.mVMeiPrice = VarietyHomeFragment.updatePriceInfo(item.getJSONObject("sellCurrency"), true);
					product.mExchangeRate = (float) item.getJSONObject("sellCurrency").getDouble("exchangeRate");
				} catch (Exception e) {
				}
				try {
					product.mDesignatedShopPrice = VarietyHomeFragment.updatePriceInfo(item.getJSONObject("compareCurrency"), false);
				} catch (Exception e) {
				}
				product.mItemViewTypeHelper = mItemViewTypeHelper;
				return product;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
