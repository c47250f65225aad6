/*
 * A browser screen where the user navigates to a video page and picks it. The picked page is
 * parsed in the background into a ThirdPartyVideo, which is returned to the hosting activity as
 * the "video" extra of a RESULT_OK result before the activity finishes. onCreateView first runs
 * initUI, which wires the WebView and toolbar and loads the start URL and select flag from
 * ChooseVideoDataCache. Only after that is the cache bound to this fragment, reloaded and asked to
 * update the UI. Each page title that MyWebChromeClient receives refreshes the choose button and
 * the back/forward buttons.
 */
package com.tordevan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordevan.base.VideoUtil;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;

public class ChooseVideoFragment extends BaseFragment {

	/**
	 * URL substrings that enable the choose button. Each entry contains "tudou" or "youku", so
	 * every URL that enables selection is routed to a parser in ParseVideoInfo.
	 */
	private static final String VIDEO_URL[] = new String[] {
			"tudou.com/listplay", "tudou.com/programs",
			"tudou.com/albumplay", "youku.com/v_show" };

	/**
	 * Wider than VIDEO_URL. A URL that matches only an entry here does not enable selection in
	 * updateChooseButton.
	 */
	public static final String SUPPORT_VIDEO_URL[] = new String[] {
			"tudou.com/listplay", "tudou.com/programs",
			"tudou.com/albumplay", "youku.com/v_show",
			"v.qq.com", "iqiyi.com", "tv.sohu.com", "video.sina.com", "ku6.com",
			"56.com", "letv.com", "kankan.com", "v.163.com", "v.ifeng.com",
			"pps.tv", "pptv.com", "video.sina.cn" };

	private ImageView back;
	private ImageView forward;
	private ImageView reload;
	private TextView title;
	private TextView chooseVideo;
	private WebView webview;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_choose_video, container,
				false);
		this.setRootView(v);
		initUI();
		ChooseVideoDataCache cache = ChooseVideoDataCache.getInstance();
		cache.initWithFragment(this);
		cache.forceReload();
		cache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Frees the WebView once the fragment leaves its activity. The view must not be used after
		// this call.
		webview.destroy();
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		webview = (WebView) mRootView.findViewById(R.id.webview_choose_video);
		title = (TextView) mRootView.findViewById(R.id.tv_choose_video_title);
		chooseVideo = (TextView) mRootView.findViewById(R.id.tv_choose_video);
		back = (ImageView) mRootView.findViewById(R.id.img_browser_back);
		forward = (ImageView) mRootView.findViewById(R.id.img_browser_forward);
		reload = (ImageView) mRootView.findViewById(R.id.img_browser_reload);
		progressBar = (ProgressBar) mRootView
				.findViewById(R.id.progress_choose_video);

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setAllowFileAccess(true);// 设置可以访问文件
		// Scripts on browsed pages cannot open new windows on their own.
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAppCacheEnabled(true);
		// -1 is the value of WebSettings.LOAD_DEFAULT.
		webview.getSettings().setCacheMode(-1);
		webview.getSettings().setAppCacheMaxSize(1024 * 1024);
		webview.setWebViewClient(new MyWebClient());
		webview.setWebChromeClient(new MyWebChromeClient());

		chooseVideo.setOnClickListener(new ChoiceVideoClickListener());

		// Back and forward refresh their enabled state right away. MyWebChromeClient refreshes it
		// again when the new page's title arrives.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webview.goBack();
				updateBackForwardButtons();
			}
		});

		forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webview.goForward();
				updateBackForwardButtons();
			}
		});

		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webview.reload();
			}
		});

		ChooseVideoDataCache cache = ChooseVideoDataCache.getInstance();
		webview.loadUrl(cache.getUrl());
		// The choose bar is hidden as a whole through its parent view when the cache says
		// selection is off.
		if (!cache.isShowSelect()) {
			((View) chooseVideo.getParent()).setVisibility(View.GONE);
		} else {
			((View) chooseVideo.getParent()).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enables the button on the first VIDEO_URL substring found in the URL, and otherwise disables
	 * it with a prompt. For example, a youku.com/v_show page enables it, while a v.qq.com page,
	 * listed only in SUPPORT_VIDEO_URL, disables it. A null URL leaves the button unchanged.
	 */
	protected final void updateChooseButton(String url) {
		if (url != null) {
			for (String temp : VIDEO_URL) {
				if (url.contains(temp)) {
					chooseVideo
							.setText(getString(R.string.choose_this_video));
					chooseVideo.setEnabled(true);
					return;
				}
			}
			chooseVideo.setText(getString(R.string.please_choose_video));
			chooseVideo.setEnabled(false);
		}
	}

	private void updateBackForwardButtons() {
		back.setEnabled(webview.canGoBack());
		forward.setEnabled(webview.canGoForward());
	}

	/**
	 * The overrides are final and add nothing beyond the superclass calls. onReceivedError's body
	 * is empty.
	 */
	public class MyWebClient extends WebViewClient {

		@Override
		public final void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

		}

		@Override
		public final void onPageStarted(WebView webView, String url,
				Bitmap favicon) {
			super.onPageStarted(webView, url, favicon);
		}

	}

	public class MyWebChromeClient extends WebChromeClient {

		/**
		 * The bar is shown on the first update after it was hidden and hidden again at 100. So a
		 * load reporting 30, 70 and 100 shows the bar at 30 and removes it at 100.
		 */
		@Override
		public void onProgressChanged(WebView webView, int progress) {
			if (progressBar.getVisibility() == View.GONE) {
				progressBar.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(progress);
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedTitle(WebView webView, String title) {
			super.onReceivedTitle(webView, title);
			updateChooseButton(webView.getUrl());
			updateBackForwardButtons();
			ChooseVideoFragment.this.title.setText(title);
		}

		@Override
		public void onReceivedTouchIconUrl(WebView view, String url,
				boolean precomposed) {
			super.onReceivedTouchIconUrl(view, url, precomposed);
		}

	}

	/**
	 * Serializable so it can travel as an Intent extra back to the calling activity.
	 */
	public static class ThirdPartyVideo implements Serializable {

		private static final long serialVersionUID = 1L;
		private String id;
		private String picUrl;
		private String title;
		private String url;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getPicUrl() {
			return picUrl;
		}

		public void setPicUrl(String picUrl) {
			this.picUrl = picUrl;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

	}

	/**
	 * Takes the page URL as its first parameter, which must be non-null. "youku" is tested before
	 * "tudou". A URL with neither, or a youku parse that throws, yields null, and that null is
	 * still passed to the callback.
	 */
	public static final class ParseVideoInfo extends
			AsyncTask<String, Void, ThirdPartyVideo> {

		private ParseVideoSuccessCallback callback;

		public ParseVideoInfo(ParseVideoSuccessCallback callback) {
			this.callback = callback;
		}

		@Override
		protected ThirdPartyVideo doInBackground(String... params) {
			String url = params[0];
			ThirdPartyVideo video = null;
			if (url.contains("youku")) {
				try {
					video = VideoUtil.parserYouKuVideoInfo(url,
							VideoUtil.parseYoukuId(url));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (url.contains("tudou")) {
				video = VideoUtil.parseTudouVideoInfo(url);
			}
			return video;
		}

		@Override
		protected void onPostExecute(ThirdPartyVideo result) {
			super.onPostExecute(result);
			// Closes the loading dialog opened by ChoiceVideoClickListener, whether or not parsing
			// produced a video.
			InformationBox.getInstance().dismissLoadingDialog();
			if (callback != null) {
				callback.onSuccess(result);
			}
		}

	}

	public interface ParseVideoSuccessCallback {

		void onSuccess(ThirdPartyVideo video);

	}

	/**
	 * Shows a loading dialog, then parses the WebView's current URL off the main thread.
	 */
	private class ChoiceVideoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			InformationBox.getInstance().showLoadingDialog(getActivity());
			new ParseVideoInfo(new ParseVideoSuccessCallback() {

				@Override
				public void onSuccess(ThirdPartyVideo video) {
					Intent intent = new Intent();
					intent.putExtra("video", video);
					Activity activity = getActivity();
					// The fragment may be detached by the time parsing ends. In that case no
					// result is set and the activity is not finished.
					if (activity == null) {
						return;
					}
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}).execute(webview.getUrl());
		}

	}

}
