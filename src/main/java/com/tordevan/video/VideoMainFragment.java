/*
 * Shows a pull-to-refresh list of video posts. The list is fed either from a paged category query
 * or, after the search screen returns, from a paged search query. Both requests share
 * ReadVideoDataListener, which parses the response, keeps only VIDEO posts built by
 * updateVideoData, and replaces or appends list items depending on mIsLoadNew. mCurPage,
 * mIsLoadNew and mIsSearchLoad are shared state: the refresh handler, the search result handler
 * and the delete-search listener set them before sending a request, and the response listener
 * advances the page. Search names come back through onActivityResult and are shown as text chips
 * above the list until cleared.
 */
package com.tordevan.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.FooterBar;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import com.tordevan.BeautyGroupVideoItemViewTypeHelper;

public class VideoMainFragment extends BaseFragment {
    private View layoutUserCenter, layoutSearch;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Page to request next: reset to 1 for a fresh load, set to 2 after a fresh load returns
     * items, and incremented after each appended page.
     */
    private int mCurPage = 1;
    /**
     * True when the next non-empty response should replace the list rather than append to it.
     */
    private boolean mIsLoadNew = true;
    /**
     * Makes refresh send the search request instead of the category request; a search result sets
     * it and the delete listener clears it.
     */
    private boolean mIsSearchLoad = false;
    private VarietyTypeAdapter mAdapter = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo = null;
    private ItemViewTypeHelperManager mTypeHelperManager = null;
    public final static int SEARCH_VIDEO_CATEGORY = 1;
    private LinearLayout layoutSearchText;
    private TextView searchTextDelete;
    private String searchKeyword;
    private List<String> searchNames;
    /**
     * Comma-joined ids from the search screen, built by list2String and sent unencoded in the
     * search URL.
     */
    private String pidvids;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        setRootView(v);
        initUI();
        // The first load requests page 1 with a forced refresh into an adapter that starts empty.
        loadData(true);
        FooterBar.hideFooterBar(getActivity());
        return v;
    }

    private void initUI() {
        mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.list_video);
        // getItemViewTypeHelperManager also assigns mViewTypeOfVideo, which every parsed item
        // receives, so it has to run before any response arrives.
        mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), new ArrayList());
        mPullRefreshListView.getRefreshableView().setAdapter(mAdapter);
        layoutUserCenter = (View) mRootView.findViewById(R.id.layout_user_center);
        layoutSearch = (View) mRootView.findViewById(R.id.layout_search);
        layoutUserCenter.setOnClickListener(new GoUserCenterFragment());
        layoutSearch.setOnClickListener(new GoVideoSearchFragment());
        layoutSearchText = (LinearLayout) mRootView.findViewById(R.id.layout_search_text);
        searchTextDelete = (TextView) mRootView.findViewById(R.id.tv_search_text_del);
        searchTextDelete.setOnClickListener(new DeleteSearchTextOnClickListener());
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling from the top restarts at page 1 and replaces the list. Pulling from the
                // bottom keeps mCurPage, so the response is appended as the next page.
                if (mPullRefreshListView.hasPullFromTop()) {
                    mIsLoadNew = true;
                    mCurPage = 1;
                    if (mIsSearchLoad) {
                        loadSearchData(searchKeyword, pidvids, searchNames);
                    } else {
                        loadData(true);
                    }
                } else {
                    mIsLoadNew = false;
                    if (mIsSearchLoad) {
                        loadSearchData(searchKeyword, pidvids, searchNames);
                    } else {
                        loadData(true);
                    }
                }
            }
        });
    }

    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        // Built lazily once; later calls return the same manager, with its single video item type.
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();
            mViewTypeOfVideo = new BeautyGroupVideoItemViewTypeHelper(getActivity(), R.layout.beauty_group_video_list_item);
            mTypeHelperManager.addType(mViewTypeOfVideo);
        }
        return mTypeHelperManager;
    }

    private void loadData(boolean isForcedRefresh) {
        // Locale.US keeps the page digits ASCII in the URL. The listener gets a null name list, so
        // category loads never rebuild search chips.
        final String apiUrl = String.format(Locale.US, "beauty/search?pageNo=%d&categoryId=%s&showType=%s", mCurPage, "13", "ALL");
        PostRequestHelper.postJsonInfo(Request.Method.GET, apiUrl, new ReadVideoDataListener(null), null, new ReadVideoErrorListener(getActivity()), true, isForcedRefresh);
    }

    private void refreshComplete() {
        // Ends the refresh indicator only if it is showing; both the success and the error path
        // call this.
        if (mPullRefreshListView != null && mPullRefreshListView.isRefreshing()) {
            mPullRefreshListView.onRefreshComplete();
        }
    }

    private class ReadVideoDataListener implements Response.Listener<JSONObject> {
        private List<String> searchTextList;

        public ReadVideoDataListener(List<String> list) {
            this.searchTextList = list;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            refreshComplete();
            BaseCommDataParser baseParser = new BaseCommDataParser();
            // A nonzero parse result shows the server message and leaves the list and page
            // untouched.
            if (baseParser.parse(jsonObject) != 0) {
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
            } else {
                List<ItemViewTypeHelperManager.ItemViewData> dataList = new ArrayList<>();
                BeautyGroupVideoItemViewTypeHelper.VideoItemInfo info;
                try {
                    JSONObject json = jsonObject.getJSONObject("data");
                    String uploadDomain = json.getString("domain.upload.img");
                    JSONArray array = json.getJSONArray("posts");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject postJson = array.getJSONObject(i);
                        String showType = getStringFromJson(postJson, "showType");
                        // Posts whose showType is not VIDEO, ignoring case, are skipped; a missing
                        // or null showType becomes "" and is skipped too.
                        if ("VIDEO".equalsIgnoreCase(showType)) {
                            info = updateVideoData(postJson, mViewTypeOfVideo, uploadDomain);
                            if (info != null) {
                                dataList.add(info);
                            }
                        }
                    }
                    // An empty page changes nothing: the items stay and mCurPage does not advance,
                    // so the next bottom pull asks for the same page. After page 1 replaces the
                    // list, two bottom pulls request pages 2 and 3.
                    if (dataList.size() != 0) {
                        if (mIsLoadNew) {
                            mAdapter.getListData().clear();
                            mAdapter.notifyDataSetChanged();
                            mCurPage = 2;
                            if (mIsSearchLoad) {
                                // Chips are rebuilt only on a fresh search load; appended pages
                                // keep the chips already shown.
                                fillSearchTextLayout(searchTextList);
                            }
                        } else {
                            mCurPage++;
                        }
                        mAdapter.addListData(dataList);
                    }
                } catch (Exception ex) {
                    // A missing data, upload domain or posts key ends here, and nothing from this
                    // response is added.
                    ex.printStackTrace();
                }
            }
        }
    }

    private static String getStringFromJson(JSONObject json, String key) throws Exception {
        String ret = "";
        // JSONObject.isNull is true for both an absent key and a JSON null, so both give ""
        // instead of an exception.
        ret = (json.isNull(key) ? "" : json.getString(key));
        return ret;
    }

    private class ReadVideoErrorListener extends VolleyResponseErrorListener {
        public ReadVideoErrorListener(Context context) {
            super(context);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Stops the refresh indicator before the base class handles the error, so a failed
            // request does not leave it spinning.
            refreshComplete();
            super.onErrorResponse(volleyError);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code SEARCH_VIDEO_CATEGORY and non-null data starts a
        // search. That switches the fragment into search mode and restarts from page 1 with
        // replacement.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SEARCH_VIDEO_CATEGORY:
                    if (data != null) {
                        searchKeyword = data.getStringExtra("keyword");
                        pidvids = list2String(data.getStringArrayListExtra("pidvids"));
                        searchNames = data.getStringArrayListExtra("names");
                        mCurPage = 1;
                        mIsLoadNew = true;
                        mIsSearchLoad = true;
                        loadSearchData(searchKeyword, pidvids, searchNames);
                    }
                    break;
            }
        }
    }

    private void loadSearchData(String searchKeyword, String pidvids, List<String> list2) {
        // Page size is fixed at 20, and from carries mCurPage. For example, keyword "a b" on page
        // 1 with pidvids "3,5" gives
        // videos/postSearchResult?pageSize=20&from=1&keyword=a+b&pidvids=3,5, because URLEncoder
        // turns the space into "+". Empty keyword or pidvids values are left out. An empty JSON
        // object is sent as the POST body.
        String url = "videos/postSearchResult?pageSize=" + 20;
        JSONObject jsonObject = new JSONObject();
        try {
            url += "&from=" + mCurPage;
            if (!TextUtils.isEmpty(searchKeyword)) {
                url += "&keyword=" + URLEncoder.encode(searchKeyword, "utf-8");
            }
            if (!TextUtils.isEmpty(pidvids)) {
                url += "&pidvids=" + pidvids;
            }
            // Shows the top refresh indicator before the request; refreshComplete hides it again
            // in either listener.
            mPullRefreshListView.setTopRefreshing();
            PostRequestHelper.postJsonInfo(Request.Method.POST, url, new ReadVideoDataListener(list2), jsonObject, new ReadVideoErrorListener(getActivity()), true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the items with commas and removes the last comma, so ["3","5"] gives "3,5". A null or
     * empty list gives "".
     */
    public static String list2String(List<? extends CharSequence> list) {
        StringBuffer sb = new StringBuffer();
        String str = "";
        if (list == null) {
            str = "";
        } else {
            for (CharSequence s : list) {
                sb.append(s + ",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            str = sb.toString();
        }
        return str;
    }

    private TextView createSearchTextView(String text) {
        TextView tv = new TextView(getActivity());
        // setPadding takes raw pixels, so chip padding does not scale with screen density.
        tv.setPadding(8, 5, 8, 5);
        tv.setBackgroundResource(R.drawable.shape_border_round_white);
        tv.setText(text);
        tv.setTextSize(16f);
        return tv;
    }

    private void fillSearchTextLayout(List<String> list) {
        // The chip container's parent is hidden first and shown again only when there is at least
        // one name, so a null or empty list leaves it hidden.
        layoutSearchText.removeAllViews();
        ((View) layoutSearchText.getParent()).setVisibility(View.GONE);
        if ((list != null) && (list.size() > 0)) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 3, 5, 3);
            ((View) layoutSearchText.getParent()).setVisibility(View.VISIBLE);
            for (String s : list) {
                TextView tv = createSearchTextView(s);
                layoutSearchText.addView(tv, lp);
            }
        }
    }

    public static class GoUserCenterFragment implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            BaseFragment nextFragment = new PersonalCenterFragment();
            // Pushes the personal center in a new activity using the context stored in GlobalInfo,
            // not this fragment's activity.
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(GlobalInfo.getInstance().getContext(),nextFragment);
        }
    }

    /**
     * Queues VideoSearchFragment in FragmentSwitcher and then starts a new VideoMainActivity for a
     * result. The new activity shows the queued fragment, and its result returns to
     * onActivityResult under SEARCH_VIDEO_CATEGORY.
     */
    public class GoVideoSearchFragment implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            BaseFragment nextFragment = new VideoSearchFragment();
            FragmentSwitcher.getInstance().setNextFragment(nextFragment);
            Intent intent = new Intent(getActivity(), VideoMainActivity.class);
            startActivityForResult(intent, SEARCH_VIDEO_CATEGORY);
        }
    }

    private class DeleteSearchTextOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Leaves search mode: it clears the keyword, names and ids, hides the chips, and
            // reloads the category list from page 1, replacing the current items.
            layoutSearchText.removeAllViews();
            mIsSearchLoad = false;
            searchKeyword = null;
            searchNames = null;
            pidvids = null;
            ((View)layoutSearchText.getParent()).setVisibility(View.GONE);
            mCurPage = 1;
            mIsLoadNew = true;
            mPullRefreshListView.setTopRefreshing();
            loadData(true);
        }
    }

    /**
     * A missing postId, browse, postCommentNum or pictureUrlList, or a picture without cover,
     * returns null for the whole post, and the caller skips it. Title, content, category name and
     * reply fields default to "". When several pictures have cover 1 the last one wins; with none,
     * mImageUrl stays unset.
     */
    public static BeautyGroupVideoItemViewTypeHelper.VideoItemInfo updateVideoData(JSONObject postJson, ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo, String uploadDomain) {
        BeautyGroupVideoItemViewTypeHelper.VideoItemInfo info = null;
        try {
            info = new BeautyGroupVideoItemViewTypeHelper.VideoItemInfo();
            info.mItemViewTypeHelper = mViewTypeOfVideo;
            info.mId = postJson.getInt("postId");
            info.mBrief = getStringFromJson(postJson, "title");
            info.mDetail = getStringFromJson(postJson, "content");
            info.mVisitedNumber = postJson.getInt("browse");
            info.mRepliedNumber = postJson.getInt("postCommentNum");
            info.mCategoryName = getStringFromJson(postJson, "categoryName");
            JSONArray imagesArray = postJson.getJSONArray("pictureUrlList");
            for (int k = 0; k < imagesArray.length(); k++) {
                JSONObject imageJson = imagesArray.getJSONObject(k);
                if (imageJson.getInt("cover") == 1) {
                    info.mImageUrl = getStringFromJson(imageJson, "pictureUrl");
                }
            }
            info.mReplyTime = getStringFromJson(postJson, "replyTime");
            info.mReplyUserName = getStringFromJson(postJson, "replyUserName");
            // mImageDomain is static, so every item shares the upload domain of the most recent
            // response.
            BeautyGroupVideoItemViewTypeHelper.VideoItemInfo.mImageDomain = uploadDomain;
        } catch (Exception ex) {
            ex.printStackTrace();
            info = null;
        }
        return info;
    }
}
