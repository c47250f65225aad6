/*
 * Singleton cache whose one updater requests a page of bought products, with the url built from
 * mUserId and mPageNo. initUpdaters builds the reader, parser and listener from the attached
 * fragment's activity, so a fragment must be set on the cache before it runs. setUserId and
 * setPageNo push the new url to the updater at once when it exists. Before that, initUpdaters
 * reads the current values through getUrlParam.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.Locale;

/**
 * Cache of ChooseFilterProductFragment; its updater reads one page of the products that the user
 * (mine when userId is -1) has bought, handled by ChooseProductBuyProductsReadListener.
 */
public class ChooseFilterProductDataCache extends DataCache {
	private static ChooseFilterProductDataCache mInstance = null;
	private static final int PAGE_SIZE = 20;
	private InfoItemUpdater mUpdater = null;
	/**
	 * -1 leaves userId out of the request, so the server returns the current user's products.
	 */
	private int mUserId = -1;
	private int mPageNo = 1;

	private ChooseFilterProductDataCache() {
	}

	public static ChooseFilterProductDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new ChooseFilterProductDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		ChooseFilterProductFragment.ChooseProductBuyProductsReadListener listener = new ChooseFilterProductFragment.ChooseProductBuyProductsReadListener(reader, parser);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(mUpdater);
		return 0;
	}

	public void setUserId(int userId) {
		mUserId = userId;
		updateUrl();
	}

	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
		updateUrl();
	}

	private void updateUrl() {
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	private String getUrlParam() {
		// Example: page 2 for user 7 gives "my/account/buyProducts?pageSize=20&page=2&userId=7".
		// With userId -1 the final part is absent.
		String url = String.format(Locale.US, "my/account/buyProducts?pageSize=%d&page=%d", PAGE_SIZE, mPageNo);
		if (mUserId != -1) {
			url += "&userId=" + mUserId;
		}
		return url;
	}
}
