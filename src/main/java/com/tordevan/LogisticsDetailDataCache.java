package com.tordevan;

import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared cache behind LogisticsDetailFragment: the packages of one order and their
 * delivery traces, GET "order/logistics/{orderNo}". The order number is kept as in
 * OrderDetailDataCache, in an instance of its own.
 */
public class LogisticsDetailDataCache extends OrderDetailDataCache {
	private static LogisticsDetailDataCache mInstance = null;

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
	protected InfoReaderListener createReaderListener(PageInfoReader reader, DataParser parser) {
		return new LogisticsDetailFragment.LogisticsReaderListener(reader, parser);
	}

	@Override
	protected String getUrlParam(String orderNumber) {
		return String.format("order/logistics/%s", orderNumber);
	}
}
