/*
 * Lazily created singleton. Its initUpdaters registers one updater for "my/account/balance", whose
 * results go to MyBalanceFragment.MyBalanceReaderListener.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Single shared cache behind MyBalanceFragment: the balance and its change records.
 */
public class MyBalanceDataCache extends DataCache {
	private static MyBalanceDataCache mInstance = null;

	private MyBalanceDataCache() {
	}

	public static MyBalanceDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new MyBalanceDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// getFragment must already be set when the updaters are built, since its activity is read
		// here.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		MyBalanceFragment.MyBalanceReaderListener listener = new MyBalanceFragment.MyBalanceReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, "my/account/balance");
		appendUpdater(updater);
		// The single updater is both registered and made the main one.
		mMainUpdater = updater;
		return 0;
	}
}
