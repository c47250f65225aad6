/*
 * Keeps one profile cache per process whose request URL carries a user id. initUpdaters creates a
 * single InfoItemUpdater from the current id and registers it, and setUserId keeps that updater's
 * URL in step once it exists.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

/**
 * Profile of the community user shown by UserInfoFragment; setUserId picks the user before the
 * page opens.
 */
public class UserInfoDataCache extends DataCache {
	private static UserInfoDataCache mInstance = null;

	private int mUserId = 0;
	private InfoItemUpdater mUpdater = null;

	public static UserInfoDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new UserInfoDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		PageInfoReader pageInfoReader = new PageInfoReader(getFragment().getActivity(), null);
		BaseCommDataParser dataParser = new BaseCommDataParser();
		UserInfoFragment.UserInfoReaderListener listener = new UserInfoFragment.UserInfoReaderListener(
				pageInfoReader, dataParser);
		// The URL is fixed here from mUserId, so an id set earlier is used; ids set later reach
		// the updater only through setUserId.
		mUpdater = new InfoItemUpdater(pageInfoReader, dataParser, listener, getUrlParam());
		appendUpdater(mUpdater);
		return 0;
	}

	public void setUserId(int userId) {
		mUserId = userId;
		if (mUpdater != null) {
			mUpdater.setUrlParams(getUrlParam());
		}
	}

	public int getUserId() {
		return mUserId;
	}

	/**
	 * E.g. user id 42 gives "beauty/user/info?userId=42"; before any setUserId the id is 0.
	 */
	public String getUrlParam() {
		return "beauty/user/info?userId=" + mUserId;
	}
}
