package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Holds the password recovery screen for the static GetCheckCodeReaderListener.
 */
public class GetPasswordBackDataCache extends DataCache {
	private static GetPasswordBackDataCache mInstance = null;

	public static GetPasswordBackDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new GetPasswordBackDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
