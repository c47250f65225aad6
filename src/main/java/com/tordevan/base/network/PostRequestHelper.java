/*
 * Builds Volley requests to the app's server and queues them, each carrying the cookie, device
 * headers and a request signature. postStringInfo sends a string request, while every postJsonInfo
 * overload fills in defaults and ends in the ten-argument form, which may answer from ACache
 * before, or instead of, going to the network. Both paths strip leading slashes from the API path,
 * prefix a domain, and pass the stripped path to appendDeviceInfo for signing.
 */
package com.tordevan.base.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.tordevan.CookieHelper;
import com.tordevan.NewVersionDetecter;
import com.tordevan.TimeSychronizeHelper;
import com.tordevan.base.ACache;
import com.tordevan.base.ApiSignChecker;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.LoadingDataView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PostRequestHelper {

	/**
	 * Uses GlobalInfo's domain with no cache lookup, no loading view and Volley's default retry
	 * policy; a null errorListener is replaced so failures still reach the user.
	 */
	public static void postStringInfo(String strUrlApi,
			Response.Listener<String> listener, VolleyResponseErrorListener errorListener)
		{
		Context cont = GlobalInfo.getInstance().getContext();
		RequestQueue mQueue = PageInfoReader.createRequestQueue(cont);

		strUrlApi = removeBackslash(strUrlApi);
		// Joined with no separator, so the domain must end in '/': "/user/info" becomes
		// "user/info" first.
		String strUrl = GlobalInfo.getInstance().getDomain() + strUrlApi;

		if (null == errorListener)
			errorListener = new VolleyResponseErrorListener(cont);

		ExtraHeaderStringRequest request = new ExtraHeaderStringRequest(strUrl, listener, errorListener);

		ExtraHeaderJsonRequest.ExtraHeaderInfo extraInfoInfo = new ExtraHeaderJsonRequest.ExtraHeaderInfo();
		String cookie = CookieHelper.getInstance().getCookieString();
		if (cookie != null) {
			Debuger.printfLog("============== post cookie ===============");

			extraInfoInfo.addExtraHeader("Cookie", cookie);
		}

		Debuger.printfLog(strUrl);

		appendDeviceInfo(extraInfoInfo, strUrlApi);
		request.setExtraHeaderInfo(extraInfoInfo);

		mQueue.add(request);
	}

	/**
	 * Strips every leading slash or backslash. The path needs some other character, because an
	 * empty or all-slash string makes charAt(0) throw.
	 */
	private static String removeBackslash(String strUrlApi){
		while (strUrlApi.charAt(0) == '\\' || strUrlApi.charAt(0) == '/') {
			strUrlApi = strUrlApi.substring(1);
		}
		return strUrlApi;
	}

	/*
	 * 最底层的接口
	 * */
	public static int postJsonInfo(int method, String strDomain, String strUrlApi,
			Response.Listener<JSONObject> listener, JSONObject params,
			VolleyResponseErrorListener errorListener, boolean isRetry, boolean isForcedRefresh,
			int cacheTime, LoadingDataView loadingDataView) {
		// Core of all postJsonInfo overloads. It returns 0 on every path, cache hits and caught
		// exceptions included, so callers learn the outcome only through the listeners.
		Context cont = GlobalInfo.getInstance().getContext();
		RequestQueue mQueue = PageInfoReader.createRequestQueue(cont);

		strUrlApi = removeBackslash(strUrlApi);
		String strUrl = strDomain + strUrlApi;

		try {
			if (null == errorListener)
				errorListener = new VolleyResponseErrorListener(cont);
			ExtraHeaderJsonRequest request = new ExtraHeaderJsonRequest(method, strUrl, params, listener, errorListener);

			// Zero keeps the request's default save time; only this method and the savetime
			// overload can pass another value.
			if(cacheTime != 0)
				request.setSaveTime(cacheTime);

			if(null != loadingDataView){
				((VolleyResponseErrorListener)errorListener).setLoadingDataView(loadingDataView);
				request.setLoadingDataView(loadingDataView);
			}

			// The cache lookup, keyed by the full URL, runs only when refresh isn't forced. A hit
			// is handed to the listener at once on the calling thread. If ACache reports it
			// unexpired the method stops; otherwise the request still goes out and the listener
			// fires a second time with fresh data. Since this check comes before show(), an
			// unexpired hit never shows the loading view.
			if(!isForcedRefresh){
				ACache mCache = ACache.get();
				JSONObject jsObject = mCache.getAsJSONObject(strUrl);
				if(jsObject!=null && listener != null ){
					listener.onResponse(jsObject);
					if(!mCache.isExpired())
						return 0;
				}
			}

			// With isRetry, Volley allows two retries and the 1.0 multiplier doubles the timeout
			// each time, so the attempts wait 50, 100 and 200 seconds; without it there is one
			// 50-second attempt.
			ExtraHeaderJsonRequest.ExtraHeaderInfo extraInfoInfo = new ExtraHeaderJsonRequest.ExtraHeaderInfo();
			//超时重连机制
			//第一个参数是超时时间
			//第二个参数是重试次数
			//第三个参数是每一次超时时间增加的系数
			request.setRetryPolicy(new DefaultRetryPolicy(50000, isRetry?2:0, 1.0f));
			String cookie = CookieHelper.getInstance().getCookieString();
			if (cookie != null) {
				Debuger.printfLog("============== post cookie ===============");

				extraInfoInfo.addExtraHeader("Cookie", cookie);
			}

			Debuger.printfLog(strUrl);

			if (null != loadingDataView)
				loadingDataView.show();
			appendDeviceInfo(extraInfoInfo, strUrlApi);
			request.setExtraHeaderInfo(extraInfoInfo);

			mQueue.add(request);
		}
		catch(Exception oe) {
			// Failures while building or queuing are only logged; neither listener hears of them.
			oe.printStackTrace();
		}

		return 0;
	}

	/**
	 * Global domain, retry on, forced refresh, no error listener or loading view.
	 */
	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params){
		postJsonInfo(method, strUrlApi, listener, params, null, null);
		return 0;
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, LoadingDataView loadingDataView){
		postJsonInfo(method, strUrlApi, listener, params, null, loadingDataView);
		return 0;
	}

	public static int postJsonInfo(int method, String strDomain, String strUrlApi,
			Response.Listener<JSONObject> listener, JSONObject params,
			VolleyResponseErrorListener errorListener, boolean isRetry, LoadingDataView loadingDataView){
		return postJsonInfo(method, strDomain, strUrlApi, listener, params, errorListener,
				isRetry, true, 0, loadingDataView);
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, VolleyResponseErrorListener errorListener, LoadingDataView loadingDataView){
		return postJsonInfo(method, GlobalInfo.getInstance().getDomain(), strUrlApi, listener, params, errorListener, true, true, 0, loadingDataView);
	}
	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, VolleyResponseErrorListener errorListener, boolean isRetry, boolean isForcedRefresh, LoadingDataView loadingDataView){
		return postJsonInfo(method, GlobalInfo.getInstance().getDomain(), strUrlApi, listener, params, errorListener, isRetry, isForcedRefresh, 0, loadingDataView);
	}

	/**
	 * These two overloads let a caller permit cache reads without supplying an error listener;
	 * retry stays on.
	 */
	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, boolean isForcedRefresh){
		return postJsonInfo(method, strUrlApi, listener, params, null, true, isForcedRefresh, 0, null);
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, boolean isForcedRefresh, LoadingDataView loadingDataView){
		return postJsonInfo(method, strUrlApi, listener, params, null, true, isForcedRefresh, 0, loadingDataView);
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, VolleyResponseErrorListener errorListener, boolean isRetry, boolean isForcedRefresh, int savetime, LoadingDataView loadingDataView){
		return postJsonInfo(method, GlobalInfo.getInstance().getDomain(), strUrlApi, listener, params, errorListener, isRetry, isForcedRefresh, savetime, loadingDataView);
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, VolleyResponseErrorListener errorListener, boolean isRetry, boolean isForcedRefresh){
		return postJsonInfo(method, GlobalInfo.getInstance().getDomain(), strUrlApi, listener, params, errorListener, isRetry, isForcedRefresh, 0, null);
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, VolleyResponseErrorListener errorListener, boolean isRetry, LoadingDataView loadingDataView){
		return postJsonInfo(method, GlobalInfo.getInstance().getDomain(), strUrlApi, listener, params, errorListener, isRetry, true, 0, loadingDataView);
	}

	public static int postJsonInfo(int method, String strUrlApi, Response.Listener<JSONObject> listener, JSONObject params, VolleyResponseErrorListener errorListener){
		return postJsonInfo(method, strUrlApi, listener, params, errorListener, true, true, 0, null);
	}

	/**
	 * Adds device headers and a Request-Sign hash over the Android ID, the synchronized time and
	 * the path; Request-Time sends the same time value that went into the hash.
	 */
	private static void appendDeviceInfo(ExtraHeaderJsonRequest.ExtraHeaderInfo extraInfoInfo, String strUrlApi){
		extraInfoInfo.addExtraHeader("deviceId", GlobalInfo.getInstance().getAndroidId());
		extraInfoInfo.addExtraHeader("systemInfo", GlobalInfo.getInstance().getSystemInfo());
		extraInfoInfo.addExtraHeader("deviceModel", GlobalInfo.getInstance().getDeviceModel());
		String channel = GlobalInfo.getInstance().getAppMetaData(GlobalInfo.getInstance().getApplicationContext(), "UMENG_CHANNEL");
		extraInfoInfo.addExtraHeader("channel_refer", channel);

		// A failed version lookup only drops appVersion; signing still happens.
		try {
			extraInfoInfo.addExtraHeader("appVersion", NewVersionDetecter.getVersionName().versionName);
		}catch (Exception e){
			e.printStackTrace();
		}

		long time = TimeSychronizeHelper.getInstance().getTime();
		// Callers pass the stripped path, so this restores exactly one leading slash:
		// "//user/info" is signed as "/user/info".
		if (strUrlApi.charAt(0) != '/'){
			strUrlApi = "/" + strUrlApi;
		}
		String strSignature = ApiSignChecker.hash(GlobalInfo.getInstance().getAndroidId(),time, strUrlApi);
		extraInfoInfo.addExtraHeader("Request-Sign", strSignature);
		extraInfoInfo.addExtraHeader("Request-Time", "" + time);
	}

	/**
	 * Appends with '&' if the URL already has '?', else with '?'. Only the value is encoded,
	 * form-style with the platform charset: ("list", "q", "a b") gives "list?q=a+b", and then
	 * adding ("p", "2") gives "list?q=a+b&p=2".
	 */
	public static String appendUrlParam(String strResult, String paramName, String paramValue) {
		String stringing = -1 != strResult.indexOf("?") ? "&" : "?";

		return strResult + stringing + paramName + "=" + URLEncoder.encode(paramValue);
	}
}
