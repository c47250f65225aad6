/*
 * A GridView whose content is moved by the Scroller that getScroller hands out. Callers start a
 * scroll on that Scroller. Each computeScroll during drawing moves the grid to the Scroller's
 * current position and asks for another frame, until the scroll ends.
 */
package com.tordevan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.Scroller;

/**
 * The grid of a product detail page, with a Scroller for moving it programmatically.
 */
public class ProductDetailGridView extends GridView {
	private Scroller mScroller;

	public ProductDetailGridView(Context context) {
		super(context);
		mScroller = new Scroller(context);
	}

	public ProductDetailGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public ProductDetailGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
	}

	public Scroller getScroller() {
		return mScroller;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the scroll has finished, which ends the redraw
		// loop.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
}
