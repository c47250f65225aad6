package com.tordevan.base.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordevan.base.Debuger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message bridge between a page's JavaScript and the app. When a page has loaded, the bridge puts
 * window.WebViewJavascriptBridge into it:
 * <pre>
 *   WebViewJavascriptBridge.init(function(data, responseCallback) {...});  // messages from send()
 *   WebViewJavascriptBridge.send(data, responseCallback);                  // to the default handler
 *   WebViewJavascriptBridge.callHandler(name, data, responseCallback);     // to registerHandler(name)
 *   WebViewJavascriptBridge.setShareContent(title, desc, pic);             // to WVJBShareCallBack
 * </pre>
 * The page hears of it through the document event "WebViewJavascriptBridgeReady". Handlers run on
 * the UI thread and get the message data as text (an object arrives as its JSON). The share
 * content arrives on the JavaScript thread.
 */
public class WebViewJavascriptBridge {

	private static final String INTERFACE_NAME = "_WebViewJavascriptBridge";

	private static final String BRIDGE_SCRIPT = "(function(){"
			+ "if(window.WebViewJavascriptBridge){return;}"
			+ "var messageHandlers={};var responseCallbacks={};var uniqueId=1;var messageHandler=null;"
			+ "function doSend(message,responseCallback){"
			+ "if(responseCallback){var id='cb_'+(uniqueId++)+'_'+new Date().getTime();"
			+ "responseCallbacks[id]=responseCallback;message.callbackId=id;}"
			+ INTERFACE_NAME + "._handleMessageFromJs(JSON.stringify(message));}"
			+ "function init(handler){messageHandler=handler;}"
			+ "function send(data,responseCallback){doSend({data:data},responseCallback);}"
			+ "function registerHandler(name,handler){messageHandlers[name]=handler;}"
			+ "function callHandler(name,data,responseCallback){doSend({handlerName:name,data:data},responseCallback);}"
			+ "function setShareContent(title,desc,pic){" + INTERFACE_NAME
			+ ".shareContent(title||'',desc||'',pic||'');}"
			+ "function _handleMessageFromJava(messageJSON){var message=JSON.parse(messageJSON);"
			+ "if(message.responseId){var cb=responseCallbacks[message.responseId];"
			+ "if(cb){cb(message.responseData);delete responseCallbacks[message.responseId];}return;}"
			+ "var responseCallback;if(message.callbackId){var callbackId=message.callbackId;"
			+ "responseCallback=function(responseData){doSend({responseId:callbackId,responseData:responseData});};}"
			+ "var handler=message.handlerName?messageHandlers[message.handlerName]:messageHandler;"
			+ "if(handler){handler(message.data,responseCallback);}}"
			+ "window.WebViewJavascriptBridge={init:init,send:send,registerHandler:registerHandler,"
			+ "callHandler:callHandler,setShareContent:setShareContent,_handleMessageFromJava:_handleMessageFromJava};"
			+ "var readyEvent=document.createEvent('Events');readyEvent.initEvent('WebViewJavascriptBridgeReady');"
			+ "document.dispatchEvent(readyEvent);"
			+ "})();";

	private final Activity mActivity;
	private final WebView mWebView;
	private final WVJBHandler mDefaultHandler;
	private final Map<String, WVJBHandler> mMessageHandlers = new HashMap<String, WVJBHandler>();
	private WVJBShareCallBack mShareCallBack = null;

	/** Messages for the page sent before its bridge script is in place; null once it is. */
	private List<String> mStartupMessages = new ArrayList<String>();

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler handler) {
		mActivity = activity;
		mWebView = webView;
		mDefaultHandler = handler;
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
		mWebView.setWebViewClient(new BridgeWebViewClient());
	}

	/**
	 * Messages that the page sends with callHandler(name, ...) go to this handler.
	 */
	public void registerHandler(String handlerName, WVJBHandler handler) {
		mMessageHandlers.put(handlerName, handler);
	}

	public void setShareCallBack(WVJBShareCallBack shareCallBack) {
		mShareCallBack = shareCallBack;
	}

	/**
	 * Sends data to the page's init handler.
	 */
	public void send(String data) {
		JSONObject message = new JSONObject();
		try {
			message.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		queueMessage(message.toString());
	}

	private void queueMessage(final String messageJSON) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mStartupMessages != null) {
					mStartupMessages.add(messageJSON);
				} else {
					dispatchMessage(messageJSON);
				}
			}
		});
	}

	private void dispatchMessage(String messageJSON) {
		// JSONObject.quote turns the message into a JavaScript string literal.
		String script = "javascript:WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(messageJSON) + ");";
		mWebView.loadUrl(script);
	}

	private void handleMessageFromJs(String messageJSON) {
		try {
			JSONObject message = new JSONObject(messageJSON);
			if (message.has("responseId")) {
				// The app sends no callbacks of its own, so a reply has no one to go to.
				return;
			}

			WVJBResponseCallback responseCallback = null;
			if (message.has("callbackId")) {
				responseCallback = new CallbackToJs(message.getString("callbackId"));
			}

			WVJBHandler handler = mDefaultHandler;
			if (message.has("handlerName")) {
				handler = mMessageHandlers.get(message.getString("handlerName"));
			}
			if (handler == null) {
				Debuger.printfLog("WebViewJavascriptBridge: no handler for " + messageJSON);
				return;
			}

			Object data = message.opt("data");
			handler.handle(data == null || data == JSONObject.NULL ? null : data.toString(), responseCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CallbackToJs implements WVJBResponseCallback {
		private final String mCallbackId;

		CallbackToJs(String callbackId) {
			mCallbackId = callbackId;
		}

		@Override
		public void callback(String data) {
			JSONObject message = new JSONObject();
			try {
				message.put("responseId", mCallbackId);
				message.put("responseData", data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			queueMessage(message.toString());
		}
	}

	private class JsInterface {
		@JavascriptInterface
		public void _handleMessageFromJs(final String messageJSON) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleMessageFromJs(messageJSON);
				}
			});
		}

		@JavascriptInterface
		public void shareContent(String title, String desc, String pic) {
			if (mShareCallBack != null) {
				mShareCallBack.getShareContent(title, desc, pic);
			}
		}
	}

	private class BridgeWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// A new page has no bridge until it has loaded.
			if (mStartupMessages == null) {
				mStartupMessages = new ArrayList<String>();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.loadUrl("javascript:" + BRIDGE_SCRIPT);
			List<String> messages = mStartupMessages;
			mStartupMessages = null;
			if (messages != null) {
				for (String message : messages) {
					dispatchMessage(message);
				}
			}
		}
	}

	/**
	 * Receives the messages of the page.
	 */
	public interface WVJBHandler {
		public void handle(String data, WVJBResponseCallback jsCallback);
	}

	/**
	 * Answers a message whose sender gave a response callback.
	 */
	public interface WVJBResponseCallback {
		public void callback(String data);
	}

	/**
	 * Receives the share title, description and picture that the page sets.
	 */
	public interface WVJBShareCallBack {
		public void getShareContent(String title, String desc, String pic);
	}
}
