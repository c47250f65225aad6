/*
 * Singleton DataCache for the order-share request. initUpdaters builds a single updater that
 * fetches "order/share/v3/<order number>" and passes results to PaymentSuccessFragment's reader
 * listener. setOrderNumber stores the number and, once an updater exists, points it at the new
 * path. If initUpdaters runs before any number is set, the path ends in "null" until
 * setOrderNumber is called.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.ArrayList;
import java.util.List;

public class PaymentSuccessDataCache extends DataCache {
	private static PaymentSuccessDataCache mInstance = null;
	private List<InfoItemUpdater> mUpdaterList = null;
	private InfoItemUpdater mUpdater = null;
	private String mOrderNumber = null;

	private PaymentSuccessDataCache() {

	}

	public static PaymentSuccessDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new PaymentSuccessDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {

		mUpdaterList = new ArrayList<InfoItemUpdater>();

		// getFragment() must already be attached to an activity here, because both the parser and
		// the error listener are built from it.
		PageInfoReader contentParser = new PageInfoReader(getFragment()
				.getActivity(), null);
		BaseCommDataParser errorHandler = new BaseCommDataParser(
				new VolleyResponseErrorListener(getFragment().getActivity()));

		PaymentSuccessFragment.PaymentSuccessDataReaderListener response = new PaymentSuccessFragment.PaymentSuccessDataReaderListener(
				contentParser, errorHandler);
		InfoItemUpdater updater = new InfoItemUpdater(contentParser,
				errorHandler, response, getUrlParam(mOrderNumber));

		appendUpdater(updater);

		// The updater is kept so that setOrderNumber can change its path later.
		mUpdater = updater;

		return 0;
	}

	public void setOrderNumber(String orderNumber) {

		mOrderNumber = orderNumber;
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam(orderNumber));
		}
	}

	public String getUrlParam(String orderNumber) {
		// 获取订单分享信息。
		String urlParam = String.format("order/share/v3/%s", orderNumber);

		return urlParam;
	}
}
