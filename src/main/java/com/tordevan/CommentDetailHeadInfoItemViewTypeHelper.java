/*
 * Renders the one text row shown above the comment editor during a reply:
 * CommentDetailFragment.CommentDetailReplyPedestrians.getContent builds a CommentDetailHeadInfo,
 * and this helper writes its content into tv_content.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

/** Shows, above the comment editor, the text of what is being replied to. */
public class CommentDetailHeadInfoItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public static class CommentDetailHeadInfo extends ItemViewTypeHelperManager.ItemViewData {
		public String content = "";
	}

	public CommentDetailHeadInfoItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		TextView content = (TextView) view.findViewById(R.id.tv_content);
		// The cast assumes every row given to this helper is a CommentDetailHeadInfo.
		content.setText(((CommentDetailHeadInfo) itemData).content);
	}
}
