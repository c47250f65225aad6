/*
 * Variant of PageInfoReader that sends the HTTP method and JSON body given at construction through
 * ExtraHeaderJsonRequest on the shared queue, instead of going through PostRequestHelper. Each
 * load builds a new error listener, and the loading view is shown before the request is queued.
 */
package com.tordevan.base.network;

import android.content.Context;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.LoadingDataView;

import org.json.JSONObject;

public class InfoReaderWithExtraHeader extends PageInfoReader {
	protected int mMethod;
	protected JSONObject mPostJsonObject = null;

	InfoReaderWithExtraHeader(Context context, InfoReaderListener listener,
			int method, JSONObject postJsonObject) {
		super(context, listener);
		mMethod = method;
		mPostJsonObject = postJsonObject;
	}

	@Override
	public int loadInfo(String pageParam, Context context, LoadingDataView loadingDataView) {
		int ret = 0;
		// The suffix is appended with no separator, so it must supply any "/" the domain lacks.
		String fullRequestUrl = GlobalInfo.getInstance().getDomain() + pageParam;
		mRequestedUrl = fullRequestUrl;
		ExtraHeaderJsonRequest jsonRequest = null;
		do {
			try {
				// A fresh error listener is built for every call; a listener given through
				// setErrorListener is not passed to this request.
				VolleyResponseErrorListener errorListener = new VolleyResponseErrorListener(
						context);
				if (null != loadingDataView) {
					errorListener.setLoadingDataView(loadingDataView);
				} // if (null != loadingDataView) {
				jsonRequest = new ExtraHeaderJsonRequest(mMethod,
						fullRequestUrl, mPostJsonObject,
						new ResponseOfReaderListener(), errorListener);
				if (null != loadingDataView) {
					jsonRequest.setLoadingDataView(loadingDataView);
				} // if (null != loadingDataView) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The tag lets PageInfoReader.cancel() remove this request from the queue.
			jsonRequest.setTag(PageInfoReader.TAG_REQUEST);
			if (null != loadingDataView) {
				loadingDataView.show();
			} // if (null != loadingDataView) {
			mVolleyQueue.add(jsonRequest);
			ret = 0;
			break;
		} while (false);
		return ret;
	}
} // public class InfoReaderWithExtraHeader extends PageInfoReader {
