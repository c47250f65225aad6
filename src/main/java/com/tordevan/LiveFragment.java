/*
 * Shows the live tab's list without a data cache. onCreateView builds a one-type adapter and fires
 * a GET liveshow/index, and onReload fires the same request again. The inner listener checks the
 * reply with BaseCommDataParser, then replaces the list with the shows that
 * LiveIndexItemViewTypeHelper parses, using the two image domains from the same reply.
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
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The live tab: the running live shows (GET liveshow/index → data.liveShows with
 * domain.upload.img and domain.product.img), each with its shop and products.
 */
public class LiveFragment extends BaseFragment {
	private VarietyTypeAdapter mAdapter;
	private LiveIndexItemViewTypeHelper mViewTypeOfLive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_live, container, false);
		setRootView(v);

		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		// The helper both renders the cells and is stamped onto each parsed item, which lets the
		// adapter pick this view type for those items.
		mViewTypeOfLive = new LiveIndexItemViewTypeHelper(getActivity(), R.layout.live_item);
		manager.addType(mViewTypeOfLive);
		// Starts empty; rows appear only when the reply arrives.
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewData>());
		ListView list = (ListView) v.findViewById(R.id.lv_live);
		list.setAdapter(mAdapter);

		loadLiveShows();
		return v;
	}

	@Override
	protected void onReload() {
		loadLiveShows();
	}

	private void loadLiveShows() {
		// Sends no request body; the listener reads the reply when it arrives.
		PostRequestHelper.postJsonInfo(Request.Method.GET, "liveshow/index", new LiveShowsReaderListener(), null);
	}

	private class LiveShowsReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// The reply may arrive after the fragment is detached; without an activity there is
			// nothing to toast or draw.
			if (getActivity() == null)
				return;
			BaseCommDataParser parser = new BaseCommDataParser();
			// A non-zero parse result means the server reported a failure; its message is toasted
			// and the list is left as it was.
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
				return;
			}
			// A missing domain or liveShows key throws; the exception is printed and the old list
			// stays.
			try {
				JSONObject jsonData = response.getJSONObject("data");
				String uploadDomain = jsonData.getString("domain.upload.img");
				String productDomain = jsonData.getString("domain.product.img");
				mAdapter.setListData(LiveIndexItemViewTypeHelper.parseLiveShows(jsonData.getJSONArray("liveShows"),
						uploadDomain, productDomain, mViewTypeOfLive));
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
