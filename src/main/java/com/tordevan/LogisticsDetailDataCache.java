package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared cache behind LogisticsDetailFragment: the packages of one order and their
 * delivery traces, GET "order/logistics/{orderNo}".
 */
public class LogisticsDetailDataCache extends DataCache {
	private static LogisticsDetailDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private String mOrderNumber = "";

	/**
	 * One package of an order: its carrier, tracking number and traces, newest first.
	 */
	public static class PackageLogisticsInfo {
		public int mPackageNo;
		public String mShippingName = "";
		public String mLogisticsNo = "";
		public String mStatus = "";
		public List<LogisticsTrace> mTraces = new ArrayList<LogisticsTrace>();
	}

	public static class LogisticsTrace {
		public long mTime;
		public String mContext = "";
	}

	private LogisticsDetailDataCache() {
	}

	public static LogisticsDetailDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new LogisticsDetailDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		LogisticsDetailFragment.LogisticsReaderListener listener = new LogisticsDetailFragment.LogisticsReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(updater);
		mUpdater = updater;
		mMainUpdater = updater;
		return 0;
	}

	private String getUrlParam() {
		return String.format("order/logistics/%s", mOrderNumber);
	}

	public String getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		mOrderNumber = orderNumber;
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}
}
