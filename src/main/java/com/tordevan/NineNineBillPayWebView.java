package com.tordevan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

/**
 * The 99bill (kuaiqian) payment page: started by OrderFillingFragment.payForOrder with the
 * server's "pay/kuaiqian" URL in "com.tordevan.WebViewActivity_Url" and the order in the extras
 * OrderId, orderAmount (cents), productNum and productId, which are posted to that page.
 */
public class NineNineBillPayWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ninebill_pay);

		String url = getIntent().getStringExtra("com.tordevan.WebViewActivity_Url");
		String orderId = getIntent().getStringExtra("OrderId");
		int orderAmount = getIntent().getIntExtra("orderAmount", 0);
		int productNum = getIntent().getIntExtra("productNum", 1);
		int productId = getIntent().getIntExtra("productId", 0);

		WebView webView = (WebView) findViewById(R.id.webview_pay);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		String postData = "orderId=" + encode(orderId) + "&orderAmount=" + orderAmount
				+ "&productNum=" + productNum + "&productId=" + productId;
		if (url != null) {
			webView.postUrl(url, postData.getBytes());
		}

		findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
