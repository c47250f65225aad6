// Stand-in for the PinterestLikeAdapterView library's MultiColumnListView: the adapter's items laid
// out in columns (item i goes to column i % columns) inside a vertical scroll, rebuilt whenever the
// adapter's data changes; a tap on an item reports an item click.
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {

    /**
     * The column count is fixed at two here. The library reads it from its XML attributes, and it
     * can use another count in landscape.
     */
    private static final int COLUMNS = 2;

    private final LinearLayout[] mColumns = new LinearLayout[COLUMNS];
    private final List<View> mItemViews = new ArrayList<View>();
    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public MultiColumnListView(Context context) {
        this(context, null);
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < COLUMNS; i++) {
            mColumns[i] = new LinearLayout(context);
            mColumns[i].setOrientation(LinearLayout.VERTICAL);
            row.addView(mColumns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mItemViews.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    private void rebuild() {
        for (LinearLayout column : mColumns) {
            column.removeAllViews();
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Every item's view is built and kept at once on each rebuild, unlike the library's list,
        // which creates views only for visible rows and recycles them.
        for (int i = 0; i < count; i++) {
            LinearLayout column = mColumns[i % COLUMNS];
            View convertView = i < mItemViews.size() ? mItemViews.get(i) : null;
            View view = mAdapter.getView(i, convertView, column);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            final int position = i;
            // This click listener replaces any that the adapter's getView set on the item view.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position, mAdapter.getItemId(position));
                }
            });
            column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (i < mItemViews.size()) {
                mItemViews.set(i, view);
            } else {
                mItemViews.add(view);
            }
        }
        while (mItemViews.size() > count) {
            mItemViews.remove(mItemViews.size() - 1);
        }
    }
}
