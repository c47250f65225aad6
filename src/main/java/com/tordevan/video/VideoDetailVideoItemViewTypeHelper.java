/*
 * Renders the video post header row: title, text, visit and reply counts, creation time, a cover
 * image and a VideoView, plus play, pause and stop buttons and a seek bar that act on the shared
 * VideoPlayer. createItemView sizes the cover and the video view to the full window width at a
 * 480:270 ratio and wires the controls. updateData binds the text, picks the play-button icon from
 * the player status and loads the cover. It restarts the VideoView only when its URL changes, and
 * tags each button with the row's PlayVideoItemInfo for ClickEvent to read. On each status change,
 * VideoItemOnPlayStatusChangedListener rebinds the list and updates the keep-screen-on flag.
 */
package com.tordevan.video;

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

import com.tordevan.Utility;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.WidgetController;
import com.tordevan.BeautyGroupVideoItemViewTypeHelper;

public class VideoDetailVideoItemViewTypeHelper extends ItemViewTypeHelper
{
    private Point mImageSize = null;
    public VideoDetailVideoItemViewTypeHelper(Context context, int layoutId)
    {
        super(context, layoutId);
    }

    @Override
    public View createItemView()
    {
        View itemView = super.createItemView();

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.mBrief = (TextView)itemView.findViewById(R.id.tv_title);
        viewHolder.mDetail = (TextView)itemView.findViewById(R.id.tv_content);

        viewHolder.mVisitedNumber = (TextView)itemView.findViewById(R.id.tv_visitCount);
        viewHolder.mRepliedNumber = (TextView)itemView.findViewById(R.id.tv_commentCount);
        viewHolder.mCreateTime = (TextView)itemView.findViewById(R.id.tv_postTime);
        viewHolder.mImage = (ImageView)itemView.findViewById(R.id.iv_videoPicture);

        Point imageSize = getImageSize();
        // The cover takes the shared window-width size from getImageSize.
        WidgetController.setViewSize(viewHolder.mImage, imageSize.x, imageSize.y);

        initPlayer(itemView, viewHolder);

        itemView.setTag(viewHolder);
        return itemView;
    }

    private void updateScreenOnStatus(){
        // With no fragment in the cache this does nothing; otherwise the window stays on only
        // while the player reports status 3 and the flag is cleared for every other status.
        BaseFragment fragment = VideoDetailDataCache.getInstance().getFragment();
        if (fragment != null) {
            Window window = fragment.getActivity().getWindow();
            // 3: 正在播放
            if (3 == VideoPlayer.getInstance().getPlayStatus()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer(View rootView, ViewHolder viewHolder)
    {
        viewHolder.mBtnPlay = rootView.findViewById(R.id.btnPlayUrl);
        // Each button gets its own ClickEvent; onClick tells them apart by view id, not by
        // listener.
        viewHolder.mBtnPlay.setOnClickListener(new ClickEvent());
        viewHolder.mBtnPause = rootView.findViewById(R.id.btnPause);
        viewHolder.mBtnPause.setOnClickListener(new ClickEvent());
        viewHolder.mBtnStop = rootView.findViewById(R.id.btnStop);
        viewHolder.mBtnStop.setOnClickListener(new ClickEvent());

        viewHolder.mSkbProgress = (SeekBar)rootView.findViewById(R.id.skbProgress);
        viewHolder.mSkbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

        viewHolder.mVideoView = (VideoView)rootView.findViewById(R.id.surface_view);
        String videoUrl = "";

        Uri uri = Uri.parse(videoUrl);

        Point imgSize = getImageSize();
        // The video view is given the same size as the cover image.
        WidgetController.setViewSize(viewHolder.mVideoView, imgSize.x, imgSize.y);

    }

    private Point getImageSize(){
        if (mImageSize != null) return mImageSize;

        Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
        // Multiplying before dividing keeps integer precision: a window width of 1080 gives
        // 1080*270/480 = 607 (607.5 truncated), so the size becomes 1080 by 607.
        int height = windowSize.x*270/480;

        mImageSize = new Point(windowSize.x, height);
        return mImageSize;
    }

    @Override
    public void updateData(View view, ItemViewData itemData, int position)
    {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        PlayVideoItemInfo dataInfo = (PlayVideoItemInfo)itemData;
        viewHolder.mBrief.setText(dataInfo.mBrief);
        viewHolder.mDetail.setText(dataInfo.mDetail);

        String strNumber = String.format("%d",dataInfo.mVisitedNumber);
        viewHolder.mVisitedNumber.setText(strNumber);

        // The reply count is shown with a leading space, unlike the visit count.
        strNumber = String.format(" %d",dataInfo.mRepliedNumber);
        viewHolder.mRepliedNumber.setText(strNumber);

        Utility util = Utility.getInstance();
        String time = util.getFormatCreateTime(mContext,dataInfo.mCreateTime);
        viewHolder.mCreateTime.setText(time);

        VideoPlayer player = VideoPlayer.getInstance();
        boolean isPlaying = 3 == player.getPlayStatus();
        // The icon is chosen from the player status at bind time, so it only changes when the row
        // is rebound, as the status listener does on every change.
        int btnPlayImageId = isPlaying ? R.drawable.player_pause : R.drawable.player_play;
        ((ImageView)viewHolder.mBtnPlay).setImageResource(btnPlayImageId);
        viewHolder.mBtnPlay.invalidate();

        //显示视频图片
        BaseFragment fragment = VideoDetailDataCache.getInstance().getFragment();
        String videoLargeImageUrl = PlayVideoItemInfo.mImageDomain+"/"+dataInfo.mImageUrl;
        ImageLoaderUtils.loadImage(viewHolder.mImage,
                videoLargeImageUrl,
                R.drawable.default_product_image_small,
                getImageSize());
        // INVISIBLE keeps the cover's layout space; once the play button clears mShowVideoPicture,
        // the cover hides on the next bind.
        int visibility = (dataInfo.mShowVideoPicture)?View.VISIBLE:View.INVISIBLE;
        viewHolder.mImage.setVisibility(visibility);

        setVideoData(viewHolder, dataInfo);

        // The buttons read this tag in ClickEvent; until the first bind they have none and clicks
        // return early.
        viewHolder.mBtnStop.setTag(dataInfo);
        viewHolder.mBtnPlay.setTag(dataInfo);
        viewHolder.mBtnPause.setTag(dataInfo);
    }

    private void setVideoData(ViewHolder viewHolder,
                              PlayVideoItemInfo dataInfo)
    {

        // The VideoView's tag holds the URL it was last given. The view is reloaded and restarted
        // when it has no tag or when the URL changed; a view that has the same URL, playing,
        // paused or still preparing, is left alone, so rebinds don't restart it.
        String tag = (String)viewHolder.mVideoView.getTag();
        if (tag == null || dataInfo.mVideoUrl.compareTo(tag) != 0){

            viewHolder.mVideoView.setTag(dataInfo.mVideoUrl);
            // A new MediaController is attached each time the URL changes.
            MediaController mediaController = new MediaController(mContext);
            viewHolder.mVideoView.setMediaController(mediaController);

            Uri uri = Uri.parse(dataInfo.mVideoUrl);
            viewHolder.mVideoView.setVideoURI(uri);
            // Playback here goes through the VideoView itself, not through VideoPlayer, which the
            // buttons and seek bar use.
            viewHolder.mVideoView.start();
        }

    }

    /**
     * Adds the video URL and the cover-visibility flag to the base video item; the play button
     * clears the flag before it starts playback.
     */
    public static class PlayVideoItemInfo extends BeautyGroupVideoItemViewTypeHelper.VideoItemInfo
    {
        /**
         * 视频URL
         */
        public String mVideoUrl="";

        /**
         * 是否显示图片
         */
        public boolean mShowVideoPicture=true;
    }

    private class ViewHolder
    {

        /**
         * Title
         */
        public TextView mBrief;

        /**
         * 详细描述
         */
        public TextView mDetail;
        /**
         * 浏览次数
         */
        public TextView mVisitedNumber;

        /**
         * 回复次数
         */
        public TextView mRepliedNumber;

        /**
         * 创建时间
         */
        public TextView mCreateTime;


        /**
         * 显示视频图片
         */
        public ImageView mImage;

        /**
         * 播放按钮
         */
        private View mBtnPlay;
        /**
         * 暂停按钮
         */
        private View mBtnPause;
        /**
         * 停止按钮
         */
        private View mBtnStop;

        /**
         * 播放窗口
         */
        private SurfaceView mSurfaceView = null;

        /**
         * 播放窗口
         */
        private VideoView mVideoView = null;


        /**
         * 播放进度条
         */
        private SeekBar mSkbProgress;



    };

    /**
     * 进度条拖动事件处理器
     */
    private class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Target seek position, computed while dragging and applied only on release.
         */
        private int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser)
        {
            // fromUser is not checked, so progress set by code also updates the target. For
            // example, a duration of 200000 with progress 25 of max 100 gives 200000*25/100 =
            // 50000.
            if (seekBar != null)
            {
                VideoPlayer player = VideoPlayer.getInstance();
                if (player != null && player.mMediaPlayer != null)
                {
                    this.progress = player.mMediaPlayer.getDuration() * progress / seekBar.getMax();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            VideoPlayer player = VideoPlayer.getInstance();
            if (player != null && player.mMediaPlayer != null)
            {
                // If the bar is released without any change, the last computed target is used
                // again, which is 0 before any change.
                player.mMediaPlayer.seekTo(progress);
            }
        }
    }

    /**
     * 点击事件处理器
     */
    private class ClickEvent implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {

            VideoPlayer player = VideoPlayer.getInstance();
            PlayVideoItemInfo videoData = (PlayVideoItemInfo)view.getTag();
            // Clicks before the row has been bound carry no tag and are ignored.
            if(videoData == null) return;

            if (R.id.btnPause == view.getId())
            {
                // The pause button toggles: playing pauses, anything else calls start.
                if (player.isPlaying())
                {
                    player.pause();
                }
                else
                {
                    player.start();
                }
            }
            else if (R.id.btnPlayUrl == view.getId())
            {

                String videoUrl = videoData.mVideoUrl;

                // Three cases: playing pauses, status 4 resumes, and any other status hides the
                // cover and plays the URL from the start.
                if (player.isPlaying()) //正在播放，则执行暂停操作
                {

                    player.pause();

                }
                else if (4 == player.getPlayStatus()) //已经暂停，配置执行开始操作
                {
                    player.start();
                }
                else //没有播放，则执行播放操作
                {

                    // The flag is cleared on the shared item data, so the cover stays hidden on
                    // every later bind of this item.
                    videoData.mShowVideoPicture = false;
                    player.playUrl(videoUrl);
                }


            }
            else if(R.id.btnStop == view.getId())
            {
                player.stop();
            }

        }

    }

    //回调方法：通知群组中到状态发生变化
    public class VideoItemOnPlayStatusChangedListener implements VideoPlayer.OnPlayStatusChangedListener{

        @Override
        public void onChanged(int status)
        {
            //状态发生变化时，不光是要更新tag内的相关视图，也要避免组内的其他的视图内因列表滚动而导致显示相同状态的其他视图
            mBaseAdapter.notifyDataSetChanged();

            // Runs after the rebind so the window flag follows the status just reported.
            updateScreenOnStatus();
        }
    }


}
