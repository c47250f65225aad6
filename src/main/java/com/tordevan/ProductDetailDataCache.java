/*
 * Lazily created singleton that builds the network updaters for the product detail screen and
 * holds the current product id. initUpdaters creates three updaters: the brief-info updater, which
 * is also the main one and takes its URL from the product id; a service-info updater; and the
 * coupon updater. setUrlParam reports a statistics event, stores a new id and re-points the brief
 * updater's URL. Other classes read the product id here to build their own URLs. initUpdaters
 * needs getFragment() to return a fragment with an activity.
 */
package com.tordevan;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductDetailDataCache extends DataCache {
    private static ProductDetailDataCache mInstance = null;
    
    private	List<InfoItemUpdater>	mUpdaterList		= null;

    private InfoItemUpdater mBriefInfoUpdater = null;
    
    private InfoItemUpdater mConponInfoUpdater = null;
    
    // 商品简要信息更新器，商品ID变化时更新其请求参数
    private InfoItemUpdater mUpdater = null;

    /**
     * Returned by getProductId until setUrlParam replaces it.
     */
    private int mProductId = 6796;
    private ProductDetailDataCache() {
    }
    
    /**
     * Created on the first call and shared afterward.
     */
    public static ProductDetailDataCache getInstance() {
        if (null == mInstance) {
            mInstance = new ProductDetailDataCache();
        }
        
        return mInstance;
    }

    @Override
    protected int initUpdaters() {
        
        int errorCode = 0;
    	
    	mUpdaterList = new ArrayList<InfoItemUpdater>();
    	
    	InfoReaderListener listener = null;
    	BaseCommDataParser parser = null;
        
        // Each updater gets its own reader and parser, and parse errors are reported through the
        // fragment's activity.
        PageInfoReader pageInfoReader = new PageInfoReader(getFragment().getActivity(), null);
        parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));

        listener = new ProductDetailFragment.ProductDetailReaderListener(pageInfoReader, parser, ProductDetailFragment.ProductDetailReaderListener.LOAD_INFO_TYPE_BRIEF);
        // Its URL is built from the current product id, and only this updater receives
        // mLoadingDataView.
        mUpdater = new InfoItemUpdater(pageInfoReader, parser, listener, getUrlParam(), mLoadingDataView);

        // One object serves as main, brief and mUpdater, so a URL change made through setUrlParam
        // applies to all three.
        mMainUpdater = mUpdater;
        appendUpdater(mUpdater);
        mBriefInfoUpdater = mUpdater;
        
        pageInfoReader = new PageInfoReader(getFragment().getActivity(), null);
        parser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));

        listener = new ProductDetailFragment.ProductDetailReaderListener(pageInfoReader, parser, ProductDetailFragment.ProductDetailReaderListener.LOAD_INFO_TYPE_SERVICE_DECLARE);
        // Fixed path that does not change with the product id.
        InfoItemUpdater serviceUpdater = new InfoItemUpdater(pageInfoReader, parser, listener, "product/serviceInfo");
        appendUpdater(serviceUpdater);
        
        // On the first run this creates and appends the coupon updater. On later runs the existing
        // one is returned and not appended again.
        getConponInfoUpdater();        
        
        return errorCode;
    }
    
    public InfoItemUpdater getBriefInfoUpdater() {
    	return mBriefInfoUpdater;
    }
    
    // 首次调用时创建优惠券信息更新器，之后复用
    public InfoItemUpdater getConponInfoUpdater() {
        // Uses the global context instead of the fragment, so it does not depend on getFragment().
        if (null != mConponInfoUpdater) {
        	return mConponInfoUpdater;
        }
        
        PageInfoReader pageInfoReader = new PageInfoReader(GlobalInfo.getInstance().getContext(), null);
        BaseCommDataParser parser = new BaseCommDataParser(new VolleyResponseErrorListener(GlobalInfo.getInstance().getContext()));
        InfoReaderListener listener = new ProductDetailFragment.ProductDetailReaderListener(pageInfoReader, parser, ProductDetailFragment.ProductDetailReaderListener.LOAD_INFO_TYPE_COUPON_INFO);
        InfoItemUpdater updater = new InfoItemUpdater(pageInfoReader, parser, listener, "");
        mConponInfoUpdater = updater;

        appendUpdater(mConponInfoUpdater);
        
        return updater;
    }

    
    /**
     * Reports an event with act and product_id before switching. If called before initUpdaters,
     * only the stored id changes, and the brief updater later picks it up through getUrlParam.
     */
    public void setUrlParam(int productId) {
    	StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();

    	reportData.appendParam("act", "/productDetail")
				  .appendParam("product_id", String.format("%d", productId));
    	StatisticsDataHelper.getInstance().report(reportData);
        
        mProductId = productId;
        String urlParam = getUrlParam();
        
        if (null != mUpdater) {
        	mUpdater.setUrlParams(urlParam);
        }
    }
    
    public int getProductId() {
        return mProductId;
    }
    
    public String getUrlParam() {
        int productId = getProductId();
        // For example, id 12 gives "product/v3/12".
        String urlParam = String.format(Locale.US, "product/v3/%d", productId);
        
        return urlParam;
    }
}
