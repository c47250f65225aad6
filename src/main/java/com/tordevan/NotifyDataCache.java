/*
 * Keeps one shared cache that holds a single updater for the notification list, fetched from
 * "notify/list/v2" ten items per page. initUpdaters wires a page reader, a parser with a Volley
 * error listener, and a NotifyFragment reader listener into that updater, registers it with
 * appendUpdater and keeps a reference to it. setNotifyUrlParam uses that reference to change the
 * page, so page changes do nothing until initUpdaters has run. initUpdaters needs getFragment() to
 * return a fragment, since it reads that fragment's activity.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.ArrayList;
import java.util.Locale;

public class NotifyDataCache extends DataCache {
	private static NotifyDataCache instance = null; 
	private ArrayList<InfoItemUpdater> mUpdaterList;
	private InfoItemUpdater mUpdater = null;
	
	/**
	 * Builds the instance on first use; after destory the next call builds a new one, and that one
	 * has no updater until initUpdaters runs on it.
	 */
	public static NotifyDataCache getInstance() {
		if (instance == null) {
			instance = new NotifyDataCache();
		}
		
		return instance;
	}
	
	/**
	 * Clears only the shared reference; the old object and its updater stay as they are for anyone
	 * still holding them.
	 */
	public void destory() {
		if (instance != null) {
			instance = null;
		}
	}

	@Override
	protected int initUpdaters() {
		mUpdaterList = new ArrayList<InfoItemUpdater>();
    	PageInfoReader reader = new PageInfoReader(
    			getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		NotifyFragment.NotifyReaderListener listener = new NotifyFragment.NotifyReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, "notify/list/v2?page=1&pageSize=10");
		
		appendUpdater(updater);
		mUpdater = updater;
		
		return 0;
	}
	
	public void setNotifyUrlParam(int page) {
		if (null != mUpdater) {
			// Example: page 3 gives "notify/list/v2?page=3&pageSize=10", so the page size stays 10
			// as in the first request.
			String urlParam = String.format(Locale.US, "notify/list/v2?page=%d&pageSize=%d", page, 10);
			mUpdater.setUrlParams(urlParam);
		}
	}
}
