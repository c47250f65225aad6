/*
 * Keeps one profile cache per process, like the user-id cache, but its request URL takes no id
 * parameter. initUpdaters registers one InfoItemUpdater whose replies go to UserInfoJumpFragment's
 * listener.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

/**
 * Community profile of the logged-in user, shown by UserInfoJumpFragment.
 */
public class UserInfoJumpDataCache extends DataCache {
	private static UserInfoJumpDataCache mInstance = null;

	public static UserInfoJumpDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new UserInfoJumpDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader pageInfoReader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser dataParser = new BaseCommDataParser();
		// The listener gets the same reader and parser instances that the updater below is built
		// with.
		UserInfoJumpFragment.UserJumpInfoReaderListener listener = new UserInfoJumpFragment.UserJumpInfoReaderListener(
				pageInfoReader, dataParser);
		appendUpdater(new InfoItemUpdater(pageInfoReader, dataParser, listener, "beauty/user/info"));
		return 0;
	}
}
