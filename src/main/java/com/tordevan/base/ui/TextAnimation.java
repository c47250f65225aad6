/*
 * Shows a short text tip in a bubble next to a given view and animates it in three stages. The
 * constructor measures the text, works out a window position above or below the view, and adds the
 * text to the layer inherited from TipsAnimation. It then wires the stages: the listener's
 * startAnima fades the tip in, the end of the fade-in posts fadeOut after SHOW_DURATION, and the
 * end of fadeOut hides the tip again.
 */
package com.tordevan.base.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.tordevan.R;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TipsAnimation;

/**
 * A tip text in a red bubble above (LOCATION_UP) or below (LOCATION_DOWN) a view (x, y, width,
 * height in window pixels), centred on it and kept inside the screen width. It fades in, stays a
 * moment and fades out.
 */
public class TextAnimation extends TipsAnimation {

	public static final int LOCATION_UP = 1;
	public static final int LOCATION_DOWN = 2;

	/**
	 * From startAnima to GONE a tip is seen for about 300 + 1500 + 300 = 2100 ms.
	 */
	private static final int FADE_DURATION = 300;
	private static final int SHOW_DURATION = 1500;

	private TextView mTextView;
	private Animation mAnim;

	public TextAnimation(Activity activity, int screenWidth, int viewX, int viewY, int viewWidth,
			int viewHeight, String tips, int position) {
		super(activity);
		int padding = GlobalInfo.getInstance().dip2px(8);
		mTextView = new TextView(activity);
		mTextView.setText(tips);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setBackgroundResource(R.drawable.baseui_tip_bg);
		mTextView.setPadding(padding, padding / 2, padding, padding / 2);
		// The tip stays hidden until the fade-in starts; the explicit measure below works on it
		// anyway.
		mTextView.setVisibility(View.GONE);

		// UNSPECIFIED in both directions gives the text's unwrapped natural size, which is needed
		// before any layout to place the bubble.
		mTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int tipWidth = mTextView.getMeasuredWidth();
		int tipHeight = mTextView.getMeasuredHeight();

		// Centred on the view, but not past either edge of the screen.
		int x = viewX + (viewWidth - tipWidth) / 2;
		// Example: viewX 600, viewWidth 100, tipWidth 200, screenWidth 700 gives x = 600 +
		// (-100)/2 = 550, and 550 + 200 > 700 pulls x back to 500. A tip wider than the screen
		// ends at 0, because the left-edge check runs last.
		if (x + tipWidth > screenWidth) {
			x = screenWidth - tipWidth;
		}
		if (x < 0) {
			x = 0;
		}
		int gap = GlobalInfo.getInstance().dip2px(4);
		// Any position other than LOCATION_UP places the bubble below the view.
		int y = (position == LOCATION_UP) ? viewY - tipHeight - gap : viewY + viewHeight + gap;

		mAnim_mask_layout.addView(mTextView);
		addViewToAnimLayout(mTextView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, x, y);

		mAnim = new AlphaAnimation(0.0f, 1.0f);
		mAnim.setDuration(FADE_DURATION);
		mAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posted on the view, so fadeOut runs on the UI thread SHOW_DURATION ms after the
				// fade-in ends.
				mTextView.postDelayed(new Runnable() {
					@Override
					public void run() {
						fadeOut();
					}
				}, SHOW_DURATION);
			}
		});

		mListener = new AnimationListener() {
			@Override
			public void startAnima() {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.startAnimation(mAnim);
			}
		};
		setAnimation(this);
	}

	/**
	 * An AlphaAnimation without fill-after leaves the view opaque once it ends, so setting GONE at
	 * the end is what keeps the tip from showing again.
	 */
	private void fadeOut() {
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(FADE_DURATION);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTextView.setVisibility(View.GONE);
			}
		});
		mTextView.startAnimation(fadeOut);
	}
}
