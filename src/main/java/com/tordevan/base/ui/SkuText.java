/*
 * Lays out a tip bubble as a vertical LinearLayout that stacks a TextView with a transparent Slice
 * pointer, the pointer above the text for NORTH and below it for SOUTH; any other direction adds
 * neither child.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;

public class SkuText extends LinearLayout {
	public Slice mySlice;
	public TextView mTv;

	public SkuText(Context context, int triangleMarginLeft, Slice.Direction flag) {
		super(context);
		Create(context, triangleMarginLeft, flag);
	}

	private void Create(Context context, int triangleMarginLeft, Slice.Direction flag) {
		setOrientation(LinearLayout.VERTICAL);
		mTv = new TextView(context);
		mySlice = new Slice(context, flag);
		mySlice.setBackgroundColor(Color.TRANSPARENT);
		if (flag == Slice.Direction.NORTH) {
			LayoutParams lp = new LayoutParams(
					LayoutParams.FILL_PARENT, GlobalInfo.getInstance().dip2px(17));
			// The pointer row is 17dip tall and indented by triangleMarginLeft minus 7dip; the
			// −5dip margin facing the text makes the two overlap slightly so they join.
			lp.setMargins(triangleMarginLeft - GlobalInfo.getInstance().dip2px(7),0,
					0, GlobalInfo.getInstance().dip2px(-5));
			mySlice.setLayoutParams(lp);
			addView(mySlice);
			addView(mTv);
		} else if (flag == Slice.Direction.SOUTH) {
			LayoutParams lp = new LayoutParams(
					LayoutParams.FILL_PARENT, GlobalInfo.getInstance().dip2px(17));
			lp.setMargins(triangleMarginLeft - GlobalInfo.getInstance().dip2px(7), GlobalInfo
					.getInstance().dip2px(-5), 0, 0);
			mySlice.setLayoutParams(lp);
			addView(mTv);
			addView(mySlice);
		}

	}

}
