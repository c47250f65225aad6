package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Holds the fragment that shows the product categories read from "/category"
 * (ChooseFilterProductFragment requests them itself and clears the link when it detaches).
 */
public class CategoryDataCache extends DataCache {
	private static CategoryDataCache mInstance = null;

	private CategoryDataCache() {
	}

	public static CategoryDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new CategoryDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
