/*
 * Lazily created singleton that holds the single network updater for the bonus-points product
 * detail page. initUpdaters builds that updater around a ProductDetailReaderListener of the brief
 * type, with a URL built from the current product id. It keeps a reference so setUrlParam can
 * retarget the same updater later; the fragment it reads from is supplied by
 * ProductDetailOfBonusPointsFragment.
 */
package com.tordevan;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductDetailOfBonusPointsDataCache extends DataCache {

    private List<InfoItemUpdater> mUpdaterList = null;
    private InfoItemUpdater mUpdater = null;
    private int mProductId = 500345;

    private ProductDetailOfBonusPointsDataCache() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, so the product
     * id and updater persist across fragment instances.
     */
    public static ProductDetailOfBonusPointsDataCache getInstance() {
        if(mInstance == null) {
            mInstance = new ProductDetailOfBonusPointsDataCache();
        }
        return mInstance;
    }

    @Override
    protected int initUpdaters() {
        mUpdaterList = new ArrayList<InfoItemUpdater>();
        InfoItemUpdater updater = null;
        BaseCommDataParser dataParser = null;
        // Reads the activity from getFragment(), so a fragment must be attached when this runs.
        PageInfoReader loader = new PageInfoReader(getFragment().getActivity(), null);
        dataParser = new BaseCommDataParser(new VolleyResponseErrorListener(getFragment().getActivity()));
        InfoReaderListener readerListener = new ProductDetailOfBonusPointsFragment.ProductDetailReaderListener(loader, dataParser, ProductDetailOfBonusPointsFragment.ProductDetailReaderListener.LOAD_INFO_TYPE_BRIEF);
        updater = new InfoItemUpdater(loader, dataParser, readerListener, getUrlParam());
        // Kept so setUrlParam can change the request URL of this same updater.
        mUpdater = updater;
        appendUpdater(updater);

        return 0;
    }

    public void setUrlParam(int productId) {
        mProductId = productId;
        // Locale.US keeps the digits ASCII; product id 42 gives "exchange/product?productId=42".
        // If this is called before initUpdaters, only the id is stored, and getUrlParam picks it
        // up when the updater is built.
        String url = String.format(Locale.US, "exchange/product?productId=%d", getProductId());
        if(mUpdater != null) {
            mUpdater.setUrlParams(url);
        }
    }

    public int getProductId() {
        return mProductId;
    }

    public String getUrlParam() {
        int productId = getProductId();
        String url = String.format(Locale.US, "exchange/product?productId=%d", productId);
        return url;
    }

    private static ProductDetailOfBonusPointsDataCache mInstance = null;
}
