/*
 * Binds one comment row in a comment-detail list and handles its like and reply actions.
 * createItemView caches the row's subviews in a ViewHolder stored as the view's tag, and
 * updateData reads them back to fill in the time, like and reply counts and the nested sub-reply
 * list. mIsVideoModule picks which like endpoint is called and whether reply taps are handled here
 * or by PostDetailFragment's listeners. When handled here, taps go through createData, which uses
 * createReplyTarget to describe whom is being answered, hands that to a new CommentEditFragment
 * and pushes it. mIsEdit chooses how that fragment is shown.
 */
package com.tordevan;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ICommonText;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailReplyContentItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    /**
     * Mode flag read in three places: 0 selects the hidden-post like API and local reply handling;
     * createReplyTarget also tells 1 and 2 apart.
     */
    private int mIsVideoModule = 0;
    /**
     * When true, the reply editor replaces the current fragment instead of opening a new activity,
     * and two row views are made non-clickable.
     */
    private boolean mIsEdit = false;
    /**
     * Passed unchanged, together with mView, to the PostDetailFragment listeners used when
     * mIsVideoModule is not 0.
     */
    private EditText mEditText = null;
    private View mView = null;

    public CommentDetailReplyContentItemViewTypeHelper(Context context, int layoutId, int isVideoModule, boolean isEdit, EditText edit,
            View view) {
        super(context, layoutId);
        mIsVideoModule = isVideoModule;
        mIsEdit = isEdit;
        mEditText = edit;
        mView = view;
    }

    @Override
    public View createItemView() {
        View view = super.createItemView();

        // Each lookup is done once per created row and kept in the holder, so that rebinding a
        // recycled row skips findViewById.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mTime = (TextView) view.findViewById(R.id.tv_comment_detail_reply_time);
        viewHolder.mPraise = (View) view.findViewById(R.id.layout_comment_detail_reply_praise);
        viewHolder.mReply = (View) view.findViewById(R.id.layout_comment_detail_reply);
        viewHolder.mReplyList = (View) view.findViewById(R.id.layout_comment_detail_reply_list);
        viewHolder.mList = (ListView) view.findViewById(R.id.list_comment_detail_reply);
        viewHolder.mImgPraise = (ImageView) view.findViewById(R.id.img_comment_detail_reply_praise);
        viewHolder.mPraiseCount = (TextView) view.findViewById(R.id.tv_comment_detail_reply_praise);
        viewHolder.mReplyCount = (TextView) view.findViewById(R.id.tv_comment_detail_reply);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, final int position) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final CommentDetailReplyContentItem item = (CommentDetailReplyContentItem) itemData;
        // Records which item this holder now shows, so the like callback can tell if the row was
        // rebound before the response came back.
        viewHolder.mItem = item;

        // Listeners are set again on every bind because a recycled row would otherwise keep
        // closures over the item it showed before.
        viewHolder.mPraise.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only sends a request when the item is not yet liked; a liked item ignores the
                // tap.
                if (!item.mIsLike) {
                    InformationBox.getInstance().showLoadingDialog(mContext);
                    String strApi = "";
                    if (mIsVideoModule == 0)// 隐秘帖子下的评论点赞
                    {
                        strApi = "showme/comment/like?postCommentId=" + item.mCommentId + "&commentUserId=" + item.mUserId + "&postId="
                                + item.mPostId;
                    } else// 视频帖下的评论点赞 and 内容帖下的评论点赞
                    {
                        strApi = "beauty/post/comment/like?postCommentId=" + item.mCommentId + "&commentUserId=" + item.mUserId + "&postId="
                                + item.mPostId;
                    }
                    // Sent as a GET through the shared post helper. The loading dialog opened
                    // above is closed first in the callback whatever the result.
                    PostRequestHelper.postJsonInfo(Request.Method.GET, strApi, new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            InformationBox.getInstance().dismissLoadingDialog();
                            BaseCommDataParser baseParser = new BaseCommDataParser();
                            // A non-zero parse result means the server refused; its message is
                            // shown and the item stays unliked.
                            if (baseParser.parse(jsonObject) != 0) {
                                baseParser.getErrorCode();
                                InformationBox.getInstance().Toast(mContext, baseParser.getMessage());
                            } else {
                                // Item state changes even if the row now shows another item, so
                                // the new count and icon appear when this item is bound again.
                                item.mIsLike = true;
                                item.mPraiseCount++;
                                // Only touches the views if the holder still shows this item.
                                // Example: the user likes item A, scrolls, and the row is rebound
                                // to B before the response; the check fails and B's count is left
                                // alone.
                                if (viewHolder.mItem == item) {
                                    viewHolder.mPraiseCount.setText("" + item.mPraiseCount);
                                    viewHolder.mImgPraise.setImageResource(R.drawable.sd_dz2);
                                }
                            }
                        }
                    }, null);
                }
            }
        });

        // Falls back to a single space if the owner JSON has no postUser or userName; the name is
        // only used by the non-zero-module reply listener.
        String replyName = " ";
        try {
            JSONObject jsonObject = item.mOwnerJsonObject.getJSONObject("postUser");
            replyName = jsonObject.getString("userName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mIsEdit) {
            viewHolder.mReply.setClickable(false);
            viewHolder.mImgPraise.setClickable(false);
        }

        if (item.mIsLike) {
            viewHolder.mImgPraise.setImageResource(R.drawable.sd_dz2);
        } else {
            viewHolder.mImgPraise.setImageResource(R.drawable.sd_dz);
        }

        viewHolder.mPraiseCount.setText("" + item.mPraiseCount);
        viewHolder.mReplyCount.setText("" + item.mReplyCount);
        // mCreateTime is read as epoch milliseconds; %tF and %tT print it as year-month-day then
        // hour:minute:second in the default time zone.
        viewHolder.mTime.setText(String.format("%tF %tT", new Date(item.mCreateTime), new Date(item.mCreateTime)));

        // The nested list is shown only when there are sub-replies; a null or empty list hides the
        // whole block. A new adapter is made on each bind.
        if (item.mSubReplyItems != null && item.mSubReplyItems.size() != 0) {
            viewHolder.mReplyList.setVisibility(View.VISIBLE);
            CommentReplyAdapter adapter = new CommentReplyAdapter(mContext, item.mSubReplyItems);
            viewHolder.mList.setAdapter(adapter);
        } else {
            viewHolder.mReplyList.setVisibility(View.GONE);
        }

        if (mIsVideoModule == 0) {
            viewHolder.mReply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Parent id 0 marks a reply to the main comment, so createReplyTarget takes
                    // the name and user id from the owner JSON.
                    createData(item, 0, null);
                }
            });
        } else {
            viewHolder.mReply.setOnClickListener(new PostDetailFragment.ReplyOnClick(replyName, item, 0, null, mEditText, mView, position));
        }

        if (mIsVideoModule == 0) {
            viewHolder.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Uses the tapped sub-reply's own id as the parent id, so the reply is aimed
                    // at that sub-reply and its poster.
                    createData(item, item.mSubReplyItems.get(position).mId, item.mSubReplyItems.get(position));
                }
            });
        } else {
            viewHolder.mList.setOnItemClickListener(new PostDetailFragment.ReplyOnListClick(item, mEditText, mView, position));
        }
    }

    /**
     * Per-row cache of subviews, stored as the row view's tag by createItemView and read back by
     * updateData.
     */
    class ViewHolder {
        public TextView mTime;// 评论时间
        public View mPraise;// 评论点赞
        public View mReply;// 评论回复
        public View mReplyList;// 评论列表
        public ListView mList;
        public ImageView mImgPraise;// 评论点赞标示
        public TextView mPraiseCount;// 点赞数量
        public TextView mReplyCount;// 回复数量
        public CommentDetailReplyContentItem mItem;
    }

    /*--------------------- 快速回复 数据value ------------------------*/
    public static class CommentReplyItem implements ICommonText {
        /**
         * A non-zero mParentId switches getCommonText to the "name 回复 target: content" layout.
         */
        public int mId;// 回复id
        public int mParentId;// 如果是0，则mContent为父评论内容
        public int mPosterId;// 回复人id
        public String mPosterName;
        public String mContent;
        public String mUserNameOfReplyto;

        /**
         * Builds a styled line from HTML. Each user-supplied value is escaped with htmlEncode
         * first, so markup in names or content shows as plain text. String.valueOf turns a null
         * field into the text "null".
         */
        public CharSequence getCommonText() {
            CharSequence text = null;
            if (mParentId == 0) {
                text = Html.fromHtml("<font color=\"#FF3366\">" + TextUtils.htmlEncode(String.valueOf(mPosterName)) + "</font>" + "  " + "<font color=\"#555555\">" + "   " + TextUtils.htmlEncode(String.valueOf(mContent))
                        + "</font>");
            } else {
                text = Html.fromHtml("<font color=\"#FF3366\">" + TextUtils.htmlEncode(String.valueOf(mPosterName)) + "   " + "</font>" + "  " + "<font color=\"#BEB9B6\">" + "回复"
                        + "</font>" + "  " + "<font color=\"#FF3366\">" + "  " + TextUtils.htmlEncode(String.valueOf(mUserNameOfReplyto)) + "  " + "</font>" + "  "
                        + "<font color=\"#555555\">" + "  " + TextUtils.htmlEncode(String.valueOf(mContent)) + "</font>");
            }

            return text;
        }
    }

    /*--------------------- 评论回复 数据value ------------------------*/
    public static class CommentDetailReplyContentItem extends ItemViewTypeHelperManager.ItemViewData {
        /**
         * Source of the reply target's name, head picture and notify user id when replying to the
         * main comment.
         */
        public JSONObject mOwnerJsonObject;// 这个回复所属的评论的json对象
        public int mCommentId;// 这个回复所属的评论id
        public int mUserId;// 这个回复所属的评论的发帖人id
        public int mPostId;// 这个回复所属的评论的所在的帖的id
        public boolean mIsLike;// 是否已赞
        public int mTopicId;// 话题id
        public String mProductImagePath;// 商品图片地址
        public String mUploadImagePath;// 上传图片地址
        public long mCreateTime;// 这个回复创建时间
        public int mPraiseCount;// 点赞数量
        public int mReplyCount;// 回复数量
        /**
         * Shown by CommentReplyAdapter; a null or empty list hides the sub-reply block.
         */
        public List<CommentReplyItem> mSubReplyItems;
    }

    /*--------------------------- 回复列表适配器 ----------------------------*/
    public static class CommentReplyAdapter extends BaseAdapter {
        private Context context;
        private List<? extends ICommonText> mDatas;
        private int paddingLR;
        private int paddingTB;

        public CommentReplyAdapter(Context context, List<? extends ICommonText> datas) {
            this.context = context;
            mDatas = datas;

            paddingLR = GlobalInfo.getInstance().dip2px(10);
            paddingTB = GlobalInfo.getInstance().dip2px(16);
        }

        @Override
        public int getCount() {
            return mDatas.size();

        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView tv = new TextView(context);
            android.widget.AbsListView.LayoutParams param = new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(param);
            tv.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
            tv.setGravity(Gravity.CENTER_VERTICAL);

            tv.setText(mDatas.get(position).getCommonText());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            return tv;
        }
    }

    /**
     * Builds the object describing whom a reply answers. Mode 1 gets the video subclass; other
     * values except 2 get the comment-detail class. postId and id both take mTopicId, and rootId
     * is always the owning comment's id.
     */
    public CommentDetailFragment.CommentDetailReplyPedestrians createReplyTarget(final CommentDetailReplyContentItem item, int parentId,
                                                                                 final CommentReplyItem subReplyItem, final CommentEditFragment commentEditFragment) {
        CommentDetailFragment.CommentDetailReplyPedestrians replayTarget = null;

        /*--------------  回复用户 创建 --------------*/
        if (mIsVideoModule == 1)// 区分为视频帖评论
        {
            replayTarget = new VideoDetailFragment.VideoDetailReplyPedestrians(commentEditFragment);
        } else if (mIsVideoModule != 2)// 内容帖评论不在此创建
        {
            replayTarget = new CommentDetailFragment.CommentDetailReplyPedestrians(commentEditFragment);
        }

        replayTarget.activity = mContext;
        replayTarget.id = item.mTopicId;
        replayTarget.parentId = parentId;// 父评论的id
        replayTarget.jsonObject = item.mOwnerJsonObject;
        // One try covers the JSON reads; if a key is missing the rest of this block is skipped,
        // but the fields set after the catch are still filled.
        try {
            if (parentId == 0)// 区分回复主评论和子评论，这里是回复主评论，于是需要调整回复名和id等信息
            {
                replayTarget.notifyUserId = item.mOwnerJsonObject.getInt("userId");// 应该写的是父亲的id
                JSONObject userJsonObj = item.mOwnerJsonObject.getJSONObject("postUser");
                String name = userJsonObj.getString("userName");
                String headUrl = userJsonObj.getString("headPicUrl");
                replayTarget.replyName = name;
                replayTarget.replyHead = headUrl;
            } else// 回复子评论
            {
                // For a sub-reply, the target comes from the tapped item; no head picture is
                // known, so an empty string is used.
                replayTarget.notifyUserId = subReplyItem.mPosterId;
                replayTarget.replyName = subReplyItem.mPosterName;
                replayTarget.replyHead = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        replayTarget.postId = item.mTopicId;
        replayTarget.rootId = item.mCommentId;// 根评论的id
        replayTarget.productImagePath = item.mProductImagePath;
        replayTarget.uploadImagePath = item.mUploadImagePath;

        // Debug output of the chosen target, with its name and ids, for checking which comment a
        // reply will attach to.
        Debuger.printfLog("================= replay target =================");
        Debuger.printfLog(replayTarget.replyName);
        Debuger.printfLog(String.format("userId: %d", (int) replayTarget.notifyUserId));
        Debuger.printfLog(String.format("parent Id: %d", replayTarget.parentId));
        Debuger.printfLog(String.format("root Id: %d", replayTarget.rootId));

        return replayTarget;
    }

    /**
     * Only reached when mIsVideoModule is 0, so createReplyTarget builds the comment-detail target
     * here. The fragment is made first because the target keeps a reference to it.
     */
    private void createData(final CommentDetailReplyContentItem item, int parentId, final CommentReplyItem subReplyItem) {
        final CommentEditFragment commentEditFragment = new CommentEditFragment();
        CommentDetailFragment.CommentDetailReplyPedestrians commentDetailReplyContent = createReplyTarget(item, parentId, subReplyItem,
                commentEditFragment);
        // The target must be set before the fragment is pushed so the editor knows what it is
        // replying to.
        commentEditFragment.setmTargetContentOfReply(commentDetailReplyContent);

        if (mIsEdit) {
            FragmentSwitcher.getInstance().pushReplaceFragment(commentEditFragment);
        } else {
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(mContext, commentEditFragment);
        }
    }
}
