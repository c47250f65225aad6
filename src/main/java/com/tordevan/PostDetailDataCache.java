/*
 * Keeps the single request of the post detail page, whose URL is "/beauty/post/" plus the post id;
 * post 42, for example, reads "/beauty/post/42". setPostId may come before or after initUpdaters.
 * Before, the id is stored and used when the updater is built; after, the live updater's URL is
 * changed.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

/**
 * Shared cache of the post detail page; its one updater reads "/beauty/post/{postId}" and hands
 * the reply to PostDetailFragment.PostDetailReaderListener.
 */
public class PostDetailDataCache extends DataCache {
	private static PostDetailDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	/**
	 * 0 until setPostId is called.
	 */
	private int mPostId = 0;

	private PostDetailDataCache() {
	}

	public static PostDetailDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new PostDetailDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// A fragment must be set on the cache first. The parser reports failures through a
		// VolleyResponseErrorListener on that fragment's activity.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		PostDetailFragment.PostDetailReaderListener listener = new PostDetailFragment.PostDetailReaderListener(reader, parser);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(mUpdater);
		return 0;
	}

	public void setPostId(int postId) {
		mPostId = postId;
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getPostId() {
		return mPostId;
	}

	private String getUrlParam() {
		return "/beauty/post/" + mPostId;
	}
}
