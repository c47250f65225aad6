/*
 * Renders the cart's sample block by nesting cells. updateData formats the title with the allowed
 * count and hands the sample list and that count to one ShoppingcartProbationViewTypeHelper. It
 * then builds one fresh cell per sample from that helper and adds it to the samples layout. The
 * nested helper is created in the constructor and shared by every block this helper binds.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart's sample block: a title with the allowed count and one ShoppingcartProbationViewTypeHelper
 * cell per sample.
 */
public class ShoppingcartSampleBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public static class AvailableSampleData extends ItemViewTypeHelperManager.ItemViewData {
		public int mMaxCount = 0;
		public List<ItemViewTypeHelperManager.ItemViewData> mSampleList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
	}

	private class ViewHolder {
		public TextView mTitle;
		public ViewGroup mLayoutOfSamples;
	}

	/**
	 * Built with the sample-item layout and reused for all cells of all blocks.
	 */
	private ShoppingcartProbationViewTypeHelper mSampleHelper = null;

	public ShoppingcartSampleBlockViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
		mSampleHelper = new ShoppingcartProbationViewTypeHelper(context, R.layout.shoppingcart_available_sample_item);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mTitle = (TextView) view.findViewById(R.id.tv_sampleTitle);
		holder.mLayoutOfSamples = (ViewGroup) view.findViewById(R.id.layout_samples);
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		AvailableSampleData data = (AvailableSampleData) itemData;

		String text = mContext.getString(R.string.area7_shoppingcart_sample_title);
		holder.mTitle.setText(String.format(text, data.mMaxCount));

		mSampleHelper.updateItemData(data.mSampleList, data.mMaxCount);
		// Old cells are removed first, so a reused block does not keep the previous samples; an
		// empty list leaves only the title.
		holder.mLayoutOfSamples.removeAllViews();
		// Cells are never recycled: each update inflates one new view per sample.
		for (int i = 0; i < data.mSampleList.size(); i++) {
			View cell = mSampleHelper.createItemView();
			mSampleHelper.updateData(mBaseAdapter, cell, data.mSampleList.get(i), i);
			holder.mLayoutOfSamples.addView(cell);
		}
	}
}
