/*
 * Debug screen that fills a grid with product pictures. onCreateView registers one
 * TestImageListItemViewHelper in a fresh manager, attaches an empty VarietyTypeAdapter to the grid
 * and sends a GET request. On a successful reply, updateImages turns the "products" array into
 * items and swaps them into the adapter. Only a response listener is passed, with no error
 * listener.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Debug screen (home debug menu) testing image loading: a grid with the pictures of the first
 * product page (GET products?cid=217&page=1).
 */
public class TestImageListFragment extends BaseFragment {
	private VarietyTypeAdapter mAdapter;
	private TestImageListItemViewHelper mViewTypeOfImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_test_image_list, container, false);
		setRootView(v);

		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		mViewTypeOfImage = new TestImageListItemViewHelper(getActivity(), R.layout.test_image_list_item);
		manager.addType(mViewTypeOfImage);
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewData>());
		GridView grid = (GridView) v.findViewById(R.id.gv_content);
		grid.setAdapter(mAdapter);

		PostRequestHelper.postJsonInfo(Request.Method.GET, "products?cid=217&page=1", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The reply can arrive after the fragment has left its activity; in that case it
				// is dropped.
				if (getActivity() == null)
					return;
				BaseCommDataParser parser = new BaseCommDataParser();
				// A nonzero parse result counts as a server error, so its message is shown as a
				// toast instead of updating the grid.
				if (parser.parse(response) != 0) {
					InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
					return;
				}
				try {
					updateImages(response.getJSONObject("data"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null);
		return v;
	}

	private void updateImages(JSONObject jsonData) throws Exception {
		// This domain is a static field shared by all product items, so setting it here also
		// changes how other screens resolve relative image paths.
		ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain = jsonData.getString("domain.product.img");
		JSONArray array = jsonData.getJSONArray("products");
		List<ItemViewData> data = new ArrayList<ItemViewData>();
		for (int i = 0; i < array.length(); i++) {
			ProductItemBaseViewTypeHelper.ProductInfoItemData product = ProductListFragment.fillProductItemData(array.getJSONObject(i));
			// Entries that fillProductItemData returns as null are skipped; each kept item is
			// bound by the single helper registered above.
			if (product != null) {
				product.mItemViewTypeHelper = mViewTypeOfImage;
				data.add(product);
			}
		}
		mAdapter.setListData(data);
		mAdapter.notifyDataSetChanged();
	}
}
