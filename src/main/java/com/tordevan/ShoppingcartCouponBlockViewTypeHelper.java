package com.tordevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart's coupon block: the coupons that the user holds for the products in the cart.
 */
public class ShoppingcartCouponBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * A user coupon. mId is the user's coupon id (sent as userCouponId), worth and condition price
	 * are in cents.
	 */
	public static class CouponItemData extends ItemViewTypeHelperManager.ItemViewData {
		/** How many coupons one order may use. */
		public static int mMaxCountOfUsable = 1;

		public long mId;
		public String mName;
		public String mType;
		public int mWorth;
		public String mCondition;
		public int mConditionPrice;
		public long mStartTime;
		public long mEndTime;
		public boolean mIsSelected = false;
		public boolean mIsAvailable = true;
		/** Why the coupon cannot be used, from the server. */
		public String mCouponStatus;
	}

	public static class CouponBlockData extends ItemViewTypeHelperManager.ItemViewData {
		public List<CouponItemData> mCouponList = new ArrayList<CouponItemData>();
	}

	private class ViewHolder {
		public ViewGroup mLayoutOfCoupons;
	}

	public ShoppingcartCouponBlockViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mLayoutOfCoupons = (ViewGroup) view.findViewById(R.id.layout_coupons);
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		CouponBlockData data = (CouponBlockData) itemData;
		holder.mLayoutOfCoupons.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < data.mCouponList.size(); i++) {
			CouponItemData coupon = data.mCouponList.get(i);
			View item = inflater.inflate(R.layout.shoppingcart_coupon_item, null, false);
			TextView worth = (TextView) item.findViewById(R.id.tv_coupon_price);
			worth.setText(Utility.getInstance().getMoneyFormatText(mContext, coupon.mWorth));
			TextView name = (TextView) item.findViewById(R.id.tv_coupon_name);
			name.setText(coupon.mName);
			TextView condition = (TextView) item.findViewById(R.id.tv_coupon_condition);
			condition.setText(coupon.mCondition);
			holder.mLayoutOfCoupons.addView(item);
		}
	}
}
