/*
 * Shows a text tip bubble with a pointer above or below an anchor rectangle and shakes it briefly.
 * Each constructor stores the text, side and optional colour, then Init builds the SkuText bubble
 * in the inherited mask layout, creates a vertical shake and registers a listener whose startAnima
 * plays it. The bubble is made visible when the animation starts and gone when it ends, and
 * ClearTextAnimation stops it early and hides it.
 */
package com.tordevan.base.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.tordevan.R;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TipsAnimation;

public class SkuAnimation extends TipsAnimation {

	private int mTextColor = 0xFFFFFFFF;// 提示文本字体颜色
	private String mTipString = " ";
	private Animation mAnim;
	private SkuText mTv;
	/**
	 * Any value other than LOCATION_UP places the bubble below the anchor.
	 */
	private int mShowLocation = LOCATION_UP;// 提示文本显示位置（1上2下）
	public static final int LOCATION_UP = 1;// 上
	public static final int LOCATION_DOWN = 2;// 下

	public SkuAnimation(Activity activity, int viewX, int viewY, int viewWidth, int viewHeight, String tips,
			int position) {
		super(activity);
		mTipString = tips;
		mShowLocation = position;
		Init(activity, viewX, viewY, viewWidth, viewHeight);
	}

	public SkuAnimation(Activity activity, int viewX, int viewY, int viewWidth, int viewHeight, String tips,
			int position, int TextColor) {
		super(activity);
		mTipString = tips;
		mTextColor = TextColor;
		mShowLocation = position;
		Init(activity, viewX, viewY, viewWidth, viewHeight);
	}
	
	public SkuAnimation(Activity activity, int viewX, int viewY, int viewWidth, int viewHeight, String tips,
			int position,int mode, int TextColor) {
		super(activity);
		mTipString = tips;
		mTextColor = TextColor;
		mShowLocation = position;
		Init(activity, viewX, viewY, viewWidth, viewHeight);
	}

	public SkuAnimation(View RootView, int viewX, int viewY, int viewWidth, int viewHeight, String tips, int position) {
		super(RootView);
		mTipString = tips;
		mShowLocation = position;
		// The root view's context must be an Activity; otherwise the cast throws
		// ClassCastException.
		Activity activity = (Activity) RootView.getContext();
		Init(activity, viewX, viewY, viewWidth, viewHeight);
	}

	public SkuAnimation(View RootView, int viewX, int viewY, int viewWidth, int viewHeight, String tips, int position,
			int TextColor) {
		super(RootView);
		mTipString = tips;
		mTextColor = TextColor;
		mShowLocation = position;
		Activity activity = (Activity) RootView.getContext();
		Init(activity, viewX, viewY, viewWidth, viewHeight);
	}

	private void Init(Activity activity, int viewX, int viewY, int viewWidth, int viewHeight) {
		mTv = createTextAnimationView(activity, viewX, viewY, viewWidth, viewHeight);// 把组件添加到动画所在layout并设置初始位置

		mAnim = createTextAnimation();

		mAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mTv.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				mTv.setVisibility(View.VISIBLE);
			}
		});
		mListener = new AnimationListener() {
			@Override
			public void startAnima() {
				startTextAnimation();
			}

		};
		setAnimation(this);
	}

	public void startTextAnimation() {
		if (mTv == null) {
			return;
		}

		if (mAnim != null) {
			mTv.startAnimation(mAnim);
		}
	}

	public void ClearTextAnimation() {
		if (mTv == null) {
			return;
		}
		// Stops a running shake and hides the bubble at once instead of waiting for the end
		// callback.
		if (mAnim != null) {
			mTv.clearAnimation();
			mTv.setVisibility(View.GONE);
		}
	}

	private SkuText createTextAnimationView(Activity activity, int X, int Y, int viewWidth, int viewHeight) {
		SkuText v;
		// A bubble above the anchor gets a SOUTH pointer under its text, one below gets a NORTH
		// pointer; the pointer's indent starts from half the anchor width, measured from the
		// bubble's left edge at X.
		if (mShowLocation == LOCATION_UP)
			v = new SkuText(activity, viewWidth / 2, Slice.Direction.SOUTH);
		else
			v = new SkuText(activity, viewWidth / 2, Slice.Direction.NORTH);
		v.mTv.setBackgroundResource(R.drawable.shape_border_round_red);
		v.mTv.setText(mTipString);
		v.mTv.setGravity(Gravity.CENTER);
		v.mTv.setPadding(10, 10, 10, 10);// 设置文本缩进
		v.mTv.setTextColor(Color.WHITE);// 设置字体颜色
		setWitchTextColor(v.mTv);
		mAnim_mask_layout.addView(v);
		// Above: the bubble's top is raised 28dip plus 15dip over the anchor's top; below: it
		// starts at the anchor's bottom edge, Y + viewHeight.
		if (mShowLocation == LOCATION_UP)
			Y = Y - GlobalInfo.getInstance().dip2px(28) - GlobalInfo.getInstance().dip2px(15);
		else
			Y = Y + viewHeight;
		addViewToAnimLayout(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, X, Y);

		return v;
	}

	private Animation createTextAnimation() {
		return shakeAnimation(3);
	}

	private Animation shakeAnimation(int counts) {
		// CycleInterpolator(counts) turns the 0 to −5 px move into a sine over counts full cycles,
		// so the bubble swings between 5 px up and 5 px down; counts = 3 gives three bobs in 1000
		// ms after a 500 ms delay, ending at rest.
		Animation translateAnimation = new TranslateAnimation(0, 0, 0, -5);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setStartOffset(500);// 执行前的等待时间
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}

	/**
	 * 对外接口 设置tip text颜色
	 * 
	 * @param color
	 *            颜色
	 */
	public void setTipTextColor(int color) {
		// Recolours the bubble that already exists, since otherwise the colour is only applied
		// while it is built.
		mTextColor = color;
		if (mTv != null) {
			mTv.mTv.setTextColor(mTextColor);
		}
	}

	/**
	 * 设置字体颜色
	 * 
	 * @param tv
	 */
	private void setWitchTextColor(TextView tv) {
		// 0xFFFFFFFF is opaque white, which createTextAnimationView has already set, so only other
		// colours need applying.
		if (mTextColor != 0xFFFFFFFF) {
			tv.setTextColor(mTextColor);
		}
	}
}
