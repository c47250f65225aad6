/*
 * Base reader that fetches JSON for a URL suffix through PostRequestHelper using GET. It wraps
 * each successful reply in a ReaderJsonEvent with Status_OK and forwards it to the current
 * InfoReaderListener. Every reader shares one static Volley queue, built on first use with
 * SslHttpStack and the application context. cancel drops every request tagged TAG_REQUEST on that
 * queue, including those queued by other readers.
 */
package com.tordevan.base.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.telneren.volleydemo.ssl.SslHttpStack;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.LoadingDataView;

import org.json.JSONObject;

public class PageInfoReader {
	static final String TAG_REQUEST = "REQUEST";
	
	/**
	 * Non-static inner class, so each event is created through a reader instance, as
	 * ResponseOfReaderListener does.
	 */
	public class ReaderJsonEvent extends ReaderEvent {
		public JSONObject mResponse;
	} //public class ReaderJsonEvent extends ReaderEvent {

	class ResponseOfReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			ReaderJsonEvent event = new ReaderJsonEvent();
			event.mStatus = ReaderEvent.Status.Status_OK;
			event.mResponse = response;
			// mListener is read when the reply arrives, so calling setListener after loadInfo
			// changes who receives the event.
			if (null != mListener) {
				mListener.notify(event);
			} //if (null != mListener)
        } //public void onResponse(JSONObject response) {
    } //class ResponseOfReaderListener implements Response.Listener<JSONObject> {

	protected static RequestQueue mRequestQueue = null;

	protected InfoReaderListener mListener = null;
	protected RequestQueue mVolleyQueue;
	protected String mRequestedUrl = null;
	/**
	 * Passed to PostRequestHelper on each load; defaults to true.
	 */
	private boolean mIsForcedRefresh = true;
	/**
	 * Passed to PostRequestHelper as the save time; 0 until setSaveTime is called.
	 */
	private int mSaveTime = 0;
	private VolleyResponseErrorListener mErrorListener = null;
	private JSONObject mJsonParams = null;

	public PageInfoReader(Context context, InfoReaderListener listener) {
		setListener(listener);
		mVolleyQueue = createRequestQueue(context);
		Debuger.printfLog("---------- new a page info reader ----------");
	}
	
	/**
	 * Uses the application context from GlobalInfo rather than the passed context, and reuses the
	 * first queue for every later call.
	 */
	public static RequestQueue createRequestQueue(Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(GlobalInfo.getInstance().getApplicationContext(), new SslHttpStack(false));
		}
		return mRequestQueue;
	}

	public void cancel() {
		mVolleyQueue.cancelAll(TAG_REQUEST);
	} //public void cancel() {
	
	public void setIsForcedRefresh(boolean isForcedRefresh) {
		mIsForcedRefresh = isForcedRefresh;
	} //public void setIsForcedRefresh(boolean isForcedRefresh)
	
	public void setSaveTime(int saveTime) {
    	mSaveTime = saveTime;
    } //public void setSaveTime(int saveTime) {
	
	public int loadInfo(String urlSuffix, Context context, LoadingDataView loadingDataView) {
		int ret = 0;
		String fullRequestUrl = GlobalInfo.getInstance().getDomain() + urlSuffix;
		mRequestedUrl = fullRequestUrl;
		do {
			// Built once on the first load and reused for later loads unless setErrorListener
			// replaces it.
			if (null == mErrorListener) {
				mErrorListener = new VolleyResponseErrorListener(context);
			}
			// The suffix, not the full URL, is passed here; fullRequestUrl is only recorded for
			// getRequestUrl.
			PostRequestHelper.postJsonInfo(Request.Method.GET, urlSuffix, new ResponseOfReaderListener(), mJsonParams, mErrorListener, true, mIsForcedRefresh, mSaveTime, loadingDataView);
			ret = 0;
			break;
		} while (false);
		return ret;
	} //public int loadInfo(String urlSuffix, Context context, LoadingDataView loadingDataView) {
	
	public void setErrorListener(VolleyResponseErrorListener errorListener) {
		mErrorListener = errorListener;
	} //public void setErrorListener(VolleyResponseErrorListener errorListener) {
	
	public void setJsonParams(JSONObject jsonParam) {
		mJsonParams = jsonParam;
	} //public void setJsonParams(JSONObject jsonParam) {
	
	public void setListener(InfoReaderListener listener) {
		mListener = listener;
	} //public void setListener(InfoReaderListener listener) {
	
	public RequestQueue geVolleyQueue() {
		return mVolleyQueue;
	} //public RequestQueue geVolleyQueue() {

    /**
     * Returns the full URL built by the last loadInfo call, or null before the first load.
     */
    public String getRequestUrl() {
    	return mRequestedUrl;
    } //public String getRequestUrl() {
} //public class PageInfoReader {
