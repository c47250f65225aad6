/*
 * Groups the InfoItemUpdaters that feed one fragment; subclasses register them in initUpdaters
 * through appendUpdater. initWithFragment links cache and fragment both ways and runs initUpdaters
 * only until it first succeeds. updateUIInfo then runs the updaters in the order they were added,
 * and forceReload sets every parser's status to 1 so the next update fetches again.
 */
package com.tordevan.base.network;

import android.content.Context;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.LoadingDataView;

import java.util.ArrayList;
import java.util.List;

public abstract class DataCache {
	private List<InfoItemUpdater> mUpdaterList = null;
	private BaseFragment mFragment = null;
	private boolean mIsUpdaterInited = false;
	
	protected LoadingDataView mLoadingDataView = null;
	protected InfoItemUpdater mMainUpdater = null;
	
	protected DataCache() {
		mUpdaterList = new ArrayList<InfoItemUpdater>();
	}
	
	public void setFragment(BaseFragment frag) {
		mFragment = frag;
	}
	
	public void setLoadingDataView(LoadingDataView loadingDataView) {
		mLoadingDataView = loadingDataView;
		if (null != mMainUpdater) {
			// Only the main updater is given the view; updaters added through appendUpdater keep
			// whatever view they were built with.
			mMainUpdater.setLoadingDataView(loadingDataView);
		}
	}
	
	public BaseFragment getFragment() {
		return mFragment;
	} //public BaseFragment getFragment()
	
	protected abstract int initUpdaters();

	public int initWithFragment(BaseFragment fragment) {
		int ret = 0;
		setFragment(fragment);
		fragment.setDataCache(this);
		// The flag is set only after initUpdaters returns 0, so a failing call leaves it false and
		// the next initWithFragment runs initUpdaters again.
		if (!mIsUpdaterInited) {
			if (0 != initUpdaters()) {
				ret = 1;
			} else {
				mIsUpdaterInited = true;
			}
		} //if (!mIsUpdaterInited)
		return ret;
	} //public int initWithFragment(BaseFragment fragment)
	
	protected void appendUpdater(InfoItemUpdater updater) {
		mUpdaterList.add(updater);
	} //protected void appendUpdater(InfoItemUpdater updater)
	
	public void updateUIInfo(Context context) {
		for (int i = 0; i < mUpdaterList.size(); ++i) {
			InfoItemUpdater updater = mUpdaterList.get(i);
			updater.updateUIInfo(context);
		} //for (int i = 0; i < mUpdaterList.size(); ++i) {
	}
	
	public void forceReload() {
		for (int i = 0; i < mUpdaterList.size(); ++i) {
			InfoItemUpdater updater = mUpdaterList.get(i);
			DataParser parser = updater.getParser();
			// Status 1 makes InfoItemUpdater.updateUIInfo request the data again instead of
			// handing the current parser to its listener.
			parser.setInfoStatus(1);
		} //for (int i = 0; i < mUpdaterList.size(); ++i)
	}
	
} //public abstract class DataCache {
