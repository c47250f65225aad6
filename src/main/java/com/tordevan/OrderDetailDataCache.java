package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Single shared cache behind OrderDetailFragment: GET "order/{orderNo}". Callers set the order
 * number before opening the screen.
 */
public class OrderDetailDataCache extends DataCache {
	private static OrderDetailDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private String mOrderNumber = "";

	private OrderDetailDataCache() {
	}

	public static OrderDetailDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new OrderDetailDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		OrderDetailFragment.OrderDetailReaderListener listener = new OrderDetailFragment.OrderDetailReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(updater);
		mUpdater = updater;
		mMainUpdater = updater;
		return 0;
	}

	private String getUrlParam() {
		return String.format("order/%s", mOrderNumber);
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
