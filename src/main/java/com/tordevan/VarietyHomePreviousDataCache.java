package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Shared cache of the home feed page (VarietyHomePreviousFragment). The page posts its own
 * "index/v2" request; the count-down tasks and the notify screen reach the page through here.
 */
public class VarietyHomePreviousDataCache extends DataCache {
	private static VarietyHomePreviousDataCache mInstance = null;

	private VarietyHomePreviousDataCache() {
	}

	public static VarietyHomePreviousDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new VarietyHomePreviousDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
