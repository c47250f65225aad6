/*
 * Holds one process-wide set of coupon lists and order figures that the coupon screens and the
 * order screen read and write through the getters and setters. initUpdaters registers nothing, so
 * this cache never loads data itself. getSelectCoupon finds the chosen coupon by scanning the
 * usable list for the first selected flag. The getters return the stored lists themselves, so
 * callers that change them change the shared state.
 */
package com.tordevan;

import com.tordevan.base.network.DataCache;

import java.util.ArrayList;
import java.util.List;

/**
 * What the coupon selection screens share with the order being filled: the user's usable and
 * unusable coupons and the order figures that POST "/user/coupon/exchange" needs. It loads
 * nothing itself; OrderFillingFragment fills it.
 */
public class CouponSelectionDataCache extends DataCache {
	/**
	 * Created on first use and never cleared, so values stay from one order to the next until they
	 * are set again.
	 */
	private static CouponSelectionDataCache mInstance = null;

	/**
	 * Starts empty so getSelectCoupon works before any setter runs; passing null to setUserCoupons
	 * would make it throw.
	 */
	private List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> mUserCoupons = new ArrayList<ShoppingcartCouponBlockViewTypeHelper.CouponItemData>();
	private List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> mUserUnAvailableCoupons = new ArrayList<ShoppingcartCouponBlockViewTypeHelper.CouponItemData>();
	private long mActivityFee = 0;
	private long mShippingFee = 0;
	private String mProductIds = "";
	private String mProductPriceMap = "";
	private String mCouponCode = "";

	private CouponSelectionDataCache() {
	}

	public static CouponSelectionDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new CouponSelectionDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// Returning 0 with no updater appended means nothing is requested for this cache.
		return 0;
	}

	/**
	 * The first selected usable coupon, or null.
	 */
	public ShoppingcartCouponBlockViewTypeHelper.CouponItemData getSelectCoupon() {
		// Only usable coupons are searched; if several are flagged, the earliest in the list wins.
		for (int i = 0; i < mUserCoupons.size(); i++) {
			if (mUserCoupons.get(i).mIsSelected) {
				return mUserCoupons.get(i);
			}
		}
		return null;
	}

	public List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> getUserCoupons() {
		return mUserCoupons;
	}

	public void setUserCoupons(List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> coupons) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show
		// here.
		mUserCoupons = coupons;
	}

	public List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> getUserUnAvailableCoupons() {
		return mUserUnAvailableCoupons;
	}

	public void setUserUnAvailableCoupons(List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> coupons) {
		mUserUnAvailableCoupons = coupons;
	}

	public long getActivityFee() {
		return mActivityFee;
	}

	public void setActivityFee(long activityFee) {
		mActivityFee = activityFee;
	}

	public long getShippingFee() {
		return mShippingFee;
	}

	public void setShippingFee(long shippingFee) {
		mShippingFee = shippingFee;
	}

	public String getProductIds() {
		return mProductIds;
	}

	public void setProductIds(String productIds) {
		mProductIds = productIds;
	}

	public String getProductPriceMap() {
		return mProductPriceMap;
	}

	public void setProductPriceMap(String productPriceMap) {
		mProductPriceMap = productPriceMap;
	}

	/** The last code typed on the coupon screen. */
	public String getCouponCode() {
		return mCouponCode;
	}

	public void setCouponCode(String couponCode) {
		mCouponCode = couponCode;
	}
}
