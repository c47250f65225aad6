package com.solrebex.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.solrebex.pull.R;

/**
 * Pull-to-refresh around a GridView (getRefreshableView()), which takes the XML attributes given
 * to this view (numColumns, spacing...).
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        gridView.setId(R.id.gridview);
        return gridView;
    }
}
