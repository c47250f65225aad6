/*
 * Places child views left to right in rows and wraps to a new row when the running width passes
 * the available width, like a tag cloud. onMeasure and onLayout walk the children the same way, so
 * the measured height matches where the children are placed. getItemBeens and removeItemView cast
 * each child's tag to CounterItemSelectBeen, so every child must carry one.
 */
package com.tordevan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示专柜插件
 */
public class CounterIntroSelectLayout extends ViewGroup {

	/**
	 * The gap added after each child, used both horizontally and between rows.
	 */
	private static final int TEXT_MARGIN = 5;
	private static final int PADDING_VERTICAL = 0;
	private static final int PADDING_HOR = 0;
	private static final int SIDE_MARGIN = 0;
	private Context mContext;

	public CounterIntroSelectLayout(Context context) {
		super(context);
		mContext = context;
	}

	public CounterIntroSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CounterIntroSelectLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	private ItemOnClickListener mItemOnClickListener = new ItemOnClickListener();

	private OnCounterIntroClickListener mListener;

	public void setItemClickListener(OnCounterIntroClickListener l) {
		this.mListener = l;
	}

	public interface OnCounterIntroClickListener {
		/**
		 * 当子项点击时执行
		 */
		public void itemClick(int position);
	}

	/**
	 * 获取所有子项数据信息
	 */
	public List<CounterItemSelectBeen> getItemBeens() {
		List<CounterItemSelectBeen> beens = new ArrayList<CounterItemSelectBeen>();
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = getChildAt(i);
			beens.add((CounterItemSelectBeen) v.getTag());
		}
		return beens;
	}

	public int getCount() {
		return getChildCount();
	}

	/**
	 * 添加所有初始化项
	 */
	public void addItemViews(List<CounterItemSelectBeen> itemSelectBeens) {
		if (itemSelectBeens != null && itemSelectBeens.size() > 0) {
			for (int i = 0; i < itemSelectBeens.size(); i++) {
				addItemView(itemSelectBeens.get(i));
			}
		}
	}

	public void addItemView(CounterItemSelectBeen itemSelect) {

	}

	/**
	 * 动态添加一项
	 */
	public void addItemView(View itemView) {
		if (itemView != null) {
			addView(itemView);
		}
	}

	/**
	 * 删除指定ID的项
	 */
	public void removeItemView(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			CounterItemSelectBeen item = (CounterItemSelectBeen) view.getTag();
			if (item.getId() == id) {
				removeViewAt(i);
				break;
			}
		}
	}

	/*** 标签点击事件 ** */
	public class ItemOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// 移除该View
			removeView(v);

			CounterItemSelectBeen tag = (CounterItemSelectBeen)v.getTag();
			if(mListener != null) {

			}
		}

	}

	/** 子项是什么信息 **/
	public class CounterItemSelectBeen {
		public int getId() {
			return 0;
		}
	}

	/**
	 * The running x is each child's right edge, and a row's bottom is rows*(height+TEXT_MARGIN)
	 * using the current child's height. Example with width 100 and children 40 wide and 20 high:
	 * the first child spans 0..40, the second reaches x=90 and spans 50..90, and the third gives
	 * x=135>100, so x=40, row 2, bottom 50.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		final int childCount = getChildCount();
	    final int autualWidth = r - l;
		int x = 0;
		int rows = 1;
		for (int i = 0; i < childCount; i++) {
			final View view = getChildAt(i);
			final int width = view.getMeasuredWidth();
			final int height = view.getMeasuredHeight();
			x += width + TEXT_MARGIN;
			if(x > autualWidth) {
				x = width + SIDE_MARGIN;
				rows++;
			}
			int y = rows * (height + TEXT_MARGIN);
			if(i == 0) {
				view.layout(x - width - TEXT_MARGIN, y - height, x - TEXT_MARGIN, y);
			} else {
				view.layout(x - width, y - height, x, y);
			}
		}
	}

	/**
	 * Each child's padding is set to 0 and it is measured with spec 0 (UNSPECIFIED), so it takes
	 * its natural size. The height is the bottom of the last row, which is 0 with no children, and
	 * the width is the full spec size less SIDE_MARGIN.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int x = 0;
		int y = 0;
		int rows = 1;
		final int specWidth =  View.MeasureSpec.getSize(widthMeasureSpec);
        final int actualWidth = specWidth - SIDE_MARGIN * rows; //实际可以使用的宽度
		final int childCount = getChildCount();
		for (int index = 0; index < childCount; index++) {
			final View child = getChildAt(index);
			child.setPadding(PADDING_HOR, PADDING_VERTICAL, PADDING_HOR, PADDING_VERTICAL);
			child.measure(0, 0);
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();
			x += width + TEXT_MARGIN;
			if(x > actualWidth) {
				x = width;
				rows++;
			}
			y = rows * (height + TEXT_MARGIN);
		}
		setMeasuredDimension(actualWidth, y);
	}
	
}
