package com.tordevan.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The little triangle of a tip bubble (SkuText). It is drawn at the left of the view, in the
 * bubble's red, pointing in the given direction: NORTH points up at a target below the bubble,
 * SOUTH points down at a target above it.
 */
public class Slice extends View {

	public enum Direction {
		NORTH, SOUTH, EAST, WEST
	}

	private static final int SLICE_COLOR = 0xFFE4393C;
	/** Width of the triangle's base in dp; SkuText centres it with a 7dp offset. */
	private static final int BASE_WIDTH_DP = 14;

	private final Direction mDirection;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public Slice(Context context, Direction direction) {
		super(context);
		mDirection = direction;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(SLICE_COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float base = BASE_WIDTH_DP * getResources().getDisplayMetrics().density;
		float height = getHeight();
		float width = Math.min(base, getWidth());
		mPath.reset();
		switch (mDirection) {
		case NORTH:
			mPath.moveTo(width / 2, 0);
			mPath.lineTo(width, height);
			mPath.lineTo(0, height);
			break;
		case SOUTH:
			mPath.moveTo(0, 0);
			mPath.lineTo(width, 0);
			mPath.lineTo(width / 2, height);
			break;
		case EAST:
			mPath.moveTo(0, 0);
			mPath.lineTo(width, height / 2);
			mPath.lineTo(0, height);
			break;
		case WEST:
			mPath.moveTo(width, 0);
			mPath.lineTo(width, height);
			mPath.lineTo(0, height / 2);
			break;
		default:
			break;
		}
		mPath.close();
		canvas.drawPath(mPath, mPaint);
	}
}
