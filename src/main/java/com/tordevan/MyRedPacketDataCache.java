package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

/**
 * Single shared cache behind MyRedPacketFragment: the user's red packets ("bonuses").
 */
public class MyRedPacketDataCache extends DataCache {
	private static MyRedPacketDataCache mInstance = null;

	private MyRedPacketDataCache() {
	}

	public static MyRedPacketDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new MyRedPacketDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		// 1404 means the user has no red packet: shown as a toast instead of an error.
		BaseCommDataParser parser = new BaseCommDataParser(
				new MyRedPacketFragment.NoResourceResponseErrorListener(getFragment().getActivity(), this));
		MyRedPacketFragment.MyRedPacketReaderListener listener = new MyRedPacketFragment.MyRedPacketReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, "my/bonuses");
		appendUpdater(updater);
		mMainUpdater = updater;
		return 0;
	}
}
