/*
 * Binds red-packet items to grid cells. createItemView caches the child views in a ViewHolder tag
 * and records the use button's default colours and text. updateData fills in the amounts, the
 * expiry date, the days left and the button state. Used or expired items grey the button out, and
 * usable items restore the saved defaults, because a recycled view may still carry an earlier
 * item's greyed state.
 */
package com.tordevan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

import java.util.Calendar;

public class MyRedPacketItemViewTypeHelper extends ItemViewTypeHelper {
	private class ViewHolder	{
		public TextView mBrief=null;
		public TextView mWorth=null;
		public TextView mUsageLimitation=null;
		public TextView mExpiredTime=null;
		public TextView mLeftDate=null;
		public CheckBox mcb_usage=null;
		/**
		 * These defaults are captured before any binding, so updateData can undo the greyed-out
		 * style on a reused view.
		 */
		public ColorStateList mDefaultUsageColors=null;
		public CharSequence mDefaultUsageText=null;
	}
	
	public static class MyRedPacketItemInfo extends ItemViewData	{
		public String mBrief;
		public int mWorth;
		public int mUsageLimitation;
		public long mExpiredTime;
		public String mUseStatus=null;
	}

	public MyRedPacketItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mBrief = (TextView)view.findViewById(R.id.tv_brief);
		viewHolder.mUsageLimitation = (TextView)view.findViewById(R.id.tv_limitation);
		viewHolder.mWorth = (TextView)view.findViewById(R.id.tv_worth);
		viewHolder.mExpiredTime = (TextView)view.findViewById(R.id.tv_expiredTime);
		viewHolder.mLeftDate = (TextView)view.findViewById(R.id.tv_leftDate);
		viewHolder.mcb_usage = (CheckBox)view.findViewById(R.id.cb_usage);
		viewHolder.mDefaultUsageColors = viewHolder.mcb_usage.getTextColors();
		viewHolder.mDefaultUsageText = viewHolder.mcb_usage.getText();
		// Each cell's button gets its own listener that opens the home screen.
		viewHolder.mcb_usage.setOnClickListener(new MyRedPacketFragment.ComsumeRedpacketOnClickListener());
		view.setTag(viewHolder);

		return view;
	}

	@Override
	public void updateData(View view, ItemViewData itemData,
			int positionInAdapter) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		MyRedPacketItemInfo dataInfo = (MyRedPacketItemInfo) itemData;
		
		//mBrief
		viewHolder.mBrief.setText(dataInfo.mBrief);
		
		//mWorth
		String moneySymbol = mContext.getString(R.string.money_symbol);
		// The stored worth is in hundredths and integer division drops the fraction; for example,
		// 1550 shows as the symbol followed by 15.
		String text = String.format("%s%d",moneySymbol, dataInfo.mWorth/100);
		viewHolder.mWorth.setText(text);
		
		//mUsageLimitation
		String value = String.format("%s%d",moneySymbol, (int)(dataInfo.mUsageLimitation/100f));		
		// The limit above is divided as a float and then truncated, so 9999 shows as 99; that
		// value is inserted into the limitation format string.
		text = mContext.getString(R.string.my_redpacket_limitation);
		text = String.format(text, value);
		viewHolder.mUsageLimitation.setText(text);
		
		//expire date
		Calendar calendar = Calendar.getInstance();
		// endTime is read as epoch milliseconds; this calendar is also reused below for the expiry
		// check.
		calendar.setTimeInMillis(dataInfo.mExpiredTime);
		// Calendar months start at 0, hence the +1 so that the first month prints as 01.
		String date = String.format("%d-%02d-%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
		text = mContext.getString(R.string.my_redpacket_expired_time);
		text = String.format(text, date);
		viewHolder.mExpiredTime.setText(text);
		
		long curTime = System.currentTimeMillis();
		// Truncates toward zero, so 36 hours left shows 1 and anything under a day shows 0.
		int daysLeft = (int) ((dataInfo.mExpiredTime - curTime)
				/ 1000L / 60L / 60L / 24L);
		text = mContext.getString(R.string.my_redpacket_left_dates);
		text = String.format(text, daysLeft);
		viewHolder.mLeftDate.setText(text);
		
		// A used item is greyed out and labelled as used, whatever its expiry.
		if(dataInfo.mUseStatus.equals("USE")){
			viewHolder.mcb_usage.setEnabled(false);
			viewHolder.mcb_usage.setTextColor(0xff888888);
			viewHolder.mcb_usage.setText(mContext.getResources().getString(R.string.my_coupon_used));
			viewHolder.mLeftDate.setVisibility(View.INVISIBLE);
		}else{
			// Compares the expiry instant with the current time; a past expiry disables the
			// button.
			if(calendar.before(Calendar.getInstance())){//expired
				viewHolder.mcb_usage.setEnabled(false);
				viewHolder.mcb_usage.setTextColor(0xff888888);
				viewHolder.mcb_usage.setText(mContext.getResources().getString(R.string.my_coupon_expired));
				viewHolder.mLeftDate.setVisibility(View.INVISIBLE);
			}else{
				// Restores the enabled state, the saved colours and text, and the days-left label,
				// which a recycled view may have lost.
				viewHolder.mcb_usage.setEnabled(true);
				viewHolder.mcb_usage.setTextColor(viewHolder.mDefaultUsageColors);
				viewHolder.mcb_usage.setText(viewHolder.mDefaultUsageText);
				viewHolder.mLeftDate.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
