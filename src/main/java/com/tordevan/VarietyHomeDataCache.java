package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Shared cache of the home screen (VarietyHomeFragment). It loads nothing itself: the pages of
 * the home pager make their own requests, and the banner loader and the version check read the
 * bound fragment from here.
 */
public class VarietyHomeDataCache extends DataCache {
	private static VarietyHomeDataCache mInstance = null;

	private VarietyHomeDataCache() {
	}

	public static VarietyHomeDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new VarietyHomeDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
