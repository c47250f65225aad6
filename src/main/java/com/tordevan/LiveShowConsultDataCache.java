package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;

import java.util.Locale;

/**
 * Shared cache behind the consultation of a live-show product: the product (id, first picture,
 * name, set before the screen opens) and one updater loading its consultations,
 * GET product/consult/{id} → data.consults.
 */
public class LiveShowConsultDataCache extends LiveShowProductDetailDataCache {
	private static LiveShowConsultDataCache mInstance = null;

	private LiveShowConsultDataCache() {
	}

	public static LiveShowConsultDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new LiveShowConsultDataCache();
		}
		return mInstance;
	}

	@Override
	protected InfoReaderListener createReaderListener(PageInfoReader reader, BaseCommDataParser parser) {
		return new LiveShowConsultFragment.ConsultReaderListener(reader, parser);
	}

	@Override
	public String getUrlParam() {
		return String.format(Locale.US, "product/consult/%d", getProductId());
	}
}
