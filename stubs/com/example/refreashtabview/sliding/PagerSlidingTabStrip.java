// Stand-in for the PagerSlidingTabStrip library: a scrollable row of tabs, built in code from a
// ViewPager's adapter (titles, and icons when the adapter is an IconBitmapTabProvider and the item
// type is ITEM_TYPE_ICON). A tap on a tab selects its page; the strip follows the pager, marking
// the selected tab and drawing an indicator under it.
package com.example.refreashtabview.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /** Lets the adapter supply each tab's icons and the selected tab's background. */
    public interface IconBitmapTabProvider {
        void getPageIconBitmap(int position, ImageView imageView);

        void getPageSelectIconBitmap(int position, ImageView imageView);

        int getPageFocusedBgResId();
    }

    public static final int ITEM_TYPE_TEXT = 1;
    public static final int ITEM_TYPE_ICON = 2;

    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private int mItemType = ITEM_TYPE_TEXT;
    private int mCurrentPosition;
    private float mCurrentOffset;
    private int mSelectedPosition;

    private boolean mShouldExpand;
    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private int mDividerColor = 0x1A000000;
    private int mCheckedTextColor = 0xFF333333;
    private int mUnCheckedTextColor = 0xFF999999;
    private int mTabBackgroundResId;
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mDividerPadding;
    private int mTabPadding;
    private int mTabHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mTextSize;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        // The attrs are only passed to the superclass. This stub reads none of the library's
        // styling attributes from XML, so colors, heights and paddings come only from the defaults
        // below and the setters.
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndicatorHeight = dp(3);
        mUnderlineHeight = dp(1);
        mDividerPadding = dp(12);
        mTabPadding = dp(24);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The widely used PagerSlidingTabStrip throws IllegalStateException when the pager has no
     * adapter. This stub accepts such a pager and builds no tabs.
     */
    public void setViewPager(ViewPager pager) {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(this);
        }
        mPager = pager;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            if (mItemType == ITEM_TYPE_ICON && adapter instanceof IconBitmapTabProvider) {
                tab.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setSingleLine();
            CharSequence text = adapter.getPageTitle(i);
            title.setText(text == null ? "" : text);
            tab.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, mShouldExpand
                    ? new LinearLayout.LayoutParams(0, mTabHeight, 1.0f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mTabHeight));
        }
        if (mPager != null) {
            mSelectedPosition = mPager.getCurrentItem();
            mCurrentPosition = mSelectedPosition;
            mCurrentOffset = 0;
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        IconBitmapTabProvider provider = adapter instanceof IconBitmapTabProvider ? (IconBitmapTabProvider) adapter : null;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) mTabsContainer.getChildAt(i);
            boolean selected = i == mSelectedPosition;
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            if (selected && provider != null && provider.getPageFocusedBgResId() != 0) {
                tab.setBackgroundResource(provider.getPageFocusedBgResId());
            } else if (mTabBackgroundResId != 0) {
                tab.setBackgroundResource(mTabBackgroundResId);
            } else {
                tab.setBackgroundDrawable(null);
            }
            for (int j = 0; j < tab.getChildCount(); j++) {
                View child = tab.getChildAt(j);
                if (child instanceof ImageView && provider != null) {
                    if (selected) {
                        provider.getPageSelectIconBitmap(i, (ImageView) child);
                    } else {
                        provider.getPageIconBitmap(i, (ImageView) child);
                    }
                } else if (child instanceof TextView) {
                    TextView title = (TextView) child;
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                    title.setTextColor(selected ? mCheckedTextColor : mUnCheckedTextColor);
                }
            }
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPosition = position;
        mCurrentOffset = positionOffset;
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedPosition = position;
        updateTabStyles();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
            scrollToTab(mPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // keep the current tab about a tab's width from the left edge
            scrollTo(Math.max(0, tab.getLeft() + offset - tab.getWidth()), 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, count - 1));
        float left = current.getLeft();
        float right = current.getRight();
        if (mCurrentOffset > 0f && mCurrentPosition < count - 1) {
            View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
            left += mCurrentOffset * (next.getLeft() - left);
            right += mCurrentOffset * (next.getRight() - right);
        }
        mPaint.setColor(mUnderlineColor);
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
        mPaint.setColor(mDividerColor);
        for (int i = 0; i < count - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawRect(tab.getRight(), mDividerPadding, tab.getRight() + 1, height - mDividerPadding, mPaint);
        }
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }

    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
    }

    public void setTabHeight(int heightPx) {
        mTabHeight = heightPx;
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        mTabPadding = paddingPx;
        updateTabStyles();
    }

    public void setDividerPadding(int paddingPx) {
        mDividerPadding = paddingPx;
        invalidate();
    }

    public void setIndicatorHeight(int heightPx) {
        mIndicatorHeight = heightPx;
        invalidate();
    }

    public void setTextSize(int sizePx) {
        mTextSize = sizePx;
        updateTabStyles();
    }

    public void setTabBackground(int resId) {
        mTabBackgroundResId = resId;
        updateTabStyles();
    }

    public void setIndicatorColorResource(int resId) {
        mIndicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        mUnderlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setCheckedTextColorResource(int resId) {
        mCheckedTextColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public void setUnCheckedTextColorResource(int resId) {
        mUnCheckedTextColor = getResources().getColor(resId);
        updateTabStyles();
    }
}
