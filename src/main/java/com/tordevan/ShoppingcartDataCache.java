/*
 * A lazily created singleton cache that builds two updaters, each with its own reader and parser.
 * "cart" is the main updater, and its ShoppingcartReaderListener refills ShoppingcartFragment.
 * "cart/recommend" sends recommended products through a RecommendReaderListener that holds this
 * cache. initUpdaters reads the attached fragment's activity, so the fragment must be attached
 * first. ShoppingcartFragment does this by calling initWithFragment before forceReload.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Single shared cache behind ShoppingcartFragment: the cart itself ("cart") and the products
 * recommended under it ("cart/recommend").
 */
public class ShoppingcartDataCache extends DataCache {
	private static ShoppingcartDataCache mInstance = null;

	private ShoppingcartDataCache() {
	}

	public static ShoppingcartDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new ShoppingcartDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		ShoppingcartFragment.ShoppingcartReaderListener listener = new ShoppingcartFragment.ShoppingcartReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, "cart");
		appendUpdater(updater);
		mMainUpdater = updater;

		PageInfoReader recommendReader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser recommendParser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		// Passing this cache lets the shared listener class find whichever fragment is attached
		// here, the cart screen in this case.
		ShoppingcartFragment.RecommendReaderListener recommendListener = new ShoppingcartFragment.RecommendReaderListener(
				recommendReader, recommendParser, this);
		appendUpdater(new InfoItemUpdater(recommendReader, recommendParser, recommendListener, "cart/recommend"));
		return 0;
	}
}
