/*
 * Keeps one shared query state for the product list: a base request path, a page number, a default
 * path, and the last search text and product ids. Once initUpdaters has built the single
 * InfoItemUpdater, each setter rebuilds the paged string from getUrlParam and pushes it into that
 * updater, so later requests use it. The search setters also mark the new path as the default, and
 * two of them report the encoded keyword to StatisticsDataHelper.
 */
package com.tordevan;

import android.text.TextUtils;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductListDataCache extends DataCache {
    private  static ProductListDataCache mInstance = null;

    private List<InfoItemUpdater> mUpdaterList = null;
    private int mIndexOfPage = 1;
    private InfoItemUpdater mUpdater = null;

    private String mUrlParam = null;
    private String mDefaultUrlParam = null;
    private String   mSearchText = "";
    private String mProductIds = "";

    private ProductListDataCache(){

    }

    /**
     * Creates the instance on the first call and returns the same object after that, so every
     * caller shares its page and search state.
     */
    public static ProductListDataCache getInstance() {
        if (mInstance == null) {
            mInstance = new ProductListDataCache();
        }

        return mInstance;
    }

    /**
     * getFragment() must already return a fragment with an attached activity, because both the
     * reader and the error listener take that activity. The updater starts with whatever
     * getUrlParam returns at this moment. It is kept in mUpdater so later setters can retarget it.
     */
    @Override
    protected int initUpdaters() {
        mUpdaterList = new ArrayList<InfoItemUpdater>();
        PageInfoReader pageInfoReader = new PageInfoReader(this.getFragment().getActivity(), null);
        BaseCommDataParser dataParser = new BaseCommDataParser(new VolleyResponseErrorListener(this.getFragment().getActivity()));
        ProductListFragment.ProductListReaderListener dataListener = new ProductListFragment.ProductListReaderListener(pageInfoReader, dataParser);

        mUpdater = new InfoItemUpdater(pageInfoReader, dataParser, dataListener, getUrlParam());
        appendUpdater(mUpdater);

        return 0;
    }

    public void setUrlParam(String urlParam) {
        setUrlParam(urlParam, 1);
    }

    /**
     * Keeps the current base path and moves one page on, e.g. base "products?keyword=x" at page 2
     * becomes "products?keyword=x&page=3".
     */
    public void setNextPageUrlParams() {
        setUrlParam(mUrlParam, mIndexOfPage + 1);
    }

    public int getGetPageIndex() {
        return mIndexOfPage;
    }

    /**
     * Both fields are stored before the updater is touched, so getUrlParam already reflects them.
     * Before initUpdaters runs, only the fields change.
     */
    public void setUrlParam(String urlParam, int iPage) {
        mUrlParam = urlParam;
        mIndexOfPage = iPage;

        if (mUpdater != null)
            mUpdater.setUrlParams(getUrlParam());
    }

    public String getUrlParam() {
        String strUrl;

        // With no base path set, the fixed default is returned with no page suffix, so the page
        // index does not appear here.
        if (mUrlParam == null) {
            strUrl = "products?cid=217";
        }
        else {
            String strPageParam = String.format(Locale.US, "&page=%d", mIndexOfPage);
            strUrl = mUrlParam + strPageParam;
            Debuger.printfLog("+++++++++++++++++++++++ get the url param +++++++++++++++++++++++");
            Debuger.printfLog(strUrl);
        }

        return strUrl;
    }

    public String getOrginalUrlParam() {
        if (mUrlParam == null) {
            return "products?cid=217";
        }
        else {
            return mUrlParam;
        }
    }

    /**
     * The one-argument form it delegates to also resets the page to 1.
     */
    public void setUrlParam(String urlParam, boolean isDefault) {
        setUrlParam(urlParam);
        if (isDefault == true) {
            mDefaultUrlParam = urlParam;
        }
    }

    public String getDefaultUrlParam() {
        if (mDefaultUrlParam == null) {
            return "products?cid=217";
        }
        else {
            return mDefaultUrlParam;
        }
    }

    /**
     * The one-argument URLEncoder.encode uses the platform default charset, while setSearchParams
     * asks for UTF-8. The report carries the encoded form, not the raw text.
     */
    public void setSearchText(String searchText)
    {

        mSearchText = searchText;
        String urlSearchText = URLEncoder.encode(searchText);

        String strApi = String.format("products?keyword=%s", urlSearchText);
        setUrlParam(strApi, true);

        StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
        reportData.appendParam("search_key", urlSearchText);

        StatisticsDataHelper.getInstance().report(reportData);
    }

    /**
     * Joins only the non-empty parts with "&", in the order keyword, cid, pv, and only the keyword
     * is URL-encoded. For keyword "a b", cid "5" and an empty pv, the path is
     * "products?keyword=a+b&cid=5". With all three empty it is just "products?". If encoding
     * throws, the keyword is left out of the path but still kept in mSearchText.
     */
    public void setSearchParams(String keyword,String cid,String pv) {
        String searchWords = "";

        if (!TextUtils.isEmpty(keyword)) {
            mSearchText=keyword;
            try {
                searchWords = searchWords + "keyword=" + URLEncoder.encode(keyword,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else{
            mSearchText="";
        }

        if (!TextUtils.isEmpty(cid)) {
            if (TextUtils.isEmpty(searchWords)) {
                searchWords = searchWords + "cid=" + cid;
            } else {
                searchWords = searchWords + "&" + "cid=" + cid;
            }
        }

        if (!TextUtils.isEmpty(pv)) {
            if (TextUtils.isEmpty(searchWords)) {
                searchWords = searchWords + "pv=" + pv;
            } else {
                searchWords = searchWords + "&" + "pv=" + pv;
            }
        }

        String strApi = "products?" + searchWords;
        setUrlParam(strApi, true);
    }

    public String getSearchText() {
        return mSearchText;
    }



    /**
     * Takes the keyword from the stored mSearchText, so it depends on an earlier setSearchText or
     * setSearchParams call. productIds goes into the path unencoded.
     */
    public void setProductIds(String productIds)
    {
        mProductIds = productIds;
        String urlSearchText = URLEncoder.encode(mSearchText);
        String strApi = String.format("products?keyword=%s&productIds=%s", urlSearchText, productIds);
        setUrlParam(strApi, true);

        StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
        reportData.appendParam("search_key", urlSearchText);

        StatisticsDataHelper.getInstance().report(reportData);
    }

    public String getProductIds() {
        return mProductIds;
    }
}
