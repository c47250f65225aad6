/*
 * Singleton that holds the live-show product chosen by the caller and the single request that
 * loads it. Callers set the id, first picture and name before opening the screen; the fragment
 * then binds itself, and initUpdaters builds a reader, parser and updater around its activity. The
 * listener comes from createReaderListener and the path from getUrlParam. Both can be overridden,
 * which lets LiveShowConsultDataCache reuse the whole mechanism for a different request with the
 * same fields.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.Locale;

/**
 * Shared cache behind the live-show product detail: the product chosen by its caller (id, first
 * picture and name, filled before the screen opens) and one updater loading the product,
 * GET product/sku/{id} → data.imgPath and data.product. LiveShowConsultDataCache keeps the same
 * product for its consultations.
 */
public class LiveShowProductDetailDataCache extends DataCache {
	private static LiveShowProductDetailDataCache mInstance = null;
	/**
	 * Stays 0 until a product is set, which yields the path product/sku/0.
	 */
	private int mProductId = 0;
	private String mFirstImagePath = "";
	private String mProductName = "";
	private InfoItemUpdater mUpdater = null;

	/**
	 * Protected rather than private so that the consultation cache can subclass it; each class
	 * keeps its own static instance, so their fields are separate objects.
	 */
	protected LiveShowProductDetailDataCache() {
	}

	public static LiveShowProductDetailDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new LiveShowProductDetailDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		// getUrlParam and createReaderListener are called virtually here, so a subclass gets its
		// own path and listener.
		mUpdater = new InfoItemUpdater(reader, parser, createReaderListener(reader, parser), getUrlParam());
		mMainUpdater = mUpdater;
		appendUpdater(mUpdater);
		return 0;
	}

	protected InfoReaderListener createReaderListener(PageInfoReader reader, BaseCommDataParser parser) {
		return new LiveShowProductDetailFragment.ProductReaderListener(reader, parser);
	}

	public void setProductId(int productId) {
		mProductId = productId;
		// Null before the first initUpdaters; later calls repoint the existing updater, e.g. id 7
		// gives product/sku/7.
		if (null != mUpdater) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getProductId() {
		return mProductId;
	}

	public void setFirstImagePath(String path) {
		mFirstImagePath = path;
	}

	public String getFirstImagePath() {
		return mFirstImagePath;
	}

	public void setProductName(String name) {
		mProductName = name;
	}

	public String getProductName() {
		return mProductName;
	}

	/**
	 * Locale.US keeps %d in ASCII digits whatever the device locale is.
	 */
	public String getUrlParam() {
		return String.format(Locale.US, "product/sku/%d", mProductId);
	}
}
