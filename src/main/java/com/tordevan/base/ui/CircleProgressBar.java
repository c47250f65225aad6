/*
 * Draws a round loading indicator: a faint full ring with a 270-degree arc over it, centred in the
 * square that the padding leaves. While the view is visible, each onDraw moves the arc's start
 * angle 8 degrees and schedules the next frame 16 ms later. When the view is made visible again,
 * setVisibility starts the frames again.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round loading indicator: an arc that turns while the view is shown.
 */
public class CircleProgressBar extends View {

	private static final int PROGRESS_COLOR = 0xFFE4393C;
	private static final int TRACK_COLOR = 0x22000000;
	private static final int DEGREES_PER_FRAME = 8;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mStartAngle = 0;

	public CircleProgressBar(Context context) {
		super(context);
		init();
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring fits the smaller inner side, e.g. 100x60 with no padding gives size 60.
		int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		// The stroke is a tenth of size but at least 2 px, e.g. size 60 gives 6 and size 15 gives
		// 2.
		float stroke = Math.max(2f, size / 10f);
		mPaint.setStrokeWidth(stroke);
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		// The stroke is centred on the path, so the oval is inset by half the stroke to keep the
		// ring's outer edge inside the square.
		mOval.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);

		mPaint.setColor(TRACK_COLOR);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(PROGRESS_COLOR);
		canvas.drawArc(mOval, mStartAngle, 270, false, mPaint);

		// Keeps turning only while it can be seen.
		if (getVisibility() == VISIBLE) {
			// The modulo keeps the angle in 0..359; a full turn takes 45 frames (360 / 8).
			mStartAngle = (mStartAngle + DEGREES_PER_FRAME) % 360;
			postInvalidateDelayed(16);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hidden, onDraw stops posting frames; this invalidate draws again, which starts the
		// posted frames again.
		if (visibility == VISIBLE) {
			invalidate();
		}
	}
}
