/*
 * Builds the request path for one search content type and page, and keeps a single cached instance
 * per content type through the nested factory. initUpdaters registers one InfoItemUpdater whose
 * listener is told the content type, so replies are parsed for that type. The path is built from
 * the fragment's current keyword and this cache's page number. updateUIInfo rebuilds the path
 * before each update, so a new keyword or page only takes effect on the next update.
 */
package com.tordevan;

import android.content.Context;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Cache of one community-search page (content type 0 posts, 1 videos, 2 products, 3 users). The
 * request is built from CompositeSearchContentFragment's keyword and this cache's page number.
 */
public class CompositeSearchDataCache extends DataCache {
	public static final int PAGE_SIZE = 20;
	private int mContentType = 0;
	private int mPageNo = 1;
	private InfoItemUpdater mUpdater = null;

	/** One cache per content type, made on first use. */
	public static class CompositeSearchDataCacheFactory {
		/**
		 * Indexed directly by content type, so a type outside 0..3 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static CompositeSearchDataCache[] mCaches = new CompositeSearchDataCache[4];

		public static DataCache getDataCache(int contentType) {
			if (mCaches[contentType] == null) {
				mCaches[contentType] = new CompositeSearchDataCache(contentType);
			}
			return mCaches[contentType];
		}
	}

	/**
	 * Private, so instances come only from the factory, one per type.
	 */
	private CompositeSearchDataCache(int contentType) {
		mContentType = contentType;
	}

	public int getContentType() {
		return mContentType;
	}

	/**
	 * Does not rebuild the path itself; the new page is used from the next updateUIInfo onward.
	 */
	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
	}

	public int getPageNo() {
		return mPageNo;
	}

	@Override
	protected int initUpdaters() {
		// Uses the activity of the cache's fragment, so the fragment must be set before the
		// updaters are initialised.
		PageInfoReader reader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
		CompositeSearchContentFragment.SearchContentReaderListener listener = new CompositeSearchContentFragment.SearchContentReaderListener(reader, parser, mContentType);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		appendUpdater(mUpdater);
		return 0;
	}

	@Override
	public void updateUIInfo(Context context) {
		// mUpdater stays null until initUpdaters has run; until then only the base update runs.
		if (mUpdater != null) {
			// For example, after setPageNo(2) on type 3 the path becomes
			// beauty/search/user?keyword=...&pageNo=2&pageSize=20.
			mUpdater.setUrlParams(getUrlParam());
		}
		super.updateUIInfo(context);
	}

	@SuppressWarnings("deprecation")
	private String getUrlParam() {
		String keyword = CompositeSearchContentFragment.getKeyWord();
		// A null keyword becomes empty, giving "keyword=&". The one-argument encode uses the
		// platform default charset and turns spaces into "+".
		keyword = (keyword == null) ? "" : URLEncoder.encode(keyword);
		switch (mContentType) {
		case 1:
			return String.format(Locale.US, "beauty/search?keyword=%s&showType=VIDEO&pageNo=%d&pageSize=%d", keyword, mPageNo, PAGE_SIZE);
		case 2:
			// Product search sends "page" rather than "pageNo", and no page size.
			return String.format(Locale.US, "products?keyword=%s&page=%d", keyword, mPageNo);
		case 3:
			return String.format(Locale.US, "beauty/search/user?keyword=%s&pageNo=%d&pageSize=%d", keyword, mPageNo, PAGE_SIZE);
		// Covers type 0 and any other value.
		default:
			return String.format(Locale.US, "beauty/search?keyword=%s&showType=POST&pageNo=%d&pageSize=%d", keyword, mPageNo, PAGE_SIZE);
		}
	}
}
