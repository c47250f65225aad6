/*
 * Shows a paged image banner with a row of indicator dots and, by default, advances to the next
 * page on a timer. initImages drives setup: initData supplies image resources, then initUI
 * inflates the dots layout, builds one ImageView and one dot per image and binds them to the
 * ViewPager, and then startPlay schedules SlideShowTask on a background executor. The task only
 * advances mCurrentItem and posts to mHandler, which moves the pager on the UI thread. Page
 * changes call selectPage, which restyles the dots and keeps mCurrentItem in step. Detaching shuts
 * the executor down, and a swipe released past either end wraps to the other end.
 */
package com.tordevan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SlideShowView extends FrameLayout {

    protected ViewPager mViewPager;
    // 当前轮播页
    protected int mCurrentItem = 0;
    // 定时任务
    protected ScheduledExecutorService mScheduledExecutorService;

    // 在主线程中切换到当前轮播页
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // setCurrentItem fires onPageSelected, which calls selectPage with the same index and
            // moves the focused dot.
            mViewPager.setCurrentItem(mCurrentItem);
            Debuger.printfLog(String.format("ViewPager switched view: %d", mCurrentItem));
        }
    };

    /**
     * Read only inside initImages, so setAutoPlayState has to be called before initImages to take
     * effect.
     */
    protected boolean mIsAutoPlay = true;

    /**
     * 通过代码创建SlideShowView
     */
    public SlideShowView(Context context) {
        this(context, null);
    }

    /**
     * 通过布局文件创建SlideShowView
     */
    public SlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called explicitly after construction, since no constructor builds children. Order
     * matters: initData creates the lists that createChildViews fills, and initUI sets mViewPager
     * and the page views before startPlay lets the task read them.
     */
    public void initImages() {
        initData();
        initUI(getContext());

        // 开始轮播效果
        if(mIsAutoPlay == true)
            startPlay();
    }

    public void setAutoPlayState(boolean isAutoPlay) {
        this.mIsAutoPlay = isAutoPlay;
    }

    /**
     * 开始轮播(自动轮播时需要调用此方法)
     */
    private void startPlay() {
        // A new single-thread executor is created per call, and the first tick comes after 30 ms.
        mScheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        // 每隔TIME_INTERVAL毫秒切换一次图片显示
        mScheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 30,
                TIME_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止轮播(自动轮播时需要调用此方法)
     */
    private void stopPlay() {
        // The null check covers detaching before initImages or with autoplay off. After shutdown
        // the timer is gone; only another initImages call starts a new one.
        if (mScheduledExecutorService != null)
            mScheduledExecutorService.shutdown();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here keeps the timer thread from posting page changes to a view that has left
        // the window.
        stopPlay();

        Debuger.printfLog("-------onDetachedFromWindow");
    }

    private int[] mImagesResIds;
    protected List<View> mImageViewsList;
    protected List<View> mDotViewsList;

    protected static final int TIME_INTERVAL = 10000; // 自动轮播时间间隔

    protected void initData() {
        // Two entries of the same default drawable, so the pager has two pages and the modulo in
        // SlideShowTask has a non-zero divisor; an override of initData must keep at least one
        // entry.
        mImagesResIds = new int[]{R.drawable.default_product_image_middle,
        R.drawable.default_product_image_middle};

        mImageViewsList = new ArrayList<>();
        mDotViewsList = new ArrayList<>();
    }

    protected void initDotViews(int count) {
        ViewGroup layoutForDots = (ViewGroup)findViewById(R.id.layout_dots);
        // Clears the container, then adds count dots of 6 dp square with 2.5 dp left and right
        // margins, all in the normal state. Each dot is also kept in mDotViewsList so selectPage
        // can restyle it by index.
        layoutForDots.removeAllViews();

        for (int i = 0; i < count; i++) {
            View dotView = new View(getContext());
            dotView.setBackgroundResource(R.drawable.dot_banner_normal);

            int width = GlobalInfo.getInstance().dip2px(6);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            width = GlobalInfo.getInstance().dip2px(2.5f);
            params.setMargins(width, 0, width, 0);
            layoutForDots.addView(dotView, params);
            mDotViewsList.add(dotView);
        }
    }

    protected void createChildViews(Context context) {
        // Attaches the dots layout to this FrameLayout; it must contain both layout_dots and
        // viewPager, which initDotViews and initUI look up right after.
        LayoutInflater.from(context).inflate(R.layout.layout_silde_dots, this, true);

        for(int imageID : mImagesResIds) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imageID);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageViewsList.add(imageView);
        }

        // One dot per page keeps dot index and page index aligned for selectPage.
        initDotViews(mImageViewsList.size());
    }

    protected void initUI(Context context) {
        createChildViews(context);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setFocusable(true);
        mViewPager.setAdapter(new MyPagerAdapter());
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());
        // Highlights the dot for the start page (0 unless changed) before any scroll event
        // arrives.
        selectPage(mCurrentItem);
    }

    /**
     * Also writes mCurrentItem, so after a user swipe the next timer tick advances from the page
     * the user reached. A pos outside the dot list leaves every dot in the normal state.
     */
    public void selectPage(int pos) {
        mCurrentItem = pos;
        // 设置图片滚动指示器背景
        for (int i = 0; i < mDotViewsList.size(); i++) {
            if (i == pos) {
                mDotViewsList.get(pos).setBackgroundResource(R.drawable.dot_banner_focused);
            } else {
                mDotViewsList.get(i).setBackgroundResource(R.drawable.dot_banner_normal);
            }
        }
    }

    private void destoryBitmaps() {
    }

    /**
     * 轮播切换任务
     */
    private class SlideShowTask implements Runnable {

        @Override
        public void run() {
            // Runs on the executor thread and only computes the next index; the page change is
            // posted to mHandler because views may only be changed on the UI thread. With two
            // images mCurrentItem goes 0, 1, 0, 1.
            synchronized (mViewPager) {
                mCurrentItem = (mCurrentItem + 1) % mImageViewsList.size();
                mHandler.obtainMessage().sendToTarget();
            }
        }

    }

    /**
     * 当ViewPager中页面的状态发生改变时调用
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Records whether the last scroll went through settling; a drag that reaches idle without
         * settling means the page did not change.
         */
        boolean isAutoPlay = false;

        /**
         * This method will be invoked when the current page is scrolled,
         * either as part of a programmatically initiated smooth scroll or a
         * user initiated touch scroll.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * This method will be invoked when a new page becomes selected.
         * Animation is not necessarily complete.
         */
        @Override
        public void onPageSelected(int pos) {
            selectPage(pos);
        }

        /**
         * Called when the scroll state changes: 0 the pager is idle,
         * 1 the pager is being dragged, 2 the pager is settling to its
         * final position.
         */
        @Override
        public void onPageScrollStateChanged(int arg0) {
            // A drag (1) clears the flag and settling (2) sets it, so at idle (0) the flag is
            // false only when a drag ended without settling, i.e. the user pulled past an end. On
            // the last page that jumps to page 0, and on page 0 it jumps to the last page; with 2
            // pages, a drag on page 1 that reaches idle without settling calls setCurrentItem(0).
            switch (arg0) {
                case 1:// 手势滑动中
                    isAutoPlay = false;
                    break;
                case 2:// 界面切换中
                    isAutoPlay = true;
                    break;
                case 0:// 滑动结束，即切换完毕或者加载完毕
                    // 当前为最后一张，此时从右向左滑，则切换到第一张
                    if (mViewPager.getCurrentItem() == mViewPager.getAdapter()
                            .getCount() - 1 && !isAutoPlay) {
                        mViewPager.setCurrentItem(0);
                    }
                    // 当前为第一张，此时从左向右滑，则切换到最后一张
                    else if (mViewPager.getCurrentItem() == 0 && !isAutoPlay) {
                        mViewPager.setCurrentItem(mViewPager.getAdapter()
                                .getCount() - 1);
                    }
                    break;
            }
        }

    }

    /**
     * 填充ViewPager的页面适配器
     */
    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Pages are the prebuilt image views, so destroyItem only detaches them and
         * instantiateItem can re-add the same instance later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mImageViewsList.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = mImageViewsList.get(position);

            ((ViewPager) container).addView(mImageViewsList.get(position));
            // The page view itself serves as the key object, which is why isViewFromObject
            // compares by identity.
            return mImageViewsList.get(position);
        }

        @Override
        public int getCount() {
            return mImageViewsList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter adds nothing to the pager's saved state.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

    }

}
