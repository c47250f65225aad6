package com.tordevan;

import android.content.Context;
import android.view.View;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

/** The fixed title row above the pinned ("top") comments of a post or video. */
public class PostDetailCommentTitleTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	public PostDetailCommentTitleTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		// The row only shows its fixed title.
	}
}
