/*
 * Builds a cell through the base class, caches its child views in a ViewHolder stored as the
 * view's tag, and pads it for its column. updateData reads that tag back and fills the cell.
 * Status is chosen in order: "USE" shows used, else a past end time shows expired, else none. The
 * cell is disabled whenever a status shows.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.Calendar;

/**
 * One coupon cell of MyCouponFragment's two-column grid: value, name, condition, validity and
 * status. The left and right column variants differ only in their outer margin.
 */
public class MyCouponItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	/**
	 * Fixed per helper instance, so each column uses its own instance.
	 */
	private boolean mIsLeft = true;

	public static class MyCouponItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		public int mId;
		public String mName;
		/** Coupon value in cents. */
		public int mPrice;
		public String mType;
		public String mCondition;
		/** Order amount (cents) the condition refers to. */
		public int mConditionPrice;
		public long mStartTime;
		public long mEndTime;
		public String mUseStatus;
	}

	private class ViewHolder {
		public View mLayoutOfItem;
		public TextView mPrice;
		public TextView mName;
		public TextView mCondition;
		public TextView mTime;
		public TextView mStatus;
	}

	public MyCouponItemViewTypeHelper(Context context, int layoutId, boolean isLeft) {
		super(context, layoutId);
		mIsLeft = isLeft;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mLayoutOfItem = view.findViewById(R.id.layout_coupon_item);
		holder.mPrice = (TextView) view.findViewById(R.id.tv_coupon_price);
		holder.mName = (TextView) view.findViewById(R.id.tv_coupon_name);
		holder.mCondition = (TextView) view.findViewById(R.id.tv_coupon_condition);
		holder.mTime = (TextView) view.findViewById(R.id.tv_coupon_time);
		holder.mStatus = (TextView) view.findViewById(R.id.tv_coupon_status);

		// The outer side gets 10dp and the other sides 5dp: a left cell has 10dp on its left and
		// 5dp on its right.
		int big = GlobalInfo.getInstance().dip2px(10);
		int small = GlobalInfo.getInstance().dip2px(5);
		if (mIsLeft) {
			view.setPadding(big, small, small, small);
		} else {
			view.setPadding(small, small, big, small);
		}
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		// Relies on the holder set in createItemView; a view not built by this helper has no such
		// tag.
		ViewHolder holder = (ViewHolder) view.getTag();
		MyCouponItemInfo info = (MyCouponItemInfo) itemData;

		String moneySymbol = mContext.getString(R.string.money_symbol);
		// Integer division drops the cents: 1599 shows as the symbol followed by 15.
		holder.mPrice.setText(String.format("%s%d", moneySymbol, info.mPrice / 100));
		holder.mName.setText(info.mName);
		holder.mCondition.setText(info.mCondition);
		holder.mTime.setText(String.format(mContext.getString(R.string.area7_coupon_valid_time),
				formatDate(info.mStartTime), formatDate(info.mEndTime)));

		// "USE" marks a used coupon, as for red packets.
		if ("USE".equals(info.mUseStatus)) {
			holder.mStatus.setVisibility(View.VISIBLE);
			holder.mStatus.setText(R.string.my_coupon_used);
		} else if (info.mEndTime < System.currentTimeMillis()) {
			holder.mStatus.setVisibility(View.VISIBLE);
			holder.mStatus.setText(R.string.my_coupon_expired);
		} else {
			holder.mStatus.setVisibility(View.GONE);
		}
		// Disabled exactly when a status is visible.
		holder.mLayoutOfItem.setEnabled(holder.mStatus.getVisibility() != View.VISIBLE);
	}

	/**
	 * Formats in the device's time zone as year-month-day, with 1 added to Calendar's 0-based
	 * month.
	 */
	static String formatDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return String.format("%d-%02d-%02d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}
}
