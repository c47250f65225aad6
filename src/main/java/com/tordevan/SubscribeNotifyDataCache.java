package com.tordevan;

import com.android.volley.Request;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.PostRequestHelper;

/**
 * The product that SubscribeNotifyFragment subscribes to (set by ProductDetailFragment), and the
 * check of the user's current subscription state for it.
 */
public class SubscribeNotifyDataCache extends DataCache {
	private static SubscribeNotifyDataCache mInstance = null;

	private int mProductId = 0;
	private String mProductName = "";

	public static SubscribeNotifyDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new SubscribeNotifyDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}

	public void setProductId(int productId) {
		mProductId = productId;
	}

	public int getProductId() {
		return mProductId;
	}

	public void setProductName(String productName) {
		mProductName = productName;
	}

	public String getProductName() {
		return mProductName;
	}

	/**
	 * Asks for the bound phone and subscription state; the reply goes to the registered fragment.
	 */
	public void check() {
		String url = "subscribeNotify/check?subjectId=" + mProductId;
		PostRequestHelper.postJsonInfo(Request.Method.GET, url,
				new SubscribeNotifyFragment.CheckDataReaderListener(), null);
	}
}
