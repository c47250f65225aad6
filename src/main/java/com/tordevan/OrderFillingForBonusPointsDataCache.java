/*
 * Keeps the chosen sku id and quantity and turns them into the URL of a single updater, whose
 * response goes to OrderFillingForBonusPointsFragment.ConfirmReaderListener. Each setter rewrites
 * an existing updater's URL at once. Values set before initUpdaters are only stored, and the
 * updater uses them when it is built.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.Locale;

/**
 * Single shared cache behind OrderFillingForBonusPointsFragment: the exchange to confirm for the
 * sku and number chosen on the bonus-points product page,
 * GET "exchange/order/confirm?skuId=&buyNum=".
 */
public class OrderFillingForBonusPointsDataCache extends DataCache {
	private static OrderFillingForBonusPointsDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private long mSkuId = 0;
	/**
	 * Until the setters run, the URL asks for skuId=0&buyNum=1.
	 */
	private int mBuyNum = 1;

	private OrderFillingForBonusPointsDataCache() {
	}

	public static OrderFillingForBonusPointsDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new OrderFillingForBonusPointsDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		OrderFillingForBonusPointsFragment.ConfirmReaderListener listener = new OrderFillingForBonusPointsFragment.ConfirmReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(updater);
		mUpdater = updater;
		mMainUpdater = updater;
		return 0;
	}

	private String getUrlParam() {
		// Locale.US keeps the numbers in ASCII digits whatever the device locale is; sku 42 and 3
		// pieces give exchange/order/confirm?skuId=42&buyNum=3.
		return String.format(Locale.US, "exchange/order/confirm?skuId=%d&buyNum=%d", mSkuId, mBuyNum);
	}

	private void updateUrl() {
		// The updater is null before initUpdaters, so the new value is only stored and
		// initUpdaters builds its URL from it.
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public long getSkuId() {
		return mSkuId;
	}

	public void setSkuId(long skuId) {
		mSkuId = skuId;
		updateUrl();
	}

	public int getBuyNum() {
		return mBuyNum;
	}

	public void setBuyNum(int buyNum) {
		mBuyNum = buyNum;
		updateUrl();
	}
}
