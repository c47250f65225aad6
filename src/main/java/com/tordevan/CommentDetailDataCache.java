/*
 * Singleton cache behind the show-me detail page: one InfoItemUpdater reads "showme/{commentId}",
 * and its CommentDetailFragment.CommentDetailReaderListener hands the parsed reply to the bound
 * fragment. Callers set the comment id (and, for a jump to one reply, the position id and flag) on
 * the shared instance before the fragment binds and reloads. setCommentId also repoints an already
 * built updater, so a later id change reaches the next load.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Shared cache of the show-me (comment) detail page. Its one updater reads "showme/{commentId}";
 * the position fields ask the page to scroll to one reply.
 */
public class CommentDetailDataCache extends DataCache {
	private static CommentDetailDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private int mCommentId = 0;
	private int mPositionCommentId = 0;
	private boolean mIsNeedPosition = false;

	private CommentDetailDataCache() {
	}

	public static CommentDetailDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new CommentDetailDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// Needs getFragment() to return a fragment attached to an activity when this runs; both
		// the reader and the error listener are built from that activity.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		CommentDetailFragment.CommentDetailReaderListener listener = new CommentDetailFragment.CommentDetailReaderListener(reader, parser);
		// The URL parameter is taken from the current id at build time; setCommentId refreshes it
		// after that.
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(mUpdater);
		return 0;
	}

	public void setCommentId(int commentId) {
		mCommentId = commentId;
		// Before initUpdaters has run there is no updater yet, so only the id is stored and the
		// updater picks it up through getUrlParam() when it is built.
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getCommentId() {
		return mCommentId;
	}

	public void setPositionCommentId(int commentId) {
		mPositionCommentId = commentId;
	}

	public int getPositionCommentId() {
		return mPositionCommentId;
	}

	public void setIsNeedPosition(boolean isNeedPosition) {
		mIsNeedPosition = isNeedPosition;
	}

	public boolean isNeedPosition() {
		return mIsNeedPosition;
	}

	private String getUrlParam() {
		// For example, id 42 gives "showme/42"; left at its default, the id gives "showme/0".
		return "showme/" + mCommentId;
	}
}
