/*
 * Shows the points-mall products in a grid and loads the next page whenever the grid is scrolled
 * to its end. mIsLoading lets only one request run at a time, and mHasMore stops paging after a
 * short page or a server error. Replies are parsed by the static parseProductsData and appended to
 * mProducts, the same list the adapter displays.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.BonusPointsMallProductItemViewTypeHelper.PointsMallProduct;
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
 * Points mall: the products that can be exchanged for points (GET exchange/products?from=&pageSize=
 * → data.products), paged as the grid scrolls to its end.
 */
public class BonusPointsMallFragment extends BaseFragment {
	/**
	 * A page with fewer products than this ends paging.
	 */
	private static final int PAGE_SIZE = 10;

	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelper mViewTypeOfProduct;
	/**
	 * The adapter's own backing list; appended items appear after notifyDataSetChanged.
	 */
	private List<ItemViewData> mProducts = new ArrayList<ItemViewData>();
	/**
	 * Sent as the from parameter and advanced only after a successful reply.
	 */
	private int mNextPage = 1;
	private boolean mIsLoading = false;
	private boolean mHasMore = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bonus_points_mall, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		mViewTypeOfProduct = new BonusPointsMallProductItemViewTypeHelper(getActivity(), R.layout.bonus_points_mall_product_item);
		manager.addType(mViewTypeOfProduct);
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, mProducts);
		GridView grid = (GridView) v.findViewById(R.id.gv_content);
		grid.setAdapter(mAdapter);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll fires often, including after each append. The guards in loadProducts
				// stop duplicate requests. An empty grid never triggers a load here, so the first
				// page is requested directly below.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadProducts();
				}
			}
		});

		loadProducts();
		return v;
	}

	private void loadProducts() {
		if (mIsLoading || !mHasMore)
			return;
		mIsLoading = true;
		// Example: the second page requests exchange/products?from=2&pageSize=10.
		String url = String.format(Locale.US, "exchange/products?from=%d&pageSize=%d", mNextPage, PAGE_SIZE);
		PostRequestHelper.postJsonInfo(Request.Method.GET, url, new ProductsReaderListener(), null,
				new VolleyResponseErrorListener(getActivity()) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				// After an error the flag is cleared, so a later scroll retries the same page;
				// mHasMore is unchanged.
				mIsLoading = false;
			}
		});
	}

	/**
	 * data: domain.product.img and products [{productId, name, pictureUrl, payPoints}]; a product
	 * missing a field is skipped. Each product gets the given helper.
	 */
	public static List<PointsMallProduct> parseProductsData(JSONObject jsonData, ItemViewTypeHelper helper) {
		List<PointsMallProduct> products = new ArrayList<PointsMallProduct>();
		try {
			// A missing domain or products array leaves the list empty.
			String imageDomain = jsonData.getString("domain.product.img");
			JSONArray array = jsonData.getJSONArray("products");
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					PointsMallProduct product = new PointsMallProduct();
					product.mItemViewTypeHelper = helper;
					product.mProductId = item.getInt("productId");
					product.mName = item.getString("name");
					// For example, domain d and pictureUrl p.png give d/p.png.
					product.mImageUrl = imageDomain + "/" + item.getString("pictureUrl");
					product.mPayPoints = item.getInt("payPoints");
					products.add(product);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return products;
	}

	private class ProductsReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// Cleared before the activity check so later loads are not blocked.
			mIsLoading = false;
			if (getActivity() == null)
				return;
			BaseCommDataParser parser = new BaseCommDataParser();
			if (parser.parse(response) != 0) {
				// A server error stops all further paging.
				mHasMore = false;
				InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
				return;
			}
			try {
				List<PointsMallProduct> products = parseProductsData(response.getJSONObject("data"), mViewTypeOfProduct);
				// Example: 10 products means more may follow; 7 stops paging. The count is taken
				// after malformed entries are skipped.
				mHasMore = products.size() >= PAGE_SIZE;
				mNextPage++;
				mProducts.addAll(products);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
