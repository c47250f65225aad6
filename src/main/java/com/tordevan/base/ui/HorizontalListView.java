/*
 * Puts every adapter item into one horizontal LinearLayout inside the scroll view, with no view
 * recycling. Each build removes all item views and asks the adapter for fresh ones with no convert
 * view. setAdapter only marks the items for building and asks for a layout, so the build runs in
 * the next onMeasure; data changes rebuild at once through the observer. Touch dispatch compares
 * the drag with its down point to decide whether the parent may intercept.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of adapter items that scrolls sideways (recommended products, reply images). As a list
 * view does, it builds the items when it is laid out, and rebuilds them whenever the adapter's
 * data changes. A sideways drag keeps the vertical list or grid
 * given by setConflictedParentView from taking over the touch.
 */
public class HorizontalListView extends HorizontalScrollView {

	private LinearLayout mItemsLayout = null;
	private ListAdapter mAdapter = null;
	private View mConflictedParentView = null;
	/**
	 * True from setAdapter until the next measure; fillItems clears it, so the items are built
	 * once per setAdapter.
	 */
	private boolean mItemsToBuild = false;
	private float mDownX = 0;
	private float mDownY = 0;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The items layout is as wide as its items, which is the width the scroll view scrolls
		// over.
		addView(mItemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old adapter stops its changes from rebuilding this row once it is
		// replaced.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mItemsToBuild = true;
		requestLayout();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * The vertically scrolling list or grid that holds this row.
	 */
	public void setConflictedParentView(View parent) {
		mConflictedParentView = parent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mItemsToBuild) {
			// Building before super.onMeasure lets the measure include the new items.
			fillItems();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void fillItems() {
		mItemsToBuild = false;
		mItemsLayout.removeAllViews();
		if (mAdapter == null) {
			return;
		}
		// With 0 items the row stays empty.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View item = mAdapter.getView(i, null, mItemsLayout);
			mItemsLayout.addView(item);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mConflictedParentView != null) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// A mainly sideways drag, e.g. (30, 10) from the down point, keeps the parent from
				// intercepting for the rest of the gesture. A tie or a vertical drag leaves the
				// parent free to scroll.
				if (dx > dy) {
					if (mConflictedParentView instanceof ViewGroup) {
						((ViewGroup) mConflictedParentView).requestDisallowInterceptTouchEvent(true);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// When the gesture ends, the parent may intercept again for the next one.
				if (mConflictedParentView instanceof ViewGroup) {
					((ViewGroup) mConflictedParentView).requestDisallowInterceptTouchEvent(false);
				}
				break;
			default:
				break;
			}
		}
		// The row handles every event itself; the code above only changes what the parent may do.
		return super.dispatchTouchEvent(ev);
	}
}
