package com.tordevan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows one picture full screen in a WebView (zoomable); started with the picture URL and its
 * pixel size in the "com.tordevan.WebViewActivity_Url" extras. A tap on the back bar closes it.
 */
public class ImageWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_webview);
		String url = getIntent().getStringExtra("com.tordevan.WebViewActivity_Url");
		WebView webView = (WebView) findViewById(R.id.webview_image);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		String html = "<html><body style=\"margin:0;background:#000;\"><img style=\"width:100%;\" src=\"" + url + "\"/></body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
