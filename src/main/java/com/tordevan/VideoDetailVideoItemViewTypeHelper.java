/*
 * Shows the video item of a video detail page: title, content, visit and reply counts, post time,
 * a thumbnail and an embedded VideoView, with play, pause and stop buttons and a seek bar. The
 * buttons and seek bar drive the shared VideoPlayer singleton. updateData starts the VideoView on
 * the item's URL and picks the play icon from the player's status.
 * VideoItemOnPlayStatusChangedListener rebinds every item through the adapter on each status
 * change and updates the fragment window's keep-screen-on flag. The thumbnail and the VideoView
 * get the same size, derived from the window width.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;
import com.tordevan.video.VideoDetailDataCache;
import com.tordevan.video.VideoPlayer;

public class VideoDetailVideoItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
    /**
     * Set by the first getImageSize call, so the window size is read only once per helper.
     */
    private Point mImageSize = null;

    public VideoDetailVideoItemViewTypeHelper(Context context, int itemLayoutResId)
    {
        super(context, itemLayoutResId);
    }

    public View createItemView()
    {
        View view = super.createItemView();

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mBrief = (TextView)view.findViewById(R.id.tv_title);
        viewHolder.mDetail = (TextView)view.findViewById(R.id.tv_content);
        viewHolder.mVisitedNumber = (TextView)view.findViewById(R.id.tv_visitCount);
        viewHolder.mRepliedNumber = (TextView)view.findViewById(R.id.tv_commentCount);

        viewHolder.mCreateTime = (TextView)view.findViewById(R.id.tv_postTime);
        viewHolder.mImage = (ImageView)view.findViewById(R.id.iv_videoPicture);
        Point imageSize = getImageSize();
        WidgetController.setViewSize(viewHolder.mImage, imageSize.x, imageSize.y);

        initPlayer(view, viewHolder);
        view.setTag(viewHolder);

        return view;
    }

    /**
     * Keeps the screen awake only while the player reports status 3 and clears the flag for any
     * other status; with no cached fragment nothing changes.
     */
    private void updateScreenOnStatus()
    {
        BaseFragment fragment = VideoDetailDataCache.getInstance().getFragment();
        if (null != fragment)
        {
            Window window = fragment.getActivity().getWindow();
            if (3 == VideoPlayer.getInstance().getPlayStatus())
            {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void initPlayer(View rootView, ViewHolder viewHolder)
    {
        viewHolder.mBtnPlay = rootView.findViewById(R.id.btnPlayUrl);
        // Each button gets its own ClickEvent instance, but the class keeps no state and tells the
        // buttons apart by view id.
        viewHolder.mBtnPlay.setOnClickListener(new ClickEvent());
        viewHolder.mBtnPause = rootView.findViewById(R.id.btnPause);
        viewHolder.mBtnPause.setOnClickListener(new ClickEvent());
        viewHolder.mBtnStop = rootView.findViewById(R.id.btnStop);
        viewHolder.mBtnStop.setOnClickListener(new ClickEvent());
        viewHolder.mSkbProgress = (SeekBar)rootView.findViewById(R.id.skbProgress);
        viewHolder.mSkbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

        viewHolder.mVideoView = (VideoView)rootView.findViewById(R.id.surface_view);
        String url = "";
        Uri uri = Uri.parse(url);
        Point imageSize = getImageSize();
        // Uses the same size as the thumbnail, so both fill an area of the same dimensions in the
        // item.
        WidgetController.setViewSize(viewHolder.mVideoView, imageSize.x, imageSize.y);
    }

    private Point getImageSize()
    {
        if (null != mImageSize)
        {
            return mImageSize;
        }
        else
        {
            Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
            int imageWidth = windowSize.x;
            // Height is width times 270/480, a 16:9 box; a 1080 px window gives 1080 * 270 / 480 =
            // 607 after integer division. Multiplying first keeps the ratio from being truncated
            // to zero.
            int imageHeight = imageWidth * 270 / 480;
            mImageSize = new Point(imageWidth, imageHeight);

            return mImageSize;
        }
    }

    public void updateData(View parentView, ItemViewTypeHelperManager.ItemViewData itemData, int type)
    {
        ViewHolder viewHolder = (ViewHolder)parentView.getTag();
        PlayVideoItemInfo dataInfo = (PlayVideoItemInfo)itemData;

        viewHolder.mBrief.setText(dataInfo.mBrief);
        viewHolder.mDetail.setText(dataInfo.mDetail);
        // The reply count below gets a leading space that the visit count does not.
        String strNumber = String.format("%d", dataInfo.mVisitedNumber);
        viewHolder.mVisitedNumber.setText(strNumber);
        strNumber = String.format(" %d", dataInfo.mRepliedNumber);
        viewHolder.mRepliedNumber.setText(strNumber);

        Utility utility = Utility.getInstance();
        String createTimeText = utility.getFormatCreateTime(mContext, dataInfo.mCreateTime);
        viewHolder.mCreateTime.setText(createTimeText);

        int status = VideoPlayer.getInstance().getPlayStatus();
        // Status 3 selects the pause icon and any other status the play icon; because the status
        // listener rebinds items, the icon follows the player.
        boolean isPlaying = 3 == status;
        int imageResId = isPlaying ? R.drawable.player_pause : R.drawable.player_play;
        // The cast requires the btnPlayUrl view in the layout to be an ImageView.
        ImageView imageView = (ImageView)viewHolder.mBtnPlay;
        imageView.setImageResource(imageResId);
        imageView.invalidate();

        VideoDetailDataCache.getInstance().getFragment();
        String imageUrl = PlayVideoItemInfo.mImageDomain + "/" + dataInfo.mImageUrl;
        ImageLoaderUtils.loadImage(viewHolder.mImage, imageUrl, R.drawable.default_product_image_small, getImageSize());

        // INVISIBLE rather than GONE, so the thumbnail's space is kept; the flag turns false when
        // btnPlayUrl starts a fresh URL, and the rebind that follows the status change then hides
        // the picture.
        int visibility = dataInfo.mShowVideoPicture ? View.VISIBLE : View.INVISIBLE;
        viewHolder.mImage.setVisibility(visibility);

        setVideoData(viewHolder, dataInfo);

        // ClickEvent reads these tags to find its item; before the first bind they are null and
        // clicks are ignored.
        viewHolder.mBtnStop.setTag(dataInfo);
        viewHolder.mBtnPlay.setTag(dataInfo);
        viewHolder.mBtnPause.setTag(dataInfo);
    }

    /**
     * Skips reloading when the view already holds the same URL, playing, paused or still
     * preparing, so a rebind from notifyDataSetChanged does not restart playback. Otherwise it
     * attaches a fresh MediaController, sets the URI and starts playback.
     */
    private void setVideoData(ViewHolder viewHolder, PlayVideoItemInfo dataInfo)
    {
        String url = (String)viewHolder.mVideoView.getTag();
        if (null != url && 0 == dataInfo.mVideoUrl.compareTo(url))
        {
            return;
        }

        // Recording the URL before starting is what lets the early return above skip later rebinds
        // of the same item.
        viewHolder.mVideoView.setTag(dataInfo.mVideoUrl);

        MediaController controller = new MediaController(mContext);
        viewHolder.mVideoView.setMediaController(controller);

        Uri uri = Uri.parse(dataInfo.mVideoUrl);
        viewHolder.mVideoView.setVideoURI(uri);
        viewHolder.mVideoView.start();
    }

    private class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Holds the seek target in milliseconds from the last progress change until the touch
         * ends.
         */
        private int mProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (null == seekBar)
            {
                return;
            }

            VideoPlayer videoPlayer = VideoPlayer.getInstance();
            if (null == videoPlayer || null == videoPlayer.mMediaPlayer)
                return;

            // Maps bar position to media time, e.g. a duration of 200000 ms at progress 50 of max
            // 100 gives 100000 ms. Progress set from code also updates this value, but a seek
            // happens only when a touch ends.
            mProgress = videoPlayer.mMediaPlayer.getDuration() * progress / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking only on release issues one seek per drag rather than one per step; if the
            // player or its media player is gone, the stored target is dropped.
            VideoPlayer player = VideoPlayer.getInstance();
            if (player != null && player.mMediaPlayer != null) {
                player.mMediaPlayer.seekTo(mProgress);
            }
        }
    }

    private class ViewHolder
    {
        public TextView mBrief;
        public TextView mDetail;
        public TextView mVisitedNumber;
        public TextView mRepliedNumber;
        public TextView mCreateTime;
        public ImageView mImage;

        private View mBtnPlay;
        private View mBtnPause;
        private View mBtnStop;
        private SeekBar mSkbProgress;
        private SurfaceView mSurfaceView = null;
        private VideoView mVideoView = null;
    }

    private class ClickEvent implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {

            PlayVideoItemInfo dataInfo = (PlayVideoItemInfo)view.getTag();
            if (null == dataInfo)
            {
                return;
            }

            // Pause works as a toggle: it pauses while playing and otherwise calls start.
            if (R.id.btnPause == view.getId())
            {
                if (VideoPlayer.getInstance().isPlaying())
                    VideoPlayer.getInstance().pause();
                else
                    VideoPlayer.getInstance().start();
            }
            else if (R.id.btnPlayUrl == view.getId())
            {
                String url = dataInfo.mVideoUrl;

                // Play toggles too: it pauses while playing and resumes with start at status 4.
                // Otherwise it hides the item's thumbnail and plays the item's URL from the start.
                if (VideoPlayer.getInstance().isPlaying())
                    VideoPlayer.getInstance().pause();
                else if (4 == VideoPlayer.getInstance().getPlayStatus())
                    VideoPlayer.getInstance().start();
                else
                {
                    dataInfo.mShowVideoPicture = false;
                    VideoPlayer.getInstance().playUrl(url);
                }
            }
            else if (R.id.btnStop == view.getId())
            {
                VideoPlayer.getInstance().stop();
            }
        }
    }

    /**
     * mShowVideoPicture starts true, so an item shows its thumbnail until its play button starts a
     * fresh URL.
     */
    public static class PlayVideoItemInfo extends BeautyGroupVideoItemViewTypeHelper.VideoItemInfo
    {
        public String mVideoUrl = "";
        public boolean mShowVideoPicture = true;
    }

    /**
     * Non-static so it can reach this helper's adapter; refreshing every bound item keeps icons
     * and thumbnails in step with the new status before the keep-screen-on flag is updated.
     */
    public class VideoItemOnPlayStatusChangedListener implements VideoPlayer.OnPlayStatusChangedListener
    {
        @Override
        public void onChanged(int status) {
            mBaseAdapter.notifyDataSetChanged();
            updateScreenOnStatus();
        }
    }
}
