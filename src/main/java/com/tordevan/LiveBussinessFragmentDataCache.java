/*
 * Singleton that owns the single request of the shop live page. A shop id must be set (by
 * LiveBusinessFragment's constructor) and a fragment bound before initUpdaters runs, because
 * initUpdaters reads the fragment's activity and builds the path from the id. The updater it
 * creates is also made the main updater.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.Locale;

/**
 * Shared cache behind a shop's live page (LiveBusinessFragment): GET liveshow/business/{id} →
 * data.business and data.liveShows.
 */
public class LiveBussinessFragmentDataCache extends DataCache {
	private static LiveBussinessFragmentDataCache mInstance = null;
	/**
	 * Stays 0 until a shop is chosen, which yields the path liveshow/business/0.
	 */
	private int mBusinessId = 0;
	private InfoItemUpdater mUpdater = null;

	private LiveBussinessFragmentDataCache() {
	}

	public static LiveBussinessFragmentDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new LiveBussinessFragmentDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		LiveBusinessFragment.BusinessReaderListener listener = new LiveBusinessFragment.BusinessReaderListener(reader, parser);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		mMainUpdater = mUpdater;
		appendUpdater(mUpdater);
		return 0;
	}

	public void setBusinessId(int businessId) {
		mBusinessId = businessId;
		// Null until initUpdaters has run; after that the existing updater is repointed, e.g. id
		// 42 gives liveshow/business/42.
		if (null != mUpdater) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getBusinessId() {
		return mBusinessId;
	}

	public String getUrlParam() {
		// Locale.US keeps %d in ASCII digits whatever the device locale is.
		return String.format(Locale.US, "liveshow/business/%d", mBusinessId);
	}
}
