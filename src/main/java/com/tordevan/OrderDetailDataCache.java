/*
 * Keeps one order number and builds a single reader, parser and listener chain around an updater
 * whose URL comes from getUrlParam. The updater is remembered, so setOrderNumber can rewrite its
 * URL after initUpdaters has run. Before that, the number is only stored, and initUpdaters uses it
 * when it builds the updater.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Single shared cache behind OrderDetailFragment: GET "order/{orderNo}". Callers set the order
 * number before opening the screen. LogisticsDetailDataCache loads another page of the same
 * order through getUrlParam and createReaderListener.
 */
public class OrderDetailDataCache extends DataCache {
	private static OrderDetailDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private String mOrderNumber = "";

	/**
	 * Protected, not private, so a subclass can reuse this updater set-up while overriding the URL
	 * and the listener.
	 */
	protected OrderDetailDataCache() {
	}

	public static OrderDetailDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new OrderDetailDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// A fragment with an activity must be bound before this runs, or getFragment() here
		// throws.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		InfoReaderListener listener = createReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, getUrlParam(mOrderNumber));
		appendUpdater(updater);
		mUpdater = updater;
		mMainUpdater = updater;
		return 0;
	}

	/**
	 * initUpdaters takes its listener from here, so an override decides where the response goes.
	 */
	protected InfoReaderListener createReaderListener(PageInfoReader reader, DataParser parser) {
		return new OrderDetailFragment.OrderDetailReaderListener(reader, parser);
	}

	/**
	 * Both initUpdaters and setOrderNumber use this, so an override changes the first URL and
	 * every later one; number "A1" gives "order/A1".
	 */
	protected String getUrlParam(String orderNumber) {
		return String.format("order/%s", orderNumber);
	}

	public String getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		mOrderNumber = orderNumber;
		// Before initUpdaters the updater is null; the number is then only stored, and
		// initUpdaters builds the URL from it.
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam(orderNumber));
		}
	}
}
