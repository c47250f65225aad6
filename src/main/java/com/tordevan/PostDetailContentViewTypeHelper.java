/*
 * Binds a post's optional title and styled body text to one row layout. createItemView inflates
 * the row through the base class and caches both TextViews in a holder stored as the view's tag;
 * updateData reads that holder back, so it only works on views created here. Each text view is
 * hidden when its value is null or empty.
 */
package com.tordevan;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

public class PostDetailContentViewTypeHelper extends ItemViewTypeHelper {

	public PostDetailContentViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	public static class PostDetailContentInfo extends PostDetailCiteViewTypeHelper.PostDetailInfo{
	    public String TextTitle;
	    public String TextContent;
	    public SpannableStringBuilder style;
	}

	private class ViewHolder {
		public TextView textTitle;
		public TextView textContent;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.textTitle = (TextView) view.findViewById(R.id.textTitle);
		viewHolder.textContent = (TextView) view.findViewById(R.id.textContent);
		view.setTag(viewHolder);

		return view;
	}

	@Override
	public void updateData(View view, ItemViewData itemData, int position) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// The row data must be a PostDetailContentInfo, otherwise the cast throws.
		PostDetailContentInfo dataInfo = (PostDetailContentInfo) itemData;

		if (dataInfo.TextTitle != null && !"".equals(dataInfo.TextTitle)) {
			viewHolder.textTitle.setVisibility(View.VISIBLE);
			viewHolder.textTitle.setText(dataInfo.TextTitle);
		} else {
			viewHolder.textTitle.setVisibility(View.GONE);
		}

		// The body shows the spannable style, not TextContent; TextContent is not read here, and
		// an empty style hides the body view.
		if (dataInfo.style != null && !"".equals(dataInfo.style.toString())) {
			viewHolder.textContent.setVisibility(View.VISIBLE);
			viewHolder.textContent.setText(dataInfo.style);
		} else {
			viewHolder.textContent.setVisibility(View.GONE);
		}
	}
}
