/*
 * Binds itself to the LogisticsDetailDataCache singleton on creation, forces a reload and asks the
 * cache to update. When the data arrives, LogisticsReaderListener.updateUIInfo finds the fragment
 * through the cache again, parses "packages" and rebuilds one block per package with one row per
 * trace. onDetach clears the cache's fragment, so a late response finds none and stops with code 1
 * instead of touching old views.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivery traces of an order (LogisticsDetailDataCache's order number), package by package.
 */
public class LogisticsDetailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_logistics_detail, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		LogisticsDetailDataCache dataCache = LogisticsDetailDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.setOrderNumber(dataCache.getOrderNumber());
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onDetach() {
		// Cleared before super so the listener's null check sees the fragment as gone.
		LogisticsDetailDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	/**
	 * data.packages[]: packageNo, shippingName, logisticsNo, status, traces[] (time, context).
	 */
	public static List<LogisticsDetailDataCache.PackageLogisticsInfo> parsePackages(JSONArray array) {
		// Each package is parsed inside its own try: if the item or any of its traces is not an
		// object, that whole package is left out and the rest are kept.
		List<LogisticsDetailDataCache.PackageLogisticsInfo> list = new ArrayList<LogisticsDetailDataCache.PackageLogisticsInfo>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject item = array.getJSONObject(i);
				LogisticsDetailDataCache.PackageLogisticsInfo info = new LogisticsDetailDataCache.PackageLogisticsInfo();
				// Without packageNo the 1-based position is used, e.g. the third item gets 3.
				info.mPackageNo = item.optInt("packageNo", i + 1);
				info.mShippingName = item.optString("shippingName", "");
				info.mLogisticsNo = item.optString("logisticsNo", "");
				info.mStatus = item.optString("status", "");
				JSONArray traces = item.optJSONArray("traces");
				if (traces != null) {
					for (int j = 0; j < traces.length(); j++) {
						JSONObject traceJson = traces.getJSONObject(j);
						LogisticsDetailDataCache.LogisticsTrace trace = new LogisticsDetailDataCache.LogisticsTrace();
						// optLong gives 0 when time is missing, which is shown below as the epoch
						// in the device's time zone.
						trace.mTime = traceJson.optLong("time");
						trace.mContext = traceJson.optString("context", "");
						info.mTraces.add(trace);
					}
				}
				list.add(info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private void updateLogisticsData(JSONObject jsonData) throws Exception {
		// getJSONArray throws when "packages" is missing; that happens before removeAllViews, so
		// the old blocks stay on screen.
		List<LogisticsDetailDataCache.PackageLogisticsInfo> packages = parsePackages(jsonData.getJSONArray("packages"));
		ViewGroup layout = (ViewGroup) mRootView.findViewById(R.id.layout_packages);
		// Earlier blocks are removed so a reload does not append duplicates.
		layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < packages.size(); i++) {
			LogisticsDetailDataCache.PackageLogisticsInfo info = packages.get(i);
			// Inflated against the parent for its layout params but not attached; it is added
			// after it is filled.
			View block = inflater.inflate(R.layout.order_detail_logistics_block, layout, false);
			((TextView) block.findViewById(R.id.tv_shippingName)).setText(info.mShippingName);
			((TextView) block.findViewById(R.id.tv_logisticsNo)).setText(info.mLogisticsNo);
			((TextView) block.findViewById(R.id.tv_logisticsStatus)).setText(info.mStatus);
			ViewGroup traces = (ViewGroup) block.findViewById(R.id.layout_traces);
			for (int j = 0; j < info.mTraces.size(); j++) {
				LogisticsDetailDataCache.LogisticsTrace trace = info.mTraces.get(j);
				View traceView = inflater.inflate(R.layout.order_detail_logistics_status_item, traces, false);
				((TextView) traceView.findViewById(R.id.tv_logisticsInfo)).setText(trace.mContext);
				Calendar calendar = Calendar.getInstance();
				// Calendar months start at 0, hence the +1 below: month index 2 prints as "03".
				calendar.setTimeInMillis(trace.mTime);
				((TextView) traceView.findViewById(R.id.tv_logisticsTime)).setText(String.format("%d-%02d-%02d %02d:%02d",
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
				traces.addView(traceView);
			}
			layout.addView(block);
		}
	}

	public static class LogisticsReaderListener extends InfoReaderListener {
		public LogisticsReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// The fragment is looked up through the cache instead of being held, so a detached
			// fragment is never updated.
			LogisticsDetailFragment fragment = (LogisticsDetailFragment) LogisticsDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				// Result codes: 1 no fragment, 2 server failure, 0 handled.
				return 1;
			}
			BaseCommDataParser commonParser = (BaseCommDataParser) parser;
			if (!commonParser.isSuccessed()) {
				return 2;
			}
			try {
				fragment.updateLogisticsData(commonParser.getJsonData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 0 is returned even when building the views threw.
			return 0;
		}
	}
}
