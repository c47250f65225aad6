/*
 * Shows one page of products that the user can tick. Pages 0 and 1 request their first 20 items in
 * onCreateView and fill themselves through PageReaderListener. Page 2 registers itself in the
 * static mSearchFragment, which SearchReaderListener fills with a search reply and onDestroy
 * clears. showProducts turns the JSON into rows and marks rows whose product id is already in the
 * shared SelectedProduct list. It parks the rows in mPendingData when the list adapter does not
 * exist yet.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the product picker of the comment editor: 0 the products I bought, 1 my favourites,
 * 2 the search result (filled by SearchReaderListener). Ticked products are kept in SelectedProduct.
 */
public class PickProductContentFragment extends BaseFragment {
	/** The search page, the one that SearchReaderListener fills. */
	private static PickProductContentFragment mSearchFragment = null;

	/**
	 * 0, 1 or 2 as described on the class; any other value requests nothing on its own.
	 */
	private int mContentType = 0;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager mTypeHelperManager;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProduct;
	/**
	 * Rows that arrived before onCreateView built the adapter; they are applied there and then
	 * dropped.
	 */
	private List<ItemViewTypeHelperManager.ItemViewData> mPendingData = null;

	/** The products ticked on any page, shared with CommentEditFragment. */
	public static class SelectedProduct {
		private static SelectedProduct mInstance = null;
		private List<ItemViewTypeHelperManager.ItemViewData> mProductList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

		public static SelectedProduct getInstance() {
			if (mInstance == null) {
				mInstance = new SelectedProduct();
			}
			return mInstance;
		}

		/**
		 * A row already in the list, as judged by equals, is not added twice.
		 */
		public void addProduct(ProductItemBaseViewTypeHelper.ProductInfoItemData product) {
			if (!mProductList.contains(product)) {
				mProductList.add(product);
			}
		}

		public void removeProduct(ProductItemBaseViewTypeHelper.ProductInfoItemData product) {
			mProductList.remove(product);
		}

		/**
		 * Returns the live list itself, so callers see and change the shared selection.
		 */
		public List<ItemViewTypeHelperManager.ItemViewData> getProductList() {
			return mProductList;
		}

		public void clear() {
			mProductList.clear();
		}
	}

	/** Reply of "products?keyword=": shown on the search page. */
	public static class SearchReaderListener implements Response.Listener<JSONObject> {
		/**
		 * A reply is dropped when no search page is alive, and a failed parse leaves the page
		 * unchanged.
		 */
		@Override
		public void onResponse(JSONObject response) {
			PickProductContentFragment fragment = mSearchFragment;
			if (fragment == null) {
				return;
			}
			BaseCommDataParser parser = new BaseCommDataParser();
			if (parser.parse(response) == 0) {
				fragment.showProducts(parser.getJsonData());
			}
		}
	}

	public PickProductContentFragment() {
	}

	/**
	 * The search page registers itself at once, so a reply can come before its view exists and
	 * wait in mPendingData.
	 */
	public PickProductContentFragment(int contentType) {
		mContentType = contentType;
		if (contentType == 2) {
			mSearchFragment = this;
		}
		// Kept in the arguments too, so a page that the system rebuilds keeps its type.
		Bundle args = new Bundle();
		args.putInt("contentType", contentType);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pick_product_content, container, false);
		setRootView(view);
		// Reads the type back from the arguments, which also covers the no-argument constructor
		// used when the page is rebuilt.
		if (getArguments() != null) {
			mContentType = getArguments().getInt("contentType");
		}
		if (mContentType == 2) {
			mSearchFragment = this;
		}
		ListView listView = (ListView) view.findViewById(R.id.list_content);
		// The adapter starts empty; rows from an earlier reply are put in just below.
		mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		listView.setAdapter(mAdapter);
		if (mPendingData != null) {
			mAdapter.setListData(mPendingData);
			mPendingData = null;
		}
		// Only pages 0 and 1 request data here; page 2 waits for a search.
		if (mContentType == 0) {
			PostRequestHelper.postJsonInfo(Request.Method.GET, "my/account/buyProducts?pageSize=20&page=1", new PageReaderListener(), null);
		} else if (mContentType == 1) {
			PostRequestHelper.postJsonInfo(Request.Method.GET, "my/account/favourites?pageSize=20&page=1", new PageReaderListener(), null);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		// The static is cleared only while it still points at this page, so a newer search page
		// stays registered.
		if (mSearchFragment == this) {
			mSearchFragment = null;
		}
		super.onDestroy();
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfProduct = new FavouriteViewTypeHelper(getActivity(), R.layout.pick_product_item, null);
			mTypeHelperManager.addType(mViewTypeOfProduct);
		}
		return mTypeHelperManager;
	}

	private void showProducts(JSONObject jsonData) {
		// Called first so that mViewTypeOfProduct exists before it is handed to the extractors.
		getItemViewTypeHelperManager();
		List<ItemViewTypeHelperManager.ItemViewData> datas;
		// Favourites are extracted with their own reply format. Bought products and search results
		// use the product list's, with every row given the same helper.
		if (mContentType == 1) {
			datas = MyFavouriteProductFragment.extractFavouriteData(jsonData, mViewTypeOfProduct);
		} else {
			datas = ProductListFragment.extractProductInfos(jsonData, new ProductListFragment.ItemViewTypeHelperPicker() {
				@Override
				public ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper(int position) {
					return mViewTypeOfProduct;
				}
			});
		}
		// Products already ticked on another page show as ticked here too.
		List<ItemViewTypeHelperManager.ItemViewData> selected = SelectedProduct.getInstance().getProductList();
		// Matching goes by mProductId, because each reply brings new row objects. This loop only
		// sets flags and never clears them.
		for (int i = 0; i < datas.size(); i++) {
			ProductItemBaseViewTypeHelper.ProductInfoItemData item = (ProductItemBaseViewTypeHelper.ProductInfoItemData) datas.get(i);
			for (int j = 0; j < selected.size(); j++) {
				if (((ProductItemBaseViewTypeHelper.ProductInfoItemData) selected.get(j)).mProductId == item.mProductId) {
					item.mIsSelected = true;
				}
			}
		}
		if (mAdapter == null) {
			mPendingData = datas;
		} else {
			mAdapter.setListData(datas);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class PageReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser parser = new BaseCommDataParser();
			// The reply is ignored once the page is no longer attached to an activity.
			if (parser.parse(response) == 0 && getActivity() != null) {
				showProducts(parser.getJsonData());
			}
		}
	}
}
