/*
 * Binds one PageInfoReader, DataParser, listener and URL suffix. updateUIInfo either starts a load
 * through the reader, when the parser reports status 1, or hands the existing parser straight to
 * the listener.
 */
package com.tordevan.base.network;

import android.content.Context;

import com.tordevan.base.ui.LoadingDataView;

public class InfoItemUpdater {
	private DataParser mParser = null;
	private InfoReaderListener mListener = null;
	private PageInfoReader mReader = null;
	private String mUrl = null;
	private LoadingDataView mLoadingDataView;
	
    public InfoItemUpdater(PageInfoReader reader, DataParser parser, InfoReaderListener listener, 
    		String urlParams, LoadingDataView loadingDataView) {
    	mReader = reader;
    	mParser = parser;
    	mListener = listener;
    	mUrl = urlParams;
    	mLoadingDataView = loadingDataView;
    } //public InfoItemUpdater(..., LoadingDataView loadingDataView) {
    
    public InfoItemUpdater(PageInfoReader reader, DataParser parser, InfoReaderListener listener, 
    		String urlParams) {
    	this(reader, parser, listener, urlParams, null);
    } //public InfoItemUpdater(..., String urlParams) {
    
    public void setLoadingDataView(LoadingDataView loadingDataView) {
    	mLoadingDataView = loadingDataView;
    }

    public void setListener(InfoReaderListener listener) {
    	mListener = listener;
    }
	
	public int updateUIInfo(Context context) {
		int ret = 0;
		do {
			// status 1: info not loaded yet, so request it
			if (1 == mParser.getInfoStatus()) {
				PageInfoReader reader = mReader;
				// The reader's listener is replaced on each load, so the reply reaches this
				// updater's listener even if the reader was last used elsewhere.
				reader.setListener(mListener);
				// mLoadingDataView may be null; the readers then show no loading view.
				reader.loadInfo(getUrlParams(), context, mLoadingDataView);
			} else {
				// Requires a non-null listener; the two-argument constructor does not supply one
				// by default.
				mListener.updateUIInfo(mParser);
			}
			ret = 0;
			break;
		} while (false);
		return ret;
	} //public int updateUIInfo(Context context)
	
	public void setErrorListener(VolleyResponseErrorListener errorListener) {
		mReader.setErrorListener(errorListener);
	}

	public String getUrlParams() {
		return mUrl;
	}
	
	public void setUrlParams(String urlParams) {
		mUrl = urlParams;
	}

	public DataParser getParser() {
		return mParser;
	}
	
	public PageInfoReader gerReader() {
		return mReader;
	}
	
	public void setIsForcedRefresh(boolean isForcedRefresh) {
		if (null != mReader) {
			// A null reader is ignored; otherwise the flag is passed on to the reader's next load.
			mReader.setIsForcedRefresh(isForcedRefresh);
		} //if (null != mReader)
	}
	
	
} //public class InfoItemUpdater {
