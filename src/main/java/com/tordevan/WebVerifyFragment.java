package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordevan.base.ui.BaseFragment;

/**
 * Verification page that the server asks for with apiCode 8056 (MainActivity,
 * VideoMainActivity): shows "domain/verify/encode" in a web view.
 */
public class WebVerifyFragment extends BaseFragment {

	private static final String KEY_URL = "url";

	public static WebVerifyFragment newInstance(String url) {
		WebVerifyFragment fragment = new WebVerifyFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_URL, url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web_verify, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		WebView webView = (WebView) v.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getArguments().getString(KEY_URL));
		return v;
	}
}
