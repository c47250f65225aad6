/*
 * Binds a coupon's data to a recyclable row view. createItemView inflates the layout through the
 * base class, looks up the child views once and stores them in a ViewHolder as the view's tag.
 * updateData then reads that tag back for every bind, so it only works on views made by
 * createItemView. Every optional part is set visible or gone in both branches, so a recycled row
 * never keeps the state of the coupon it showed before.
 */
package com.tordevan;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * One coupon row of ShowCouponsFragment: value, name, condition, validity, the reason it cannot be
 * used and the selection mark.
 */
public class CouponSelectionItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * Caches findViewById results so each bind skips the lookups.
	 */
	private class ViewHolder {
		public TextView mPrice;
		public TextView mName;
		public TextView mCondition;
		public TextView mTime;
		public TextView mStatus;
		public ImageView mCheckedStatus;
	}

	public CouponSelectionItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mPrice = (TextView) view.findViewById(R.id.tv_coupon_price);
		holder.mName = (TextView) view.findViewById(R.id.tv_coupon_name);
		holder.mCondition = (TextView) view.findViewById(R.id.tv_coupon_condition);
		holder.mTime = (TextView) view.findViewById(R.id.tv_coupon_time);
		holder.mStatus = (TextView) view.findViewById(R.id.tv_coupon_status);
		holder.mCheckedStatus = (ImageView) view.findViewById(R.id.iv_checkedStatus);
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// The item data must be a CouponItemData, or the cast throws ClassCastException.
		ShoppingcartCouponBlockViewTypeHelper.CouponItemData coupon = (ShoppingcartCouponBlockViewTypeHelper.CouponItemData) itemData;

		holder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, coupon.mWorth));
		holder.mName.setText(coupon.mName);
		holder.mCondition.setText(coupon.mCondition);
		// An end time of 0 or less hides the validity line; otherwise both start and end go
		// through MyCouponItemViewTypeHelper.formatDate into the format string.
		if (coupon.mEndTime > 0) {
			holder.mTime.setVisibility(View.VISIBLE);
			holder.mTime.setText(String.format(mContext.getString(R.string.area7_coupon_valid_time),
					MyCouponItemViewTypeHelper.formatDate(coupon.mStartTime),
					MyCouponItemViewTypeHelper.formatDate(coupon.mEndTime)));
		} else {
			holder.mTime.setVisibility(View.GONE);
		}
		// The reason text is shown only for an unusable coupon that has non-empty status text.
		if (!coupon.mIsAvailable && !TextUtils.isEmpty(coupon.mCouponStatus)) {
			holder.mStatus.setVisibility(View.VISIBLE);
			holder.mStatus.setText(coupon.mCouponStatus);
		} else {
			holder.mStatus.setVisibility(View.GONE);
		}
		// Only usable coupons get a mark: gwc_gou4 when selected and gwc_gou5 when not.
		if (coupon.mIsAvailable) {
			holder.mCheckedStatus.setVisibility(View.VISIBLE);
			holder.mCheckedStatus.setImageResource(coupon.mIsSelected ? R.drawable.gwc_gou4 : R.drawable.gwc_gou5);
		} else {
			holder.mCheckedStatus.setVisibility(View.GONE);
		}
	}
}
