/*
 * Renders the cart's summary bar from a SummaryBlockInfo, which holds a list of activity texts and
 * a free-postage flag. updateData clears the activity container, inflates one
 * shoppingcart_summary_item row per text, and shows the free-postage label only when the flag is
 * set.
 */
package com.tordevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <该合计条的视图处理ViewTypeHelper类>
 * 
 */
public class ShoppingcartSummaryBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{

	public static class SummaryBlockInfo extends ItemViewTypeHelperManager.ItemViewData
	{
		public List<String> mActivities = new ArrayList<String>();
		public boolean mIsPostageFree;
	}

	// 构造
	public ShoppingcartSummaryBlockViewTypeHelper(Context context, int nLayoutResourceId)
	{
		super(context, nLayoutResourceId);
	}

	// 创建View
	@Override
	public View createItemView()
	{
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mPostageFree = (TextView) view.findViewById(R.id.tv_postageText);
		viewHolder.mLayoutForActivites = (ViewGroup) view.findViewById(R.id.layout_activities);
		view.setTag(viewHolder);
		return view;
	}

	// 更新数据
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData item_data, int nPosition)
	{
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		SummaryBlockInfo infoData = (SummaryBlockInfo) item_data;

		// Recycled views keep their earlier rows, so clearing first stops rows piling up on each
		// bind; an empty mActivities leaves the container empty.
		viewHolder.mLayoutForActivites.removeAllViews();

		for (int i = 0; i < infoData.mActivities.size(); i++)
		{
			addActivityView(viewHolder.mLayoutForActivites, infoData.mActivities.get(i));
		}

		if (infoData.mIsPostageFree)
		{
			viewHolder.mPostageFree.setVisibility(View.VISIBLE);
			String text = mContext.getString(R.string.shoppingcart_postage_free);
			viewHolder.mPostageFree.setText(text);
		}
		else
		{
			// GONE rather than INVISIBLE, so the hidden label takes no space.
			viewHolder.mPostageFree.setVisibility(View.GONE);
		}
	}

	private class ViewHolder
	{
		public TextView mPostageFree;
		public ViewGroup mLayoutForActivites;

	}

	/**
	 * Inflates with no parent, so the XML root's layout params are not applied; the return value
	 * is always 0 and its caller ignores it.
	 */
	private int addActivityView(ViewGroup layout_activities, String strActivity)
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.shoppingcart_summary_item, null, false);
		TextView het_name = (TextView) layout.findViewById(R.id.tv_text);
		het_name.setText(strActivity);
		layout_activities.addView(layout);
		return 0;
	}

}
