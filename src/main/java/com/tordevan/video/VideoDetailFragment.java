/*
 * Shows one video post as a single-column grid whose rows come from a VarietyTypeAdapter and are
 * rebuilt in a fixed order. The order is video row, praise row, related products, comment title, a
 * block of top comments, and then either the post's description pictures or the paged comments.
 * onCreateView starts loading through the VideoDetailDataCache singleton, and
 * VideoDetailReaderListener passes the detail JSON to updateVideoDetailInfo. That method resets
 * paging, parses each part, rebuilds the rows and requests the first comment page. Each comment
 * page goes to VideoDetailCommentsReaderListener, which appends rows and advances the cache's page
 * counter while the server reports more pages. Posting a comment or reply goes through editor
 * callbacks and ends in reloadCommentsData or reloadData; the static listeners reach the fragment
 * through the cache's getFragment() and return early when it gives null.
 */
package com.tordevan.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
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
import com.tordevan.CommentDetailContentHeadItemViewTypeHelper;
import com.tordevan.CommentDetailFragment;
import com.tordevan.CommentDetailHeadInfoItemViewTypeHelper;
import com.tordevan.CommentDetailImageItemViewTypeHelper;
import com.tordevan.CommentDetailPraiseItemViewTypeHelper;
import com.tordevan.CommentDetailProductItemViewTypeHelper;
import com.tordevan.CommentDetailReplyContentItemViewTypeHelper;
import com.tordevan.CommentEditFragment;
import com.tordevan.CommentEditImageItemViewTypeHelper;
import com.tordevan.CommentEditProductItemViewTypeHelper;
import com.tordevan.FooterBar;
import com.tordevan.PostDetailCiteViewTypeHelper;
import com.tordevan.PostDetailCommentBottomTypeHelper;
import com.tordevan.PostDetailCommentTitleTypeHelper;
import com.tordevan.PostDetailContentViewTypeHelper;
import com.tordevan.PostDetailFragment;
import com.tordevan.PostDetailPollViewTypeHelper;
import com.tordevan.PostDetailVideoViewTypeHelper;
import com.tordevan.ProductItemBaseViewTypeHelper;
import com.tordevan.ReleasePostFragment;
import com.tordevan.StatisticsDataHelper;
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

/**
 * Extends BaseFragment; every view lookup goes through mRootView, so setRootView must run before
 * initUI or any of the update methods.
 */
public class VideoDetailFragment extends BaseFragment {
    private String productImagePath = null;//产品地址
    /**
     * Set from "domain.upload.img" in updatePosterInfoData and used as the prefix for liker
     * avatars and comment images; updatePosterInfoData runs before updatePriseUserInfo so the
     * prefix is ready when the praise row is built.
     */
    private String uploadImagePath = null;//上传图片的地址
    /**
     * Running count of comment entries already taken from the server; reset to 0 on a full reload
     * and compared against "totalCount" once hasNext is false, to decide how many trailing entries
     * of a re-fetched last page are new.
     */
    private int mAllCount = 0; //加载评论数据总量
    private boolean isLike;//是否喜欢
    /**
     * Copied into the praise row when it is built, so it reflects the value from the latest detail
     * response.
     */
    private boolean isCollect;//是否采集
    /**
     * Decides whether a tap on the follow button sends an add or a cancel request; changeFollow
     * keeps it in step with the label.
     */
    private boolean isFollow;//是否关注
    private String showType;
    /**
     * -1 means no comment is singled out; any other value adds a commentId parameter to the next
     * page request and makes extractCommentsData prepend that comment, after which the first page
     * response resets it to -1.
     */
    private int commentId = -1;//用于该评论
    /**
     * True until the first comment page has been handled; while true an empty page gives no "no
     * more data" toast, and a singled-out comment triggers one scroll to the top-comment block.
     */
    private boolean FirstIn = true;//第一次加载
    /**
     * The server's "hasNext" from the previous page; while false the page counter stops advancing,
     * and extractCommentsData switches to counting only entries beyond mAllCount.
     */
    private boolean hasNext = true;//是否有下一页
    private View mUserLayout;//用户布局
    private EditText mCommentEdit;//编辑框
    private Button btnToTop;//到达顶部按钮
    /**
     * Index in mCompositeData of the first row after the comment title, recomputed on every
     * rebuild; the handler scrolls the grid to it.
     */
    private int TopCommentPositon;//顶部评论
    /**
     * Stored by VideoDetailReplyPedestrians just before its request goes out, so
     * CommitReplyCompleteListener can report the outcome to that target's CommitListener.
     */
    private CommentEditFragment.TargetContentOfReply mTargetContentOfReply = null;
    /**
     * Handed to every ReleasePostFragment opened from the pick-image button, which calls it with
     * the composed comment JSON.
     */
    private PushCommitCallBack commitCallBack = new PushCommitCallBack();
    public static  CommentDetailContentHeadItemViewTypeHelper.CommentDetailContentHeadItem headItemPosition = null;

    private GridView mGrid = null;
    private VarietyTypeAdapter mGridAdapter = null;

    // 每个item的type
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo = null;//视频布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfCommentTitle = null;//评论头部布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailPraiseProduct = null;//点赞
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailContentHead = null;//评论头部
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailImageItem = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailImage618Item = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailReplyContent = null;//评论楼内回复布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mCommentDetailProduct = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;//帖子内容布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfImage = null;//图片布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfInfo = null;//信息布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo2 = null;//视频布局
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfPoll = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfTopCommentTitle = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBottomCommentTitle = null;


    /**
     * Built once on first use by getItemViewTypeHelperManager; each row's mItemViewTypeHelper must
     * be one of the helpers registered there.
     */
    private ItemViewTypeHelperManager mTypeHelperManager = null;
    private boolean isHost = false;
    /**
     * isHost and compositor are sent unchanged as query parameters on every comment page request.
     */
    private String compositor = "ASC";

    private boolean mIsLoadDataByPullRefresh = false;
    private PullToRefreshGridView mPullRefreshGridView = null;

    /**
     * Created lazily and reused, so state stored on it survives every rebuild of the row list.
     */
    private ItemViewTypeHelperManager.ItemViewData mCommentTitleItem = null;//评论头部布局
    /**
     * The list the adapter shows; updateCompositeData always clears and refills it from the parts
     * below, so edits made only here last until the next rebuild.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mCompositeData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    /**
     * Rows shown between the top-comment title and bottom rows; a newly posted comment is inserted
     * at its front and the whole list is cleared on a full reload.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mTopCommentsData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    /**
     * The like/view-count row; when parsing fails the previous value is kept.
     */
    private CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem mPraiseInfoItem = null;//点赞
    private ItemViewTypeHelperManager.ItemViewData mRelatedProducts = null;//相关产品

    private String mImageDomain = "";
    private String mUploadImageDomain = "";



    /**
     * Send button of the bottom editor; its tag holds a SecondeReplyData whose flag is set back to
     * 0 on item taps and touch scrolls.
     */
    private View Commitview;

    private PostDetailFragment.ReplyCommentOnClick mReplyCommentOnClick;
    /**
     * Paged comments in arrival order; updateCommentOnly appends each page and full reloads clear
     * it.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mCommentDataList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();//评论数据
    /**
     * Description picture rows; null when the post has no pictures or none could be parsed, and
     * then nothing is added for the description view.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> mDetailDescription = null;
    /**
     * Always a PlayVideoItemInfo when set; several methods cast it and read its id, so they need
     * the detail to have loaded.
     */
    private ItemViewTypeHelperManager.ItemViewData mVideoItemData = null;

    /**
     * Full URLs of the post's pictures; the first one is used as the share image.
     */
    private List<String> mPictures = new ArrayList<String>();



    /**
     * Poster data from the detail response; mImageDomain is static, so every instance shares the
     * most recently parsed upload domain.
     */
    private static class PosterInfo {
        public  int postId;
        public  int mId;
        public  String mImageUrl;
        public  String mUserName;
        public  String mgradeDesc;
        public  int mfollowNum;
        public  static  String mImageDomain;
    };

    /**
     * Null until the first successful detail parse; the comment, follow and reply paths all
     * dereference it.
     */
    private PosterInfo mPoster;

    /**
     * Created without a Looper, so it runs on the thread that built the fragment; re-setting the
     * adapter and then selecting TopCommentPositon moves the grid to the top-comment block once
     * the current work has finished.
     */
    private Handler handle=new Handler(){
        public void handleMessage(Message msg){
            mGrid.setAdapter(mGridAdapter);
            mGrid.setSelection(TopCommentPositon);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_video_detail, container, false);
        // Must come first: initUI and the data callbacks all look views up through mRootView.
        setRootView(v);

        initUI();

        // Dismissed by VideoDetailReaderListener.updateUIInfo whatever the detail result is.
        InformationBox.getInstance().showLoadingDialog(mRootView.getContext());

        VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
        // The static listeners below find this fragment through getFragment() on the same cache
        // and return early when it is null.
        dataCache.initWithFragment(this);

        // reloadData repeats this same forceReload/updateUIInfo pair to refresh the whole page.
        dataCache.forceReload();
        dataCache.updateUIInfo(getActivity());

        /**
         * 此处统计使用，视频观看次数
         */
        StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
        // The post id is read from the cache after it has been given this fragment.
        reportData.appendParam("act", "/post")
                .appendParam("bussiness_id", String.valueOf(dataCache.getPostId()))
                .appendParam("type", "video_post");
        StatisticsDataHelper.getInstance().report(reportData);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Stopping the shared player here and in onPause means playback does not continue once the
        // fragment is paused or detached.
        VideoPlayer.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayer.getInstance().stop();
    }

    /**
     * Wires the fixed header and footer buttons, then builds the grid; the editor and send button
     * are looked up before initGridView because the reply-row helper built there captures both.
     */
    private void initUI() {
        View v = mRootView.findViewById(R.id.layout_share);
        v.setOnClickListener(new ShareOnClickListener());

        v = mRootView.findViewById(R.id.iv_pickedImage);
        v.setOnClickListener(new PickImageButtonOnClickListener());

        //固定位置按钮‘加关注’
        v = mRootView.findViewById(R.id.layout_follow);
        v.setOnClickListener(new FollowOnClickListener());


        mUserLayout = (View) mRootView.findViewById(R.id.user_layout);
        // The tag this listener uses is set to the post's user id by updatePriseUserInfo.
        mUserLayout.setOnClickListener(new PostDetailFragment.PersonOnClickListener());
        Commitview = mRootView.findViewById(R.id.btn_commit);
        mCommentEdit = (EditText) mRootView.findViewById(R.id.et_commentText);
        mReplyCommentOnClick = new PostDetailFragment.ReplyCommentOnClick(mCommentEdit);
        Commitview.setOnClickListener(mReplyCommentOnClick);


        // Default reply target for the send button; tapping a grid item or starting a touch scroll
        // puts the same flag 0 object back.
        PostDetailFragment.SecondeReplyData data = new PostDetailFragment.SecondeReplyData();
        data.flag = 0;
        Commitview.setTag(data);


        initGridView();
        //隐藏底部导航栏
        FooterBar.hideFooterBar(getActivity());
    }

    /**
     * Records the new state for the next follow-button tap and switches the label between followed
     * and follow.
     */
    private void changeFollow(boolean isFollow) {
        this.isFollow = isFollow;

        ImageView view = (ImageView) mRootView.findViewById(R.id.follow);
        TextView followText = (TextView) mRootView.findViewById(R.id.followText);
        if (isFollow) {
            followText.setText(getString(R.string.post_detail_followed));
        } else {
            followText.setText(getString(R.string.post_detail_follow));
        }
    }


    /**
     * Requires a loaded detail: the post id comes from the video row and the notify user from
     * mPoster. Images upload in parallel to "image/upload", and ReplyVideoLandlordUploadCallBack
     * then posts the comment text, products and uploaded images.
     */
    public void commitComment(String content, final Context context, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems) {
        InformationBox.getInstance().showLoadingDialog(context, context.getResources().getString(R.string.uploading_comment_iamge));
        VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;
        ReplyVideoLandlordUploadCallBack uploadCallBack =  new ReplyVideoLandlordUploadCallBack(content, productItems, videoInfo.mId, mPoster.mId, context);
        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.uploadImageByMultiThread(imageItems, uploadCallBack, "image/upload");
    }

    /**
     * 刷新数据
     */
    public void reloadData() {
        VideoDetailDataCache.getInstance().forceReload();
        VideoDetailDataCache.getInstance().updateUIInfo(getActivity());
        EditText edit = (EditText)mRootView.findViewById(R.id.et_commentText);
        edit.setText("");
    }

    //返回ItemViewTypeHelperManager
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();

            mViewTypeOfVideo = new VideoDetailVideoItemViewTypeHelper(getActivity(), R.layout.video_detail_video_item);
            mTypeHelperManager.addType(mViewTypeOfVideo);

            mCommentDetailPraiseProduct = new CommentDetailPraiseItemViewTypeHelper(getActivity(), R.layout.comment_detail_praise_product,1);
            mTypeHelperManager.addType(mCommentDetailPraiseProduct);

            mViewTypeOfCommentTitle = new VideoDetailCommentTitleItemViewTypeHelper(getActivity(), R.layout.video_detail_comment_title);
            mTypeHelperManager.addType(mViewTypeOfCommentTitle);

            mViewTypeOfContent = new PostDetailContentViewTypeHelper(getActivity(), R.layout.post_detail_content);
            mTypeHelperManager.addType(mViewTypeOfContent);

            mViewTypeOfInfo = new PostDetailCiteViewTypeHelper(getActivity(), R.layout.post_info_item, true);
            mTypeHelperManager.addType(mViewTypeOfInfo);

            mViewTypeOfVideo2 = new PostDetailVideoViewTypeHelper(getActivity(), R.layout.post_detail_video_item);
            mTypeHelperManager.addType(mViewTypeOfVideo2);

            mCommentDetailPraiseProduct = new CommentDetailPraiseItemViewTypeHelper(getActivity(), R.layout.comment_detail_praise_product,1);
            mTypeHelperManager.addType(mCommentDetailPraiseProduct);


            //添加投票到随后评论帖子类型
            mViewTypeOfPoll = new PostDetailPollViewTypeHelper(getActivity(), R.layout.post_poll_item);
            mTypeHelperManager.addType(mViewTypeOfPoll);

            //评论头:头像，回复者等等信息
            mCommentDetailContentHead = new CommentDetailContentHeadItemViewTypeHelper(getActivity(),VideoDetailDataCache.getInstance(), R.layout.comment_detail_content_head,false,false);
            mTypeHelperManager.addType(mCommentDetailContentHead);
            //评论的图片

            mCommentDetailImageItem = new CommentDetailImageItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item,VideoDetailDataCache.getInstance(),new Point(16,9));
            mTypeHelperManager.addType(mCommentDetailImageItem);

            mCommentDetailImage618Item = new CommentDetailImageItemViewTypeHelper.CommentDetailImage618ItemViewTypeHelper(getActivity(), R.layout.comment_detail_image_item,VideoDetailDataCache.getInstance(),new Point(16,9));
            mTypeHelperManager.addType(mCommentDetailImage618Item);
            //楼中楼评论布局
            mCommentDetailReplyContent = new CommentDetailReplyContentItemViewTypeHelper(getActivity(), R.layout.comment_detail_reply_content,1,false,mCommentEdit,Commitview);
            mTypeHelperManager.addType(mCommentDetailReplyContent);

            mCommentDetailProduct = new CommentDetailProductItemViewTypeHelper(getActivity(), R.layout.comment_detail_product_item,VideoDetailDataCache.getInstance());
            mTypeHelperManager.addType(mCommentDetailProduct);

            mViewTypeOfTopCommentTitle = new PostDetailCommentTitleTypeHelper(getActivity(), R.layout.post_detail_topcomment_title);
            mTypeHelperManager.addType(mViewTypeOfTopCommentTitle);

            mViewTypeOfBottomCommentTitle = new PostDetailCommentBottomTypeHelper(getActivity(), R.layout.post_detail_topcomment_bottom);
            mTypeHelperManager.addType(mViewTypeOfBottomCommentTitle);

        }
        return mTypeHelperManager;
    }


    public GridView getGridView() {
        return mGrid;
    }

    /**
     * Builds the page request from the cache's current page. For post 57, page 1 and commentId -1
     * the path is "beauty/comments/57?pageNo=1&pageSize=20&isHost=false&compositor=ASC". The page
     * number only advances in the success listener, so a failed request asks for the same page
     * next time.
     */
    private void loadNextPage() {
        String urlParam;
        VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
        if(commentId == -1){
            urlParam = "beauty/comments/"+dataCache.getPostId()+
                    "?pageNo="+ dataCache.getCurrentPage()+"&pageSize=20&isHost="+isHost+"&compositor="+compositor;
        }else{
            urlParam = "beauty/comments/"+dataCache.getPostId()+
                    "?pageNo="+ dataCache.getCurrentPage()+"&pageSize=20&isHost="+isHost+"&compositor="+compositor+
                    "&commentId="+commentId;
        }
        // Success goes to VideoDetailCommentsReaderListener and failure to VideoErrorListener;
        // both re-enable pull-to-refresh when they finish.
        PostRequestHelper.postJsonInfo(0, urlParam, new VideoDetailCommentsReaderListener(), null, new VideoErrorListener(getActivity()));
        mIsLoadDataByPullRefresh = true;
    }

    /**
     * With id -1, resets paging and all comment rows and fetches page 1 again. Any other id takes
     * the "comment" object from obj and puts the new comment at the head of the top-comment block,
     * then scrolls to it.
     */
    public void reloadCommentsData(int id,JSONObject obj) {
        if(id == -1){
            VideoDetailDataCache.getInstance().setCurrentPage(1);
            mTopCommentsData.clear();
            mCommentDataList.clear();
            commentId = id;
            FirstIn = true;
            hasNext = true;
            mAllCount = 0;
            loadNextPage();
        }else{
            List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
            try {
                JSONArray array = new JSONArray();
                // updateCommentsNews expects an array, so the single new comment is wrapped in a
                // one-element array.
                array.put(obj.getJSONObject("comment"));
                PostDetailFragment.updateCommentsNews(list,productImagePath,uploadImagePath,array,
                        mCommentDetailContentHead,mViewTypeOfContent,mCommentDetailImage618Item,
                        mViewTypeOfInfo,mViewTypeOfVideo,mViewTypeOfPoll,mCommentDetailProduct,mCommentDetailReplyContent,mPoster.postId);
                // Closes the loading dialog that PushCommitCallBack opens before calling here.
                InformationBox.getInstance().dismissLoadingDialog();
                mCompositeData.clear();
                // Keeps the new comment ahead of older top comments: top comments [A, B] plus new
                // C become [C, A, B].
                if(mTopCommentsData.size() >0){
                    List<ItemViewTypeHelperManager.ItemViewData> tmp = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
                    //复制其余评论
                    for(int i = 0;i<mTopCommentsData.size();i++){
                        tmp.add(mTopCommentsData.get(i));
                    }
                    mTopCommentsData.clear();
                    mTopCommentsData.addAll(list);
                    mTopCommentsData.addAll(tmp);
                }
                else{
                    mTopCommentsData.addAll(list);
                }
                updateCompositeData();
                // Posted through the handler so the adapter reset and the scroll to
                // TopCommentPositon happen after the rebuild.
                handle.sendEmptyMessage(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both branches clear the editor after a successful post.
        EditText edit = (EditText)mRootView.findViewById(R.id.et_commentText);
        edit.setText("");


    }


    /**
     * The pull gesture loads the next comment page rather than refreshing the top. Pull starts
     * disabled and is enabled after the first page response or error, so the first page cannot be
     * requested twice.
     */
    private void initGridView() {

        mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_content);
        mGrid = mPullRefreshGridView.getRefreshableView();

        btnToTop = (Button)mRootView.findViewById(R.id.ToTop);

        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Debuger.printfLog("================ pull to refresh ================");
                loadNextPage();
                mIsLoadDataByPullRefresh = true;
            }
        });

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any row points the editor back at the post itself and hides the
                // keyboard.
                mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_replay_host));
                PostDetailFragment.SecondeReplyData data = new PostDetailFragment.SecondeReplyData();
                data.flag = 0;
                data.flag = 0;

                Commitview.setTag(data);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow (view.getWindowToken(), 0);
            }
        });

        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Only when scrolling stops: the to-top button shows whenever the first
                        // visible row is not row 0.
                        if (mGrid.getFirstVisiblePosition()==0){
                            btnToTop.setVisibility(View.INVISIBLE);
                        }else {
                            btnToTop.setVisibility(View.VISIBLE);
                        }
                        break;
                    //滚动
                    case 1:
                        mCommentEdit.setHint(GlobalInfo.getInstance().getApplicationContext().getString(R.string.post_detail_replay_host));
                        PostDetailFragment.SecondeReplyData data = new PostDetailFragment.SecondeReplyData();
                        data.flag = 0;

                        Commitview.setTag(data);
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow (view.getWindowToken(), 0);
                        break;
                    // 是当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
                    case 2:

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
            public void onClick(View view) {
                mGrid.setSelection(0);
                btnToTop.setVisibility(View.INVISIBLE);
            }
        });

        mGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // One column makes the grid behave as a plain list of rows.
        mGrid.setNumColumns(1);
        // Starts with an empty list; updateCompositeData replaces it through setListData once data
        // arrives.
        mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());//多列表
        mPullRefreshGridView.setPullToRefreshEnabled(false);//下拉刷新赋为假
        mGrid.setAdapter(mGridAdapter);
    }

    private List<ItemViewTypeHelperManager.ItemViewData> getGridData() {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

        return data;
    }

    private void clearData() {
        mVideoItemData = null;
        mPraiseInfoItem = null;
    }

    /**
     * The first call also installs the title click listener on the title helper; later calls
     * return the cached row, so its mShowVideoDetail value carries over between rebuilds.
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
     * Rebuilds the rows in a fixed order from whichever parts are present. Example: video and
     * praise rows with no related products put the title at index 2, so TopCommentPositon is 3.
     * Two top comments then fill index 3 (top title), 4 to 5 (comments) and 6 (bottom). After that
     * come description pictures when the title row's mShowVideoDetail is set, otherwise the paged
     * comments.
     */
    private void updateCompositeData() {
        mCompositeData.clear();
        if (mVideoItemData != null) {
            mCompositeData.add(mVideoItemData);
        }

        if (mPraiseInfoItem != null) {
            mCompositeData.add(mPraiseInfoItem);
        }

        //产品列表
        if (mRelatedProducts != null ) {
            mCompositeData.add(mRelatedProducts);
        }


        VideoDetailCommentTitleItemViewTypeHelper.VideoDetailCommentTitleData commentTitle = (VideoDetailCommentTitleItemViewTypeHelper.VideoDetailCommentTitleData) getCommentTitleItem();
        mCompositeData.add(commentTitle);
        // Taken right after the title row is added, so it is the index of the first row after the
        // title, whether or not there are top comments.
        TopCommentPositon = mCompositeData.size();
        if(mTopCommentsData.size()>0)
        {
            ItemViewTypeHelperManager.ItemViewData titleItem = new ItemViewTypeHelperManager.ItemViewData();
            ItemViewTypeHelperManager.ItemViewData bottomItem = new ItemViewTypeHelperManager.ItemViewData();
            titleItem.mItemViewTypeHelper = mViewTypeOfTopCommentTitle ;
            bottomItem.mItemViewTypeHelper = mViewTypeOfBottomCommentTitle;
            mCompositeData.add(titleItem);
            mCompositeData.addAll(mTopCommentsData);
            mCompositeData.add(bottomItem);
        }
        if (commentTitle.mShowVideoDetail) {
            if (mDetailDescription != null && mDetailDescription.size() > 0) {
                mCompositeData.addAll(mDetailDescription);
            }
        } else {
            //没有评论时:则不显示评论
            if (mCommentDataList != null && mCommentDataList.size() > 0) {
                mCompositeData.addAll(mCommentDataList);
            }
        }

        // setListData and notifyDataSetChanged must both run; callers depend on this method to
        // refresh the grid.
        mGridAdapter.setListData(mCompositeData);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the praise row from "browse", the post's userId, id, publishTime and like count, plus
     * the likers' avatars. A missing key throws before the assignment at the end, so the old row
     * stays. Avatar URLs are uploadImagePath, "/" and userHeadUrl, for example "D" and "h/1.jpg"
     * give "D/h/1.jpg".
     */
    private void updatePriseUserInfo(JSONObject jsonData)
    {
        Debuger.printfLog("=========== updatePriseUserInfo ===========");
        try {
            String uploadImageDomain = jsonData.getString("domain.upload.img");
            CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem praiseInfoItem = new CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem();
            praiseInfoItem.mItemViewTypeHelper = mCommentDetailPraiseProduct;
            praiseInfoItem.browse = jsonData.getInt("browse");
            praiseInfoItem.mUserId = jsonData.getJSONObject("post").getInt("userId");
            //评论者id
            JSONObject jsonPost = jsonData.getJSONObject("post");
            praiseInfoItem.commentId = jsonPost.getInt("id");
            // Gives the user-layout click handler the id of the post's author.
            mUserLayout.setTag(praiseInfoItem.mUserId);
            praiseInfoItem.time = jsonData.getJSONObject("post").getString("publishTime");
            List<String> likeHeadPic = new ArrayList<String>();
            if (!jsonData.isNull("userHeadList")) {
                JSONArray likeJSONArray = jsonData.getJSONArray("userHeadList");
                for (int i = 0; i < likeJSONArray.length(); i++) {
                    likeHeadPic.add(uploadImagePath + "/" + likeJSONArray.getJSONObject(i).getString("userHeadUrl"));
                }
            }
            praiseInfoItem.likeUserHeadPics = likeHeadPic;
            praiseInfoItem.isCollect = isCollect;
            praiseInfoItem.showType = showType;
            praiseInfoItem.praise = jsonPost.getInt("like");
            //帖子id
            praiseInfoItem.postId = mPoster.postId;
            mPraiseInfoItem = praiseInfoItem;

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when any of productId, name, defaultMainPic or defaultSku.price is missing, so
     * callers must null-check. The price is read as an int from the default SKU.
     */
    public static ProductItemBaseViewTypeHelper.ProductInfoItemData fillProductItemData(JSONObject item) {
        ProductItemBaseViewTypeHelper.ProductInfoItemData data = null;
        try {
            data = new ProductItemBaseViewTypeHelper.ProductInfoItemData();
            data.mProductId = item.getInt("productId");
            data.mBrief = item.getString("name");
            data.mImageUrl = item.getString("defaultMainPic");//获取产品图片地址
            JSONObject jsonSku = item.getJSONObject("defaultSku");
            data.mPrice = jsonSku.getInt("price");
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }
    //发布人数据:
    private void updatePosterInfoData(JSONObject jsonData) {
        try {
            PosterInfo.mImageDomain = jsonData.getString("domain.upload.img");
            isLike = jsonData.getBoolean("isLike");//是否点过赞
            isCollect = jsonData.getBoolean("isCollect");//是都已收藏
            isFollow = jsonData.getBoolean("isFollow");//是否已经关注
            JSONObject jsonPost = jsonData.getJSONObject("post");
            JSONObject jsonPoster = jsonPost.getJSONObject("user");
            showType = jsonPost.getString("showType");
            //设置发表着信息
            PosterInfo poster = new PosterInfo();
            poster.mImageUrl = jsonPoster.getString("headPicUrl");
            poster.mUserName = jsonPoster.getString("nickname");
            poster.mId = jsonPoster.getInt("id");
            poster.postId = jsonPost.getInt("id");
            poster.mgradeDesc = jsonPoster.getString("gradeDesc");
            poster.mfollowNum = jsonData.getInt("followNum");
            mPoster = poster;
            // From here uploadImagePath is available to updatePriseUserInfo and the comment
            // builders.
            uploadImagePath = PosterInfo.mImageDomain;
            String imageUrl = PosterInfo.mImageDomain+"/"+poster.mImageUrl;

            ImageView posterPic = (ImageView)mRootView.findViewById(R.id.img_comment_item_user_icon);
            // The avatar is loaded as a 45dp square converted to pixels, with sd_mrtx as the
            // placeholder.
            int width = GlobalInfo.getInstance().dip2px(45.0F);
            ImageLoaderUtils.loadImage(posterPic, imageUrl, R.drawable.sd_mrtx, new Point(width, width));
            TextView posterName = (TextView)mRootView.findViewById(R.id.tv_posterName);
            posterName.setText(poster.mUserName);
            showType = jsonPost.getString("showType");
            //等级
            TextView level = (TextView)mRootView.findViewById(R.id.level);
            level.setText(poster.mgradeDesc);
            //关注者数
            TextView count = (TextView)mRootView.findViewById(R.id.count);
            count.setText("" + poster.mfollowNum);
            changeFollow(isFollow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces mCommentDataList rather than appending, and also records both image domains; on any
     * failure the list becomes empty.
     */
    private void updateCommentsData(JSONObject jsonData) {
        List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        try{
            String imageDomain = jsonData.getString("domain.product.img");
            String uploadImageDomain = jsonData.getString("domain.upload.img");
            mImageDomain = imageDomain;
            mUploadImageDomain = uploadImageDomain;
            JSONArray jsonArray = jsonData.getJSONArray("comments");
            VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoItemInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;
            int topicId = videoItemInfo.mId;
            list = extractCommentsData(jsonData, topicId);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        mCommentDataList = list;
    }


    /**
     * Turns one page response into rows. While hasNext is true, the focused comment is prepended
     * if commentId is set, and the count from updateCommentsNews is added to mAllCount. Once
     * hasNext is false the same last page comes back again, and only entries beyond mAllCount are
     * kept. Any exception is logged and the rows built so far are returned.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> extractCommentsData(JSONObject jsonData, int topicId) {
        List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        try {
            if (!hasNext)//没有下一页
            {
                int count = mAllCount;
                //总数
                int total = jsonData.getInt("totalCount");
                // Nothing new since the last fetch, so the empty list makes updateCommentOnly show
                // the "no more data" toast.
                if (count >= total)
                {
                    return list;
                }
                // Example: mAllCount 45, totalCount 47 and a 7-entry page give Differ 2 and
                // startPosition 5, so only the last two entries become rows and mAllCount becomes
                // 47.
                int Differ = total -count;
                JSONArray jsonArray = jsonData.getJSONArray("comments");
                int startPosition = jsonArray.length() - Differ;
                PostDetailFragment.updateOnlyCountCommentsNews(list,productImagePath,uploadImagePath,
                        jsonArray,mCommentDetailContentHead,mViewTypeOfContent,
                        mCommentDetailImage618Item,mViewTypeOfInfo,mViewTypeOfVideo,
                        mViewTypeOfPoll,mCommentDetailProduct,mCommentDetailReplyContent,topicId,startPosition);
                mAllCount += Differ;
            }
            else {
                JSONArray jsonArray = jsonData.getJSONArray("comments");
                //顶部评论
                if(commentId != - 1)
                {
                    PostDetailFragment.updateFirstCommentsNews(list,productImagePath,uploadImagePath,jsonData,
                            mCommentDetailContentHead,mViewTypeOfContent,
                            mCommentDetailImage618Item,mViewTypeOfInfo,mViewTypeOfVideo,
                            mViewTypeOfPoll,mCommentDetailProduct,mCommentDetailReplyContent,topicId);
                }
                int count = mAllCount;
                mAllCount += PostDetailFragment.updateCommentsNews(list,productImagePath,uploadImagePath,jsonArray,
                        mCommentDetailContentHead,mViewTypeOfContent,
                        mCommentDetailImage618Item,mViewTypeOfInfo,mViewTypeOfVideo2,
                        mViewTypeOfPoll,mCommentDetailProduct,mCommentDetailReplyContent,topicId);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }



    /**
     * Casts the video row before parsing, so a missing detail throws here and is handled by the
     * listener's catch. An empty page after the first one gives a toast and leaves the rows alone;
     * otherwise rows are appended and rebuilt, even when the first page is empty.
     */
    private void updateCommentOnly(JSONObject jsonData) {

        VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoItemInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;
        List<ItemViewTypeHelperManager.ItemViewData> list = extractCommentsData(jsonData, videoItemInfo.mId);
        if (list.size() == 0&&!FirstIn) {
            String text = getActivity().getString(R.string.orders_list_no_more_data);
            InformationBox.getInstance().Toast(getActivity(), text);
        } else {
            mCommentDataList.addAll(list);
            updateCompositeData();
        }

    }

    //详细说明
    private void updateDetailDescription(JSONObject jsonData) {

        mDetailDescription = null;

        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

        try {
            Debuger.printfLog("================ mDetailDescription ================");
            String imageDomain = jsonData.getString("domain.upload.img");

            JSONObject jsonPost = jsonData.getJSONObject("post");
            JSONArray detailArray = jsonPost.getJSONArray("pictures");
            for (int i = 0; i < detailArray.length(); i++) {
                JSONObject item = detailArray.getJSONObject(i);
                CommentDetailImageItemViewTypeHelper.CommentDetailImageItem imageItem = new CommentDetailImageItemViewTypeHelper.CommentDetailImageItem();
                imageItem.mItemViewTypeHelper = mCommentDetailImageItem;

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
     * Cleared first so a failed parse leaves no video row. mVideoItemData is set only after every
     * video field parses. Only the first entry of "videos" is used, and its URL is videoDomain,
     * "/" and videoUrl.
     */
    private void updateVideoDetailVideoInfo(JSONObject jsonData) {
        mVideoItemData = null;

        try {
            Debuger.printfLog("================ updateVideoDetailInfo ================");

            String videoDomain = jsonData.getString("videoDomain");
            String uploadDomain = jsonData.getString("domain.upload.img");
            JSONObject jsonPost = jsonData.getJSONObject("post");

            VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoInfo = new VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo();
            videoInfo.mItemViewTypeHelper = mViewTypeOfVideo;
            // Static, so every PlayVideoItemInfo shares the latest upload domain.
            VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo.mImageDomain = uploadDomain;
            videoInfo.mId = jsonPost.getInt("id");
            videoInfo.mBrief = jsonPost.getString("title");
            videoInfo.mDetail = jsonPost.getString("content");
            videoInfo.mRepliedNumber = jsonPost.getInt("comment");
            videoInfo.mPraisedNumber = jsonPost.getInt("like");
            videoInfo.mCreateTime = jsonPost.getLong("createTime");
            JSONObject jsonImage = jsonPost.getJSONObject("mainPicture");
            videoInfo.mImageUrl = jsonImage.getString("pictureUrl");
            videoInfo.mVisitedNumber = jsonData.getInt("browse");
            JSONArray jsonVideos = jsonPost.getJSONArray("videos");
            JSONObject jsonVideo = jsonVideos.getJSONObject(0);
            JSONObject jsonVideo2 = jsonVideo.getJSONObject("video");
            videoInfo.mVideoUrl = videoDomain + "/" + jsonVideo2.getString("videoUrl");
            mVideoItemData = videoInfo;
            // mPictures is cleared after the video row is set, so a missing "pictures" key still
            // gives a video row but an empty picture list.
            mPictures.clear();
            JSONArray pictures = jsonPost.getJSONArray("pictures");
            for (int i = 0; i < pictures.length(); i++) {
                JSONObject picture = pictures.getJSONObject(i);
                mPictures.add(uploadDomain + "/" + picture.getString("pictureUrl"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full refresh for a new detail response: clears comment state and puts the cache back on page
     * 1. Poster info must be parsed first because the praise row and setPraData read mPoster, and
     * mPoster being null here throws to the caller's catch. FirstIn and commentId are left as they
     * are, so a focused comment set beforehand still applies to the first page.
     */
    private void updateVideoDetailInfo(JSONObject jsonData){
        mTopCommentsData.clear();
        mCommentDataList.clear();
        hasNext = true;
        VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
        dataCache.setCurrentPage(1);

        mAllCount = 0;
        this.updatePosterInfoData(jsonData);

        this.updateVideoDetailVideoInfo(jsonData); //视频信息

        this.updatePriseUserInfo(jsonData);

        this.updateDetailDescription(jsonData);//详细说明

        // Gives the send-button handler the post and author ids and the callback that updates rows
        // after a reply.
        mReplyCommentOnClick.setPraData(mPoster.postId, mPoster.mId,new VeidoDetailCallback());

        this.updateCompositeData();
        this.loadNextPage();
    }

    /**
     * Must be called before the first comment page is requested to take effect; the first page
     * response resets commentId to -1.
     */
    public void setCommentsShowTopData(int commentId) {
        this.commentId = commentId;
    }


    /**
     * After the base class handles the error, it stops the pull indicator and enables pull so the
     * user can retry the same page, and it closes any loading dialog.
     */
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

   //评论内容

    public class VideoDetailCommentsReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Debuger.printfLog("Add --- VideoDetailCommentsReaderListener::onResponse");
            VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();
            if (fragment==null) {
                return;
            }
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if (baseParser.parse(response) != 0) {
                baseParser.getErrorCode();
                InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
                InformationBox.getInstance().dismissLoadingDialog();
                fragment.mIsLoadDataByPullRefresh = false;
                fragment.mPullRefreshGridView.onRefreshComplete();
                mPullRefreshGridView.setPullToRefreshEnabled(true);

            } else {
                try {
                    JSONObject jsonObject = response.getJSONObject("data");
                    fragment.mIsLoadDataByPullRefresh = false;
                    fragment.mPullRefreshGridView.onRefreshComplete();

                    // Runs while FirstIn and hasNext still hold the previous values, so this page
                    // is parsed with the previous page's hasNext and an empty first page is not
                    // reported as "no more data".
                    fragment.updateCommentOnly(jsonObject);
                    // Singled-out comment: after the first page, later requests omit commentId and
                    // the grid scrolls once to the top-comment block.
                    if(FirstIn ==true&&commentId != -1){
                        commentId = -1;
                        handle.sendEmptyMessage(0);
                    }
                    FirstIn = false;
                    hasNext = jsonObject.getBoolean("hasNext");

                    InformationBox.getInstance().dismissLoadingDialog();
                    // The counter stops on the last page, so the next pull requests that page
                    // again and goes through the count-difference path.
                    if(hasNext){
                        VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
                        dataCache.setCurrentPage(dataCache.getCurrentPage() + 1);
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
            }
        }
    }







    /**
     * Passes the share data to share(); a server error code gives a toast, and any exception,
     * including one from share(), is only logged.
     */
    private class getShareContentReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                Debuger.printfLog("getShareContentReaderListener::onResponse");
                VideoDetailFragment fragment = (VideoDetailFragment) VideoDetailDataCache.getInstance().getFragment();
                if (fragment == null) {
                    return;
                }
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (baseParser.parse(response) != 0) {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
                } else {
                    JSONObject jsonData = response.getJSONObject("data");
                    share(jsonData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports back the values 1 when no fragment is registered, 2 when the parser did not succeed,
     * and 0 otherwise, even if updateVideoDetailInfo throws. The loading dialog opened in
     * onCreateView is closed before any of these checks.
     */
    public static class VideoDetailReaderListener extends InfoReaderListener {
        public VideoDetailReaderListener(PageInfoReader reader, DataParser parser) {
            super(reader, parser);
        }

        @Override
        public int updateUIInfo(DataParser parser) {
            Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
            Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
            int nextState = 1;

            InformationBox.getInstance().dismissLoadingDialog();

            VideoDetailFragment fragment = (VideoDetailFragment) VideoDetailDataCache.getInstance().getFragment();
            if (fragment == null) {
                return nextState;
            }

            BaseCommDataParser commonParser = (BaseCommDataParser) parser;
            if (!commonParser.isSuccessed()) {
                return 2;
            }
            nextState = 0;

            try {
                JSONObject jsonObject = commonParser.getJsonData();
                fragment.updateVideoDetailInfo(jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return nextState;
        }
    }



    /**
     * Sends the trimmed editor text as a comment with no images or products; blank text only gives
     * a prompt.
     */
    public class CommitTextOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            TextView tv = (TextView)mRootView.findViewById(R.id.et_commentText);
            String text = tv.getText().toString();
            text = text.trim();
            if(text.length() == 0) {
                text = v.getContext().getString(R.string.video_detail_prompt_no_comment_text);
                InformationBox.getInstance().Toast(v.getContext(), text);
            }else {
                List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems = new ArrayList<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo>();
                List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems = new ArrayList<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData>();
                commitComment(text, v.getContext(), imageItems, productItems);
            }
        }
    }

    /**
     * Called after a reply from the bottom editor. An "addPayPoint" flag may show the points
     * animation, and a missing flag is reported to CrashReport without stopping the update. id !=
     * -1 is handled like a new top-level comment. id == -1 rebuilds the reply row at position in
     * place, and position must be a valid index in mCompositeData.
     */
    public class VeidoDetailCallback implements   PostDetailFragment.ReplyHostCallback {

        @Override
        public void commit(int id,int position,JSONObject obj) {
            try {
                boolean isShowAnim = obj.getBoolean("addPayPoint");
                //积分功能开启判断
                if (isShowAnim) {
                    PostDetailFragment.showPointAnimation("CREATE_COMMENT", getString(R.string.post_detail_reply_video), getActivity());
                }
            } catch(Exception e){
                e.printStackTrace();
                CrashReport.postCatchedException(e);
            }
            if(id != -1)
            {
                reloadCommentsData(id,obj);
            }
            else {
                CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem newItem = (CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem)PostDetailFragment.updateOneContentReplyItem(obj, productImagePath, uploadImagePath,mCommentDetailReplyContent,mPoster.postId);
                // The same old object is also replaced in both backing lists, so the next rebuild
                // keeps the updated reply row.
                ItemViewTypeHelperManager.ItemViewData oldItem = mCompositeData.set(position, newItem);
                PostDetailFragment.replaceItem(mCommentDataList, oldItem, newItem);
                PostDetailFragment.replaceItem(mTopCommentsData, oldItem, newItem);
                mGridAdapter.notifyDataSetChanged();

                EditText edit = (EditText)mRootView.findViewById(R.id.et_commentText);
                edit.setText("");
                InformationBox.getInstance().dismissLoadingDialog();
            }


        }
    }
    /**
     * Locale.US keeps the id in ASCII digits, for example "video/getPostShareUrl?postId=57".
     */
    public class ShareOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String urlParam = String.format(Locale.US, "video/getPostShareUrl?postId=%d", VideoDetailDataCache.getInstance().getPostId());
            PostRequestHelper.postJsonInfo(0, urlParam, new getShareContentReaderListener(), null);
        }
    }
    /**
     * Uses the video title, the first picture or an empty string as the image, a fixed description
     * and the optional "yongjin" text, which stays empty when absent. It needs mVideoItemData to
     * be loaded.
     */
    private void share(JSONObject jsonObject) throws Exception
    {
        String shareUrl = jsonObject.getString("shareUrl");
        VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoItemInfo = (VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo) mVideoItemData;
        String title = videoItemInfo.mBrief;
        String imageUrl = mPictures != null && mPictures.size() > 0 ? mPictures.get(0) : "";
        String description = getResources().getString(R.string.video_share_content1);
        String awardText = "";
        try{
            awardText = jsonObject.getString("yongjin");
        }catch(Exception e){

        }
        ShareSDKUtils.shareVideoDetail(getActivity(), title, imageUrl, description, shareUrl, awardText);
    }

    /**
     * The user id goes in the query string, for example "beauty/user/follow/add?userId=12"; the
     * current isFollow value picks between add and cancel.
     */
    public class FollowOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userId", mPoster.mId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isFollow == false)
                PostRequestHelper.postJsonInfo(0, "beauty/user/follow/add?userId="+mPoster.mId, new AddFollowListener(), null);
            else
                PostRequestHelper.postJsonInfo(0,"beauty/user/follow/cancel?userId="+mPoster.mId, new CancelFollowListener(), null);
        }
    }
    //加关注
    public class AddFollowListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if (baseParser.parse(response) != 0)
            {
                baseParser.getErrorCode();
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
            } else {
                InformationBox.getInstance().Toast(getActivity(), getString(R.string.post_detail_follow_success));
                changeFollow(true);
            }

        }
    }

    //取消关注
    public class CancelFollowListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if (baseParser.parse(response) != 0) {
                baseParser.getErrorCode();
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
            } else {
                InformationBox.getInstance().Toast(getActivity(), getString(R.string.post_detail_follow_cancel));
                changeFollow(false);
            }
        }
    }

    /**
     *
     * 发布评论点击事件跳转
     */
    public class PickImageButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            ReleasePostFragment fragment = new ReleasePostFragment();
            fragment.setCommitPostCallback(commitCallBack);
            Bundle bundle =  new Bundle();
            bundle.putInt("status", 2);
            bundle.putString("title", clickedView.getResources().getString(R.string.post_detail_replay_host));
            bundle.putString("data", "");
            fragment.setArguments(bundle);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
        }
    }
    //提交评论
    private class PushCommitCallBack implements ReleasePostFragment.CommitPostCallback{

        @Override
        public void commit(JSONObject jsonObject , final BaseFragment baseFragment){
            try {
                jsonObject.put("parentId", mPoster.postId);
                jsonObject.put("notifyUserId",mPoster.mId);
                PostRequestHelper.postJsonInfo(
                        1, "/beauty/comment/add",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try{
                                    BaseCommDataParser baseParser = new BaseCommDataParser();
                                    if (baseParser.parse(response) != 0) {
                                        baseParser.getErrorCode();
                                        InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
                                    } else {
                                        if (response.getInt("apiCode") == 1200)
                                        {
                                            InformationBox.getInstance().Toast(getActivity(), getString(R.string.post_detail_push_comments_success));
                                            // This dialog is closed by reloadCommentsData once the
                                            // new comment row is built.
                                            InformationBox.getInstance().showLoadingDialog(getActivity());
                                            int id;
                                            id = response.getJSONObject("data").getJSONObject("comment").getInt("id");
                                            reloadCommentsData(id,response.getJSONObject("data"));
                                            baseFragment.getActivity().finish();
                                            try {

                                                boolean isShowAnim = response.getJSONObject("data").getBoolean("addPayPoint");
                                                //积分功能开启判断
                                                if (isShowAnim) {
                                                    PostDetailFragment.showPointAnimation("CREATE_COMMENT",getString(R.string.post_detail_reply_video),getActivity());
                                                }
                                            } catch(Exception e){
                                                e.printStackTrace();
                                                CrashReport.postCatchedException(e);
                                            }

                                        } else {
                                            InformationBox.getInstance().Toast(getActivity(), response.getString("msg"));
                                        }
                                    }

                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, jsonObject
                );


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply to another user's comment: the inherited ids and reply fields go to
     * "video/comment/second/add". The fragment is told this is the current reply target first, so
     * the completion listener can call back into it.
     */
    public   static class VideoDetailReplyPedestrians extends  CommentDetailFragment.CommentDetailReplyPedestrians{

        public VideoDetailReplyPedestrians(CommentEditFragment editFragment) {
            super(editFragment);
        }

        @Override
        public void onCommit(String content , List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, Context context) {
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

                VideoDetailFragment fragment = (VideoDetailFragment) (VideoDetailDataCache.getInstance().getFragment());
                if (fragment==null) {
                    return;
                }
                fragment.mTargetContentOfReply = this;
                PostRequestHelper.postJsonInfo(
                        1, "video/comment/second/add",
                        new CommitReplyCompleteListener(activity), jsonObject
                );
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /// <summary>
    /// 回复评论的请求成功监听
    /// </summary>
    public static class CommitReplyCompleteListener implements Response.Listener<JSONObject>  {

        private Context mContext = null;

        public CommitReplyCompleteListener(Context context) {
            mContext = context;
        }


        /**
         * Returns null when there is no registered fragment or no reply target, and callers then
         * skip the callback.
         */
        private CommentEditFragment.CommitListener getCommitListener(VideoDetailFragment fragment) {
            CommentEditFragment.CommitListener listener = null;
            if(fragment == null || fragment.mTargetContentOfReply == null) {
                return listener;
            }

            listener = fragment.mTargetContentOfReply.getCommitListener();
            return listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            VideoDetailFragment fragment = (VideoDetailFragment) (VideoDetailDataCache.getInstance().getFragment());
            if (fragment==null) {
                return;
            }

            InformationBox.getInstance().dismissLoadingDialog();

            BaseCommDataParser commDataParser = new BaseCommDataParser();
            int ret = commDataParser.parse(response);
            if (ret != 0) {
                String msg = mContext.getResources().getString(R.string.commit_data_fail);
                InformationBox.getInstance().Toast(mContext, msg);
                CommentEditFragment.CommitListener listener = getCommitListener(fragment);
                if(listener != null) {
                    listener.onError();
                }
            }else
            {

                InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.comment_edit_commit_successfully));
                CommentEditFragment.CommitListener listener = getCommitListener(fragment);
                if(listener != null) {
                    listener.onSuccess();
                }
                fragment.reloadData();
            }

        }
    }



    // 楼主编辑回复者
    public static class VideoDetailReplyLandlord  extends  CommentEditFragment.TargetContentOfReply{
        private VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo mVideoInfo = null;
        private  Context mContext = null;
        private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeHelper = null;
        private PosterInfo mPoster;
        public   int  id;
        public int notifyUserId;

        public VideoDetailReplyLandlord(ItemViewTypeHelperManager.ItemViewTypeHelper viewTypeHelper, Context context , VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo videoInfo, PosterInfo poster)
        {
            mViewTypeHelper = viewTypeHelper;
            mVideoInfo = videoInfo;
            mPoster = poster;
            mContext = context;
        }

        @Override
        public List<ItemViewTypeHelperManager.ItemViewData> getContent() {
            List<ItemViewTypeHelperManager.ItemViewData> itemViewDatas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
            CommentDetailHeadInfoItemViewTypeHelper.CommentDetailHeadInfo videoInfoData = new CommentDetailHeadInfoItemViewTypeHelper.CommentDetailHeadInfo();
            videoInfoData.mItemViewTypeHelper = mViewTypeHelper;
            videoInfoData.content = mVideoInfo.mBrief; //视频说明
            itemViewDatas.add(videoInfoData);
            return itemViewDatas;
        }



        @Override
        public void onCommit(String content, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> imageItems, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, Context context) {
            VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();
            if(fragment!= null) {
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




    // 楼主视频信息编辑复者，成功的回调
    public static class ReplyVideoLandlordUploadCallBack extends CommentDetailFragment.ReplyLandlordUploadCallBack {

        public ReplyVideoLandlordUploadCallBack(String content, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> productItems, int id, int notifyUserId, Context context) {
            super(content, productItems, id, notifyUserId, context);
        }

        @Override
        public void onSuccess(List<UploadRequest.UploadImage> images) {
            try{
                InformationBox.getInstance().showLoadingDialog(mContext, mContext.getResources().getString(R.string.committing_data));
                JSONObject postData = this.combineJsonData(images);
                PostRequestHelper.postJsonInfo(1, "/video/comment/add", new CommitReplyCompleteListener(mContext), postData);
            }catch (Exception e)
            {
                e.printStackTrace();
                InformationBox.getInstance().dismissLoadingDialog();
            }
        }

    }



    /**
     * 评论头，监听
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
}
