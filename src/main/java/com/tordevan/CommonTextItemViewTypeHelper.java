package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * A row showing one line of text (country lists and the like), in the layout's country_text view.
 */
public class CommonTextItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public CommonTextItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		view.setTag(view.findViewById(R.id.country_text));
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		TextView text = (TextView) view.getTag();
		text.setText(((TextItem) itemData).mText);
	}

	public static class TextItem extends ItemViewTypeHelperManager.ItemViewData {
		public String mText;
	}
}
