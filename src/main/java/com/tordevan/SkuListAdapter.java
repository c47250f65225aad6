/*
 * Builds one list row per SKU property of a SkuPropertyHelper, showing the property name and its
 * visible values as tappable views that wrap onto as many horizontal sub-rows as the screen width
 * allows. getView takes the property from the helper, measures the label, then fills sub-rows made
 * by createRowLayoutForPropertyValues with SkuPropertyValueView items. A click stores the chosen
 * index in the property and triggers a redraw. Image values also play a text animation, and the
 * choice goes to the OnSkuCheckListener given at construction. The fragment and the current
 * animation are static, so all adapter instances share them.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.SkuAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * SKU属性列表数据适配器
 */

public class SkuListAdapter extends BaseAdapter
{
	private LayoutInflater	mLayoutInflater = null;
	private Context	mContext = null;
	private static final int MARGIN_RIGHT = 10;
	/**
	 * Static, so setBaseFragment called on any instance replaces the fragment seen by every
	 * adapter.
	 */
	private static BaseFragment mBaseFragment = null;
	/**
	 * Static, so a click in any adapter clears the animation started by an earlier click before
	 * starting its own.
	 */
	private static SkuAnimation animation;
	
	/**
	 * Incremented by every createRowLayoutForPropertyValues call, so it counts all sub-rows built
	 * since construction, across every getView call including rebuilds of recycled views.
	 */
	private int mRowCount = 0;

	private SkuPropertyHelper mSkuHelper = null;
	private SkuListView.OnSkuCheckListener mValueCheckListener;
	
	/**
	 * Created on the first sub-row and reused by every later one: MATCH_PARENT width, WRAP_CONTENT
	 * height.
	 */
	LinearLayout.LayoutParams mLayoutParams = null;	

	public SkuListAdapter(Context context, SkuPropertyHelper skuHelper, SkuListView.OnSkuCheckListener listener)
	{
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mValueCheckListener = listener;
		mSkuHelper = skuHelper;
	}
	
	public static void setBaseFragment(BaseFragment fragment)
	{
		mBaseFragment = fragment;
	}
	
	public static BaseFragment getBaseFragment()
	{
		return mBaseFragment;
	}
	
	public SkuPropertyHelper getSkuHelper()
	{
		return mSkuHelper;
	}
	
	/**
	 * One list row per property, in the helper's property order.
	 */
	public int getCount()
	{
		return mSkuHelper.getPropertyCount();
	}

	public SkuPropertyHelper.SkuProperty getItem(int position)
	{
		return mSkuHelper.getProperty(position);
	}

	public long getItemId(int position)
	{
		return 0;
	}
	
	private int selectAProperty(long pvLongOfSelectedValue)
	{
		int isStatusChange = 1;

	    return isStatusChange;
    }
	
	private int setSelectedSku(List<Long> selectedValueList)
	{
		for (int i = 0; i < selectedValueList.size(); i++)
		{
			long curPvLongValue = selectedValueList.get(i);
			selectAProperty(curPvLongValue);
		}
		
		return 0;
	}
	
	/*
	 * 函数描述：通过传过来的组合值将组合的属性选中
	 * 返回值：int
	 */
	public int setSelectSkuProperties(int skuId)
	{
		int error = 0;
		List<Long> selectedValueList = null;
		if (null == selectedValueList)
		{
			Debuger.printfError("setSelectSkuProperties, did not get the combine value!!");
			error = 1;
		}
		else
		{
			error = setSelectedSku(selectedValueList);
		}

		return error;
	}

	private boolean isInList(List<Integer> list, int value)
	{
		boolean isMe = false;
		for (int i = 0; i < list.size(); i++)
		{
			// The Integer is unboxed, so values compare numerically; an empty list gives false.
			if (list.get(i) == value)
			{
				isMe = true;
				break;
			}
		}
		return isMe;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // A null convertView is inflated and its label and value container cached in a ViewHolder
        // tag; a recycled view reuses the cached holder.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.sku_list_item, null);
 
            holder = new ViewHolder();
            holder.txtView = (TextView) convertView.findViewById(R.id.txtName);
            holder.layout = (LinearLayout)convertView.findViewById(R.id.layoutItems);
 
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
		final SkuPropertyHelper.SkuProperty skuProperty = getItem(position);
		final int margin_right = Dp2Px(mContext, MARGIN_RIGHT);
		final int mViewHeight = (int)mContext.getResources().getDimension(R.dimen.sku_value_height);
		final int mVMeiLeftWidth = Dp2Px(mContext, 20.0f);

		holder.txtView.setText(skuProperty.mName);
		
		Point size = GlobalInfo.getInstance().loadDeviceWindowSize();
		holder.txtView.measure(0, 0);
		// Width left for values: screen width minus the measured label width minus a fixed 36 dp
		// gutter converted by GlobalInfo.
		int RowMaxWidth = size.x - holder.txtView.getMeasuredWidth() - GlobalInfo.getInstance().dip2px(12 + 6 + 16 + 2);
		// A recycled view still holds the previous property's sub-rows, so they are cleared before
		// the first new sub-row is added.
		holder.layout.removeAllViews();
		LinearLayout oneRowLayout = createRowLayoutForPropertyValues(holder);

		{	
			int widthSum = 0, valueContentWidth = 0;
			final int valueCount = skuProperty.mValueList.size();

			for (int i = 0; i < valueCount; i++)
			{
				final SkuPropertyHelper.SkuProperty value = skuProperty.mValueList.get(i);
				// Hidden values are skipped but still counted by i, so the index given to the
				// listener is the value's position in mValueList.
				if (false == value.mIsVisible)
				{
					continue;
				}
				
				final String valueName = value.mName;
				View.OnClickListener listener = new SkuValueViewOnClickListener(skuProperty, i);
				// Type 1 only when the small image URL is non-empty and not the literal text
				// "null"; otherwise type 0.
				int viewType = ((value.mSmallImageUrl.compareTo("null") != 0) && (value.mSmallImageUrl.length() > 0)) ? 1 : 0;

				SkuPropertyValueView skuBtn = SkuPropertyValueView.create(viewType, mContext, skuProperty, valueName, i, listener);
				valueContentWidth = skuBtn.getContentWidth(margin_right, mVMeiLeftWidth, value.mName);
				LinearLayout.LayoutParams valueParam = skuBtn.createLayoutParam(margin_right, mViewHeight);
				
				widthSum += valueContentWidth;
				// With RowMaxWidth 600 and values 250 wide, the sums run 250, 500, 750. At 750 a
				// new sub-row starts, and the sum restarts at 250 for the value that overflowed.
				if (widthSum > RowMaxWidth)
				{
					widthSum = valueContentWidth;
					oneRowLayout = createRowLayoutForPropertyValues(holder);
				}
				
				oneRowLayout.addView(skuBtn, valueParam);
			}
		}	
		
        return convertView;
	}
	
	private LinearLayout createRowLayoutForPropertyValues(ViewHolder holder)
	{
		if (null == mLayoutParams)
		{
			mLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		LinearLayout oneRowLayout = new LinearLayout(mContext);
		oneRowLayout.setLayoutParams(mLayoutParams);
		oneRowLayout.setOrientation(LinearLayout.HORIZONTAL);

		holder.layout.addView(oneRowLayout, mLayoutParams);
		mRowCount ++;

		return oneRowLayout;
	}
	
	public int getRowCount()
	{
		return this.mRowCount;
	}
	 
	 class ViewHolder {
	        public TextView txtView;
	        public LinearLayout layout;
	 }
	 
	public class SkuValueViewOnClickListener implements View.OnClickListener
	{
		private SkuPropertyHelper.SkuProperty mSkuProperty = null;
		private int mValueIndexOfProperty = -1;

		public SkuValueViewOnClickListener(SkuPropertyHelper.SkuProperty skuProperty, int index)
		{
			mSkuProperty = skuProperty;
			mValueIndexOfProperty = index;
		}

		@Override
		public void onClick(View v)
		{
			// Storing the index on the shared property and calling notifyDataSetChanged makes
			// getView rebuild the rows with the new selection.
			mSkuProperty.mSelectedValueIndex = mValueIndexOfProperty;
			notifyDataSetChanged();
			int[] start = new int[2];
			// The screen position of the tapped view becomes the start point of the text
			// animation.
			v.getLocationOnScreen(start);
			if (animation != null)
			{
				animation.ClearTextAnimation();
			}
			if(v instanceof ImageView)
			{
				String text = mSkuProperty.mValueList.get(mSkuProperty.mSelectedValueIndex).mNickName;
				// The animation text falls back to the value's name when it has no alias.
				if(text==null || "".equals(text))
				{
					text = mSkuProperty.mValueList.get(mSkuProperty.mSelectedValueIndex).mName;
				}
				animation  = new SkuAnimation(v.getRootView(), start[0], start[1], v.getWidth(),
						v.getHeight(),text,1,-1);
				animation.startTextAnimation();
			}

			// The listener receives the helper, the property and the value's index in mValueList.
			if (mValueCheckListener != null)
			{
				mValueCheckListener.onCheck(mSkuHelper, mSkuProperty, mValueIndexOfProperty);
			}
		}
	}
	
	/* 
	* function   dip->px
	*/  
	public int Dp2Px(Context context, float dp)
	{
	    // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
	    // 28 px.
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
	
	public long getCheckSkuID()
	{
		long skuId = 0;
		return skuId;
	}
	
	/**
	 * Selection sort that repeatedly moves the smallest remaining element into a new list, leaving
	 * the input empty: 5, 2, 9 yields 2, 5, 9.
	 */
	private ArrayList<Long> sortLonglist(ArrayList<Long> pvList)
	{
		ArrayList<Long> newList = new ArrayList<Long>();
		while(pvList.size() > 0)
		{
			int minIndex = 0;
			for (int i = 1; i < pvList.size(); i++)
			{
				if (pvList.get(i) < pvList.get(minIndex))
				{
					minIndex = i;
				}
			}
			
			newList.add(pvList.remove(minIndex));
		}
		return newList;
	}
}
