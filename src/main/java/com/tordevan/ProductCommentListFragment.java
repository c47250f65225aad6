/*
 * Shows one comment level's list of product comments in a pull-to-refresh grid with one column.
 * When the view is created, the fragment registers itself with the ProductCommentListDataCache
 * instance for its level and asks that cache to load. ProductCommentListReaderListener looks the
 * fragment up in the same cache and hands it the response JSON through updateCommentListData. A
 * pull raises the cache's page number and reloads. mIsLoadDataByPullRefresh tells the response
 * path to append the new rows and tells the error path to roll the page back.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCommentListFragment extends BaseFragment
{
    /**
     * Key for ProductCommentListDataCache.getInstance and the row helper, so each level has its
     * own cache, page counter and registered fragment.
     */
    private String                     mCommentLevel                 = "";
    private SummaryInfoListener                mSummaryInfoListener          = null;
    private CompositeSearchContentFragment.EmptyContentViewHelper mEmptyContentViewHelper = null;
    private GridView                          mGrid                         = null;
    private VarietyTypeAdapter                mGridAdapter                  = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent  = null;
    private ItemViewTypeHelperManager          mTypeHelperManager            = null;
    /**
     * Stays true from a pull until its response or error is handled. While it is true, new rows
     * are appended rather than replacing the list, and an error decrements the page counter.
     */
    private boolean                            mIsLoadDataByPullRefresh      = false;
    private PullToRefreshGridView              mPullRefreshGridView          = null;

    /**
     * 构造函数
     */
    public ProductCommentListFragment()
    {
    }

    /**
     * The error and reader listeners find this fragment only if they are built with the same level
     * string.
     */
    public ProductCommentListFragment(String commentLevel)
    {
        mCommentLevel = commentLevel;
    }
    
    /**
     * 创建当前Fragment的用户界面
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_comments_of_product, container, false);
        setRootView(view);

        initUI();

        // initUI must run first, because it creates mGridAdapter, mViewTypeOfContent and
        // mEmptyContentViewHelper, which updateCommentListData uses once data arrives.
        // initWithFragment is what lets the static listeners reach this fragment through
        // getFragment.
        ProductCommentListDataCache dataCache = ProductCommentListDataCache.getInstance(mCommentLevel);
        dataCache.initWithFragment(this);
        dataCache.updateProductId( dataCache.getSpecifiedProductId() );
        dataCache.updateUIInfo(this.getActivity());
        return view;
    }
    
    public void setSummaryInfoListener( SummaryInfoListener summaryInfoListener)
    {
        mSummaryInfoListener = summaryInfoListener;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    
    private void initUI()
    {
        FooterBar.hideFooterBar(this.getActivity());

        initGridView();
        mEmptyContentViewHelper = new CompositeSearchContentFragment.EmptyContentViewHelper(mRootView);
    }
    
    /**
     * Builds the manager once, with a single row type. That same helper is kept in
     * mViewTypeOfContent and attached to every parsed comment, so all rows use this layout.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager()
    {
        if (mTypeHelperManager == null)
        {
            mTypeHelperManager = new ItemViewTypeHelperManager();
            //添加内容元素
            mViewTypeOfContent = new ProductCommentListItemViewTypeHelper(this.getActivity(),
                    R.layout.product_detail_comment_item, mCommentLevel);
            mTypeHelperManager.addType(mViewTypeOfContent);
        }
        return mTypeHelperManager;
    }
    
    /**
     * Moves this level's cache to the next page and reloads it. If the request fails,
     * ProductCommentListErrorListener subtracts one again: for example, page 3 becomes 4 and goes
     * back to 3, so the next pull retries it.
     */
    private void loadNextPage()
    {
        ProductCommentListDataCache dataCache = ProductCommentListDataCache.getInstance(mCommentLevel);
        int page = dataCache.getCurrentPage();
        page++;
        dataCache.setCurrentPage(page);
        dataCache.forceReload();
        dataCache.updateUIInfo(this.getActivity());
        mIsLoadDataByPullRefresh = true;
    }

    private void initGridView()
    {
        mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_content);
        mGrid = mPullRefreshGridView.getRefreshableView();
        // Each pull fetches the next page rather than reloading the first, so the gesture acts as
        // "load more".
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Debuger.printfLog("================ pull to refresh ================");
                loadNextPage();
                mIsLoadDataByPullRefresh = true;
            }
        });
        
        mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        int num_col = 1;
        mGrid.setNumColumns(num_col);

        mGridAdapter = new VarietyTypeAdapter(this.getActivity(), getItemViewTypeHelperManager(), getGridData());
        mGrid.setAdapter(mGridAdapter);
    }

    private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
    {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        return data;
    }
    
    /**
     * Does nothing without a listener. All four counts are read before the callback, so a missing
     * or non-integer field throws, the exception is caught, and the listener is not called.
     */
    public void updateSummaryInfo(JSONObject jsonData)
    {
        try
        {
            if( mSummaryInfoListener != null )
            {
                int allNumber = jsonData.getInt("total");
                int perfectNumber = jsonData.getInt("likeNums");
                int commonNumber = jsonData.getInt("goodNums");
                int dislikeNumber = jsonData.getInt("unlikeNums");
                
                mSummaryInfoListener.onUpdate(allNumber, perfectNumber, commonNumber, dislikeNumber);
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }
    
    /**
     * Turns one page of response JSON into rows. If "domain.upload.img" or "comments" is missing,
     * no rows are added and the summary is skipped. An error partway through the loop keeps the
     * comments already parsed. Entries for which fillCommentData returns null are dropped, and the
     * return value is always 0.
     */
    public int updateCommentListData(JSONObject jsonData)
    {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        try
        {
            String imageDomainUrl = jsonData.getString("domain.upload.img");
            JSONArray array = jsonData.getJSONArray("comments");

            updateSummaryInfo(jsonData);
            
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                CommentGridItemViewTypeHelper.ProductCommentItemInfo comment = ProductDetailFragment.fillCommentData(imageDomainUrl, item);
                if (comment != null)
                {
                    comment.mItemViewTypeHelper = mViewTypeOfContent;
                    data.add(comment);
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }

        // An empty page shows a toast only during a pull, and the text is the no-more-data string.
        // An empty normal load instead shows the empty-content view through the list overload.
        if( data.size() == 0 && mIsLoadDataByPullRefresh)
        {
            String prompt = mIsLoadDataByPullRefresh ? getActivity().getString(R.string.orders_list_no_more_data) : getActivity().getString(R.string.orders_list_no_data);
            InformationBox.getInstance().Toast(getActivity(), prompt);
        }

        // The pulled rows are appended to the list the adapter already holds, and then the refresh
        // indicator is stopped. A normal load replaces the list.
        if (mIsLoadDataByPullRefresh)
        {
            List<ItemViewTypeHelperManager.ItemViewData> dataList = mGridAdapter.getListData();
            dataList.addAll(data);
            updateCommentListData(dataList);
            mIsLoadDataByPullRefresh = false;
            mPullRefreshGridView.onRefreshComplete();
        }
        else
        {
            updateCommentListData(data);
        }
        return 0;
    }

    private void updateCommentListData(List<ItemViewTypeHelperManager.ItemViewData> dataList)
    {
        // The empty-content view is shown exactly when the list has no rows.
        boolean isEmpty = (dataList.size() == 0) ? true : false;
        mEmptyContentViewHelper.setShowStatus(isEmpty);
        mGridAdapter.setListData(dataList);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * 主要的业务错误处理由基类来完成
     * 
     */
    public static class ProductCommentListErrorListener extends VolleyResponseErrorListener
    {
        private String                                 mCommentLevel = "";

        public ProductCommentListErrorListener(Context cont, String commentLevel)
        {
            super(cont);
            mCommentLevel = commentLevel;
        }

        /**
         * The base class handles the error first. Only if this level's fragment is waiting on a
         * pull does this undo loadNextPage's increment, clear the flag and stop the indicator. A
         * failed normal load leaves both unchanged.
         */
        @Override
        public void onErrorResponse(VolleyError error)
        {
            super.onErrorResponse(error);

            ProductCommentListFragment fragment = (ProductCommentListFragment) ProductCommentListDataCache.getInstance(
                    mCommentLevel).getFragment();
            if (fragment != null && fragment.mIsLoadDataByPullRefresh)
            {
                ProductCommentListDataCache dataCache = ProductCommentListDataCache.getInstance(mCommentLevel);
                dataCache.setCurrentPage(dataCache.getCurrentPage() - 1);
                fragment.mIsLoadDataByPullRefresh = false;
                fragment.mPullRefreshGridView.onRefreshComplete();
            }
        }
    }

    public static class ProductCommentListReaderListener extends InfoReaderListener
    {
        private String                                 mCommentLevel = "";
        
        public ProductCommentListReaderListener(PageInfoReader reader, DataParser parser, String commentLevel)
        {
            super(reader, parser);
            mCommentLevel = commentLevel;
        }

        @Override
        public int updateUIInfo(DataParser parser)
        {
            // Returns 1 when no fragment is registered for the level. Returns 2 after showing the
            // parser's failure message. Returns 0 otherwise, even if updating the list throws.
            int result = 1; // 0表示数据正确，1表示没有错误的情况下数据为空，2表示发生错误。
            Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);

            Debuger.printfLog("ProductCommentListReaderListener::updateUIInfo");
            ProductCommentListFragment fragment = (ProductCommentListFragment) ProductCommentListDataCache.getInstance(mCommentLevel).getFragment();
            if (fragment != null)
            {
                BaseCommDataParser commonParser = (BaseCommDataParser) parser;
                if (!commonParser.isSuccessed())
                {
                    InformationBox.getInstance().Toast(fragment.getActivity(), commonParser.getMessage());
                    result = 2;
                }
                else
                {
                    try
                    {
                        JSONObject jsonObject = commonParser.getJsonData();
                        fragment.updateCommentListData(jsonObject);
                    }
                    catch (Exception exp)
                    {
                        exp.printStackTrace();
                    }
                    result = 0;
                }
            }
            return result;
        }
    }

    /**
     * Receives the counts from each response of a fragment that has a listener set.
     * ProductCommentListSkeletonFragment sets one only on its first page.
     */
    public interface SummaryInfoListener
    {
        /**
         * @param allNumber 全部评论数量
         * @param perfectNumber 很满意评论数量
         * @param commonNumber 普通评论数量
         * @param dislikeNumber 不满意评论数量
         */
        void onUpdate( int allNumber, int perfectNumber, int commonNumber, int dislikeNumber);
    }
}
