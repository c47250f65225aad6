package com.tordevan;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.Locale;

/**
 * Content block of a bonus-points product: the product information page (domain +
 * product/{id}/information) in a web view, for the product of ProductDetailOfBonusPointsDataCache.
 */
public class ProductDetailContentOfBonusPointsItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public ProductDetailContentOfBonusPointsItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		WebView webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		view.setTag(webView);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		WebView webView = (WebView) view.getTag();
		int productId = ProductDetailOfBonusPointsDataCache.getInstance().getProductId();
		String url = GlobalInfo.getInstance().getDomain() + String.format(Locale.US, "product/%d/information", productId);
		// Rebinding the same product does not reload the page.
		if (!url.equals(webView.getUrl())) {
			webView.loadUrl(url);
		}
	}
}
