package com.tordevan;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/** A NEW_VIDEO notification: who posted, when, the video's title; a tap opens the video. */
public class NotifyNewVideoItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	public NotifyNewVideoItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		NotifyReplyItemViewTypeHelper.NotifyItem item = (NotifyReplyItemViewTypeHelper.NotifyItem) itemData;
		ImageLoaderUtils.loadImage(item.replyUserHeadurl, (ImageView) view.findViewById(R.id.image_avatar), ImageLoaderUtils.initRoundOptions(R.drawable.sd_mrtx));
		((TextView) view.findViewById(R.id.text_reply_name)).setText(item.replyUserName);
		((TextView) view.findViewById(R.id.text_notify_time)).setText(item.timeTemplate);
		((TextView) view.findViewById(R.id.text_notify_content)).setText(item.content);
		TextView title = (TextView) view.findViewById(R.id.text_notify_posts_content);
		title.setText(item.title);
		title.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
		view.setOnClickListener(new NotifyReplyItemViewTypeHelper.NotifyItemClickListener(mContext, item.postType, item.postId, item.commentId));
	}
}
