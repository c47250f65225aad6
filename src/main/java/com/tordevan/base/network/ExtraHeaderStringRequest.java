/*
 * Volley calls getHeaders for each request. The override starts from StringRequest's headers and
 * adds those of the ExtraHeaderInfo given to setExtraHeaderInfo, so that info must be set before
 * the request is sent.
 */
package com.tordevan.base.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET string request carrying the same extra headers (cookie, device info, signature) as
 * ExtraHeaderJsonRequest.
 */
public class ExtraHeaderStringRequest extends StringRequest {
	private ExtraHeaderJsonRequest.ExtraHeaderInfo mExtraHeaderInfo = null;

	public ExtraHeaderStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	public void setExtraHeaderInfo(ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo) {
		mExtraHeaderInfo = extraHeaderInfo;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> ret = super.getHeaders();
		// Volley's base getHeaders returns an empty immutable map, so an empty result is replaced
		// by a HashMap that appendHeaders can write into.
		if (ret.isEmpty()) {
			ret = new HashMap<String, String>();
		}
		if (null != mExtraHeaderInfo) {
			mExtraHeaderInfo.appendHeaders(ret);
		}
		return ret;
	}
} //public class ExtraHeaderStringRequest extends StringRequest {
