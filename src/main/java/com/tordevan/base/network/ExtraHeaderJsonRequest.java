/*
 * Extends Volley's JSON request: it adds caller-supplied headers to outgoing requests, caches
 * successful replies, and hides loading UI when a reply is delivered. parseNetworkResponse decodes
 * the body as UTF-8 JSON and stores it in ACache under the origin URL only when apiCode is 1200.
 * For every reply it parses, it passes the response headers to CookieHelper and dismisses the
 * InformationBox loading dialog. Any failure along that path becomes a ParseError, so nothing is
 * cached. getHeaders merges the ExtraHeaderInfo entries over the base headers.
 */
package com.tordevan.base.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordevan.CookieHelper;
import com.tordevan.base.ACache;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.LoadingDataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ExtraHeaderJsonRequest extends JsonObjectRequest {
	private LoadingDataView mLoadingDataView;
	/**
	 * Defaults to 300 (60 * 5); 0 stores the reply through the ACache put overload that takes no
	 * time argument.
	 */
	private int mSaveTime = 60 * 5;
	private ExtraHeaderInfo mExtraHeaderInfo = null;

	public ExtraHeaderJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	} // public ExtraHeaderJsonRequest(int method, String url, ...)
	
	public void setLoadingDataView(LoadingDataView loadingDataView) {
		mLoadingDataView = loadingDataView;
	} //public void setLoadingDataView(LoadingDataView loadingDataView)

	public void setSaveTime(int saveTime) {
		mSaveTime = saveTime;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> ret = null;
		do {
			try {
				HttpContext httpcontext = new BasicHttpContext();
				String cookieSet = response.headers.get("Set-Cookie");
				String jsonString = new String(response.data, "UTF-8");
				JSONObject jsonRet = new JSONObject(jsonString);
				Header[] rawHeads = toRawHeaders(response.headers);
				// getInt throws if "apiCode" is missing, which turns the whole reply into a
				// ParseError.
				if (jsonRet.getInt("apiCode") == 1200) {
					String originUrl = this.getOriginUrl();
					if (mSaveTime == 0) {
						ACache.get().put(originUrl, jsonRet);
					} else {
						ACache.get().put(originUrl, jsonRet, mSaveTime);
					} //if (mSaveTime == 0)
				} //if (jsonRet.getInt("apiCode") == 1200)
				// Runs for every parsed reply, including ones whose apiCode is not 1200, so
				// cookies are updated from failed calls too.
				CookieHelper.getInstance().extractHeaderInfo(rawHeads);
				InformationBox.getInstance().dismissLoadingDialog();
				// parseCacheHeaders builds Volley's own cache entry from the HTTP headers,
				// separate from the ACache copy above.
				ret = Response.success(jsonRet, HttpHeaderParser.parseCacheHeaders(response));
				break;
			} catch (Exception e) {
				ret = Response.error(new ParseError(e));
			} //catch (Exception e)
		} while (false);
		return ret;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		if (mLoadingDataView != null) {
			// Volley calls deliverResponse only for successful results, so on errors the view is
			// hidden, if at all, by the error listener.
			mLoadingDataView.hide();
		} // if (mLoadingDataView != null) {
		super.deliverResponse(response);
	}

	// Volley 1.0.19's NetworkResponse has no rawHeaders, only the header map, where SslHttpStack
	// joins the values of a repeated header (several Set-Cookie lines) by "\n"
	private static Header[] toRawHeaders(Map<String, String> headers) {
		List<Header> rawHeads = new ArrayList<Header>();
		for (Map.Entry<String, String> head : headers.entrySet()) {
			// Example: a "Set-Cookie" value of "a=1\nb=2" becomes two BasicHeaders named
			// "Set-Cookie", one per cookie.
			for (String value : head.getValue().split("\n")) {
				rawHeads.add(new BasicHeader(head.getKey(), value));
			}
		}
		return rawHeads.toArray(new Header[rawHeads.size()]);
	}

	public void setExtraHeaderInfo(ExtraHeaderInfo extraHeaderInfo) {
		mExtraHeaderInfo = extraHeaderInfo;
	} // public void setExtraHeaderInfo(ExtraHeaderInfo extraHeaderInfo)

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> ret = super.getHeaders();
		do {
			// An empty map from the base request is replaced with a HashMap so the put calls in
			// appendHeaders have a writable map; a non-empty base map is written to directly.
			if (ret.isEmpty()) {
				ret = new HashMap<String, String>();
			} // if (ret.isEmpty()) {
			if (null != mExtraHeaderInfo) {
				mExtraHeaderInfo.appendHeaders(ret);
			} // if (null != mExtraHeaderInfo) {
			break;
		} while (false);
		return ret;
	} // public Map<String, String> getHeaders() throws AuthFailureError

	public static class ExtraHeaderInfo {
		private Map<String, String> mExtraHeaderMap = null;

		/**
		 * Returns the live map, so later changes to it also affect the headers of any request this
		 * object is attached to.
		 */
		public Map<String, String> addExtraHeader(String key, String value) {
			if (null == mExtraHeaderMap) {
				mExtraHeaderMap = new HashMap<String, String>();
			} // if (null == mExtraHeaderMap) {
			mExtraHeaderMap.put(key, value);
			return mExtraHeaderMap;
		} // public Map<String, String> addExtraHeader(String key, String value)

		/**
		 * Extra entries overwrite base headers with the same key; the result is always 0.
		 */
		public int appendHeaders(Map<String, String> originHeaderMap) {
			int ret = 0;
			do {
				if (null != mExtraHeaderMap) {
					Set<String> keys = mExtraHeaderMap.keySet();
					if (null != keys) {
						Iterator<String> iter = keys.iterator();
						while (iter.hasNext()) {
							Object key = iter.next();
							String value = mExtraHeaderMap.get(key);
							originHeaderMap.put((String) key, value);
						} // while (iter.hasNext())
					} // if (null != keys) {
				} // if (null != mExtraHeaderMap) {
				ret = 0;
				break;
			} while (false);
			return ret;
		} // public int appendHeaders(Map<String, String> originHeaderMap)
	} // public static class ExtraHeaderInfo {
} // public class ExtraHeaderJsonRequest extends JsonObjectRequest {
