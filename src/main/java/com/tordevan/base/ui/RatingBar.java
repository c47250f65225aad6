/*
 * Star rating control built from the ImageViews in the rating_bar layout. Each star's index is its
 * tag, and when the control is clickable, tapping a star sets the rating to that star's position.
 * setRate lights the first num stars and dims the rest.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordevan.R;

/**
 * 定制的评分控件
 *
 */
public class RatingBar extends LinearLayout{

	private Context mContext;
	private boolean mClickable;
	private LinearLayout mRootView;
	/**
	 * Used from code, where clickability comes from the argument and not from XML.
	 */
	public RatingBar(Context context, boolean clickable) {
		super(context);
		mClickable = clickable;
		initView(context, null);
	}
	
	public RatingBar(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context, attrs);
	}
	
	private void initView(Context context, AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RatingBar);
		// 没有xml属性时保留构造函数传入的值
		if (attrs != null) {
			// From XML, clickability defaults to true when the attribute is left out.
			mClickable = a.getBoolean(R.styleable.RatingBar_rating_bar_clickable, true);
		}
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.rating_bar, this);
		mRootView = (LinearLayout)view.findViewById(R.id.layout_rating_bar);
		// Every child of the star row must be an ImageView, since each one is cast directly.
		final int childCount = mRootView.getChildCount();
		if(mClickable){
			for(int i=0; i<childCount; i++){
				ImageView iv = (ImageView)mRootView.getChildAt(i);
				iv.setTag(i);
				iv.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The tag is zero-based: tapping the third star (tag 2) lights three
						// stars.
						setRate((Integer) v.getTag() + 1);
					}
				});
			}
		}
		a.recycle();
	}
	
	/**
	 * Stars with index below num get the lit image and the rest get the unlit one; with 5 stars,
	 * num 3 lights indices 0 to 2, 0 lights none and any value above 5 lights all.
	 */
	public void setRate(int num){
		if(mRootView != null){
			int childCount = mRootView.getChildCount();
			for(int i=0; i<childCount; i++){
				ImageView iv = (ImageView)mRootView.getChildAt(i);
				if(i < num){
					iv.setImageResource(R.drawable.wdpl_xingxing);
				} else {
					iv.setImageResource(R.drawable.wdpl_xingxing2);
				}
			}
		}
	}
}
