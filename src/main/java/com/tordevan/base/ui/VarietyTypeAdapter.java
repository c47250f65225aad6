package com.tordevan.base.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

import java.util.List;

/**
 * List/grid adapter over items of several kinds. Each ItemViewData names the helper that builds
 * and fills its view; the helper's position in the ItemViewTypeHelperManager is the view type.
 */
public class VarietyTypeAdapter extends BaseAdapter {

	protected Context mContext = null;
	protected ItemViewTypeHelperManager mTypeHelperManager = null;
	protected List<ItemViewData> mListData = null;

	public VarietyTypeAdapter(Context context, ItemViewTypeHelperManager typeHelperManager,
			List<ItemViewData> listData) {
		mContext = context;
		mTypeHelperManager = typeHelperManager;
		mListData = listData;
	}

	public List<ItemViewData> getListData() {
		return mListData;
	}

	/**
	 * Replaces the list (the adapter keeps the caller's list) and refreshes the view.
	 */
	public void setListData(List<ItemViewData> listData) {
		mListData = listData;
		notifyDataSetChanged();
	}

	/**
	 * Appends a page of items and refreshes the view.
	 */
	public void addListData(List<ItemViewData> listData) {
		mListData.addAll(listData);
		notifyDataSetChanged();
	}

	public ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		return mTypeHelperManager;
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// A ListView needs at least one type, even before any helper is added.
		return Math.max(1, mTypeHelperManager.getTypesCount());
	}

	@Override
	public int getItemViewType(int position) {
		ItemViewData itemData = mListData.get(position);
		return mTypeHelperManager.getViewType(itemData.getItemViewType());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewData itemData = mListData.get(position);
		ItemViewTypeHelper helper = itemData.getItemViewType();

		View view = convertView;
		if (view == null) {
			view = helper.createItemView();
		}
		helper.updateData(this, view, itemData, position);
		return view;
	}
}
