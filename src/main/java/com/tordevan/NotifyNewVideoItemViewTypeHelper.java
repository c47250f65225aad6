package com.tordevan;

import android.content.Context;

/**
 * A NEW_VIDEO notification: who posted, when, the video's title; a tap opens the video. The row
 * shows the same fields as a LIKE / FOLLOW / AT one, in its own layout.
 */
public class NotifyNewVideoItemViewTypeHelper extends NotifyPraiseOrFollowItemViewTypeHelper {
	public NotifyNewVideoItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}
}
