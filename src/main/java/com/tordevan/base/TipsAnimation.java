package com.tordevan.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the hint animations (flying cart ball, sku tip, text and frame): a transparent layer
 * over the window (the activity's, or the one holding the given view) into which the subclass puts
 * its view, and a set of animations that startAnimation() starts together. A subclass sets
 * mListener and adds itself with setAnimation(this); more can be joined with setAnimation.
 */
public class TipsAnimation {

	/** What a subclass does to start its animation. */
	public interface AnimationListener {
		void startAnima();
	}

	protected LinearLayout mAnim_mask_layout = null;
	protected AnimationListener mListener = null;
	private List<TipsAnimation> mAnimations = new ArrayList<TipsAnimation>();

	public TipsAnimation(Activity activity) {
		ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
		mAnim_mask_layout = createAnimLayout(rootView);
	}

	public TipsAnimation(View view) {
		View root = view.getRootView();
		ViewGroup rootView = (root instanceof ViewGroup) ? (ViewGroup) root : (ViewGroup) view;
		mAnim_mask_layout = createAnimLayout(rootView);
	}

	private LinearLayout createAnimLayout(ViewGroup rootView) {
		LinearLayout animLayout = new LinearLayout(rootView.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/** Places a view of the given size at x, y (window coordinates) on the layer. */
	protected View addViewToAnimLayout(View view, int width, int height, int x, int y) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/** Joins an animation to the ones that startAnimation() starts. */
	public void setAnimation(TipsAnimation animation) {
		if (null != animation && !mAnimations.contains(animation)) {
			mAnimations.add(animation);
		}
	}

	public void startAnimation() {
		for (int i = 0; i < mAnimations.size(); ++i) {
			TipsAnimation animation = mAnimations.get(i);
			if (null != animation.mListener) {
				animation.mListener.startAnima();
			}
		}
	}
} //public class TipsAnimation {
