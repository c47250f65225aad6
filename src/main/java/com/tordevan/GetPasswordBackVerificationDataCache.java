package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Holds the verification screen of password recovery for its static response listeners.
 */
public class GetPasswordBackVerificationDataCache extends DataCache {
	private static GetPasswordBackVerificationDataCache mInstance = null;

	public static GetPasswordBackVerificationDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new GetPasswordBackVerificationDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
