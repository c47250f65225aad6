// Stand-in for the android-wheel library's WheelView: a vertical wheel drawn in code that shows its
// adapter's items around the current one. Dragging turns it item by item; scrolling listeners are
// told when a drag starts and when it ends (the current item is then settled).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter<?> mAdapter;
    private int mCurrentItem;
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private float mLastY;
    private float mOffset; // drag distance not yet turned into an item change
    private boolean mScrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(0xFFCCCCCC);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // An index past either end is clamped here to the first or last item. The android-wheel
        // WheelView instead leaves the current item unchanged for such an index, unless the wheel
        // is cyclic, in which case it wraps around.
        mCurrentItem = Math.max(0, Math.min(index, count - 1));
        mOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private int itemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float textSizePx() {
        int sp = mAdapter == null ? 18 : mAdapter.getTextSize();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private int itemHeight() {
        return (int) (textSizePx() * 2.2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mLinePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mLinePaint);
        if (mAdapter == null) {
            return;
        }
        mTextPaint.setTextSize(textSizePx());
        float baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
            if (i < 0 || i >= itemsCount()) {
                continue;
            }
            float y = centerY + (i - mCurrentItem) * itemHeight + mOffset;
            mTextPaint.setColor(mAdapter.getTextColor());
            mTextPaint.setAlpha(i == mCurrentItem ? 255 : 110);
            canvas.drawText(mAdapter.getItemText(i).toString(), getWidth() / 2f, y + baseline, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mLastY;
                mLastY = event.getY();
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                        l.onScrollingStarted(this);
                    }
                }
                scrollBy(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, the leftover drag offset is dropped and the wheel snaps to the
                // current item at once. The android-wheel WheelView keeps turning with a fling and
                // animates the item into place before it reports that scrolling has finished.
                mOffset = 0;
                invalidate();
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                        l.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    /** Dragging down shows earlier items, dragging up later ones. */
    private void scrollBy(float dy) {
        int itemHeight = itemHeight();
        mOffset += dy;
        while (mOffset > itemHeight / 2f && mCurrentItem > 0) {
            mCurrentItem--;
            mOffset -= itemHeight;
        }
        while (mOffset < -itemHeight / 2f && mCurrentItem < itemsCount() - 1) {
            mCurrentItem++;
            mOffset += itemHeight;
        }
        // no turning past the first or last item
        if ((mCurrentItem == 0 && mOffset > 0) || (mCurrentItem == itemsCount() - 1 && mOffset < 0)) {
            mOffset = 0;
        }
        invalidate();
    }
}
