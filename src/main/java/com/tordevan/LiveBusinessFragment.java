/*
 * Builds a shop's live-show list page on top of the shared LiveBussinessFragmentDataCache
 * singleton. The argument constructor stores the shop id in the cache before any view exists.
 * onCreateView binds this fragment to the cache, forces a reload and asks the cache to update the
 * UI. The cache's updater later calls BusinessReaderListener.updateUIInfo, which finds the
 * fragment through the cache rather than holding a reference, and updateBusinessData then fills
 * the title and the list. onDetach unbinds the fragment, so a late reply finds no fragment and is
 * dropped.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A shop's live page: its name as title and its live shows, loaded through
 * LiveBussinessFragmentDataCache.
 */
public class LiveBusinessFragment extends BaseFragment {
	/**
	 * Starts empty, so updateBusinessData takes the title from the reply; the no-argument
	 * constructor leaves it that way.
	 */
	private String mBusinessName = "";
	private TextView mTitle;
	private VarietyTypeAdapter mAdapter;
	private LiveIndexItemViewTypeHelper mViewTypeOfLive;

	public LiveBusinessFragment() {
	}

	/**
	 * name may be empty; the title is then taken from the loaded shop.
	 */
	public LiveBusinessFragment(int businessId, String name) {
		mBusinessName = name;
		// The id is kept in the singleton, not in the fragment, because the cache builds the
		// request path from it; if the updater already exists, its URL is repointed too.
		LiveBussinessFragmentDataCache.getInstance().setBusinessId(businessId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_livebusiness, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		mTitle = (TextView) v.findViewById(R.id.tv_fragmentTitle);
		mTitle.setText(mBusinessName);

		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		mViewTypeOfLive = new LiveIndexItemViewTypeHelper(getActivity(), R.layout.live_item);
		manager.addType(mViewTypeOfLive);
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewData>());
		ListView list = (ListView) v.findViewById(R.id.lv_live);
		list.setAdapter(mAdapter);

		// The order matters: initWithFragment binds this fragment first, because initUpdaters
		// reads getFragment().getActivity(); only then is the reload forced and the UI update run.
		LiveBussinessFragmentDataCache dataCache = LiveBussinessFragmentDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onDetach() {
		// Once unbound, updateUIInfo returns 1 for any reply that arrives after detach, so no
		// detached view is touched.
		LiveBussinessFragmentDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	private void updateBusinessData(JSONObject jsonData) throws Exception {
		String uploadDomain = jsonData.getString("domain.upload.img");
		String productDomain = jsonData.getString("domain.product.img");
		// The title is filled only when the constructor gave none and the reply carries a
		// business; e.g. name "" and business {shoppe:"A"} gives the title A, and a missing shoppe
		// gives "".
		if (TextUtils.isEmpty(mBusinessName) && !jsonData.isNull("business")) {
			mBusinessName = jsonData.getJSONObject("business").optString("shoppe", "");
			mTitle.setText(mBusinessName);
		}
		// Replaces the whole list; parseLiveShows drops shows without products or with a missing
		// field.
		mAdapter.setListData(LiveIndexItemViewTypeHelper.parseLiveShows(jsonData.getJSONArray("liveShows"),
				uploadDomain, productDomain, mViewTypeOfLive));
		mAdapter.notifyDataSetChanged();
	}

	public static class BusinessReaderListener extends InfoReaderListener {
		public BusinessReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		/**
		 * 1 when no fragment is bound, 2 when the server reports failure, 0 once shown.
		 */
		@Override
		public int updateUIInfo(DataParser parser) {
			// The fragment is looked up through the singleton, so this listener keeps no reference
			// of its own.
			LiveBusinessFragment fragment = (LiveBusinessFragment) LiveBussinessFragmentDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commParser = (BaseCommDataParser) parser;
			if (!commParser.isSuccessed()) {
				return 2;
			}
			// A reply missing domain.upload.img, domain.product.img or liveShows throws inside
			// updateBusinessData; the exception is printed, 0 is still returned, and the list
			// stays as it was.
			try {
				fragment.updateBusinessData(commParser.getJsonData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
}
