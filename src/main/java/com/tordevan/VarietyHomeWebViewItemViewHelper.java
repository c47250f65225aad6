/*
 * Hosts a web page inside a list item and resizes the item to the height the page reports.
 * createItemView sets up a WebView with JavaScript on and attaches a bridge with a generic jump
 * handler and a "webHeight" handler. It then loads the shared static URL. The height handler posts
 * a message to mHandler, which applies the pixel height to that item's WebView, hides its progress
 * bar and slides the WebView in. Other page calls go to JSCallBackHandler, which forwards a jump
 * type and value to JumpUtil.
 */
package com.tordevan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WebViewJavascriptBridge;

import org.json.JSONObject;

public class VarietyHomeWebViewItemViewHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	/**
	 * Shared by every item view of this type and read once per view in createItemView, so it has
	 * to be assigned before the first view is created; changing it later does not reload views
	 * that already exist.
	 */
	public static String FREETAXURL = "";

    private WebView mView;
    private int height;
    private ProgressBar mProgressBar;

    private Animation mShowAction;

    public VarietyHomeWebViewItemViewHelper(Context context, int itemLayoutResId)
    {
        super(context, itemLayoutResId);
    }

    public View createItemView()
    {
        View view = super.createItemView();

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mWebView = (WebView)view.findViewById(R.id.webView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.webview_progress);
        viewHolder.mProgressBar = mProgressBar;

        // mView and mProgressBar always point at the most recently created item view; each height
        // message resizes the view whose page reported it.
        mView = viewHolder.mWebView;

        viewHolder.mWebView.setWebChromeClient(new MyWebChromeClient());
        WebSettings webSettings = viewHolder.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        viewHolder.mWebView.getSettings().setSupportZoom(false);
        viewHolder.mWebView.getSettings().setBuiltInZoomControls(false);
        viewHolder.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The context is cast to Activity here, so this helper has to be built with an Activity
        // context or the cast throws ClassCastException.
        WebViewJavascriptBridge js = new WebViewJavascriptBridge((Activity)mContext, viewHolder.mWebView, new JSCallBackHandler());
        js.registerHandler("webHeight", new HeightHandler(viewHolder));
        viewHolder.mWebView.loadUrl(FREETAXURL);

        view.setTag(viewHolder);


        //出现时的动画效果
        mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);
        return view;
    }

    /**
     * Rebinding leaves the page as it is; the URL is loaded only once, when the view is created.
     */
    public void updateData(View parentView, ItemViewTypeHelperManager.ItemViewData itemData, int type)
    {
        ViewHolder viewHolder = (ViewHolder)parentView.getTag();
    }

    private class ViewHolder
    {
        public WebView mWebView;
        public ProgressBar mProgressBar;
    }


    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created this helper, and layout changes requested from bridge callbacks are applied
     * there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 carries the height exactly as the page sent it; dip2px turns it into
                    // the pixel value used for the layout height.
                    int newHeigth = GlobalInfo.getInstance().dip2px(msg.arg1);
                    Debuger.printfLog(""+newHeigth);
                        //更新webview高度
                    ViewHolder holder = (ViewHolder) msg.obj;
                    // The cast requires the WebView's parent to be a LinearLayout; layout params
                    // of any other type make it throw ClassCastException.
                    LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) holder.mWebView.getLayoutParams(); //取控件当前的布局参数
                    linearParams.height = newHeigth;// 控件的高强制设成newHeigth
                    holder.mWebView.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mWebView.setAnimation(mShowAction);
                    holder.mWebView.setVisibility(View.VISIBLE);

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Fires when loading reaches 100; the message uses what 0, which the handler's switch
            // sends to its default branch, so only a height report hides the progress bar and
            // shows the page.
            if (100 == newProgress) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = view;
                mHandler.sendMessage(msg);
            }

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console output goes to the app log with its line number; returning true marks
            // the message as handled by this client.
            Debuger.printfLog(cm.message() + " line:" + cm.lineNumber());
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Cancels the alert at once, so no dialog appears and the page script goes on; the
            // text is only logged.
            result.cancel();
            Debuger.printfLog("message:" + message);
            return true;
        }
    }
    private class JSCallBackHandler implements WebViewJavascriptBridge.WVJBHandler
    {
        @Override
        public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
            try
            {
                Debuger.printfLog(" ===JSCallBackHandler=== " + data);


                // The payload's first key, as its key iterator returns it, becomes the jump type
                // and that key's string value the argument, e.g. {"product":"123"} gives "product"
                // and "123". An empty object makes next() throw NoSuchElementException and bad
                // JSON throws JSONException; both are caught and only printed.
                JSONObject object = new JSONObject(data);
                String jumpType = object.keys().next().toString();
                String jumpResult = object.getString(jumpType) ;
                JumpUtil.onJumpHandler(VarietyHomeWebViewItemViewHelper.this.getContext(), jumpType, jumpResult);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private class HeightHandler implements WebViewJavascriptBridge.WVJBHandler
    {
        private final ViewHolder mHolder;

        HeightHandler(ViewHolder holder)
        {
            mHolder = holder;
        }

        @Override
        public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback)
        {
            try
            {
                Debuger.printfLog(" ===HeightHandler=== " + data);
                JSONObject object = new JSONObject(data);
                // A missing or non-numeric "height" throws JSONException, caught below, so no
                // message is sent, the view keeps its size and its progress bar stays visible.
                int height = object.getInt("height");
                Debuger.printfLog(" ===HeightHandler=== " + height);
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = height;
                msg.obj = mHolder;
                mHandler.sendMessage(msg);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
