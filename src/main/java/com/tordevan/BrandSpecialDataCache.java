package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.Locale;

/**
 * Shared cache behind the brand special (brand group) screen: one updater that loads the group set
 * by setBrandId, GET brandGroup/{id} → data.map (brandPicUrl, times, brandGroupMap), rate and
 * domain.product.img.
 */
public class BrandSpecialDataCache extends DataCache {
	private static BrandSpecialDataCache mInstance = null;
	private int mBrandId = 0;
	private InfoItemUpdater mUpdater = null;

	private BrandSpecialDataCache() {
	}

	public static BrandSpecialDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new BrandSpecialDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		BrandSpecialFragment.BrandSpecialReaderListener listener = new BrandSpecialFragment.BrandSpecialReaderListener(reader, parser);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		mMainUpdater = mUpdater;
		appendUpdater(mUpdater);
		return 0;
	}

	public void setBrandId(int brandId) {
		mBrandId = brandId;
		if (null != mUpdater) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getBrandId() {
		return mBrandId;
	}

	public String getUrlParam() {
		// For example, brand group 12 gives "brandGroup/12".
		return String.format(Locale.US, "brandGroup/%d", mBrandId);
	}
}
