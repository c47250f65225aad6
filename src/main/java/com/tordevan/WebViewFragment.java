/*
 * Hosts a web page in a WebView and links it to native screens through a JavaScript bridge. initUI
 * reads the URL from the activity's intent, sets up the WebView and bridge, wires the back and
 * share buttons, then loads the page while a Handler shows and later hides the progress bar.
 * Messages from the page pass through a chain of JSCallBackHandler objects that try login,
 * session-id and native-jump actions in turn. The page can also push share data, which reveals the
 * share button. Back presses walk the WebView history before leaving.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.WebViewJavascriptBridge;
import com.umeng.analytics.MobclickAgent;

public class WebViewFragment extends BaseFragment {

    /**
     * Intent extra key for the page URL; getIntentValue reads it from the hosting activity's
     * intent.
     */
    public static final String WEBURL = "com.tordevan.WebViewActivity_Url";

    private WebView mWebView;
    private String mDetailUrl;
    private ProgressBar mProgressBar;
    private TextView mTitleView;
    private View mShareView;
    /**
     * The three share fields start empty and are set only by the bridge's share callback; the
     * share UI receives them together with mDetailUrl.
     */
    private String mShareTitle = "";
    private String mSharePic = "";
    private String mShareDesc = "";
    /**
     * Built in setView; sendSessionId dereferences it, so it only works once setView has run.
     */
    private WebViewJavascriptBridge mWebViewBridge = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_web, container, false);
        setRootView(v);
        initUI();
        return v;
    }
	

	/**
	 * The order matters: the URL must be read and setView must enable JavaScript and install the
	 * bridge before loadView starts the first load. mTitleView and mShareView are looked up before
	 * loadView, so they exist by the time page callbacks use them.
	 */
	private void initUI() {
		getIntentValue();
		mWebView = (WebView) mRootView.findViewById(R.id.webview);
		mProgressBar = (ProgressBar) mRootView
				.findViewById(R.id.webview_progress);
		setView();
		mTitleView = (TextView) mRootView.findViewById(R.id.tv_title);

		View.OnClickListener listener = new WebViewFragmentOnClickListener();
		mRootView.findViewById(R.id.layout_back).setOnClickListener(listener);
		mShareView = mRootView.findViewById(R.id.layout_share);
		mShareView.setOnClickListener(listener);

		loadView(mWebView, mDetailUrl);

		// Calls onAppRestart only when the shared global state has not been initialised, and does
		// so after the load has been started.
		if (!GlobalInfo.getInstance().isGlobalInited()) {
			GlobalInfo.getInstance().onAppRestart(getActivity());
		}
	}

	private void getIntentValue() {
		mDetailUrl = getActivity().getIntent().getStringExtra(WEBURL);
	}

	@Override
	protected void onReload() {
		sendSessionId();
	}

    /**
     * Back clears the pending next fragment before finishing the activity; share passes the page
     * URL as the link.
     */
    public class WebViewFragmentOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.layout_back) {
				FragmentSwitcher.getInstance().setNextFragment(null);
				getActivity().finish();
			} else if (viewId == R.id.layout_share) {
				ShareSDKUtils.showShareUI(getActivity(), mShareTitle, mSharePic,
						mShareDesc, mDetailUrl, "", "");
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("activityHome");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("activityHome");
		MobclickAgent.onResume(getActivity());
	}

	/**
	 * Enables JavaScript, turns off zoom and installs the chrome client and the bridge, whose
	 * message handler is the chain from initJSCallHandlers.
	 */
	@SuppressWarnings("deprecation")
	private void setView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebViewBridge = new WebViewJavascriptBridge(getActivity(), mWebView,
				initJSCallHandlers());
		// The share callback stores the values on whatever thread the bridge uses, then posts the
		// visibility change to the UI thread. The button is shown only for a non-empty title and
		// is never hidden again here.
		mWebViewBridge
				.setShareCallBack(new WebViewJavascriptBridge.WVJBShareCallBack() {

					@Override
					public void getShareContent(String title, String desc,
							String pic) {
						mShareTitle = title;
						mSharePic = pic;
						mShareDesc = desc;
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!TextUtils.isEmpty(mShareTitle)) {
									mShareView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				});
	}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.layout_back) {
			FragmentSwitcher.getInstance().setNextFragment(null);
			getActivity().finish();
		} else if (viewId == R.id.layout_share) {
			ShareSDKUtils.showShareUI(getActivity(), mShareTitle, mSharePic,
					mShareDesc, mDetailUrl, "", "");
		}
	}

	/**
	 * Each handler wraps the one built before it, so the returned plain JSCallBackHandler is the
	 * outermost. The innermost handler, login, is tried first, then session id, jump by type, and
	 * plain jump. The outermost handler's own handle(type, param) always returns 1.
	 */
	private JSCallBackHandler initJSCallHandlers() {
		JSCallBackHandler nextHandler = null;
		// -- login page dispose js.
		{
			nextHandler = new LoginRequestJSCallBackHandler(nextHandler, this);
			nextHandler = new GetSessinIdJSCallBackHandler(nextHandler, this);
			// -- jump native page dispose js
			nextHandler = new JumpNativeFragmentByTypeCallBackHandler(
					nextHandler, getActivity());
			nextHandler = new JumpNativeFragmentCallBackHandler(nextHandler,
					getActivity());
		}
		nextHandler = new JSCallBackHandler(nextHandler);
		return nextHandler;
	}

	/**
	 * Sends {"ss": <session id>} to the page; onReload and the needSendSS message both use it.
	 */
	protected void sendSessionId() {
		JSONObject object = new JSONObject();
		object.put("ss", CookieHelper.getInstance().getSessionId());
		Debuger.printfLog(">>>>> send ss to h5 js");
		mWebViewBridge.send(JSON.toJSONString(object));
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only a report of 100 hides the bar, through message 0 on mHandler.
			if (100 == newProgress) {
				mHandler.sendEmptyMessage(0);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			// The toolbar title follows the page's title.
			mTitleView.setText(title);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Debuger.printfLog(cm.message() + " line:" + cm.lineNumber());
			// Returning true marks the console message as handled after logging it.
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Cancelling the result lets the page's alert call return; returning true suppresses
			// the WebView's own dialog, so the message appears only as a toast.
			result.cancel();
			InformationBox.getInstance().Toast(getActivity(), message);
			return true;
		}
	}

	/**
	 * Message 0 hides the progress bar and message 1 shows it; any other value is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				mProgressBar.setVisibility(View.GONE);
			}
				break;
			case 1:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	

	private void loadView(WebView webview, String url) {
		// Shows the bar before the load starts; onProgressChanged hides it at 100.
		mHandler.sendEmptyMessage(1);
		webview.loadUrl(url);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Pages in the WebView history are popped first, so leaving needs as many back presses as
        // there are history entries plus one.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
        	FragmentSwitcher.getInstance().setNextFragment(null);
            handled = super.onBackPressed();
        }
        return handled;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
        	mWebView.setVisibility(View.GONE);
            // Hides the WebView and clears its cache with includeDiskFiles false, so only the
            // in-memory cache is cleared.
            mWebView.clearCache(false);
        }
    }
	/**
	 * Treats a message {"key": "value"} as a jump request, using the first key as the type and its
	 * value as the parameter.
	 */
	private static class JumpNativeFragmentCallBackHandler extends
			JSCallBackHandler {
		protected Context mContext = null;

		public JumpNativeFragmentCallBackHandler(
				JSCallBackHandler nextHandler, Context context) {
			super(nextHandler);
			mContext = context;
		}

		@Override
		protected int handle(String type, String param) {
			int result = 0;
			// The base handle(type, param) returns 1, so this branch always runs. The call
			// succeeds only when JumpUtil returns a non-empty page class name.
			if (super.handle(type, param) != 0) {
				String pageClassName = JumpUtil.onJumpHandler(mContext, type,
						param);
				if (TextUtils.isEmpty(pageClassName)) {
					result = 1;
				}
			}

			return result;
		}

	}

	private static class JumpNativeFragmentByTypeCallBackHandler extends
			JSCallBackHandler {
		protected Context mContext = null;

		public JumpNativeFragmentByTypeCallBackHandler(
				JSCallBackHandler nextHandler, Context context) {
			super(nextHandler);
			mContext = context;
		}

		/**
		 * Expects data shaped as {"callType": t, "params": {...}}. A missing field throws, which
		 * is caught and gives 1, so the chain moves outward.
		 */
		@Override
		protected int handle(org.json.JSONObject object) {
			int result = 1;
			try {
				mCallData = object;
				String type = mCallData.getString("callType");
				org.json.JSONObject param = mCallData.getJSONObject("params");
				result = gotoProductListFragment(type, param);
				if (result == 0) {
					return result;
				}
				// For non-search types, the first key the params iterator yields is used. For
				// params {"id":"42"}, jumpType becomes "42".
				String jumpType = param.keys().next().toString();
				jumpType = param.getString(jumpType);
				result = handle(type, jumpType);
			} catch (Exception e) {
				e.printStackTrace();
				result = 1;
			}
			return result;
		}

		/**
		 * Returns 0 only for the search-product type, passing keyword, cid and pv; any field that
		 * is absent or JSON null stays null.
		 */
		private int gotoProductListFragment(String type, org.json.JSONObject param) {
			int result = 1;

			if (JumpUtil.TYPE_SEARCH_PRODUCT.equalsIgnoreCase(type)) {
				String keyword = null;
				String cid = null;
				String pv = null;
				try {
					if (!param.isNull("keyword")) {
						keyword = param.getString("keyword");
					}
					if (!param.isNull("cid")) {
						cid = param.getString("cid");
					}
					if (!param.isNull("pv")) {
						pv = param.getString("pv");
					}
					UIHelper.goToProductList(mContext, keyword, cid, pv);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Set even if reading a field threw, so a matching type always ends the chain
				// here.
				result = 0;
			}
			return result;
		}

		@Override
		protected int handle(String type, String param) {
			int result = 0;
			String pageClassName = JumpUtil.onJumpHandler(mContext, type, param);
			if (TextUtils.isEmpty(pageClassName)) {
				result = 1;
			}

			return result;
		}
	}

	private static class LoginRequestJSCallBackHandler extends JSCallBackHandler {
		private WebViewFragment mFragment = null;

		public LoginRequestJSCallBackHandler(JSCallBackHandler nextHandler,
				WebViewFragment fragment) {
			super(nextHandler);
			mFragment = fragment;
		}

		/**
		 * Returns 0 and opens the login screen only when the first key of the message is exactly
		 * "needLogin"; otherwise it returns 1.
		 */
		@Override
		protected int handle(String type, String param) {
			int result = 0;
			if (super.handle(type, param) != 0) {
				if ("needLogin".compareTo(type) != 0) {
					result = 1;
				} else {
					UIHelper.goToLoginFragment(mFragment.getActivity());
				}
			}

			return result;
		}
	}

	private static class GetSessinIdJSCallBackHandler extends JSCallBackHandler {
		private WebViewFragment mFragment = null;

		public GetSessinIdJSCallBackHandler(JSCallBackHandler nextHandler,
				WebViewFragment fragment) {
			super(nextHandler);
			mFragment = fragment;
		}

		/**
		 * Returns 0 and sends the session id back to the page only when the message key is exactly
		 * "needSendSS".
		 */
		@Override
		protected int handle(String type, String param) {
			int result = 0;
			if (super.handle(type, param) != 0) {
				if ("needSendSS".compareTo(type) != 0) {
					result = 1;
				} else {
					mFragment.sendSessionId();
				}
			}
			return result;
		}
	}

	/**
	 * Chain node for bridge messages. A return value of 0 means the message was handled, and 1
	 * means it was not. The response callback from the bridge is never invoked.
	 */
	private static class JSCallBackHandler implements
			WebViewJavascriptBridge.WVJBHandler {
		protected Context mContext = null;
		protected String mCallType = "";
		protected org.json.JSONObject mCallData = null;
		protected JSCallBackHandler mNextHandler = null;

		public JSCallBackHandler(JSCallBackHandler nextHandler) {
			mNextHandler = nextHandler;
		}

		@Override
		public void handle(String data,
				WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
			handle(data);
		}

		/**
		 * Being private, this method is never overridden, so each node runs it. It recurses to the
		 * innermost node first, and it parses the JSON again at a node only when everything inside
		 * that node returned non-zero. Invalid JSON gives 1 at every level.
		 */
		private int handle(String data) {
			int result = 1;
			// The last handler of the chain has no next one and handles the message itself.
			if (null != mNextHandler && mNextHandler.handle(data) == 0) {
					result = 0;
			} else {
					org.json.JSONObject jsonObject = null;
					try {
						jsonObject = new org.json.JSONObject(data);
						if (handle(jsonObject) == 0)
							result = 0;
					} catch (Exception e) {
						e.printStackTrace();
						return result;
					}

			}

			return result;
		}

		/**
		 * Stores the parsed object in mCallData and splits the first key/value pair. For example,
		 * {"needLogin":"1"} becomes type "needLogin" with param "1"; an empty object throws and
		 * yields 1.
		 */
		protected int handle(org.json.JSONObject jsonObject) {
			int result = 1;
			try {
				mCallData = jsonObject;
				String jumpType = jsonObject.keys().next().toString();
				String jumpResult = jsonObject.getString(jumpType);
				result = handle(jumpType, jumpResult);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Default for nodes that handle nothing; subclasses call it as super.handle, so that check
		 * always sees 1.
		 */
		protected int handle(String type, String param) {
			return 1;
		}

	}

}
