/*
 * Renders the product description list item as a WebView under two tabs, content and service.
 * createItemView builds a ViewHolder and a TableProperty.PropertiesManager that holds a
 * DetailContentProperty for each tab. Activating a tab writes its layout id into the row's
 * ProductDetailContentInfo and refreshes the adapter, and updateData then loads the page that
 * matches that id. The ViewHolder's mPosition links the tab handlers back to the adapter row.
 * loadJsonWebViewPage is a separate path that posts a JSON request, and HtmlContentReaderListener
 * stores the returned detail text in the fragment's content block.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import org.json.JSONObject;

import java.util.Locale;

/**
 *	详情内容展示数据类。
 *
 */
public class ProductDetailContentViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * Layout ids of the two tabs, also used as the values of mIdOfShowedProperty: index 0 is
	 * content and index 1 is service.
	 */
	private static final int[] PROPERTY_IDS = {R.id.layout_property_content, R.id.layout_property_service};
	
	/**
	 * Replaced each time createItemView runs, so it refers to the tabs of the most recently
	 * created item view.
	 */
	private TableProperty.PropertiesManager mPropertyManager = null;

	public ProductDetailContentViewTypeHelper(Context context, int layoutResID) {
		super(context, layoutResID);
	}


	/**
	 *	界面元素类，包含界面元素实例
	 */
	private class ViewHolder {
		// 内容页直接展示
		public WebView mWebView;
		
		/**
		 * Stays -1 until updateData binds the view, and onActive ignores activation while it is
		 * -1.
		 */
		public int mPosition = -1;
	}
	
	public static class ProductDetailContentInfo extends ItemViewTypeHelperManager.ItemViewData {
		
		public String mProductId;
		
		/**
		 * New data starts on the content tab.
		 */
		public int mIdOfShowedProperty = PROPERTY_IDS[0];
		
		public String mContentInfo = null;
		
		public String mServiceInfo = null;
	}
	


	@Override
	public View createItemView() {
        View itemView = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		// webview
		viewHolder.mWebView = (WebView) itemView.findViewById(R.id.webView);
		
		// Must come after the ViewHolder exists, because each tab keeps a reference to it.
		initProperties(itemView, viewHolder);

		initWebView(itemView);
        
		itemView.setTag(viewHolder);
		
		return itemView;
	}
	
	/**
	 * Both tabs share one listener bound to the manager, and the content tab at index 0 is made
	 * active last.
	 */
	private void initProperties(View rootView, ViewHolder viewHolder) {
		mPropertyManager = new TableProperty.PropertiesManager();
		
		TableProperty.SwitchPropertysOnClickListener listener = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
		View layout_content = rootView.findViewById(PROPERTY_IDS[0]);
		layout_content.setOnClickListener(listener);
		TableProperty propertyOfContent = new DetailContentProperty(layout_content, PROPERTY_IDS[0], viewHolder);
		mPropertyManager.add(propertyOfContent);
		
		View layout_service = rootView.findViewById(PROPERTY_IDS[1]);
		layout_service.setOnClickListener(listener);
		TableProperty propertyOfService = new DetailContentProperty(layout_service, PROPERTY_IDS[1], viewHolder);
		mPropertyManager.add(propertyOfService);
		
		mPropertyManager.setActiveItem(mPropertyManager.getProperty(0));
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData infos, final int position) {
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		// Records the row position so the tab handlers can fetch this row's data from the adapter.
		viewHolder.mPosition = position;
		
		ProductDetailContentInfo contentInfo = (ProductDetailContentInfo)infos;
		
		loadHTMLData(viewHolder, contentInfo);
	}

	/**
	 * Only the service id selects the service page. Any other id loads the information page.
	 */
	private void loadHTMLData(ViewHolder viewHolder, final ProductDetailContentInfo contentInfo) {
		int idOfView = contentInfo.mIdOfShowedProperty;
		String htmlData = null;
		if (PROPERTY_IDS[1] == idOfView) {
			htmlData = contentInfo.mServiceInfo;
		}
		else {
			htmlData = contentInfo.mContentInfo;
		}
		
		if (PROPERTY_IDS[0] == contentInfo.mIdOfShowedProperty) {
			loadWebViewPage(viewHolder.mWebView);
		}
		else {
			loadWebViewPageOfService(viewHolder.mWebView);
		}
	}

    /**
     * Enables JavaScript and keeps navigation inside this WebView: shouldOverrideUrlLoading loads
     * the URL itself and returns true.
     */
    private void initWebView(View parentView){
    	WebView contentView = (WebView) parentView.findViewById(R.id.webView);
    	
    	// 启用JavaScript
    	contentView.getSettings().setJavaScriptEnabled(true);
    	
    	// 链接在当前WebView中打开
    	contentView.setWebViewClient(new WebViewClient(){
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			view.loadUrl(url);
    			return true;
    		}
    	 });
    }
    
	/**
	 * The product id comes from the detail cache, not from the row data. For example, id 12 gives
	 * the domain followed by "product/12/information", and Locale.US keeps the digits ASCII.
	 */
	public void loadWebViewPage(WebView webView)
	{
		final int productIndex = ProductDetailDataCache.getInstance().getProductId();
		String requestString = GlobalInfo.getInstance().getDomain() + String.format(Locale.US, "product/%d/information", productIndex);
		webView.loadUrl(requestString);
	}
	
	/**
	 * The service URL is the same for every product.
	 */
	public void loadWebViewPageOfService(WebView webView)
	{
		final int productIndex = ProductDetailDataCache.getInstance().getProductId();
		String requestString = GlobalInfo.getInstance().getDomain() + "/product/customerService";
		webView.loadUrl(requestString);
	}
	
	/**
	 * Posts to a relative path, and the result is handled asynchronously by
	 * HtmlContentReaderListener.
	 */
	public void loadJsonWebViewPage()
	{
		int productId = ProductDetailDataCache.getInstance().getProductId();
		String requestString = String.format(Locale.US, "/product/%d/information/json", productId);
		
		PostRequestHelper.postJsonInfo(0, requestString, new HtmlContentReaderListener(), null);
	}
	
	/**
	 *	响应详情HTML内容读取，接收读取数据。
	 */
	public static class HtmlContentReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			Debuger.printfLog("HtmlContentReaderListener::onResponse");
			// The response is dropped when the detail cache holds no fragment.
			ProductDetailFragment fragment = (ProductDetailFragment)ProductDetailDataCache.getInstance().getFragment();
			if (null != fragment) {
				BaseCommDataParser parser = new BaseCommDataParser();
				// A nonzero parse result means failure, and the parser's message is shown as a
				// toast.
				int errorCode = parser.parse(response);
	    		if (0 != errorCode) {
	    			errorCode = parser.getErrorCode();
	    			String errorMessage = parser.getMessage();
	    			
					InformationBox.getInstance().Toast(fragment.getActivity(), errorMessage);
					
	    		}
	    		else {
	    			try {
	    				JSONObject contentObj = response.getJSONObject("data");
						
						ProductDetailContentInfo contentInfo = fragment.getContentBlock();
						// Stores the detail string and redraws the grid. Any exception here is
						// printed, and the content stays unchanged.
						contentInfo.mContentInfo = contentObj.getString("detail");
						fragment.getGridAdapter().notifyDataSetChanged();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
			}
		}
		
	}
	
	/**
	 * One tab tied to the shared ViewHolder, so it can locate the bound row.
	 */
	private class DetailContentProperty extends TableProperty {

		public ViewHolder mViewHolder = null;
		
		public DetailContentProperty(View item, int id, ViewHolder holder) {
			super(item, id);
			mViewHolder = holder;
		}
		
		@Override
		public void onActive(boolean isActive, int index) {
			// When the tab becomes active on a bound view, it switches the row's data to this
			// tab's id. It then notifies the adapter so updateData reloads the page, and passes
			// the tab index to the hang-view controller.
			if (isActive && (-1 != mViewHolder.mPosition)) {
				Integer position = mViewHolder.mPosition;
				ProductDetailContentInfo itemData = (ProductDetailContentInfo) mBaseAdapter.getItem(position);
				itemData.mIdOfShowedProperty = mLayoutId;
				mBaseAdapter.notifyDataSetChanged();
				
				ProductDetailFragment.HangViewStatusControler.getInstance().initHangViewStatus(index);
			}
		}
		
	}
}
