package com.tordevan;

import android.content.Context;

import com.android.volley.VolleyError;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.InformationBox;

import java.util.Locale;

/**
 * Shared cache behind the favourite products list: one updater,
 * GET my/account/favourites?pageSize=20&page= → data.favourites. A "no data" reply (1404) shows
 * the list's empty text instead of an error.
 */
public class FavouriteDataCache extends DataCache {
	private static final int PAGE_SIZE = 20;
	private static FavouriteDataCache mInstance = null;
	private InfoItemUpdater mUpdater = null;
	private int mPage = 1;

	private FavouriteDataCache() {
	}

	public static FavouriteDataCache getInstance() {
		if (null == mInstance) {
			mInstance = new FavouriteDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		Context context = getFragment().getActivity();
		PageInfoReader reader = new PageInfoReader(context, null);
		BaseCommDataParser parser = new BaseCommDataParser(new NoItemsListener(context,
				context.getString(R.string.favourite_no_item)));
		MyFavouriteProductFragment.FavouriteReaderListener listener = new MyFavouriteProductFragment.FavouriteReaderListener(reader, parser);
		mUpdater = new InfoItemUpdater(reader, parser, listener, getUrlParam());
		mMainUpdater = mUpdater;
		appendUpdater(mUpdater);
		return 0;
	}

	public void setPage(int page) {
		mPage = page;
		if (null != mUpdater) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getPage() {
		return mPage;
	}

	public String getUrlParam() {
		return String.format(Locale.US, "my/account/favourites?pageSize=%d&page=%d", PAGE_SIZE, mPage);
	}

	/**
	 * Error listener of list screens: a reply meaning "no data" (1404) shows the given text as a
	 * toast; any other error is reported as usual.
	 */
	public static class NoItemsListener extends VolleyResponseErrorListener {
		private Context mContext;
		private String mText;

		public NoItemsListener(Context context, String text) {
			super(context);
			mContext = context;
			mText = text;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (1404 == mErrorCode) {
				InformationBox.getInstance().Toast(mContext, mText);
			} else {
				super.onErrorResponse(error);
			}
		}
	}
}
