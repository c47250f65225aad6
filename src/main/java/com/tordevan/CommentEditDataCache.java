package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Links the comment editor to its static listeners (getFragment). The editor commits through its
 * TargetContentOfReply, so there is nothing to read from the server.
 */
public class CommentEditDataCache extends DataCache {
	private static CommentEditDataCache mInstance = null;

	private CommentEditDataCache() {
	}

	public static CommentEditDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new CommentEditDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}
}
