/*
 * Shows a video post as a one-column pull-to-refresh grid whose rows are rebuilt from separate
 * parts. Those parts are the video item, a like/browse row, related products, a comment title, a
 * pinned block of newly posted comments, and then either picture details or paged comments. The
 * detail JSON reaches updateVideoDetailInfo through VideoDetailReaderListener; that method resets
 * paging, parses each part, rebuilds the rows and requests comment page one. Each comment page
 * returns through VideoDetailCommentsReaderListener, which appends rows and advances the page
 * while hasNext holds. Static listeners reach the fragment through the VideoDetailDataCache
 * singleton, which also holds the post id and current page.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.UploadRequest;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshGridView;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tordevan.video.VideoDetailDataCache;
import com.tordevan.video.VideoPlayer;
import com.tordevan.video.VideoDetailCommentTitleItemViewTypeHelper;

// 视频详情
public class VideoDetailFragment extends BaseFragment {

    /**
     * Filled from "domain.product.img" in updateRelatedProducts and passed to every
     * PostDetailFragment comment builder, so comment product images resolve only after the detail
     * data has been parsed.
     */
    private String productImagePath = null;             // 产品图片路径

    /**
     * Filled in updatePosterInfoData from "domain.upload.img"; updatePriseUserInfo runs after it
     * and uses it as the prefix for liker head images.
     */
    private String uploadImagePath = null;             // 上传图片路径

    /**
     * Running total of comment entries that PostDetailFragment.updateCommentsNews reported across
     * pages. Once hasNext is false, extractCommentsData compares it with "totalCount" to take only
     * comments added since. It is reset to 0 on every full reload.
     */
    private int mAllCount = 0;

    /**
     * -1 means no target comment. Any other value is sent as "&commentId=" on the comment request
     * and makes extractCommentsData place that comment first. The first comments response sets it
     * back to -1.
     */
    private int commentId = -1;

    /**
     * Stays true until the first comments response has been handled, so an empty first page does
     * not raise the "no more data" toast in updateCommentOnly.
     */
    private boolean FirstIn = true;

    /**
     * Copied from the "hasNext" of the latest comments response. When false, the next page request
     * is treated as a re-read of the last page for comments posted since.
     */
    private boolean hasNext = true;

    /**
     * Set by VideoDetailReplyPedestrians.onCommit just before its request;
     * CommitReplyCompleteListener reads it to reach the reply editor's commit listener.
     */
    private CommentEditFragment.TargetContentOfReply mTargetContentOfReply = null;

    /**
     * Handed to each ReleasePostFragment opened by PickImageButtonOnClickListener, so a post
     * composed there is sent as a comment on this video.
     */
    private PushCommitCallBack commitCallBack = new PushCommitCallBack();

    public static CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem headItemPosition = null;

    /**
     * Its tag holds the poster's user id, set in updatePriseUserInfo, for the person click
     * listener.
     */
    private View mUserLayout;
    /**
     * Handles taps on the commit button. updateVideoDetailInfo gives it the post id, poster id and
     * VeidoDetailCallback, so it cannot submit with post data before the detail has loaded.
     */
    private PostDetailFragment.ReplyCommentOnClick mReplyCommentOnClick;
    private EditText mCommentEdit;
    /**
     * Index of the row right after the comment title, recomputed in each updateCompositeData; the
     * handler scrolls there after a new comment is pinned.
     */
    private int TopCommentPositon;
    /**
     * Its tag carries a PostDetailFragment.SecondeReplyData. Taps and touch scrolls on the grid
     * replace it with a new one whose flag is 0, the same value set in initUI.
     */
    private View Commitview;                    // 对话题的提交
    private boolean isLike;
    private boolean isCollect;
    private boolean isFollow;
    /**
     * Built in updatePosterInfoData and dereferenced by commitComment, the follow click,
     * PushCommitCallBack and the comment builders, so those paths need the detail data loaded
     * first.
     */
    private PosterInfo mPoster;

    /**
     * The inner grid of mPullRefreshGridView; it receives every adapter, selection and scroll
     * call.
     */
    private GridView mGrid = null;

    /**
     * Shows whatever list updateCompositeData hands it. The handler also re-sets it on the grid to
     * force a full redraw before scrolling.
     */
    private VarietyTypeAdapter mGridAdapter = null;

    /**
     * Each helper below is registered once in getItemViewTypeHelperManager, and every row's
     * ItemViewData points at one of them to choose its layout.
     */
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo = null;                                 // 帖子详情视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfRelatedProducts = null;                       // 与视频详情关联的产品视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfCommentTitle = null;                          // 评论数据标题 视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailPraiseProduct = null;                      // 视频详情关联访问的点赞话题列辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailContentHead = null;                        // 评论文字头讯息项辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailImageItem = null;                          // 评论图片项辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailImage618Item = null;                       // 评论图片辅助类

    /**
     * Built with the comment EditText and commit view, so reply rows can fill in the reply box and
     * retarget the commit button.
     */
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailReplyContent = null;

    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailProduct = null;                            // 评论产品项辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;                               // 帖子详情视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfImage = null;                                 // 帖子详情视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfInfo = null;                                  // 帖子详情视图类型辅助类

    /**
     * updateCommentsNews gets this helper for normal comment pages, while the single-comment and
     * tail-only builders get mViewTypeOfVideo.
     */
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo2 = null;                                  // 帖子详情视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfPoll = null;                                  // 帖子详情视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfTopCommentTitle = null;                      // 置顶评论数据标题 视图类型辅助类

    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBottomCommentTitle = null;                    // 底部评论数据标题 视图类型辅助类

    /**
     * Created lazily with all helpers on the first getItemViewTypeHelperManager call, which
     * initGridView makes while building the adapter.
     */
    private ItemViewTypeHelperManager mTypeHelperManager = null;

    /**
     * This and compositor are sent as query parameters on every comment page request in
     * loadNextPage.
     */
    private boolean isHost = false;

    private String compositor = "ASC";

    /**
     * Set true when a comment page request goes out and false when its response or error arrives.
     */
    private boolean mIsLoadDataByPullRefresh = false;

    /**
     * Pull is disabled in initGridView and enabled again only after the first comments response or
     * an error, so no pull can start before page one is requested.
     */
    private PullToRefreshGridView mPullRefreshGridView = null;

    // 返回顶部按钮
    private Button btnToTop;

    // 评论标题数据项
    private ItemViewTypeHelperManager.ItemViewData mCommentTitleItem = null;

    /**
     * Cleared and refilled on each updateCompositeData. VeidoDetailCallback indexes it by adapter
     * position, so positions must match what the adapter shows.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mCompositeData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();           // 所有显示的数据

    /**
     * Rows of comments just posted from this screen, newest first, shown between the top title and
     * bottom rows. Cleared on a full reload and when the comment title is clicked.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mTopCommentsData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();        // 置顶评论数据

    /**
     * Replaced only when updatePriseUserInfo parses every field it needs; otherwise the earlier
     * row stays.
     */
    private CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem mPraiseInfoItem = null;

    /**
     * Assigned only when at least one product parsed, so a post without products leaves it as it
     * was.
     */
    private ItemViewTypeHelperManager.ItemViewData mRelatedProducts = null;                                          // 关联的产品

    private String mImageDomain = "";

    private String mUploadImageDomain = "";

    /**
     * Accumulates comment rows page by page through updateCommentOnly; cleared on full reload and
     * in reloadCommentsData(-1).
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mCommentDataList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

    /**
     * Picture-and-description rows shown instead of comments when the comment title selects
     * details; null when the post has no pictures or parsing failed at the first one.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mDetailDescription = null;

    /**
     * Always a VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo when set, and cast back to
     * that type elsewhere. When null, callers fall back to mPoster.postId as the topic id.
     */
    private ItemViewTypeHelperManager.ItemViewData mVideoItemData = null;

    private String showType;

    /**
     * Rebuilt in updateVideoDetailVideoInfo; share uses its first entry as the share image.
     */
    private List<String> mPictures = new ArrayList<>();         // 图片地址列表

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setRootView must come before initUI, since initUI and every later lookup find views
        // through mRootView.
        View v = inflater.inflate(R.layout.fragment_video_detail, container, false);
        setRootView(v);

        // The loading dialog opened below is dismissed by the detail listener, the comment
        // listener or the error listener, depending on which response arrives.
        initUI();

        InformationBox.getInstance().showLoadingDialog(mRootView.getContext());


        // 初始化缓存并重新拉取数据
        VideoDetailDataCache cache = VideoDetailDataCache.getInstance();
        // Registering this fragment lets the static listeners, which only get a response, reach it
        // through getFragment.
        cache.initWithFragment(this);
        cache.forceReload();

        // 更新显示数据
        cache.updateUIInfo(getActivity());

        // 视频详情界面访问统计
        StatisticsDataHelper.BusinessReportData reporter = new StatisticsDataHelper.BusinessReportData();
        // Reports a page visit with act "/post", the post id from the cache and type "video_post".
        reporter.appendParam("act", "/post").appendParam("bussiness_id", "" + cache.getPostId()).appendParam("type", "video_post");
        StatisticsDataHelper.getInstance().report(reporter);

        return v;

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onDetach() {
        // Stopping here and in onPause halts the shared player both when the screen is covered and
        // when the fragment leaves its activity.
        super.onDetach();

        // 退出时停止视频播放
        VideoPlayer.getInstance().stop();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // 退出时停止视频播放
        VideoPlayer.getInstance().stop();
    }

    private void initUI() {

        // 共享
        View view = mRootView.findViewById(R.id.layout_share);
        // Each click fetches a share URL from the server; share runs only when that reply arrives.
        view.setOnClickListener(new ShareOnClickListener());

        // 选择图片
        view = mRootView.findViewById(R.id.iv_pickedImage);
        view.setOnClickListener(new PickImageButtonOnClickListener());

        // 关注
        view = mRootView.findViewById(R.id.layout_follow);
        view.setOnClickListener(new FollowOnClickListener());

        mUserLayout = mRootView.findViewById(R.id.user_layout);
        mUserLayout.setOnClickListener(new PostDetailFragment.PersonOnClickListener());

        // 发布
       Commitview = mRootView.findViewById(R.id.btn_commit);

        //回复主贴的内容
        mCommentEdit = (EditText) mRootView.findViewById(R.id.et_commentText);

        // The same listener instance is later given post data by updateVideoDetailInfo through
        // setPraData.
        mReplyCommentOnClick = new PostDetailFragment.ReplyCommentOnClick(mCommentEdit);
        Commitview.setOnClickListener(mReplyCommentOnClick);

        PostDetailFragment.SecondeReplyData replayData = new PostDetailFragment.SecondeReplyData();
        replayData.flag = 0;
        // A flag-0 SecondeReplyData is the state the grid's tap and scroll handlers restore.
        Commitview.setTag(replayData);

        // 初始化列表数据
        initGridView();

        // 取消尾部导航栏
        FooterBar.hideFooterBar(getActivity());
    }

    /**
     * Storing the flag lets the next FollowOnClickListener click choose between add and cancel;
     * the label switches between the followed and follow strings.
     */
    private void changeFollow(boolean isFollow) {
        this.isFollow = isFollow;
        ImageView imageView = (ImageView) mRootView.findViewById(R.id.follow);
        TextView textView = (TextView) mRootView.findViewById(R.id.followText);
        if(isFollow) {
            textView.setText(getString(R.string.post_detail_followed));;
        }else{
            textView.setText(getString(R.string.post_detail_follow));;
        }
    }


    /**
     * 执行评论内容提交
     *
     * @param content
     * @param context
     * @param imageItems
     * @param productItems
     */
    public void commitComment(String content, Context context, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems) {
        // Keeps the upload dialog up; the upload callback and CommitReplyCompleteListener replace
        // or dismiss it later.
        InformationBox.getInstance().showLoadingDialog(context, context.getResources().getString(R.string.uploading_comment_iamge));

        VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;
        // The comment targets the video item's id when the video parsed, otherwise the post id.
        // The poster id is the user to notify, so mPoster must be set even when the video item
        // exists.
        ReplyVideoLandlordUploadCallBack callBack = new ReplyVideoLandlordUploadCallBack(content, productItems, videoInfo != null ? videoInfo.mId : mPoster.postId, mPoster.mId, context);

        UploadRequest request = new UploadRequest();
        // Uploads the picked images to "image/upload"; ReplyVideoLandlordUploadCallBack.onSuccess
        // then posts the comment itself with the uploaded image data.
        request.uploadImageByMultiThread(imageItems, callBack, "image/upload");
    }

    /**
     * 重新加载讯息数据
     */
    public void reloadData() {
        // A full reload goes back through the detail listener, which resets comment paging and
        // requests page one again.
        VideoDetailDataCache.getInstance().forceReload();
        VideoDetailDataCache.getInstance().updateUIInfo(getActivity());
        // 清空评论输入框
        EditText edit = (EditText) mRootView.findViewById(R.id.et_commentText);
        edit.setText("");
    }



    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();
            // Registration order sets the order in which the manager knows the types; each data
            // row picks its helper directly, so row order comes from updateCompositeData.
            mViewTypeOfVideo = new VideoDetailVideoItemViewTypeHelper(getActivity(), R.layout.video_detail_video_item);                 // 获取视频的详情、图片等
            mTypeHelperManager.addType(mViewTypeOfVideo);

            mViewTypeOfRelatedProducts = new VideoDetailRelatedProductBlockItemViewTypeHelper(getActivity(), R.layout.video_detail_related_product_block);
            mTypeHelperManager.addType(mViewTypeOfRelatedProducts);

            mCommentDetailPraiseProduct = new CommentDetailPraiseItemViewTypeHelper(getActivity(), R.layout.comment_detail_praise_product, 1);
            mTypeHelperManager.addType(mCommentDetailPraiseProduct);

            mViewTypeOfCommentTitle = new VideoDetailCommentTitleItemViewTypeHelper(getActivity(), R.layout.video_detail_comment_title);
            mTypeHelperManager.addType(mViewTypeOfCommentTitle);

            mViewTypeOfContent = new PostDetailContentViewTypeHelper(getActivity(), R.layout.post_detail_content);
            mTypeHelperManager.addType(mViewTypeOfContent);

            mViewTypeOfInfo = new PostDetailCiteViewTypeHelper(getActivity(), R.layout.post_info_item,true);
            mTypeHelperManager.addType(mViewTypeOfInfo);

            mViewTypeOfVideo2 = new PostDetailVideoViewTypeHelper(getActivity(), R.layout.post_detail_video_item);
            mTypeHelperManager.addType(mViewTypeOfVideo2);

            mCommentDetailPraiseProduct = new CommentDetailPraiseItemViewTypeHelper(getActivity(), R.layout.comment_detail_praise_product, 1);
            mTypeHelperManager.addType(mCommentDetailPraiseProduct);

            mViewTypeOfPoll = new PostDetailPollViewTypeHelper(getActivity(), R.layout.post_poll_item);
            mTypeHelperManager.addType(mViewTypeOfPoll);

            // Comment helpers get the VideoDetailDataCache singleton so their rows can call back
            // into this screen's cache.
            mCommentDetailContentHead = new CommentDetailContentHeadItemViewTypeHelper(getActivity(), VideoDetailDataCache.getInstance(), R.layout.comment_detail_content_head, false, false);
            mTypeHelperManager.addType(mCommentDetailContentHead);

            mCommentDetailImageItem = new CommentDetailImageItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item, VideoDetailDataCache.getInstance(), new Point(16, 9));
            mTypeHelperManager.addType(mCommentDetailImageItem);

            mCommentDetailImage618Item = new CommentDetailImageItemViewTypeHelper.CommentDetailImage618ItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item, VideoDetailDataCache.getInstance(), new Point(16, 9));
            mTypeHelperManager.addType(mCommentDetailImage618Item);

            // Receives the comment EditText and commit view so a tapped reply row can prepare a
            // second-level reply in the shared input bar.
            mCommentDetailReplyContent = new CommentDetailReplyContentItemViewTypeHelper(getActivity(), R.layout.comment_detail_reply_content, 1, false, mCommentEdit,Commitview);
            mTypeHelperManager.addType(mCommentDetailReplyContent);

            mCommentDetailProduct = new CommentDetailProductItemViewTypeHelper(getActivity(), R.layout.comment_detail_product_item, VideoDetailDataCache.getInstance());
            mTypeHelperManager.addType(mCommentDetailProduct);

            mViewTypeOfTopCommentTitle = new PostDetailCommentTitleTypeHelper(getActivity(), R.layout.post_detail_topcomment_title);
            mTypeHelperManager.addType(mViewTypeOfTopCommentTitle);

            mViewTypeOfBottomCommentTitle = new PostDetailCommentBottomTypeHelper(getActivity(), R.layout.post_detail_topcomment_bottom);
            mTypeHelperManager.addType(mViewTypeOfBottomCommentTitle);
        }

        // Later calls return the same manager, so helper fields keep the instances the adapter was
        // built with.
        return mTypeHelperManager;
    }

    /**
     * Exposes the inner grid to code outside this fragment.
     */
    public GridView getGridView() {
        return mGrid;
    }

    /**
     * Requests the page the cache holds without advancing it. Only a response with hasNext true
     * moves the cache to the next page, so a pull after the last page asks for the same page
     * again.
     */
    private void loadNextPage() {
        // 请求数据
        VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
        String urlParam;

        if (commentId == -1) {
            // For post 7 on page 2 this builds
            // "beauty/comments/7?pageNo=2&pageSize=20&isHost=false&compositor=ASC"; the other
            // branch appends "&commentId=" with the target id.
            urlParam = "beauty/comments/" + dataCache.getPostId() + "?pageNo=" + dataCache.getCurrentPage() + "&pageSize=20&isHost=" + isHost + "&compositor=" + compositor;
        } else {
            urlParam = "beauty/comments/" + dataCache.getPostId() + "?pageNo=" + dataCache.getCurrentPage() + "&pageSize=20&isHost=" + isHost + "&compositor=" + compositor + "&commentId=" + commentId;
        }

        // Method 0 with a null body; the comments listener and error listener handle the outcome.
        PostRequestHelper.postJsonInfo(0, urlParam, new VideoDetailCommentsReaderListener(), null, new VideoErrorListener(getActivity()));

        mIsLoadDataByPullRefresh = true;
    }

    /**
     * With id -1, resets paging and comment lists and fetches comments again from page one. With
     * any other id, obj must hold the new comment under "comment", and its rows are pinned at the
     * top of the pinned block.
     */
    public void  reloadCommentsData(int id,JSONObject obj ){
        if (id == -1) {
            // 触发重新加载评论数据
            VideoDetailDataCache.getInstance().setCurrentPage(1);
            mTopCommentsData.clear();
            mCommentDataList.clear();
            // Also clears any target comment, since id is -1 here.
            commentId = id;
            FirstIn = true;
            hasNext = true;
            mAllCount = 0;

            loadNextPage();
        } else {
            List<ItemViewTypeHelperManager.ItemViewData> listData = new ArrayList<>();

            try {
                // The comment builder takes an array, so the single new comment is wrapped in a
                // one-element JSONArray.
                JSONArray obj1 = new JSONArray();
                obj1.put(obj.getJSONObject("comment"));

                PostDetailFragment.updateCommentsNews(listData, productImagePath, uploadImagePath, obj1, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo,
                        mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, mPoster.postId);

                InformationBox.getInstance().dismissLoadingDialog();
                mCompositeData.clear();

                // Puts the new comment's rows ahead of the earlier pinned rows. With pinned rows
                // [A, B] and new rows [C], the result is [C, A, B].
                if (mTopCommentsData.size() > 0) {
                    List<ItemViewTypeHelperManager.ItemViewData> tempData = new ArrayList<>();
                    for (int i = 0; i < mTopCommentsData.size(); i++) {
                        tempData.add(mTopCommentsData.get(i));
                    }
                    mTopCommentsData.clear();
                    mTopCommentsData.addAll(listData);
                    mTopCommentsData.addAll(tempData);
                } else {
                    mTopCommentsData.addAll(listData);
                }

                // The handler then re-sets the adapter and scrolls to TopCommentPositon, which
                // puts the pinned block at the top of the view.
                updateCompositeData();
                handle.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
            // 清空评论输入框
        EditText edit = (EditText) mRootView.findViewById(R.id.et_commentText);
        // Runs in both branches, so the input box is emptied after any reload of comments.
        edit.setText("");
    }

    /**
     * A Handler built with the default constructor is bound to the Looper of the creating thread,
     * so adapter and selection changes run there; the message content is ignored.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Setting the adapter again makes the grid rebuild all views before the selection
            // jumps to the row after the comment title.
            mGrid.setAdapter(mGridAdapter);
            mGrid.setSelection(TopCommentPositon);
        }
    };

    private void initGridView() {

        mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_content);
        mGrid = mPullRefreshGridView.getRefreshableView();

        btnToTop = (Button) mRootView.findViewById(R.id.ToTop);

        // 设置刷新
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Debuger.printfLog("================ pull to refresh ================");
                // Each pull fetches the page held by the cache. After the last page this re-reads
                // it, and extractCommentsData keeps only comments added since.
                loadNextPage();

                mIsLoadDataByPullRefresh = true;
            }
        });

        // Tapping any row ends a pending second-level reply: the hint goes back to replying to the
        // host, the commit tag gets a flag-0 SecondeReplyData, and the keyboard hides.
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 收起键盘
                mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_replay_host));
                PostDetailFragment.SecondeReplyData replayData = new PostDetailFragment.SecondeReplyData();

                replayData.flag = 0;
                replayData.flag = 0;
                Commitview.setTag(replayData);
                InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Idle shows the back-to-top button only when the first visible row is not row 0.
                // A touch scroll resets the reply target and hides the keyboard like a row tap.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 闲置状态
                        // 返回第一个Item的索引
                        if (mGrid.getFirstVisiblePosition() == 0)
                            btnToTop.setVisibility(View.INVISIBLE);
                        else
                            btnToTop.setVisibility(View.VISIBLE);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 触摸滚动
                        mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_replay_host));
                        PostDetailFragment.SecondeReplyData replayData = new PostDetailFragment.SecondeReplyData();

                        replayData.flag = 0;

                        Commitview.setTag(replayData);
                        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        btnToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to row 0 without animation and hides the button until the next
                // idle state with a later first row.
                mGrid.setSelection(0);
                btnToTop.setVisibility(View.INVISIBLE);
            }
        });

        mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));  // 去除点击时的背景颜色

        // One column makes the grid lay out rows like a list.
        mGrid.setNumColumns(1);

        // The adapter starts with an empty list; updateCompositeData supplies the real rows once
        // data arrives.
        mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());

        // 启动的时候禁止下拉
        mPullRefreshGridView.setPullToRefreshEnabled(false);

        mGrid.setAdapter(mGridAdapter);
    }


    private List<ItemViewTypeHelperManager.ItemViewData> getGridData() {

        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

        return data;
    }

    /**
     * Drops the video and praise rows so the next updateCompositeData leaves them out.
     */
    private void clearData() {
        mVideoItemData = null;
        mPraiseInfoItem = null;
    }


    /**
     * The title listener is attached to the helper only when the item is first created, so it is
     * set once per fragment.
     */
    private ItemViewTypeHelperManager.ItemViewData getCommentTitleItem() {

        if (mCommentTitleItem != null) {
            return mCommentTitleItem;
        }

        mCommentTitleItem = new VideoDetailCommentTitleItemViewTypeHelper.VideoDetailCommentTitleData();
        mCommentTitleItem.mItemViewTypeHelper = mViewTypeOfCommentTitle;

        VideoDetailCommentTitleItemViewTypeHelper viewTypeHelper = (VideoDetailCommentTitleItemViewTypeHelper) mViewTypeOfCommentTitle;
        viewTypeHelper.setTitleItemListener(new VideoDetailCommentTitleItemOnClickListener());

        return mCommentTitleItem;
    }

    /**
     * Rows go in a fixed order: video, praise, products, comment title, then the pinned block
     * framed by title and bottom rows, then details or comments. Any null part is skipped.
     */
    private void updateCompositeData() {
        mCompositeData.clear();
        if(mVideoItemData != null) {
            mCompositeData.add(mVideoItemData);
        }

        if (mPraiseInfoItem != null) {
            mCompositeData.add(mPraiseInfoItem);
        }

        if (mRelatedProducts != null) {
            mCompositeData.add(mRelatedProducts);
        }

        VideoDetailCommentTitleItemViewTypeHelper.VideoDetailCommentTitleData commentTitle = (VideoDetailCommentTitleItemViewTypeHelper.VideoDetailCommentTitleData) getCommentTitleItem();
        mCompositeData.add(commentTitle);
        // With video, praise and title present and no products, the title sits at index 2 and
        // TopCommentPositon is 3, the pinned block's title row.
        TopCommentPositon = mCompositeData.size();
        if (mTopCommentsData.size() > 0) {
            ItemViewTypeHelperManager.ItemViewData title = new ItemViewTypeHelperManager.ItemViewData();
            ItemViewTypeHelperManager.ItemViewData bottom = new ItemViewTypeHelperManager.ItemViewData();

            title.mItemViewTypeHelper = mViewTypeOfTopCommentTitle;
            bottom.mItemViewTypeHelper = mViewTypeOfBottomCommentTitle;
            mCompositeData.add(title);
            mCompositeData.addAll(mTopCommentsData);
            mCompositeData.add(bottom);
        }



        // The comment title's mShowVideoDetail chooses between picture details and paged comments;
        // the other list keeps its data for the next switch.
        if (commentTitle.mShowVideoDetail) {
            if (mDetailDescription != null && mDetailDescription.size() > 0) {
                mCompositeData.addAll(mDetailDescription);
            }
        } else {
            if (mCommentDataList != null && mCommentDataList.size() > 0) {
                mCompositeData.addAll(mCommentDataList);
            }
        }

        // The adapter gets mCompositeData itself, so the next clear-and-refill in this method
        // changes what the adapter holds.
        mGridAdapter.setListData(mCompositeData);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the row with browse count, poster id, post id, publish time, like count and liker
     * heads. Any missing key leaves mPraiseInfoItem as before.
     */
    private void updatePriseUserInfo(JSONObject jsonData) {
        Debuger.printfLog("=========== updatePriseUserInfo ===========");

        try {
            String imageDomain = jsonData.getString("domain.upload.img");
            CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem praiseInfoItem = new CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem();
            praiseInfoItem.mItemViewTypeHelper = mCommentDetailPraiseProduct;
            praiseInfoItem.browse = jsonData.getInt("browse");
            praiseInfoItem.mUserId = (jsonData.getJSONObject("post").getInt("userId"));
            JSONObject jsonPost = jsonData.getJSONObject("post");
            praiseInfoItem.commentId = (jsonPost.getInt("id"));
            // The head layout's click listener reads this user id from the tag.
            mUserLayout.setTag(praiseInfoItem.mUserId);
            praiseInfoItem.time = (jsonData.getJSONObject("post").getString("publishTime"));

            List<String> likeHeadPic = new ArrayList<>();
            // Posts without likers may have "userHeadList" missing or null; both give an empty
            // head list.
            if (!jsonData.isNull("userHeadList")) {
                JSONArray likeJSONArray = jsonData.getJSONArray("userHeadList");          // 部分视频没有该内容
                for (int i = 0; i < likeJSONArray.length(); i++) {
                    JSONObject item = likeJSONArray.getJSONObject(i);

                    // Heads are joined to uploadImagePath with "/", so updatePosterInfoData must
                    // have run first to set that domain.
                    likeHeadPic.add(uploadImagePath + "/" + item.getString("userHeadUrl"));
                }
            }
            praiseInfoItem.likeUserHeadPics = likeHeadPic;
            praiseInfoItem.isCollect = isCollect;
            praiseInfoItem.showType = showType;
            JSONObject jsonPost1 = jsonData.getJSONObject("post");
            praiseInfoItem.praise = (jsonPost1.getInt("like"));

            // Needs mPoster; when poster parsing failed this throws, and the catch keeps the old
            // row.
            praiseInfoItem.postId = mPoster.postId;

            mPraiseInfoItem = praiseInfoItem;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when any of productId, name, defaultMainPic or
     * defaultSku.price is missing, so the caller can skip that product.
     */
    public static ProductItemBaseViewTypeHelper.ProductInfoItemData fillProductItemData(JSONObject item) {
        ProductItemBaseViewTypeHelper.ProductInfoItemData data = null;

        try {
            data = new ProductItemBaseViewTypeHelper.ProductInfoItemData();
            data.mProductId = item.getInt("productId");                                 // 商品ID
            data.mBrief = item.getString("name");
            data.mImageUrl = item.getString("defaultMainPic");
            data.mPrice = item.getJSONObject("defaultSku").getInt("price");
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    private void updateRelatedProducts(JSONObject jsonData) {
        Debuger.printfLog("================ updateRelatedProducts ================");

        VideoDetailRelatedProductBlockItemViewTypeHelper.RelatedProductBlockItemInfo productListItem = new VideoDetailRelatedProductBlockItemViewTypeHelper.RelatedProductBlockItemInfo();
        productListItem.mItemViewTypeHelper = mViewTypeOfRelatedProducts;

        try {
            // The product image domain is a static field shared by every ProductInfoItemData. It
            // is also kept in productImagePath for the comment builders.
            ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain = jsonData.getString("domain.product.img");
            productImagePath = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain;
            JSONArray array = jsonData.getJSONObject("post").getJSONArray("products");

            for (int i = 0; i < array.length(); i++) {
                // Each array entry wraps the product under "product"; entries whose fields fail
                // are skipped. An error in the array itself stops the loop but keeps the products
                // already added.
                JSONObject jsonProduct = array.getJSONObject(i).getJSONObject("product");

                ProductItemBaseViewTypeHelper.ProductInfoItemData productItem = fillProductItemData(jsonProduct);
                if (productItem != null) {
                    productListItem.mRelatedProductList.add(productItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (productListItem.mRelatedProductList.size() != 0) {
            mRelatedProducts = productListItem;
        }
    }

    /**
     * Fills the header: poster head image, name, grade and follow count, plus the like, collect
     * and follow flags. mPoster is replaced only after all poster fields parse, so a missing key
     * keeps the earlier poster, or null on first load.
     */
    private void updatePosterInfoData(JSONObject jsonData) {
        try {
            // Shared static domain for poster images; it is also copied into uploadImagePath
            // below.
            PosterInfo.mImageDomain = jsonData.getString("domain.upload.img");

            isLike = jsonData.getBoolean("isLike");
            isCollect = jsonData.getBoolean("isCollect");
            isFollow = jsonData.getBoolean("isFollow");

            JSONObject jsonPost = jsonData.getJSONObject("post");
            JSONObject jsonPoster = jsonPost.getJSONObject("user");

            showType = jsonPost.getString("showType");      // 存储显示类型

            VideoDetailFragment.PosterInfo poster = new PosterInfo();

            poster.mImageUrl = jsonPoster.getString("headPicUrl");
            poster.mUserName = jsonPoster.getString("nickname");
            poster.mId = jsonPoster.getInt("id");
            poster.postId = jsonPost.getInt("id");
            poster.mgradeDesc = jsonPoster.getString("gradeDesc");
            poster.mfollowNum = jsonData.getInt("followNum");
            mPoster = poster;

            uploadImagePath = PosterInfo.mImageDomain;

            String imageUrl = PosterInfo.mImageDomain + "/" + poster.mImageUrl;

            ImageView posterPic = (ImageView) mRootView.findViewById(R.id.img_comment_item_user_icon);
            // The head image is requested at 45dp converted to pixels on both sides, with sd_mrtx
            // as the placeholder.
            int width = GlobalInfo.getInstance().dip2px(45.0F);
            ImageLoaderUtils.loadImage(posterPic, imageUrl, R.drawable.sd_mrtx, new Point(width, width));

            TextView posterName = (TextView) mRootView.findViewById(R.id.tv_posterName);

            posterName.setText(poster.mUserName);


            showType = jsonPost.getString("showType");
            TextView level = (TextView) mRootView.findViewById(R.id.level);
            level.setText(poster.mgradeDesc);

            TextView count = (TextView) mRootView.findViewById(R.id.count);
            count.setText("" + poster.mfollowNum);

            // Sets the follow label from the freshly parsed flag.
            changeFollow(isFollow);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores both image domains and replaces mCommentDataList with rows from this response. Unlike
     * updateCommentOnly, it does not append.
     */
    private void updateCommentsData(JSONObject jsonData) {
        List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

        try {
            String imageDomain = jsonData.getString("domain.product.img");                                   // 产品图片域
            String uploadImageDomain = jsonData.getString("domain.upload.img");                                   // 上传图片域

            mImageDomain = imageDomain;
            mUploadImageDomain = uploadImageDomain;

            JSONArray array = jsonData.getJSONArray("comments");

            VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoItemInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;
            // The video's id is the topic when the video parsed, otherwise the post id.
            int topicId = videoItemInfo != null ? videoItemInfo.mId : mPoster.postId;

            list = extractCommentsData(jsonData, topicId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCommentDataList = list;
    }

    /**
     * Converts one comments response into rows in one of two modes chosen by hasNext from the
     * previous response. It adds to mAllCount the number of comments taken.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> extractCommentsData(JSONObject jsonData, int topicId) {
        List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        try {
            // Tail mode, after the server has said there is no next page. Only comments beyond
            // mAllCount are taken from this re-read page; if the count has caught up, the list
            // comes back empty.
            if (!hasNext) {
                int count = mAllCount;
                int total = jsonData.getInt("totalCount");

                if (count < total) {
                    int differ = total - count;
                    JSONArray array = jsonData.getJSONArray("comments");
                    // With mAllCount 45, totalCount 47 and 5 comments in the page, differ is 2 and
                    // startPosition 3, so entries 3 and 4 become rows and mAllCount becomes 47.
                    int startPosition = array.length() - differ;

                    PostDetailFragment.updateOnlyCountCommentsNews(list, productImagePath, uploadImagePath, array, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo,
                            mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, topicId, startPosition);

                    mAllCount += differ;
                }
            } else {
                JSONArray array = jsonData.getJSONArray("comments");

                // When a target comment was requested, its rows go in first from the whole
                // response, ahead of the page's comments.
                if (commentId != -1) {
                    PostDetailFragment.updateFirstCommentsNews(list, productImagePath, uploadImagePath, jsonData, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo,
                            mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, topicId);
                }

                // The count returned by the builder, not the number of rows, is added to
                // mAllCount.
                mAllCount += PostDetailFragment.updateCommentsNews(list, productImagePath, uploadImagePath, array, mCommentDetailContentHead, mViewTypeOfContent, mCommentDetailImage618Item, mViewTypeOfInfo, mViewTypeOfVideo2,
                        mViewTypeOfPoll, mCommentDetailProduct, mCommentDetailReplyContent, topicId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Appends one page of rows and rebuilds the grid. An empty result after the first response
     * only shows a "no more data" toast and leaves the rows as they are.
     */
    private void updateCommentOnly(JSONObject jsonData) {
        VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoItemInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;

        int topicId = videoItemInfo != null ? videoItemInfo.mId : mPoster.postId;
        List<ItemViewTypeHelperManager.ItemViewData> list = extractCommentsData(jsonData, topicId);

        // FirstIn still true means this is page one, where an empty list just rebuilds without the
        // toast.
        if (list.size() == 0 && !FirstIn) {
            String text = getActivity().getString(R.string.orders_list_no_more_data);
            InformationBox.getInstance().Toast(getActivity(), text);
        } else {
            mCommentDataList.addAll(list);
            updateCompositeData();
        }
    }

    /**
     * Builds one image row per post picture, with path, description and pixel size. If no row is
     * built, mDetailDescription stays null and details show nothing.
     */
    private void updateDetailDescription(JSONObject jsonData) {
        mDetailDescription = null;
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();


        try {
            Debuger.printfLog("================ mDetailDescription ================");

            String imageDomain = jsonData.getString("domain.upload.img");

            JSONArray detailArray = jsonData.getJSONObject("post").getJSONArray("pictures");

            for (int i = 0; i < detailArray.length(); i++) {
                JSONObject item = detailArray.getJSONObject(i);
                CommentDetailImageItemViewTypeHelper.CommentDetailImageItem imageItem = new CommentDetailImageItemViewTypeHelper.CommentDetailImageItem();
                imageItem.mItemViewTypeHelper = mCommentDetailImageItem;
                // Picture paths join the upload domain and the relative "pictureUrl" with "/".
                imageItem.imgPath = imageDomain + "/" + item.getString("pictureUrl");
                imageItem.content = item.getString("description");
                imageItem.height = item.getInt("height");
                imageItem.width = item.getInt("width");

                data.add(imageItem);

                Debuger.printfLog(imageItem.content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data.size() != 0) {
            mDetailDescription = data;
        }
    }

    /**
     * Builds the video row from the post: title, content, counts, create time, cover picture and
     * the first entry of "videos". It then refills mPictures from "pictures".
     */
    private void updateVideoDetailVideoInfo(JSONObject jsonData) {
        // Cleared first so a parse failure leaves no row from an earlier load.
        mVideoItemData = null;

        try {
            Debuger.printfLog("================ updateVideoDetailInfo ================");

            String videoDomain = jsonData.getString("videoDomain");
            String uploadDomain = jsonData.getString("domain.upload.img");

            JSONObject jsonPost = jsonData.getJSONObject("post");

            VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoInfo = new VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo();
            videoInfo.mItemViewTypeHelper = mViewTypeOfVideo;
            // The upload domain is stored on a static field of PlayVideoItemInfo, shared by every
            // video row.
            VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo.mImageDomain = uploadDomain;

            videoInfo.mId = jsonPost.getInt("id");
            videoInfo.mBrief = jsonPost.getString("title");
            videoInfo.mDetail = jsonPost.getString("content");
            videoInfo.mRepliedNumber = jsonPost.getInt("comment");
            videoInfo.mPraisedNumber = jsonPost.getInt("like");
            videoInfo.mCreateTime = jsonPost.getLong("createTime");

            videoInfo.mImageUrl = jsonPost.getJSONObject("mainPicture").getString("pictureUrl");
            videoInfo.mVisitedNumber = jsonData.getInt("browse");

            // Only the first video of the post is used; an empty "videos" array throws, and no
            // video row is shown.
            JSONObject jsonVideo = jsonPost.getJSONArray("videos").getJSONObject(0).getJSONObject("video");


            videoInfo.mVideoUrl = videoDomain + "/" + jsonVideo.getString("videoUrl");

            // Assigned before the picture loop, so a failing picture keeps the video row but
            // leaves mPictures partly filled.
            mVideoItemData = videoInfo;
            mPictures.clear();
            // 取出图片
            JSONArray pictures = jsonPost.getJSONArray("pictures");
            for (int i = 0; i < pictures.length(); i ++) {
                JSONObject picture = pictures.getJSONObject(i);

                mPictures.add(uploadDomain + "/" + picture.getString("pictureUrl"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full refresh from one detail response: paging and comment lists reset, each part is parsed,
     * the rows are rebuilt without comments, and page one of comments is requested.
     */
    private void updateVideoDetailInfo(JSONObject jsonData) {
        mTopCommentsData.clear();
        mCommentDataList.clear();
        hasNext = true;

        // Page one and a zero count match what loadNextPage and extractCommentsData expect for a
        // fresh list.
        VideoDetailDataCache.getInstance().setCurrentPage(1);
        mAllCount = 0;

        // Poster parsing goes first because it sets uploadImagePath and mPoster, which later steps
        // read.
        updatePosterInfoData(jsonData);
        updateVideoDetailVideoInfo(jsonData);
        updatePriseUserInfo(jsonData);
        updateRelatedProducts(jsonData);

        updateDetailDescription(jsonData);

        // Needs mPoster; if poster parsing failed, this throws out of the method and the caller's
        // catch skips the rebuild and the comment request.
        mReplyCommentOnClick.setPraData(mPoster.postId,mPoster.mId , new VeidoDetailCallback());
        updateCompositeData();

        loadNextPage();
    }
    /**
     * Picked up by the next loadNextPage, so it must be set before the first comments request to
     * open on that comment.
     */
    public void setCommentsShowTopData(int commentId) {
        this.commentId = commentId;
    }


    /**
     * 视频详情评论请求回调
     */
    public class VideoDetailCommentsReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Debuger.printfLog("Add --- VideoDetailCommentsReaderListener::onResponse");

            // The response may arrive after the fragment was replaced, so the current fragment
            // comes from the cache. FirstIn, commentId, hasNext and handle are still read from the
            // enclosing instance.
            VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();

            if (fragment != null) {
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (baseParser.parse(response) == 0) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");

                        fragment.mIsLoadDataByPullRefresh = false;
                        // Ending the refresh before parsing stops the pull indicator even if the
                        // code below throws.
                        fragment.mPullRefreshGridView.onRefreshComplete();

                        // Runs before hasNext is updated below, so extractCommentsData works from
                        // the hasNext of the previous response.
                        fragment.updateCommentOnly(jsonObject);
                        // After the first page that opened on a target comment, the target is
                        // cleared so later pages are plain. The handler then redraws and scrolls
                        // past the comment title.
                        if (FirstIn && commentId != -1) {
                            commentId = -1;
                            handle.sendEmptyMessage(0);
                        }
                        FirstIn = false;
                        hasNext = jsonObject.getBoolean("hasNext");
                        InformationBox.getInstance().dismissLoadingDialog();

                        // 读取下页数据
                        if (hasNext) {
                            VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
                            int page = dataCache.getCurrentPage() + 1;
                            dataCache.setCurrentPage(page);
                        }

                        mPullRefreshGridView.setPullToRefreshEnabled(true);

                        InformationBox.getInstance().dismissLoadingDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        fragment.mIsLoadDataByPullRefresh = false;
                        fragment.mPullRefreshGridView.onRefreshComplete();
                        fragment.mPullRefreshGridView.setPullToRefreshEnabled(true);
                        InformationBox.getInstance().dismissLoadingDialog();
                    }
                } else {
                    // A non-zero parse result shows the server message and restores the pull
                    // state; the rows stay unchanged.
                    int iErrorCode = baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
                    InformationBox.getInstance().dismissLoadingDialog();
                    fragment.mIsLoadDataByPullRefresh = false;
                    fragment.mPullRefreshGridView.onRefreshComplete();

                    mPullRefreshGridView.setPullToRefreshEnabled(true);
                }
            }
        }
    }


    /**
     * Handles the share URL reply; a failed parse shows the server message and skips sharing.
     */
    private class getShareContentReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                Debuger.printfLog("getShareContentReaderListener::onResponse");

                VideoDetailFragment fragment = (VideoDetailFragment) VideoDetailDataCache.getInstance().getFragment();
                if (fragment != null) {

                    BaseCommDataParser baseParser = new BaseCommDataParser();
                    if (baseParser.parse(response) != 0) {
                        int iErrorCode = baseParser.getErrorCode();
                        InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
                        return;
                    }

                    JSONObject jsonData = response.getJSONObject("data");
                    // Calls share on the enclosing fragment, not the one fetched from the cache;
                    // share throws if no video row exists, and the catch below swallows it.
                    VideoDetailFragment.this.share(jsonData);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the parsed detail page. It returns 1 when no fragment is registered and 2 when the
     * parser reports failure. Otherwise it returns 0, even when updateVideoDetailInfo throws.
     */
    public static class VideoDetailReaderListener extends  InfoReaderListener {
        public VideoDetailReaderListener(PageInfoReader reader, DataParser parser) {
            super(reader, parser);
        }

        @Override
        public int updateUIInfo(DataParser parser) {
            Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);

            Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
            // Dismissed before any check, so the loading dialog closes on every outcome.
            InformationBox.getInstance().dismissLoadingDialog();

            VideoDetailFragment fragment = (VideoDetailFragment)((VideoDetailDataCache.getInstance()).getFragment());
            if (fragment == null) {
                return 1;
            }

            //  获取数据
            BaseCommDataParser commonParser = (BaseCommDataParser) parser;
            if (commonParser.isSuccessed() == false) {
                return 2;
            }

            try {
                JSONObject jsonObject = commonParser.getJsonData();
                fragment.updateVideoDetailInfo(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

    // 视频详情错误的handle
    public class VideoErrorListener extends VolleyResponseErrorListener {

        public VideoErrorListener(Context cont) {
            super(cont);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);

            if (mPullRefreshGridView != null) {
                mIsLoadDataByPullRefresh = false;
                mPullRefreshGridView.onRefreshComplete();
                mPullRefreshGridView.setPullToRefreshEnabled(true);
            }

            InformationBox.getInstance().dismissLoadingDialog();
        }
    }

    /**
      * 刷新内容
      */
    public class VeidoDetailCallback implements PostDetailFragment.ReplyHostCallback {
        @Override
        public void commit(int id,int position,JSONObject obj){

            try {
                // A missing "addPayPoint" is only reported to the crash reporter; the update below
                // still runs.
                boolean IsShowAnim= obj.getBoolean("addPayPoint");
                if(IsShowAnim){
                    PostDetailFragment.showPointAnimation("CREATE_COMMENT",getString(R.string.post_detail_reply_video),getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.postCatchedException(e);
            }

            if(id != -1){
                reloadCommentsData(id,obj);
            } else {
                // 对贴子发布评论，则修改当前的数据等
                CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem newItem = (CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem) PostDetailFragment.updateOneContentReplyItem(obj, productImagePath, uploadImagePath, mCommentDetailReplyContent, mPoster.postId);
                // position must be a valid index into mCompositeData. The old row object is then
                // swapped in the comment and pinned lists too, so the next rebuild keeps the new
                // row.
                ItemViewTypeHelperManager.ItemViewData oldItem = mCompositeData.set(position, newItem);
                PostDetailFragment.replaceItem(mCommentDataList, oldItem, newItem);
                PostDetailFragment.replaceItem(mTopCommentsData, oldItem, newItem);

                mGridAdapter.notifyDataSetChanged();

                EditText edit = (EditText) mRootView.findViewById(R.id.et_commentText);
                edit.setText("");
                InformationBox.getInstance().dismissLoadingDialog();
            }


        }
    }

    /**
     * Sends a second-level reply built from the superclass's ids, content, reply name, head and
     * notify user to "video/comment/second/add".
     */
    public static class VideoDetailReplyPedestrians extends CommentDetailFragment.CommentDetailReplyPedestrians {

        public VideoDetailReplyPedestrians(CommentEditFragment editFragment) {
            super(editFragment);
        }

        @Override
        public void onCommit(String content, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, Context context) {
            try {
                InformationBox.getInstance().showLoadingDialog(context);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("postId", id);
                jsonObject.put("rootId", rootId);
                jsonObject.put("parentId", parentId);
                jsonObject.put("content", content);
                jsonObject.put("replyName", replyName);
                jsonObject.put("replyHead", replyHead);
                jsonObject.put("notifyUserId", notifyUserId);


                VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();
                if (fragment != null) {
                    // Recorded so CommitReplyCompleteListener can notify this reply's editor when
                    // the request finishes. No request is sent if no fragment is registered.
                    fragment.mTargetContentOfReply = this;
                    PostRequestHelper.postJsonInfo(1, "video/comment/second/add", new CommitReplyCompleteListener(activity), jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Poster data for the header and for comment targets; the image domain is static and shared by
     * all instances.
     */
    private static class PosterInfo {
        public int mId;
        public int postId;
        public String mImageUrl;
        public String mUserName;
        public String mgradeDesc;
        public int mfollowNum;

        public static String mImageDomain;
    }

    /**
     * Clears the pinned block and rebuilds the rows, so the title's current mShowVideoDetail
     * choice shows without the pinned comments.
     */
    public class VideoDetailCommentTitleItemOnClickListener implements VideoDetailCommentTitleItemViewTypeHelper.CommentTitleItemOnClickListener {
        @Override
        public int onClick(VideoDetailCommentTitleItemViewTypeHelper.VideoDetailCommentTitleData itemData) {
            Debuger.printfLog(">>>>>>>>> VideoDetailCommentTitleItemOnClickListener:: onClick");

            mTopCommentsData.clear();

            updateCompositeData();
            mGridAdapter.notifyDataSetChanged();

            return 0;
        }
    }



    /**
     * Completes both comment and reply requests. It shows a toast and tells the editor's commit
     * listener of the outcome; on success it reloads the whole detail.
     */
    public static class CommitReplyCompleteListener implements Response.Listener<JSONObject> {

        private Context mContext;

        public CommitReplyCompleteListener(Context context) {
            mContext = context;
        }

        /**
         * Returns null when no fragment is registered or no reply target was recorded, such as
         * after a top-level comment from commitComment.
         */
        private CommentEditFragment.CommitListener getCommitListener(VideoDetailFragment fragment) {
            CommentEditFragment.CommitListener listener = null;
            if (fragment != null && fragment.mTargetContentOfReply!= null) {
                listener = fragment.mTargetContentOfReply.getCommitListener();
            }

            return listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();

            if (fragment != null) {
                // The dialog is closed only when a fragment is registered; otherwise the response
                // is ignored.
                InformationBox.getInstance().dismissLoadingDialog();

                BaseCommDataParser commDataParser = new BaseCommDataParser();
                if (commDataParser.parse(response) != 0) {
                    InformationBox.getInstance().Toast(mContext, mContext.getResources().getString(R.string.commit_data_fail));
                    CommentEditFragment.CommitListener listener = getCommitListener(fragment);
                    if (listener != null) {
                        listener.onError();
                    }
                } else {
                    InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.comment_edit_commit_successfully));
                    CommentEditFragment.CommitListener listener = getCommitListener(fragment);
                    if (listener != null) {
                        listener.onSuccess();
                    }

                    // A successful post triggers a full reload, which resets paging and fetches
                    // comments again from page one.
                    fragment.reloadData();
                }
            }
        }
    }

    public static class ReplyVideoLandlordUploadCallBack extends CommentDetailFragment.ReplyLandlordUploadCallBack {

        public ReplyVideoLandlordUploadCallBack(String content, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, int id, int notifyUserId, Context context) {
            super(content, productItems, id, notifyUserId, context);
        }

        /**
         * Runs after the images uploaded. The superclass merges them with content and products,
         * then the result is posted to "/video/comment/add". A failure while building closes the
         * dialog.
         */
        @Override
        public void onSuccess(List<UploadRequest.UploadImage> images) {
            try {
                InformationBox.getInstance().showLoadingDialog(mContext, mContext.getResources().getString(R.string.committing_data));

                JSONObject postData = combineJsonData(images);
                PostRequestHelper.postJsonInfo(1,"/video/comment/add", new CommitReplyCompleteListener(mContext), postData);
            } catch (Exception e) {
                e.printStackTrace();
                InformationBox.getInstance().dismissLoadingDialog();
            }
        }
    }

    /**
     * Reply target for commenting on the video itself. Its editor shows the video title as the
     * only head row and sends the comment through the fragment's commitComment.
     */
    public static class VideoDetailReplyLandlord extends CommentEditFragment.TargetContentOfReply {
        private VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo mVideoInfo = null;
        private Context mContext = null;
        private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeHelper = null;
        public int id;
        public int notifyUserId;
        private PosterInfo mPoster;

        public VideoDetailReplyLandlord(ItemViewTypeHelperManager.ItemViewTypeHelper viewTypeHelper, Context context, VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoInfo, PosterInfo poster) {
            mViewTypeHelper = viewTypeHelper;
            mVideoInfo = videoInfo;
            mPoster = poster;
            mContext = context;
        }

        @Override
        public List<ItemViewTypeHelperManager.ItemViewData> getContent() {
            // mVideoInfo must be non-null, since its brief becomes the head row's content.
            List<ItemViewTypeHelperManager.ItemViewData> itemViewDatas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

            CommentDetailHeadInfoItemViewTypeHelper.CommentDetailHeadInfo videoInfoData = new CommentDetailHeadInfoItemViewTypeHelper.CommentDetailHeadInfo();
            videoInfoData.mItemViewTypeHelper = mViewTypeHelper;
            videoInfoData.content = mVideoInfo.mBrief;

            itemViewDatas.add(videoInfoData);

            return itemViewDatas;
        }

        @Override
        public void onCommit(String content, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, Context context) {
            VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();

            // Nothing is sent when no fragment is registered in the cache.
            if (fragment != null) {
                fragment.commitComment(content, context, imageItems, productItems);
            }
        }

        @Override
        public int getEditType() {
            return 0;
        }

        @Override
        public String getEditHintText() {
            return mContext.getString(R.string.comment_reply_Landlord);
        }
    }

    /**
     * 取消关注回调
     */
    public class CancelFollowListener implements Response.Listener<JSONObject>{

        @Override
        public void onResponse(JSONObject response) {
            // Only a parse result of 0 updates the label; a failure shows the server message and
            // keeps the flag.
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if(baseParser.parse(response) != 0) {
                int iErrorCode = baseParser.getErrorCode();
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
            }else {
                InformationBox.getInstance().Toast(getActivity(),getString(R.string.post_detail_follow_cancel));
                changeFollow(false);
            }
        }
    }

    public class AddFollowListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if(baseParser.parse(response) != 0) {
                int iErrorCode = baseParser.getErrorCode();
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
            }else {
                InformationBox.getInstance().Toast(getActivity(),getString(R.string.post_detail_follow_success));
                changeFollow(true);
            }
        }
    }

    /**
     * Chooses follow or unfollow from isFollow and passes the poster id in the query string. The
     * response listener flips the flag, so double taps before a reply send the same request twice.
     */
    public class FollowOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("userId" , mPoster.mId);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(!isFollow){
                PostRequestHelper.postJsonInfo(0, "beauty/user/follow/add?userId=" + mPoster.mId , new AddFollowListener() , null);
            } else {
                PostRequestHelper.postJsonInfo(0, "beauty/user/follow/cancel?userId=" + mPoster.mId , new CancelFollowListener() , null);
            }
        }
    }

    public class PickImageButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View clickedView) {
            // Opens the post editor in a new activity with status 2, the reply-to-host title and
            // empty data. The result comes back through commitCallBack.
            ReleasePostFragment fragment = new ReleasePostFragment();
            fragment.setCommitPostCallback(commitCallBack);

            Bundle bundle = new Bundle();
            bundle.putInt("status", 2);

            bundle.putString("title", clickedView.getResources().getString(R.string.post_detail_replay_host));
            bundle.putString("data", "");
            fragment.setArguments(bundle);

            FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);

        }
    }

    /**
     * Turns a post composed in ReleasePostFragment into a comment on this video by adding parentId
     * and notifyUserId from mPoster before sending.
     */
    private class PushCommitCallBack implements ReleasePostFragment.CommitPostCallback {

        @Override
        public void commit(JSONObject jsonObject, final BaseFragment baseFragment) {
            try {
                jsonObject.put("parentId", mPoster.postId);
                jsonObject.put("notifyUserId", mPoster.mId);

                PostRequestHelper.postJsonInfo(1, "/beauty/comment/add", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            BaseCommDataParser baseParser = new BaseCommDataParser();
                            if (baseParser.parse(response) != 0) {
                                int iErrorCode = baseParser.getErrorCode();
                                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
                            } else{
                                int apiCode = response.getInt("apiCode");
                                // Only apiCode 1200 counts as success here; any other value shows
                                // the response's "msg".
                                if(apiCode ==  1200){
                                    InformationBox.getInstance().Toast(getActivity(), getString(R.string.post_detail_push_comments_success));
                                    // This dialog is dismissed inside reloadCommentsData once the
                                    // new comment is pinned.
                                    InformationBox.getInstance().showLoadingDialog(getActivity());
                                    int id = response.getJSONObject("data").getJSONObject("comment").getInt("id");

                                    // 把该对话题的数据随即加载该界面
                                    reloadCommentsData(id, response.getJSONObject("data"));

                                    // Closes the editor activity only after the new comment has
                                    // been pinned here.
                                    baseFragment.getActivity().finish();

                                    try {
                                        boolean IsShowAnim= response.getJSONObject("data").getBoolean("addPayPoint");
                                        if(IsShowAnim){
                                            PostDetailFragment.showPointAnimation("CREATE_COMMENT",getString(R.string.post_detail_reply_video),getActivity());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CrashReport.postCatchedException(e);
                                    }


                                }else {
                                    InformationBox.getInstance().Toast(getActivity(),response.getString("msg"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class ShareOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Locale.US keeps the %d post id in ASCII digits whatever the device locale.
            String urlParam = String.format(Locale.US, "video/getPostShareUrl?postId=%d", VideoDetailDataCache.getInstance().getPostId());
            PostRequestHelper.postJsonInfo(0, urlParam, new getShareContentReaderListener(), null);
        }
    }

    /**
     * Shares the video title, first picture or an empty image URL, a fixed text, the server's
     * share URL and the optional "yongjin" value. A missing "shareUrl" or video row throws to the
     * caller.
     */
    private void share(JSONObject jsonObject) throws Exception {
        String url = jsonObject.getString("shareUrl");

        String title = ((VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo)mVideoItemData).mBrief;
        String imageUrl = "";

        if (mPictures != null && mPictures.size() > 0) {
            imageUrl = mPictures.get(0);
        }

        String titleUrl = getResources().getString(R.string.video_share_content1);
        String yongjin = "";
        // "yongjin" is optional; when it is missing, an empty string is shared.
        try {
            yongjin = jsonObject.getString("yongjin");
        } catch (Exception e) {
        }
        ShareSDKUtils.shareVideoDetail(getActivity(), title, imageUrl, titleUrl, url, yongjin);
    }

    /**
     * Sends the typed text as a top-level comment with no images or products; text that is empty
     * after trimming only shows a prompt.
     */
    public class CommitTextOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) mRootView.findViewById(R.id.et_commentText);
            String text = tv.getText().toString().trim();

            if (text.length() == 0) {
                text = v.getContext().getString(R.string.video_detail_prompt_no_comment_text);
                InformationBox.getInstance().Toast(v.getContext(), text);
            }else{

                List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems = new ArrayList<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo>();
                List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems = new ArrayList<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData>();
                commitComment(text, v.getContext(), imageItems, productItems);
            }
        }
    }
}
