/*
 * Base class for the registration screens that keeps their "next" button, the verification-code
 * button, their spinners and the top input area in static fields. Static helpers can then toggle
 * loading state without a fragment instance. Each fragment rebinds these fields in onResume and
 * marks itself as the owner. When the owner detaches, it clears the fields, so the helpers do
 * nothing until another fragment resumes.
 */
package com.tordevan.base.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordevan.R;

public class RegisterInterfaceFragment extends BaseFragment {
	protected static View mNext;
	protected static CircleProgressBar mLoading;
	protected static View mGetCheckCodeView;
	protected static CircleProgressBar mCheckCodeLoading;
	protected static ViewGroup mTopLayout;
	/**
	 * The fragment whose views the static fields currently hold.
	 */
	private static RegisterInterfaceFragment mOwner;
	
	/**
	 * Requires mRootView to be set and to contain a LinearLayout with the id topLayout, because of
	 * the cast.
	 */
	protected void initUI(){		
		mNext = mRootView.findViewById(R.id.btn_next);	
		mLoading = (CircleProgressBar)mRootView.findViewById(R.id.btn_next_loading);	
		mTopLayout=(LinearLayout)mRootView.findViewById(R.id.topLayout);
		mGetCheckCodeView=mRootView.findViewById(R.id.tv_getCheckedCode);
		mCheckCodeLoading=(CircleProgressBar)mRootView.findViewById(R.id.tv_getCheckedCode_loading);
	}
	@Override
	public void onResume() {
		super.onResume();
		initUI();
		// The most recently resumed fragment owns the static views, so later calls act on the
		// screen currently in front.
		mOwner = this;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// A fragment that is not the owner leaves the fields alone, so the views of a newer screen
		// are not cleared.
		if(mOwner==this){
			mNext = null;
			mLoading = null;
			mGetCheckCodeView = null;
			mCheckCodeLoading = null;
			mTopLayout = null;
			mOwner = null;
		}
	}
	/**
	 * Swaps the code button for its spinner; each view is skipped when it is not bound.
	 */
	protected static void showGetCodeLoadingButton(){
		if(mGetCheckCodeView!=null){
			mGetCheckCodeView.setVisibility(View.GONE);
		}
		if(mCheckCodeLoading!=null){
			mCheckCodeLoading.setVisibility(View.VISIBLE);
		}
		
	}
	protected static void dismissGetCodeLoadingButton(){
		if(mGetCheckCodeView!=null){
			mGetCheckCodeView.setVisibility(View.VISIBLE);
		}
		if(mCheckCodeLoading!=null){
			mCheckCodeLoading.setVisibility(View.GONE);
		}
	}
	/**
	 * While the spinner replaces the next button, every EditText under the top layout is disabled
	 * so the input cannot change during the request.
	 */
	protected static void showLoadingButton(){
		if(mNext!=null){
			mNext.setVisibility(View.GONE);
		}
		if(mLoading!=null){
			mLoading.setVisibility(View.VISIBLE);
		}
		if(mTopLayout!=null){
			setEditTextFalse(mTopLayout);
		}
	}
	
	protected static void dismissLoadingButton(){
		if(mNext!=null){
			mNext.setVisibility(View.VISIBLE);
		}
		if(mLoading!=null){
			mLoading.setVisibility(View.GONE);
		}
		if(mTopLayout!=null){
			setEditTextTrue(mTopLayout);
		}
		
	}
	/**
	 * Recurses only into LinearLayout, RelativeLayout and FrameLayout children; an EditText inside
	 * any other container type is left enabled.
	 */
	private static void setEditTextFalse(ViewGroup view) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			if ((view.getChildAt(i) instanceof LinearLayout)
					|| (view.getChildAt(i) instanceof RelativeLayout)
					|| (view.getChildAt(i) instanceof FrameLayout)) {
				setEditTextFalse((ViewGroup) view.getChildAt(i));		
			}else if(view.getChildAt(i) instanceof EditText){
				view.getChildAt(i).setEnabled(false);
			}
		}
	}
	private static void setEditTextTrue(ViewGroup view) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			if ((view.getChildAt(i) instanceof LinearLayout)
					|| (view.getChildAt(i) instanceof RelativeLayout)
					|| (view.getChildAt(i) instanceof FrameLayout)) {
				setEditTextTrue((ViewGroup) view.getChildAt(i));		
			}else if(view.getChildAt(i) instanceof EditText){
				view.getChildAt(i).setEnabled(true);
			}
		}
	}
	/**
	 * Maps the keyboard's Done action to doDone and its Next action to doNext; other actions and a
	 * null listener do nothing.
	 */
	public class EditActionEnterListener implements TextView.OnEditorActionListener{

		protected DoComplete mDoListener;
		public EditActionEnterListener(DoComplete DoListener){
			mDoListener = DoListener;
		}
		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				//完成
				if(mDoListener!=null){
					mDoListener.doDone();
				}
				
			}else if(actionId==EditorInfo.IME_ACTION_NEXT){
				//下一个
				if(mDoListener!=null){
					mDoListener.doNext();
				}
			}
			// Returning false leaves the action unconsumed, so the keyboard still performs its
			// default step, such as moving focus.
			return false;
		}
		
	}
	public interface DoComplete{
		void doDone();
		void doNext();
	}
}
