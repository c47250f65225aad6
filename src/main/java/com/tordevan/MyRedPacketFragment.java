/*
 * Shows the user's red packets in a grid, with data flowing through the MyRedPacketDataCache
 * singleton. On view creation and on reload, the fragment registers itself with the cache, forces
 * a reload and asks the cache to update the UI. MyRedPacketReaderListener later looks the fragment
 * up through the cache and hands the JSON to updateRedPacketData, which rebuilds the adapter's
 * list. onDetach unregisters the fragment, so later responses find no fragment and skip UI work.
 * NoResourceResponseErrorListener turns error code 1404 into a no-data toast.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.tordevan.MyRedPacketItemViewTypeHelper.MyRedPacketItemInfo;
import com.tordevan.SampleItemViewTypeHelper.SampleItemInfo;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRedPacketFragment extends BaseFragment {
	private GridView mGrid = null;
	private VarietyTypeAdapter mGridAdapter = null;
	private ItemViewTypeHelper mViewTypeOfContent = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_redpacket,
				container, false);
		setRootView(v);
		initUI();
		
		MyRedPacketDataCache dataCache = MyRedPacketDataCache.getInstance();
		// Both listeners find the fragment only through the cache, so it must be registered for
		// results to reach this grid.
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}
	
	@Override
	protected void onReload() {
		MyRedPacketDataCache dataCache = MyRedPacketDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		handleBackFromLogin();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		// Both listeners null-check the fragment from the cache, so clearing it stops updates to a
		// detached fragment.
		MyRedPacketDataCache.getInstance().setFragment(null);
		super.onDetach();
	}
	
	private void initUI() {
		initGridView();
	}
	
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (null == mTypeHelperManager) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContent = new MyRedPacketItemViewTypeHelper(getActivity(),
					R.layout.my_redpacket_item);
			mTypeHelperManager.addType(mViewTypeOfContent);
		}

		return mTypeHelperManager;
	}
	
	private void initGridView() {
		mGrid = (GridView) mRootView.findViewById(R.id.gv_content);
		mGridAdapter = new VarietyTypeAdapter(getActivity(),
				getItemViewTypeHelperManager(),
				getGridData());
		mGrid.setAdapter(mGridAdapter);
	}
	
	/**
	 * count is 0, so the loop never runs and the grid starts empty until data arrives.
	 */
	private List<ItemViewData> getGridData() {
		List<ItemViewData> data = new ArrayList<ItemViewData>();
		int count = 0;
		for (int i = 0; i < count; ++i) {
			SampleItemInfo productItem = new SampleItemInfo();
			productItem.mItemViewTypeHelper = mViewTypeOfContent;
			data.add(productItem);
		}
		return data;
	}
	
	/**
	 * Builds a new list each time. If parsing throws partway, the items parsed before the failure
	 * are still shown; for example, a bad entry at index 2 leaves items 0 and 1.
	 */
	private void updateRedPacketData(JSONObject jsonData) {
		List<ItemViewData> data = new ArrayList<ItemViewData>();
		
		try {
			Debuger.printfLog("================== updateRedPacketData ==================");
			JSONArray array = jsonData.getJSONArray("bonuses");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				JSONObject jsonBonus = item.getJSONObject("bonus");
				
				MyRedPacketItemInfo redPacket = new MyRedPacketItemInfo();
				redPacket.mItemViewTypeHelper = mViewTypeOfContent;
				redPacket.mBrief = jsonBonus.getString("name");
				// Kept as the raw integer from the server; the item helper divides it by 100 for
				// display.
				redPacket.mWorth = jsonBonus.getInt("price");
				redPacket.mExpiredTime = jsonBonus.getLong("endTime");
				redPacket.mUsageLimitation = jsonBonus.getInt("orderLimitPrice");
				redPacket.mUseStatus = item.getString("status");
				data.add(redPacket);
				Debuger.printfLog(redPacket.mBrief);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Replaces the adapter's list instead of mutating the previous one.
		mGridAdapter.setListData(data);
		mGridAdapter.notifyDataSetChanged();
	}
	
	public static class NoResourceResponseErrorListener extends 
		VolleyResponseErrorListener {
		private DataCache mDataCache = null;
		public NoResourceResponseErrorListener(Context cont,
				DataCache dataCache) {
			super(cont);
			mDataCache = dataCache;
		}
		
		private BaseFragment getFragment() {
			BaseFragment fragment = mDataCache.getFragment();
			return fragment;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			BaseFragment fragment = getFragment();
			// With no registered fragment the error is dropped without any message.
			if (null != fragment) {
				Context context = fragment.getActivity();
				error.getMessage();
				// mErrorCode comes from the base listener. Code 1404 shows the no-data text; every
				// other code gets the base handling.
				if (1404 == mErrorCode) {
					String text = context.getString(R.string.orders_list_no_data);
					InformationBox.getInstance().Toast(context, text);
				} else {
					super.onErrorResponse(error);
				}
			}
		}
	}
	
	public static class MyRedPacketReaderListener extends InfoReaderListener {

		public MyRedPacketReaderListener(PageInfoReader reader,
				DataParser parser) {
			super(reader, parser);
		}

		/**
		 * Returns 1 when no fragment is registered and 2 when the parser reports failure. It
		 * returns 0 once the data was handed on, even if reading it threw.
		 */
		@Override
		public int updateUIInfo(DataParser parser) {
			int infoStatus = 1;
			Debuger.Assert(DataParser.INFO_STATUS_PARSED == parser.mInfoStaus);
			Debuger.printfLog("MyRedPacketReaderListener::updateUIInfo");
			MyRedPacketFragment fragment = (MyRedPacketFragment)MyRedPacketDataCache
					.getInstance().getFragment();
			if (null != fragment) {
				BaseCommDataParser commonParser = (BaseCommDataParser) parser;
				if (!commonParser.isSuccessed()) {
					infoStatus = 2;
				} else {
					try {
						JSONObject jsonData = commonParser.getJsonData();
						fragment.updateRedPacketData(jsonData);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					  infoStatus = 0;
				} 
			}

			return infoStatus;
		}
	}

	/**
	 * Each red packet's use button opens VarietyHomeFragment.
	 */
	public static class ComsumeRedpacketOnClickListener implements View.OnClickListener  {
		@Override
		public void onClick(View clickedView) {
			FragmentSwitcher.getInstance().pushFragmentInMainActivity(
					clickedView.getContext(),
					new VarietyHomeFragment());
		}
	}
	
}
