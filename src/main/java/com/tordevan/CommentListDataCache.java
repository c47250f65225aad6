/*
 * Holds the single shared request state for the comment list: page size, current page and extra
 * URL text, and builds the "my/comments" request path from them. initUpdaters wires a page reader,
 * a parser with a no-items message and CommentListFragment's reader listener into one updater. It
 * keeps that updater so later page changes can rewrite its URL.
 */
package com.tordevan;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.InfoItemUpdater;
import com.tordevan.base.network.PageInfoReader;

import java.util.Locale;

public class CommentListDataCache extends DataCache {
    /**
     * Created lazily by getInstance and held statically, so page state outlives any one fragment
     * instance.
     */
    private static CommentListDataCache mInstance = null;

    private int mPageSize = 10;
    private InfoItemUpdater mUpdater = null;
    private int mIndexOfPage = 1;
    private String mUrlParam = "";


    public static CommentListDataCache getInstance() {
        if (mInstance == null) {
            mInstance = new CommentListDataCache();
        }
        return mInstance;
    }

    /**
     * Needs a fragment already registered, because it takes the activity from getFragment for the
     * reader and for the empty-list message.
     */
    @Override
    protected int initUpdaters() {
        PageInfoReader pageInfoReader = new PageInfoReader(getFragment()
                .getActivity(), null);

        String strError = getFragment().getActivity().getString(
                R.string.comment_no_item);
        BaseCommDataParser dataParser = new BaseCommDataParser(
                new FavouriteDataCache.NoItemsListener(getFragment()
                        .getActivity(), strError));

        CommentListFragment.CommentReaderListener listener = new CommentListFragment.CommentReaderListener(
                pageInfoReader, dataParser);
        InfoItemUpdater updater = new InfoItemUpdater(pageInfoReader,
                                                      dataParser, listener, getUrlParam());
        appendUpdater(updater);

        mUpdater = updater;

        return 0;
    }

    public void setUrlParam(String urlParam, int iPage) {
        mUrlParam = urlParam;
        mIndexOfPage = iPage;

        // Before initUpdaters has run there is no updater yet; the values are still stored and are
        // used when initUpdaters builds its URL.
        if (mUpdater != null) {
            mUpdater.setUrlParams(getUrlParam());
        }
    }

    /**
     * Expects initUpdaters to have run, because mUpdater is used without a null check.
     */
    public void setNextPageUrlParam() {
        mIndexOfPage++;
        mUpdater.setUrlParams(getUrlParam());
    }

    /**
     * With pageSize 10, page 3 and an empty mUrlParam this gives "my/comments?pageSize=10&page=3".
     * mUrlParam is appended as it is, so extra parameters must start with "&". A null mUrlParam
     * always gives page 1, and Locale.US keeps the page digits ASCII.
     */
    public String getUrlParam() {
        if (mUrlParam == null) {
            return "my/comments?pageSize="+mPageSize+"&page=1";
        } else {
            String strPageParam = String.format(Locale.US, "?pageSize="+mPageSize+"&page=%d", mIndexOfPage);
            String urlParam = getDefaultUrlParam() + strPageParam
                              + mUrlParam;

            Debuger.printfLog("+++++++++++++++++++++++ get the url param +++++++++++++++++++++++");
            Debuger.printfLog(urlParam);

            return urlParam;
        }
    }

    public String getDefaultUrlParam() {
        String strUrlPre = "my/comments";
        return strUrlPre;
    }
}
