/*
 * Lazily created singleton whose initUpdaters registers one updater for "user/coupons", made the
 * main updater, with results going to MyCouponFragment.MyCouponInfoReaderListener. The three
 * coupon lists are filled only through the setters, and the fragment's pages read them through the
 * getters. Until a setter runs, each list is null, so readers must allow for that before the first
 * load.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.List;

/**
 * Single shared cache behind MyCouponFragment. It loads the user's coupons and keeps the three
 * lists (usable, used, expired) that the fragment's pages read.
 */
public class MyCouponDataCache extends DataCache {
	private static MyCouponDataCache mInstance = null;

	/**
	 * Usable coupons; null until setmUserCoupons is called.
	 */
	private List<MyCouponItemViewTypeHelper.MyCouponItemInfo> mUserCoupons = null;
	private List<MyCouponItemViewTypeHelper.MyCouponItemInfo> mUsedUserCoupons = null;
	private List<MyCouponItemViewTypeHelper.MyCouponItemInfo> mExpireUserCoupons = null;

	private MyCouponDataCache() {
	}

	public static MyCouponDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new MyCouponDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// getFragment must already be set when the updaters are built, since its activity is read
		// here.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		MyCouponFragment.MyCouponInfoReaderListener listener = new MyCouponFragment.MyCouponInfoReaderListener(reader, parser);
		InfoItemUpdater updater = new InfoItemUpdater(reader, parser, listener, "user/coupons");
		appendUpdater(updater);
		// The single updater is both registered and made the main one.
		mMainUpdater = updater;
		return 0;
	}

	public List<MyCouponItemViewTypeHelper.MyCouponItemInfo> getmUserCoupons() {
		// Returns the stored list itself, so a caller's changes show up in the cache.
		return mUserCoupons;
	}

	public void setmUserCoupons(List<MyCouponItemViewTypeHelper.MyCouponItemInfo> userCoupons) {
		mUserCoupons = userCoupons;
	}

	public List<MyCouponItemViewTypeHelper.MyCouponItemInfo> getmUsedUserCoupons() {
		return mUsedUserCoupons;
	}

	public void setmUsedUserCoupons(List<MyCouponItemViewTypeHelper.MyCouponItemInfo> usedUserCoupons) {
		mUsedUserCoupons = usedUserCoupons;
	}

	public List<MyCouponItemViewTypeHelper.MyCouponItemInfo> getmExpireUserCoupons() {
		return mExpireUserCoupons;
	}

	public void setmExpireUserCoupons(List<MyCouponItemViewTypeHelper.MyCouponItemInfo> expireUserCoupons) {
		mExpireUserCoupons = expireUserCoupons;
	}
}
