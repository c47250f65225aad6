/*
 * Keeps one paged order-list request whose URL is rebuilt from a filter suffix and a page number.
 * initUpdaters builds the reader, parser and listener for the current fragment and keeps the
 * updater. After that, setUrlParam changes the updater's URL in place; before it, the values are
 * only stored and are read when the updater is built.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

import java.util.Locale;

/**
 * Single shared cache behind OrdersListFragment. The URL carries the tab's filter and the page,
 * e.g. setUrlParam("&payStatus=PS_UNPAID", 1) gives "order/list?pageSize=10&page=1&payStatus=PS_UNPAID".
 */
public class OrdersListDataCache extends DataCache {
	private static final int PAGE_SIZE = 10;
	private static OrdersListDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private String mUrlParam = "";
	private int mPage = 1;

	private OrdersListDataCache() {
	}

	public static OrdersListDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new OrdersListDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// A fragment must already be set on the cache, since getFragment().getActivity() is read
		// here twice.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(
				new OrdersListFragment.ShopcartResponseErrorListener(getFragment().getActivity()));
		OrdersListFragment.OrdersListReaderListener listener = new OrdersListFragment.OrdersListReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, getUrl());
		appendUpdater(updater);
		mUpdater = updater;
		// The same updater is also stored in DataCache's mMainUpdater field.
		mMainUpdater = updater;
		return 0;
	}

	private String getUrl() {
		// Locale.US keeps the page numbers in ASCII digits whatever the device locale.
		return String.format(Locale.US, "order/list?pageSize=%d&page=%d%s", PAGE_SIZE, mPage, mUrlParam);
	}

	public void setUrlParam(String urlParam, int page) {
		// A null filter becomes empty, so the URL ends at the page number instead of carrying the
		// text "null".
		mUrlParam = (urlParam == null ? "" : urlParam);
		mPage = page;
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrl());
		}
	}

	/**
	 * Same filter, next page.
	 */
	public void setNextPageUrlParam() {
		setUrlParam(mUrlParam, mPage + 1);
	}
}
