/*
 * Shows a grid of brand groups that is loaded once each time the view is created. onCreateView
 * registers a single row type, VarietyHomeBrandItemViewTypeHelper, gives the adapter an empty list
 * and sends a GET whose reply goes to BrandGroupsReaderListener. After a successful parse, the
 * listener passes the data object to updateBrandGroups, which builds one CouponOfBrandData row per
 * group and replaces the adapter's list. The image domain from the reply is written to a static
 * field of CouponOfBrandData, so it is shared with every other user of that type.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.VarietyHomeBrandItemViewTypeHelper.CouponOfBrandData;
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
 * Brand street: every running brand group (GET brandGroups → data.brandGroups, as on the home
 * feed), each opening its brand special page.
 */
public class BrandStreetFragment extends BaseFragment {
	private VarietyTypeAdapter mAdapter;
	/**
	 * Kept as a field so that each row built in updateBrandGroups refers to the same helper
	 * instance that was added to the manager.
	 */
	private VarietyHomeBrandItemViewTypeHelper mViewTypeOfBrand;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_brand_street, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		mViewTypeOfBrand = new VarietyHomeBrandItemViewTypeHelper(getActivity(), R.layout.variety_home_brand);
		manager.addType(mViewTypeOfBrand);
		// Starts with an empty list so the grid has an adapter before the reply arrives.
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewData>());
		GridView grid = (GridView) v.findViewById(R.id.gv_content);
		grid.setAdapter(mAdapter);

		// Sent on every onCreateView, so recreating the view reloads the groups. No loading dialog
		// is shown for this request.
		PostRequestHelper.postJsonInfo(Request.Method.GET, "brandGroups", new BrandGroupsReaderListener(), null);
		return v;
	}

	private void updateBrandGroups(JSONObject jsonData) throws Exception {
		// Set before any row is built. Because the field is static, a later write from elsewhere
		// overwrites the value these rows share.
		CouponOfBrandData.mImageDomain = jsonData.getString("domain.product.img");
		JSONArray array = jsonData.getJSONArray("brandGroups");
		List<ItemViewData> data = new ArrayList<ItemViewData>();
		// A missing key in any item makes getInt, getString or getLong throw, which leaves the
		// loop. onResponse catches the exception and setListData is never reached, so the grid
		// keeps its previous list instead of showing a partial one.
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			CouponOfBrandData brand = new CouponOfBrandData();
			brand.mItemViewTypeHelper = mViewTypeOfBrand;
			brand.mId = item.getInt("brandGroupId");
			brand.mBrandLogo = item.getString("brandPicUrl");
			brand.mImage = item.getString("picUrl");
			brand.mBrief = item.getString("shortName");
			brand.mDiscount = item.getString("discount");
			brand.mStartTime = item.getLong("startTime");
			brand.mEndTime = item.getLong("endTime");
			data.add(brand);
		}
		mAdapter.setListData(data);
		mAdapter.notifyDataSetChanged();
	}

	private class BrandGroupsReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// The reply can arrive after the fragment has detached. getActivity() is then null and
			// there is no context for a toast or an update, so the reply is dropped.
			if (getActivity() == null)
				return;
			BaseCommDataParser parser = new BaseCommDataParser();
			// A nonzero result means the server reported a failure. Its message is toasted and the
			// data object is not read.
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
				return;
			}
			try {
				updateBrandGroups(response.getJSONObject("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
