/*
 * Builds and fills the rows of a video list and opens a video's detail screen when a row is
 * tapped. createItemView makes the row, stores a ViewHolder as its tag and sizes the image from
 * the screen width; updateData later fills that holder from a VideoItemInfo and tags the clickable
 * views with the same info. The click listener reads that info back and calls
 * switchToVideoFragment. Unless the network type is 1, switchToVideoFragment asks for confirmation
 * first. Both routes hand the id over through VideoDetailDataCache before the detail fragment is
 * shown.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;
import com.tordevan.video.VideoDetailDataCache;
import com.tordevan.video.VideoDetailModuleActivity;

public class BeautyGroupVideoItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    /**
     * One listener instance is shared by every row; it is created on the first createItemView
     * unless setOnItemClickListener ran earlier.
     */
    public View.OnClickListener mVideoItemOnClickListener = null;


    public BeautyGroupVideoItemViewTypeHelper(Context context, int viewTypeId){
        super(context, viewTypeId);
    }

    @Override
    public View createItemView() {
        View v = super.createItemView();
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mVisitedNumber = (TextView)v.findViewById(R.id.tv_visitedNumber);
        viewHolder.mRepliedNumber = (TextView)v.findViewById(R.id.tv_repliedNumber);
        viewHolder.mBrief = (TextView)v.findViewById(R.id.tv_brief);
        viewHolder.mDetail = (TextView)v.findViewById(R.id.tv_detail);
        viewHolder.mCategoryName = (TextView)v.findViewById(R.id.tv_category);
        viewHolder.mReplyTimeText = (TextView) v.findViewById(R.id.tv_last_reply_time);
        viewHolder.mReplyNameText = (TextView) v.findViewById(R.id.tv_last_reply_name);
        viewHolder.mReplyLayout = (LinearLayout)v.findViewById(R.id.layout_last_reply);

        viewHolder.mImage = (ImageView) v.findViewById(R.id.iv_image);
        // The size is computed once per helper and reused for every row.
        Point pt = getImageSize();
        WidgetController.setViewSize(viewHolder.mImage, pt.x, pt.y);

        if(mVideoItemOnClickListener == null)
            mVideoItemOnClickListener = new GoVideoDetailOnClickListener();
        viewHolder.mLayoutOfItem = v.findViewById(R.id.layout_videoItem);
        viewHolder.mLayoutOfItem.setOnClickListener(mVideoItemOnClickListener);

        // This layout is optional; when present it is given the same size as the image.
        View view = v.findViewById(R.id.layoutOfImage);
        if(null != view){
            WidgetController.setViewSize(view, pt.x, pt.y);
        }

        // updateData reads this holder back from the row's tag, so every row must come from this
        // method.
        v.setTag(viewHolder);

        return v;
    }

    /**
     * Only rows created after this call use the new listener; rows that already exist keep the one
     * they were given.
     */
    public void setOnItemClickListener(View.OnClickListener listener){
        mVideoItemOnClickListener = listener;
    }

    /**
     * Relies on updateData having tagged the item layout with its VideoItemInfo; a row that has
     * not been filled yet has no tag and the tap is ignored. It opens the item's mId, not
     * mVideoId.
     */
    public static class GoVideoDetailOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            VideoItemInfo info = (VideoItemInfo)v.getTag();
            if(null != info){
                switchToVideoFragment(info.mId, v.getContext());
            }
        }
    }

    /**
     * Any network type other than 1 shows a dialog whose OK button calls gotoVideoDetailFragment;
     * cancel does nothing. Type 1 opens the detail fragment immediately.
     */
    public static void switchToVideoFragment(int videoId, Context context){
        int type = Utility.getInstance().getNetworkType(context);
        if (1 != type) {//非WiFi网络时先提示用户确认
            String message = context.getString(R.string.mobile_network_prompt);
            OnConfirmBottonListener confirmListener;
            confirmListener = new OnConfirmBottonListener(context, videoId);
            new AlertDialog.Builder(context)
                    .setTitle(GlobalInfo.getInstance().getAppName())
                    .setMessage(message)
                    .setNegativeButton(context.getString(R.string.app_cancel),null)
                    .setPositiveButton(context.getString(R.string.app_ok), confirmListener)
                    .show();
        } else {
            // The id travels through the shared cache rather than through fragment arguments, so
            // it must be stored before the fragment is pushed.
            VideoDetailFragment videoDetailFragment = new VideoDetailFragment();
            VideoDetailDataCache.getInstance().setUrlParam(videoId);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, videoDetailFragment);
        }
    }

    public static class OnConfirmBottonListener implements DialogInterface.OnClickListener {
        private Context mContext = null;
        /**
         * Holds the video id passed to gotoVideoDetailFragment, despite the field's name.
         */
        private int mPostId = 0;

        public OnConfirmBottonListener(Context context, int postId){
            mContext = context;
            mPostId = postId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            gotoVideoDetailFragment(mContext, mPostId);
        }
    }

    /**
     * Stores the id in the cache and the fragment as the switcher's next fragment, then starts
     * VideoDetailModuleActivity.
     */
    public  static void gotoVideoDetailFragment(Context context, int videoId){
        VideoDetailFragment videoDetailFragment = new VideoDetailFragment();
        VideoDetailDataCache.getInstance().setUrlParam(videoId);
        Intent intent = new Intent(context, VideoDetailModuleActivity.class);
        FragmentSwitcher.getInstance().setNextFragment(videoDetailFragment);
        context.startActivity(intent);
    }

    /*
    * 更新数据
    * */
    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        VideoItemInfo info = (VideoItemInfo)itemData;

        updateDescription(viewHolder, info);
        String strVistedFormat = mContext.getString(R.string.beauty_group_visited_number);
        viewHolder.mVisitedNumber.setText(info.mVisitedNumber + strVistedFormat);

        String repliedFormat = mContext.getString(R.string.beauty_group_replied_number);
        viewHolder.mRepliedNumber.setText(info.mRepliedNumber + repliedFormat);
        if (viewHolder.mReplyLayout != null) {
            if (TextUtils.isEmpty(info.mReplyUserName)) {
                viewHolder.mReplyLayout.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mReplyLayout.setVisibility(View.VISIBLE);
                viewHolder.mReplyTimeText.setText(info.mReplyTime);
                viewHolder.mReplyNameText.setText(info.mReplyUserName);
            }
        }

        updateVideoImage(viewHolder, info);

        // Both views carry the item so that click listeners can find its id.
        viewHolder.mImage.setTag(info);
        viewHolder.mLayoutOfItem.setTag(info);
    }

    /**
     * Shows "category | brief" with the category part coloured, for example "Makeup | Tips" with
     * "Makeup" in the highlight colour.
     */
    protected void updateDescription(ViewHolder viewHolder, VideoItemInfo info) {
        String strBrief = info.mCategoryName + " | " + info.mBrief;
        Utility.TextViewColorStringBuilder builder = new Utility.TextViewColorStringBuilder();
        builder.setTextColor(strBrief, info.mCategoryName, mContext.getResources().getColor(R.color.style_background_color_blue_lite));
        viewHolder.mBrief.setText(builder.getSpannableString());
        if(viewHolder.mDetail != null){
            viewHolder.mDetail.setText(info.mDetail);
        }
    }

    /**
     * Placeholder shown while the image loads; subclasses may override it.
     */
    protected int getDefaultImageId(){
        return R.drawable.default_product_image_middle;
    }


    /**
     * URLs that start with "http", including https, are used as given; any other value is prefixed
     * with the shared domain and a slash, so "a/b.jpg" becomes domain + "/a/b.jpg". mImageUrl must
     * not be null.
     */
    private void updateVideoImage(ViewHolder viewHolder, VideoItemInfo info){
        String imageUrl = info.mImageUrl;
        if(!imageUrl.startsWith("http")){
            imageUrl = VideoItemInfo.mImageDomain + "/" + info.mImageUrl;
        }
        Point pt = getImageSize();
        ImageLoaderUtils.loadImage(viewHolder.mImage,imageUrl, getDefaultImageId(), pt);
    }

    /**
     * Width is the screen width minus 20dp; height keeps a 600:240 ratio using integer division.
     * For a 1080 px screen where 20dp is 60 px, that gives 1020 x 408.
     */
    protected Point getImageSize(){
        if (mImageSize != null) {
            return mImageSize;
        }
        Point deviceSize = GlobalInfo.getInstance().loadDeviceWindowSize();
        int space = GlobalInfo.getInstance().dip2px(20);
        int width = deviceSize.x - space;
        int height = width * 240 /600;
        mImageSize = new Point(width, height);

        return mImageSize;
    }

    public static class ViewHolder {
        public TextView mVisitedNumber;
        public TextView mRepliedNumber;
        public TextView mBrief;
        public TextView mDetail;
        public LinearLayout mReplyLayout;
        public TextView mReplyTimeText;
        public TextView mReplyNameText;
        public TextView mCategoryName;

        public ImageView mImage;
        public View mLayoutOfItem;
        public View mLayoutOfSelectedStatus;

    }
    public static class VideoItemInfo extends ItemViewTypeHelperManager.ItemViewData {
        /**
         * Static, so one image domain applies to every item.
         */
        public static String mImageDomain = null;
        public int mId;
        public String mBrief;
        public String mDetail;
        public int mVideoId;
        public int mCategoryId;
        public int mVisitedNumber;
        public int mRepliedNumber;
        public int mPraisedNumber;
        public long mCreateTime;
        public int mImageWidth;
        public int mImageHeight;
        public String mImageUrl;
        public String mReplyTime;
        public String mReplyUserName;

        public boolean mIsSelected = false;
        /**
         * Defaults to empty so that the brief line never starts with "null".
         */
        public String mCategoryName = "";
    }

    /**
     * Cache for getImageSize; it stays null until the first row is created.
     */
    protected Point mImageSize = null;
}
