/*
 * Parses a JSON reply envelope whose "apiCode" is 1200 on success and which also carries "msg" and
 * "data". parse(ReaderEvent) takes the reply out of a PageInfoReader.ReaderJsonEvent, hands it to
 * parse(JSONObject), and maps that result to 0 on success, 2 when intercepted, or 1 for other
 * failures. On those other failures it also pushes the code and message to the error listener. A
 * single static interceptor, shared by every instance, gets the chance to claim each failed reply.
 */
package com.tordevan.base.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.Debuger;

import org.json.JSONObject;

public class BaseCommDataParser extends DataParser {
	//INFO: the constant below must be equal to the "intercepted" return value of method "parse(JSONObject)"
	private static final int RET_INTERCEPT_ = 0x5B7F;
	public interface ResponseIntercept {
		int onReponse(BaseCommDataParser parser_);
	} //public interface ResponseIntercept {
	/**
	 * Static, so one interceptor set through setIntercepter serves every parser instance and every
	 * request.
	 */
	private static ResponseIntercept mIntercepter = null;
	
	/**
	 * Starts at the success code, so isSuccessed() is true until a reply with another apiCode is
	 * parsed.
	 */
	public int mErrorCode = 1200;
	private String mMessage = null;
	public JSONObject mJsonData = null;
	private ParserErrorListener mErrorProcessor = null;
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public boolean isSuccessed() {
		return (mErrorCode == 1200);
	}
	
	public BaseCommDataParser() {
		//nothing to do
	}
	
	public BaseCommDataParser(ParserErrorListener errorProcessor) {
		mErrorProcessor = errorProcessor;
	}
	
	@Override
	public int parse(ReaderEvent event) {
		int ret = 1;
		PageInfoReader.ReaderJsonEvent jsonEvent = (PageInfoReader.ReaderJsonEvent)event;
		JSONObject jsonData = jsonEvent.mResponse;
		do {
			try {
				ret = parse(jsonData);
				if (0 == ret) {
					// Re-reads the same "data" object that parse(JSONObject) already stored; on
					// success it is known to exist.
					mJsonData = jsonData.getJSONObject("data");
					break;
				} else if (RET_INTERCEPT_ == ret) {
					ret = 2;
					break;
				} else { //mErrorCode != 1200
					ret = 1;
					if (null != mErrorProcessor) {
						// The listener first receives code and message through setErrorCode, then
						// onErrorResponse with a VolleyError built from the message.
						onErrorResponse(mMessage);
					} //if (null != mErrorProcessor) {
					break;
				} //if (0 == ret) {
			} catch (Exception e) {
				ret = 0;
				Debuger.printfError(e.getMessage(), e);
				break;
			} //catch (Exception e)
		} while (false);
		return ret;
	}
	
	public static void setIntercepter(ResponseIntercept intercepter) {
		mIntercepter = intercepter;
	}
	
	//return value: non-zero means the response has been intercepted
	public int intercept() {
		int ret = 0;
		if (null == mIntercepter) {
			ret = 0;
		} else {
			// A non-zero result here makes parse(JSONObject) return RET_INTERCEPT_ instead of 2.
			ret = mIntercepter.onReponse(this);
		}
		return ret;
	}
	
	private void onErrorResponse(String message) {
		VolleyError error = new VolleyError(message);
		mErrorProcessor.setErrorCode(mErrorCode, mMessage);
		mErrorProcessor.onErrorResponse(error);
	}
	
	public void setErrorProcessor(ParserErrorListener errorProcessor) {
		mErrorProcessor = errorProcessor;
	}
	
	public JSONObject getJsonData() {
		return mJsonData;
	}
	
	//return value: 0 is ok, RET_INTERCEPT_ means intercepted, others mean error
	public int parse(JSONObject jsonData) {
		int ret = 1;
		try {
			do {
				mErrorCode = jsonData.getInt("apiCode");
				// On success "data" must be an object, or getJSONObject throws and the method
				// returns 1; on failure optJSONObject lets it be absent and stores null.
				mJsonData = (mErrorCode == 1200) ? jsonData.getJSONObject("data") : jsonData.optJSONObject("data");
				// "msg" is required in every reply; if it is missing, the exception gives 1, but
				// mErrorCode and mJsonData have already been overwritten.
				mMessage = jsonData.getString("msg");
				if (mErrorCode == 1200) {
					ret = 0;
					break;
				} else { //mErrorCode != 1200
					Debuger.printfError(mMessage);
					// Example: apiCode 401 with an interceptor returning 1 gives RET_INTERCEPT_,
					// while with no interceptor set it gives 2.
					if (intercept() != 0) {
						ret = RET_INTERCEPT_;
					} else {
						ret = 2;
						break;
					}
				} //if (mErrorCode == 1200)
			} while (false);
		} catch (Exception e) {
			ret = 1;
			Debuger.printfError(e.getMessage(), e);
			e.printStackTrace();
		}
		return ret;
	}

	public static abstract class ParserErrorListener implements Response.ErrorListener {
		/**
		 * Holds the last code and message passed in by setErrorCode, which runs just before
		 * onErrorResponse, so subclasses can read them there.
		 */
		protected int mErrorCode = 1200;
		protected String mMessage = null;
		
		public void setErrorCode(int errorCode, String message) {
			mErrorCode = errorCode;
			mMessage = message;
		}
	} //public abstract static class ParserErrorListener implements Response.ErrorListener {

} //public class BaseCommDataParser extends DataParser {
