/*
 * A lazily created singleton cache with one updater on "cart/recommend", which is also its main
 * updater. Its RecommendReaderListener holds this cache, finds the attached fragment through it
 * and hands the parsed products to ShoppingcartEmptyFragment. The fragment must be attached before
 * initUpdaters runs, since the reader and the error listener take its activity.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Single shared cache behind ShoppingcartEmptyFragment: the products recommended to a user whose
 * cart is empty.
 */
public class ShoppingcartEmpytDataCache extends DataCache {
	private static ShoppingcartEmpytDataCache mInstance = null;

	private ShoppingcartEmpytDataCache() {
	}

	public static ShoppingcartEmpytDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new ShoppingcartEmpytDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		// Passing this cache is how the listener later finds the empty-cart fragment to update.
		ShoppingcartFragment.RecommendReaderListener listener = new ShoppingcartFragment.RecommendReaderListener(reader, parser, this);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, "cart/recommend");
		appendUpdater(updater);
		mMainUpdater = updater;
		return 0;
	}
}
