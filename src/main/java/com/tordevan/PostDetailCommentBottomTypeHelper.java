package com.tordevan;

import android.content.Context;
import android.view.View;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

/** The fixed row closing the pinned comments, before the list of all comments. */
public class PostDetailCommentBottomTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	public PostDetailCommentBottomTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		// The row only shows its fixed text.
	}
}
