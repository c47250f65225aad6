/*
 * Wraps a scrolling child in a vertical LinearLayout with a header above it and a footer below it,
 * both pushed out of view by negative padding, and turns an overscroll pull into a refresh.
 * onInterceptTouchEvent watches moves and claims the gesture once the child sits at its top or
 * bottom edge and the finger has moved past touch slop, mostly vertically. onTouchEvent then feeds
 * each move to pullEvent, which scrolls this layout and switches between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH. On a release past the threshold the state becomes REFRESHING, the layout
 * stays scrolled so the header or footer shows, and the listener runs; onRefreshComplete scrolls
 * back to 0.
 */
package com.solrebex.pull.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrebex.pull.R;

/**
 * A scrolling view (the "refreshable view", made by createRefreshableView) with a header above it
 * and a footer below it, both hidden at rest. When the view is scrolled to its top (or bottom), a
 * further pull reveals the header (footer); letting go after pulling past it starts a refresh:
 * the header stays shown and the OnRefreshListener is called, with hasPullFromTop() telling which
 * side was pulled. onRefreshComplete() hides it again. The sides that can be pulled are set by the
 * mode attribute (pullDownFromTop, pullUpFromBottom or both; both by default).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * These are bit flags and MODE_BOTH is the other two ORed together, so a side is tested with &
     * against the mode.
     */
    public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
    public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
    public static final int MODE_BOTH = 0x3;

    /**
     * PULL_TO_REFRESH holds at rest and while pulled less than the threshold, RELEASE_TO_REFRESH
     * once pulled past it, and REFRESHING from release until onRefreshComplete; while refreshing,
     * every touch goes to the child.
     */
    static final int PULL_TO_REFRESH = 0;
    static final int RELEASE_TO_REFRESH = 1;
    static final int REFRESHING = 2;

    /**
     * The scroll is the finger distance divided by this, so a 200 px pull moves the header 100 px.
     */
    static final float FRICTION = 2.0f;

    private int mTouchSlop;
    /**
     * The Y where the drag was taken over; pullEvent measures the pull from here.
     */
    private float mInitialMotionY;
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mIsBeingDragged;

    private int mState = PULL_TO_REFRESH;
    private int mMode = MODE_BOTH;
    /**
     * The side the current or last drag started from; it chooses the header or the footer and the
     * sign of the scroll.
     */
    private int mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
    private boolean mPullToRefreshEnabled = true;

    protected T mRefreshableView;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    /**
     * Serves as the release threshold and as the scroll offset while refreshing, for both sides;
     * when both sides are present, the footer's height, measured last, is the value kept.
     */
    private int mHeaderHeight;

    private OnRefreshListener mOnRefreshListener;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /** Makes the inner scrolling view; attrs are the ones this view was inflated with. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public final void setPullToRefreshEnabled(boolean enabled) {
        mPullToRefreshEnabled = enabled;
    }

    public final boolean isPullToRefreshEnabled() {
        return mPullToRefreshEnabled;
    }

    public final boolean isRefreshing() {
        return mState == REFRESHING;
    }

    /** Whether the current (or last) pull was from the top. */
    public final boolean hasPullFromTop() {
        // Anything other than a pull-up counts as from the top, including the initial value before
        // any drag.
        return mCurrentMode != MODE_PULL_UP_TO_REFRESH;
    }

    /** Shows the top header refreshing, as after a pull from the top, without calling the listener. */
    public final void setTopRefreshing() {
        if (mState != REFRESHING) {
            mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
            setRefreshingInternal();
        }
    }

    public final void onRefreshComplete() {
        // Does nothing when no refresh is pending; from REFRESHING or RELEASE_TO_REFRESH it
        // restores both labels and scrolls back to 0.
        if (mState != PULL_TO_REFRESH) {
            resetHeader();
        }
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        mMode = a.getInteger(R.styleable.PullToRefresh_mode, MODE_BOTH);

        mRefreshableView = createRefreshableView(context, attrs);
        // the inner view shares this view's attributes; only this view is hidden or shown
        mRefreshableView.setVisibility(View.VISIBLE);
        // A height of 0 with weight 1 gives the child all the space left over, while the header
        // and footer keep their natural height.
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
            mHeaderLayout = new LoadingLayout(context, this, R.drawable.pulltorefresh_down_arrow);
            // Index 0 puts the header above the child, whereas the footer is appended after it.
            // The height is measured here because layout has not run yet and the padding below
            // needs it.
            addView(mHeaderLayout.mRoot, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mHeaderHeight = measureHeight(mHeaderLayout.mRoot);
        }
        if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0) {
            mFooterLayout = new LoadingLayout(context, this, R.drawable.pulltorefresh_up_arrow);
            addView(mFooterLayout.mRoot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mHeaderHeight = measureHeight(mFooterLayout.mRoot);
        }

        if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
            int color = a.getColor(R.styleable.PullToRefresh_headerTextColor, 0xFF000000);
            if (mHeaderLayout != null) mHeaderLayout.mText.setTextColor(color);
            if (mFooterLayout != null) mFooterLayout.mText.setTextColor(color);
        }
        if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
            if (mHeaderLayout != null) mHeaderLayout.mRoot.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
            if (mFooterLayout != null) mFooterLayout.mRoot.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
        }
        if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
            mRefreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
        }
        a.recycle();

        // negative padding keeps the header above and the footer below the visible area
        setPadding(0, mHeaderLayout != null ? -mHeaderHeight : 0, 0, mFooterLayout != null ? -mHeaderHeight : 0);
    }

    /**
     * UNSPECIFIED asks for the natural size with no limit from a parent, which works before the
     * view has been laid out.
     */
    private static int measureHeight(View view) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }

    private LoadingLayout currentLayout() {
        return mCurrentMode == MODE_PULL_UP_TO_REFRESH ? mFooterLayout : mHeaderLayout;
    }

    private void setRefreshingInternal() {
        mState = REFRESHING;
        LoadingLayout layout = currentLayout();
        if (layout != null) {
            layout.refreshing();
            // A negative y scrolls the header fully into view, and a positive y does the same for
            // the footer, where the negative padding had hidden it.
            scrollTo(0, mCurrentMode == MODE_PULL_UP_TO_REFRESH ? mHeaderHeight : -mHeaderHeight);
        }
    }

    private void resetHeader() {
        mState = PULL_TO_REFRESH;
        mIsBeingDragged = false;
        if (mHeaderLayout != null) mHeaderLayout.reset();
        if (mFooterLayout != null) mFooterLayout.reset();
        scrollTo(0, 0);
    }

    /**
     * An empty list counts as being at the top; otherwise the first item must be position 0 with
     * its top not above the list's top padding. Other views are asked whether they can still
     * scroll up (-1).
     */
    private boolean isReadyForPullDown() {
        if (mRefreshableView instanceof AbsListView) {
            AbsListView list = (AbsListView) mRefreshableView;
            if (list.getCount() == 0) {
                return true;
            }
            View first = list.getChildAt(0);
            return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
        }
        return !ViewCompat.canScrollVertically(mRefreshableView, -1);
    }

    private boolean isReadyForPullUp() {
        if (mRefreshableView instanceof AbsListView) {
            AbsListView list = (AbsListView) mRefreshableView;
            int count = list.getCount();
            if (count == 0) {
                return true;
            }
            int last = list.getLastVisiblePosition();
            // getChildAt counts only the views on screen, so the child index is the adapter
            // position minus the first visible one: with first 10 and last 14, the child index is
            // 4.
            View lastChild = list.getChildAt(last - list.getFirstVisiblePosition());
            return last >= count - 1 && lastChild != null
                    && lastChild.getBottom() <= list.getHeight() - list.getPaddingBottom();
        }
        return !ViewCompat.canScrollVertically(mRefreshableView, 1);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, or when disabled, every event is left to the child.
        if (!mPullToRefreshEnabled || mState == REFRESHING) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once a drag has started, every later event of the gesture is taken, so the child sees
        // none of it.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = mInitialMotionY = event.getY();
                mLastMotionX = event.getX();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                float dy = y - mLastMotionY;
                float dx = Math.abs(event.getX() - mLastMotionX);
                // A move 20 px down and 5 px across with a slop of 8 starts a pull, whereas 5 px
                // down and 20 px across stays with the child.
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > dx) {
                    if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && dy > 0 && isReadyForPullDown()) {
                        mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
                        mIsBeingDragged = true;
                    } else if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0 && dy < 0 && isReadyForPullUp()) {
                        mCurrentMode = MODE_PULL_UP_TO_REFRESH;
                        mIsBeingDragged = true;
                    }
                    if (mIsBeingDragged) {
                        // Moving the origin to the current point makes the header start from 0
                        // instead of jumping by the slop distance.
                        mLastMotionY = mInitialMotionY = y;
                    }
                }
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!mPullToRefreshEnabled || mState == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down is never consumed here; pulls are taken over only through
                // onInterceptTouchEvent.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A release past the threshold shows the refreshing header before the listener
                    // is called; any shorter pull springs back to 0.
                    if (mState == RELEASE_TO_REFRESH) {
                        setRefreshingInternal();
                        if (mOnRefreshListener != null) {
                            mOnRefreshListener.onRefresh();
                        }
                    } else {
                        scrollTo(0, 0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The scroll y is negative for a pull-down and positive for a pull-up, and clamping at 0 keeps
     * a drag that goes back past its start from showing the other side. Example: a pull-down from
     * 300 to 500 gives (300 - 500) / 2 = -100, and with an 80 px header that exceeds the threshold
     * and switches to RELEASE_TO_REFRESH.
     */
    private void pullEvent() {
        int newHeight;
        if (mCurrentMode == MODE_PULL_UP_TO_REFRESH) {
            newHeight = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        } else {
            newHeight = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        }
        scrollTo(0, newHeight);
        LoadingLayout layout = currentLayout();
        if (mState == PULL_TO_REFRESH && Math.abs(newHeight) > mHeaderHeight) {
            mState = RELEASE_TO_REFRESH;
            layout.releaseToRefresh();
        } else if (mState == RELEASE_TO_REFRESH && Math.abs(newHeight) <= mHeaderHeight) {
            mState = PULL_TO_REFRESH;
            layout.pullToRefresh();
        }
    }

    /** The header (or footer): an arrow, a progress spinner and a label, from pull_to_refresh_header. */
    private static class LoadingLayout {
        final View mRoot;
        final TextView mText;
        final ProgressBar mProgress;
        final ImageView mImage;

        LoadingLayout(Context context, ViewGroup parent, int arrowResId) {
            mRoot = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, parent, false);
            mText = (TextView) mRoot.findViewById(R.id.pull_to_refresh_text);
            mProgress = (ProgressBar) mRoot.findViewById(R.id.pull_to_refresh_progress);
            mImage = (ImageView) mRoot.findViewById(R.id.pull_to_refresh_image);
            mImage.setImageResource(arrowResId);
            reset();
        }

        void reset() {
            mText.setText(R.string.pull_to_refresh_pull_label);
            mImage.setVisibility(View.VISIBLE);
            // Undoes both the rotation set by releaseToRefresh and the hidden arrow left by
            // refreshing.
            mImage.setRotation(0);
            mProgress.setVisibility(View.GONE);
        }

        void pullToRefresh() {
            mText.setText(R.string.pull_to_refresh_pull_label);
            mImage.setRotation(0);
        }

        void releaseToRefresh() {
            mText.setText(R.string.pull_to_refresh_release_label);
            mImage.setRotation(180);
        }

        void refreshing() {
            mText.setText(R.string.pull_to_refresh_refreshing_label);
            mImage.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }
}
