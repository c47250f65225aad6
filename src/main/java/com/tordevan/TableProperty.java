/*
 * Keeps a set of selectable items, each tied to a root view and a layout id, and switches which
 * ones are marked active. Each TableProperty stores itself as its root view's tag.
 * SwitchPropertysOnClickListener recovers it from the clicked view and hands it to
 * PropertiesManager.setActiveItem. The manager compares items by layout id, activates every match,
 * deactivates the rest and remembers the index of the last match.
 */
package com.tordevan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.tordevan.base.Debuger;

import java.util.ArrayList;
import java.util.List;

public class TableProperty {
    protected int mLayoutId = -1;
    protected View mRootViewOfItem = null;
    protected boolean mIsActive = false;

    public TableProperty(View RootView, int layoutId) {
        mRootViewOfItem = RootView;
        mLayoutId = layoutId;
        // The tag lets SwitchPropertysOnClickListener get this object back from a clicked root
        // view.
        mRootViewOfItem.setTag(this);
    }

    /**
     * Hook for subclasses. setActive calls it before updating mIsActive, so the previous state can
     * still be read.
     */
    public void onActive(boolean active, int index) {
    }

    /**
     * Ticks the cb_item box if the layout has one, then marks every leaf view under the root as
     * selected or not. The root must be a ViewGroup or the cast throws.
     */
    public void setActive(boolean active, int index) {
        CheckBox cb = ((CheckBox) mRootViewOfItem.findViewById(R.id.cb_item));
        if (cb != null) {
            cb.setChecked(active);
        }
        onActive(active, index);
        mIsActive = active;
        setViewChecked((ViewGroup) mRootViewOfItem, active);
    }

    /**
     * Recurses through nested groups and sets selected only on non-group views, so the groups
     * themselves are left as they were.
     */
    private void setViewChecked(ViewGroup rl, boolean isChecked) {
        int n = rl.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = rl.getChildAt(i);
            if (v instanceof ViewGroup) {
                setViewChecked((ViewGroup) v, isChecked);
            } else {
                v.setSelected(isChecked);
            }
        }
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public static class PropertiesManager {
        public List<TableProperty> mItemList = null;
        /**
         * Index of the last item activated by setActiveItem. It is 0 before any call, even when
         * the list is empty.
         */
        private int mActiveProperty = 0;

        public PropertiesManager() {
            mItemList = new ArrayList<TableProperty>();
        }

        public void add(TableProperty item) {
            mItemList.add(item);
        }

        public int getPropertyCount() {
            return mItemList.size();
        }

        public int getActiveIndex() {
            return mActiveProperty;
        }

        public TableProperty getProperty(int index) {
            // An out-of-range index returns null instead of throwing.
            return (index < getPropertyCount() && index >= 0) ? mItemList.get(index) : null;
        }

        /**
         * Matching is by layout id, not identity. If two items share an id, both become active and
         * mActiveProperty ends on the later one. A null item changes nothing.
         */
        public void setActiveItem(TableProperty item) {
            if (item != null) {
                for (int i = 0; i < mItemList.size(); i++) {
                    TableProperty cur = mItemList.get(i);
                    if (cur.mLayoutId == item.mLayoutId) {
                        cur.setActive(true, i);
                        mActiveProperty = i;
                    } else {
                        cur.setActive(false, i);
                    }
                }
                Debuger.printfLog(String.format("switch to: %d...", mActiveProperty));
            }
        }

        /**
         * Returns the first item with the given layout id, or null if none matches.
         */
        public TableProperty getPropertyByLayoutId(int layoutId) {
            TableProperty ret = null;
            int n = getPropertyCount();
            for (int i = 0; i < n; i++) {
                TableProperty item = getProperty(i);
                if (item.getLayoutId() == layoutId) {
                    ret = item;
                    break;
                }
            }
            return ret;
        }
    }

    public static class SwitchPropertysOnClickListener implements View.OnClickListener {
        private PropertiesManager mPropertyManager = null;

        public SwitchPropertysOnClickListener(PropertiesManager manager) {
            mPropertyManager = manager;
        }

        @Override
        public void onClick(View v) {
            TableProperty item = (TableProperty) v.getTag();
            mPropertyManager.setActiveItem(item);
        }
    }
}
