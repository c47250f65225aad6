package com.tordevan.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tordevan.R;

/**
 * An ImageView whose corners are rounded one by one (sriv_left_top_corner_radius ...), or that is
 * an oval (sriv_oval), with an optional border (sriv_border_width, sriv_border_color).
 */
public class SelectableRoundedImageView extends ImageView {

	private final float[] mRadii = new float[8];
	private boolean mIsOval = false;
	private float mBorderWidth = 0;
	private int mBorderColor = 0xFF000000;

	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SelectableRoundedImageView(Context context) {
		this(context, null);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectableRoundedImageView, defStyle, 0);
			float leftTop = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_left_top_corner_radius, 0);
			float rightTop = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_right_top_corner_radius, 0);
			float rightBottom = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_right_bottom_corner_radius, 0);
			float leftBottom = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_left_bottom_corner_radius, 0);
			mBorderWidth = a.getDimension(R.styleable.SelectableRoundedImageView_sriv_border_width, 0);
			mBorderColor = a.getColor(R.styleable.SelectableRoundedImageView_sriv_border_color, mBorderColor);
			mIsOval = a.getBoolean(R.styleable.SelectableRoundedImageView_sriv_oval, false);
			a.recycle();
			setCornerRadii(leftTop, rightTop, rightBottom, leftBottom);
		}
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Radii in pixels, clockwise from the top left corner.
	 */
	private void setCornerRadii(float leftTop, float rightTop, float rightBottom, float leftBottom) {
		mRadii[0] = mRadii[1] = leftTop;
		mRadii[2] = mRadii[3] = rightTop;
		mRadii[4] = mRadii[5] = rightBottom;
		mRadii[6] = mRadii[7] = leftBottom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		if (mIsOval) {
			mClipPath.addOval(mRect, Path.Direction.CW);
		} else {
			mClipPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
		}

		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);

		if (mBorderWidth > 0) {
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			float half = mBorderWidth / 2;
			mRect.set(half, half, getWidth() - half, getHeight() - half);
			mClipPath.reset();
			if (mIsOval) {
				mClipPath.addOval(mRect, Path.Direction.CW);
			} else {
				mClipPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
			}
			canvas.drawPath(mClipPath, mBorderPaint);
		}
	}
}
