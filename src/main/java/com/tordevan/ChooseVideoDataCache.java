package com.tordevan;

import com.tordevan.base.network.DataCache;

/**
 * Holds what ChooseVideoFragment opens: the third-party video page URL and whether the page offers
 * the "choose this video" button. The page is read by the fragment's WebView, so there is no
 * server updater.
 */
public class ChooseVideoDataCache extends DataCache {
	private static ChooseVideoDataCache mInstance = null;
	private String mUrl = null;
	private boolean mShowSelect = false;

	private ChooseVideoDataCache() {
	}

	public static ChooseVideoDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new ChooseVideoDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		return 0;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public boolean isShowSelect() {
		return mShowSelect;
	}

	public void setShowSelect(boolean showSelect) {
		mShowSelect = showSelect;
	}
}
