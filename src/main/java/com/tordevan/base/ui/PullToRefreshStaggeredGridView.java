package com.tordevan.base.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.huewu.pla.lib.MultiColumnListView;
import com.solrebex.pull.lib.PullToRefreshBase;

/**
 * Pull-to-refresh around a waterfall grid (MultiColumnListView, getRefreshableView()), which takes
 * the XML attributes given to this view (plaColumnNumber ...).
 */
public class PullToRefreshStaggeredGridView extends PullToRefreshBase<MultiColumnListView> {

	public PullToRefreshStaggeredGridView(Context context) {
		super(context);
	}

	public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected MultiColumnListView createRefreshableView(Context context, AttributeSet attrs) {
		return new MultiColumnListView(context, attrs);
	}
}
