package com.tordevan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordevan.base.GlobalInfo;

/**
 * Alipay sign-in page for LoginFragment (startActivityForResult, ALIPAY_CODE). The shop's login
 * page ends on its callback URL carrying the account's "id" and "name", which go back as the
 * result extras of the same names.
 */
public class LoginWebActivity extends Activity {

	private static final String LOGIN_PATH = "alipay/login";
	private static final String CALLBACK_PATH = "alipay/login/callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains(CALLBACK_PATH)) {
					Uri uri = Uri.parse(url);
					Intent data = new Intent();
					data.putExtra("id", uri.getQueryParameter("id"));
					data.putExtra("name", uri.getQueryParameter("name"));
					setResult(RESULT_OK, data);
					finish();
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(GlobalInfo.getInstance().getDomain() + LOGIN_PATH);
	}
}
