package com.tordevan;

import com.android.volley.Request;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.PostRequestHelper;

import java.util.Locale;

/**
 * Single shared cache behind AddAddressFragment. Its load asks for the area tree newer than the
 * one held (GET "location/area?version="); AddAddressFragment.AddAddressReaderListener stores it
 * and rebuilds the picker.
 */
public class AddAddressDataCache extends DataCache {
	private static AddAddressDataCache mInstance = null;

	private AddAddressDataCache() {
	}

	public static AddAddressDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new AddAddressDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}

	@Override
	public void updateUIInfo(android.content.Context context) {
		AddAddressFragment fragment = (AddAddressFragment) getFragment();
		if (fragment == null) {
			return;
		}
		String url = String.format(Locale.US, "location/area?version=%d", fragment.getAreaDataVersion());
		PostRequestHelper.postJsonInfo(Request.Method.GET, url, new AddAddressFragment.AddAddressReaderListener(), null);
	}
}
