package com.tordevan.base.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.tordevan.R;
import com.tordevan.base.TipsAnimation;

/**
 * A red frame over a view (x, y, width, height in window pixels) that blinks a few times and
 * goes, to show where the user still has to act (e.g. the SKU choice).
 */
public class RectAnimation extends TipsAnimation {

	private static final int BLINK_DURATION = 250;
	private static final int BLINK_COUNT = 5;

	private View mFrame;
	private Animation mAnim;

	public RectAnimation(Activity activity, int viewX, int viewY, int viewWidth, int viewHeight) {
		super(activity);
		mFrame = new View(activity);
		mFrame.setBackgroundResource(R.drawable.baseui_rect_frame);
		mFrame.setVisibility(View.GONE);
		mAnim_mask_layout.addView(mFrame);
		addViewToAnimLayout(mFrame, viewWidth, viewHeight, viewX, viewY);

		mAnim = new AlphaAnimation(1.0f, 0.0f);
		mAnim.setDuration(BLINK_DURATION);
		mAnim.setRepeatMode(Animation.REVERSE);
		mAnim.setRepeatCount(BLINK_COUNT);
		mAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mFrame.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFrame.setVisibility(View.GONE);
			}
		});

		mListener = new AnimationListener() {
			@Override
			public void startAnima() {
				mFrame.setVisibility(View.VISIBLE);
				mFrame.startAnimation(mAnim);
			}
		};
		setAnimation(this);
	}
}
