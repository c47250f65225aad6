/*
 * Hosts a SkuListAdapter. initData must run before setSkuId, since it creates the adapter from the
 * helper and check listener and installs it. onMeasure makes the list report the full height of
 * all its rows.
 */
package com.tordevan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.tordevan.base.Debuger;
import com.tordevan.base.ui.BaseFragment;

public class SkuListView extends ListView {

	private Context mContext = null;
	private SkuListAdapter mAdapter = null;
	
	public SkuListView(Context context)
	{
		super(context);
		mContext = context;
	}
	
	public SkuListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}
	public static interface OnSkuCheckListener
	{
		public void onCheck(SkuPropertyHelper skuHelper, SkuPropertyHelper.SkuProperty skuProperty, int valueIndexOfProperty);
	}
	
	public void initData(BaseFragment fragment, SkuPropertyHelper skuHelper, OnSkuCheckListener listener)
	{
		mAdapter = new SkuListAdapter(mContext, skuHelper, listener);
		mAdapter.setBaseFragment(fragment);
		setAdapter(mAdapter);
	}
	
	public SkuListAdapter getAdapter()
	{
		return mAdapter;
	}
	
	public void setSkuId(int skuId)
	{
		mAdapter.setSelectSkuProperties(skuId);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    // A MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to
	    // fit. With AT_MOST, every row is measured rather than clipped to the parent's height.
	    int mExpandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec, mExpandSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	    super.onLayout(changed, l, t, r, b);
	    Debuger.printfLog(String.format("SkuListView::the sku list height : %d", getHeight()));
	}
}
