package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Shared cache behind the consultation of a live-show product: the product (id, first picture,
 * name, set before the screen opens) and one updater loading its consultations,
 * GET product/consult/{id} → data.consults.
 */
public class LiveShowConsultDataCache extends DataCache {
	private static LiveShowConsultDataCache mInstance = null;
	private int mProductId = 0;
	private String mFirstImagePath = "";
	private String mProductName = "";
	private InfoItemUpdater mUpdater = null;

	private LiveShowConsultDataCache() {
	}

	public static LiveShowConsultDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new LiveShowConsultDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		LiveShowConsultFragment.ConsultReaderListener listener = new LiveShowConsultFragment.ConsultReaderListener(reader, parser);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		mMainUpdater = mUpdater;
		appendUpdater(mUpdater);
		return 0;
	}

	public void setProductId(int productId) {
		mProductId = productId;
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

	public String getUrlParam() {
		return String.format("product/consult/%d", mProductId);
	}
}
