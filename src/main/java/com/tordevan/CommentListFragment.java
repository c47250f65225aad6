/*
 * Shows the comments from "my/comments" in a grid backed by a VarietyTypeAdapter, loading them
 * page by page through the shared CommentListDataCache. onCreateView and onReload register the
 * fragment, reset to page 1 and start a load, while scrolling to the last row asks for the next
 * page. The cache's reader calls CommentReaderListener.updateUIInfo, which finds this fragment
 * through the cache and passes the JSON to updateCommentData. mIsLoadingNextPage links the two
 * halves: it is set when a next page is asked for, and it tells updateCommentData whether to
 * append or replace.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.tordevan.CommentGridItemViewTypeHelper.ImageModel;
import com.tordevan.CommentGridItemViewTypeHelper.ProductCommentItemInfo;
import com.tordevan.TestImageListItemViewHelper.ProductItemInfo;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the user's comments
 *
 */
public class CommentListFragment extends BaseFragment {
    private GridView mGrid = null;
    private VarietyTypeAdapter mGridAdapter = null;

    /**
     * The only row type; each parsed item is tagged with it so the adapter draws it with the
     * comment_item layout.
     */
    ItemViewTypeHelper mViewTypeOfComment = null;
    ItemViewTypeHelperManager mTypeHelperManager = null;

    /**
     * True from the end-of-list request until its response is handled or fails. While true it
     * blocks further next-page requests, and it makes the response append instead of replace.
     */
    private boolean mIsLoadingNextPage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_comment_list, container,
                                         false);
        setRootView(rootView);

        initUI();
        CommentListDataCache dataCache = CommentListDataCache.getInstance();
        dataCache.initWithFragment(this);
        dataCache.setUrlParam("", 1);
        dataCache.forceReload();
        dataCache.updateUIInfo(getActivity());
        return rootView;
    }

    /**
     * Starts over at page 1; with mIsLoadingNextPage not set, the response replaces the whole
     * list.
     */
    @Override
    protected void onReload() {
        CommentListDataCache dataCache = CommentListDataCache.getInstance();
        dataCache.setUrlParam("", 1);
        dataCache.forceReload();
        dataCache.updateUIInfo(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        handleBackFromLogin();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initUI() {
        initGridView();
    }

    /**
     * Built on the first call; initGridView calls it before getGridData, so mViewTypeOfComment is
     * set by then.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();

            mViewTypeOfComment = new CommentGridItemViewTypeHelper(getActivity(),
                    R.layout.comment_item);
            mTypeHelperManager.addType(mViewTypeOfComment);
        }
        return mTypeHelperManager;
    }

    private void initGridView() {
        mGrid = (GridView) mRootView.findViewById(R.id.gv_Favourite);

        mGridAdapter = new VarietyTypeAdapter(getActivity(),
                                              getItemViewTypeHelperManager(), getGridData());

        mGrid.setAdapter(mGridAdapter);
        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolled to the list's end: the next page is asked for and appended, one page
                // at a time.
                if (scrollState == SCROLL_STATE_IDLE && !mIsLoadingNextPage
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    mIsLoadingNextPage = true;
                    CommentListDataCache dataCache = CommentListDataCache.getInstance();
                    dataCache.setNextPageUrlParam();
                    dataCache.forceReload();
                    dataCache.updateUIInfo(getActivity());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Starts the adapter with an empty list; rows arrive later through updateCommentData.
     */
    private List<ItemViewData> getGridData() {
        List<ItemViewData> datas = new ArrayList<ItemViewData>();
        for (int i = 0; i < 0; i++) {
            ProductItemInfo item = new ProductItemInfo();
            item.mItemViewTypeHelper = mViewTypeOfComment;
            datas.add(item);
        }

        return datas;
    }

    /**
     * Parses a flat layout where each array element holds the fields directly rather than under
     * "topic", and it always replaces the adapter's list. Unlike updateCommentData, it sets no
     * commentId and leaves mIsLoadingNextPage untouched.
     */
    private void updateCommentData2(JSONObject jsonData) {
        List<ItemViewData> datas = new ArrayList<ItemViewData>();
        try {
            String uploadDomain = jsonData.getString("domain.upload.img");

            if (!jsonData.isNull("comments")) {

                JSONArray jsonArray = jsonData.getJSONArray("comments");
                for (int index = 0; index < jsonArray.length(); index++) {
                    ProductCommentItemInfo itemInfo = new ProductCommentItemInfo();
                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    itemInfo.agreeNumber = jsonObject.getInt("agreeNumber");

                    JSONObject productCommentObj = jsonObject
                            .getJSONObject("productComment");
                    // content holds JSON text, so it is parsed again.
                    JSONObject contentObj = new JSONObject(
                            productCommentObj.getString("content"));

                    itemInfo.commentContent = contentObj.getString("text");

                    if (!contentObj.isNull("imgs")) {
                        JSONArray imgs = contentObj.getJSONArray("imgs");
                        List<String> imgSrcs = new ArrayList<String>();
                        for (int i = 0; i < imgs.length(); i++) {
                            JSONObject imgObj = imgs.getJSONObject(i);
                            imgSrcs.add(uploadDomain + imgObj.getString("src"));
                        }
                        itemInfo.commentImgs = imgSrcs;
                    }
                    itemInfo.commentTime = jsonObject.getString("createTime");

                    itemInfo.mItemViewTypeHelper = mViewTypeOfComment;
                    itemInfo.point = jsonObject.getInt("point");

                    if (!jsonObject.isNull("imgs")) {
                        JSONArray imgArray = jsonObject.getJSONArray("imgs");
                        List<ImageModel> imageModelList = new ArrayList<ImageModel>();
                        for (int i = 0; i < imgArray.length(); i++) {
                            JSONObject imgObj = imgArray.getJSONObject(i);
                            ImageModel imageModel = new ImageModel();
                            imageModel.content = imgObj.getString("content");
                            imageModel.imgHeight = imgObj.getInt("imgHeight");
                            imageModel.imgWidth = imgObj.getInt("imgWidth");
                            imageModel.src = uploadDomain + "/" + imgObj.getString("position");
                            imageModelList.add(imageModel);
                        }
                        itemInfo.productImg = imageModelList;
                    }

                    itemInfo.productName = jsonObject.getString("productName");
                    itemInfo.productPrice = jsonObject.getDouble("productPrice");
                    itemInfo.replyNumber = jsonObject.getInt("replyNumber");
                    itemInfo.userImage = uploadDomain + "/" + jsonObject.getString("userHead");
                    itemInfo.userNick = jsonObject.getString("userNick");

                    datas.add(itemInfo);

                }
                // A null "comments" skips this, so the list already shown stays.
                mGridAdapter.setListData(datas);
                mGridAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the adapter's whole list with this page, or appends it when it is the next page
     * asked for at the list's end. If "comments" is null, the list already shown stays.
     */
    private void updateCommentData(JSONObject jsonData) {
        List<ItemViewData> datas = new ArrayList<ItemViewData>();
        // The flag is copied and cleared before parsing, so a JSON failure or a null "comments"
        // still lets the next scroll to the end ask for another page.
        boolean isNextPage = mIsLoadingNextPage;
        mIsLoadingNextPage = false;
        try {
            // Both domain keys are required; a missing one throws before any item is parsed,
            // leaving the list as it was.
            String productDomain = jsonData.getString("domain.product.img");
            String uploadDomain = jsonData.getString("domain.upload.img");

            if (!jsonData.isNull("comments")) {

                JSONArray jsonArray = jsonData.getJSONArray("comments");
                for (int index = 0; index < jsonArray.length(); index++) {
                    ProductCommentItemInfo itemInfo = new ProductCommentItemInfo();
                    JSONObject item = jsonArray.getJSONObject(index);

                    // In this layout each comment's fields sit under "topic".
                    JSONObject jsonObject = item.getJSONObject("topic");

                    itemInfo.agreeNumber = jsonObject.getInt("agreeNumber");

                    JSONObject productCommentObj = jsonObject
                            .getJSONObject("productComment");
                    JSONObject contentObj = new JSONObject(
                            productCommentObj.getString("content"));

                    itemInfo.commentContent = contentObj.getString("text");

                    if (!contentObj.isNull("imgs")) {
                        JSONArray imgs = contentObj.getJSONArray("imgs");
                        List<String> imgSrcs = new ArrayList<String>();
                        for (int i = 0; i < imgs.length(); i++) {
                            JSONObject imgObj = imgs.getJSONObject(i);
                            imgSrcs.add(uploadDomain + "/" + imgObj.getString("src"));
                        }
                        itemInfo.commentImgs = imgSrcs;
                    }
                    itemInfo.commentTime = jsonObject.getString("createTime");

                    itemInfo.mItemViewTypeHelper = mViewTypeOfComment;
                    itemInfo.point = jsonObject.getInt("point");



                    // Each item gets exactly one product image, built from productImgUrl under the
                    // product domain; only src is set, with no size.
                    List<ImageModel> imageModelList = new ArrayList<ImageModel>();
                    ImageModel imageModel = new ImageModel();
                    imageModel.src = productDomain + "/" + jsonObject.getString("productImgUrl");
                    imageModelList.add(imageModel);
                    itemInfo.productImg = imageModelList;


                    itemInfo.productName = jsonObject.getString("productName");
                    itemInfo.productPrice = jsonObject.getDouble("productPrice");
                    itemInfo.replyNumber = jsonObject.getInt("replyNumber");
                    // The user head path is joined to the upload domain with "/".
                    itemInfo.userImage = uploadDomain + "/" + jsonObject.getString("userHead");
                    itemInfo.userNick = jsonObject.getString("userNick");
                    itemInfo.commentId = jsonObject.getInt("id");

                    datas.add(itemInfo);

                }
                // Swaps in or appends the page and redraws it in one step.
                if (isNextPage) {
                    mGridAdapter.addListData(datas);
                } else {
                    mGridAdapter.setListData(datas);
                }
                mGridAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Callback from the cache's page reader for the comment list; it finds the registered fragment
     * through CommentListDataCache.
     */
    public static class CommentReaderListener extends InfoReaderListener {

        public CommentReaderListener(PageInfoReader parent,
                                     DataParser dataParser) {
            super(parent, dataParser);
        }

        @Override
        public int updateUIInfo(DataParser dataParser) {
            // Returns 1 when no fragment is registered, 2 when the parser reports failure, and 0
            // otherwise, even if updateCommentData threw.
            int nErrID = 1;

            CommentListDataCache dataCache = CommentListDataCache.getInstance();
            CommentListFragment favFragment = (CommentListFragment) dataCache
                    .getFragment();
            if (favFragment != null) {

                Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
                Debuger.printfLog("FavouriteReaderListener::updateUIInfo");

                BaseCommDataParser localParser = (BaseCommDataParser) dataParser;
                if (!localParser.isSuccessed()) {
                    // A failed load clears the flag here, because updateCommentData is not reached
                    // and next-page requests would otherwise stay blocked.
                    favFragment.mIsLoadingNextPage = false;
                    nErrID = 2;
                } else {
                    try {
                        JSONObject jsonData = localParser.getJsonData();
                        favFragment.updateCommentData(jsonData);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nErrID = 0;
                }
            }
            return nErrID;
        }
    }

    /**
     * Reports only the parse status, 2 on failure and 0 otherwise; it consults no data cache or
     * fragment and passes the fetched JSON nowhere.
     */
    public static class OrderFillingReaderListener extends InfoReaderListener {

        public OrderFillingReaderListener(PageInfoReader parent,
                                          DataParser dataParser) {
            super(parent, dataParser);
        }

        @Override
        public int updateUIInfo(DataParser dataParser) {
            int nErrID = 0;

            Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
            Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");

            BaseCommDataParser localParser = (BaseCommDataParser) dataParser;
            if (!localParser.isSuccessed()) {
                nErrID = 2;
            } else {
                try {
                    localParser.getJsonData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return nErrID;
        }
    }

    /**
     * Opens CommentDetailFragment in a new activity; unlike the image grid's item click, it puts
     * no comment id into CommentDetailDataCache first.
     */
    public static class ShowAllCommentsOnClickListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {

            BaseFragment nextFragment = new CommentDetailFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), nextFragment);

        }
    }
}
