package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Holds the personal center (com.tordevan.video.PersonalCenterFragment, used by both apps) so
 * that the static profile and unread-count listeners reach the live screen.
 */
public class PersonalCenterDataCache extends DataCache {
	private static PersonalCenterDataCache mInstance = null;

	public static PersonalCenterDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new PersonalCenterDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
