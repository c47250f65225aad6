/*
 * Shows a loading indicator in one of two ways: a dialog with no dimming when no target view is
 * known, or an overlay laid over a target view. For the overlay, show() inflates the loading
 * layout into this view and swaps the target in its parent for a FrameLayout holding the target
 * with this view on top. hide() undoes the swap and puts the target back at the same index. The
 * isShown flag tracks only the overlay case and stops a second show from wrapping the target
 * twice, and container holds the wrapper that hide() needs.
 */
package com.tordevan.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.R;

/**
 * 加载视图
 * 
 * 和加载Dailog功能差不多
 * 调用show覆盖设置的View实现无缝显示，
 * 调用hide后返回最初View
 */
public class LoadingDataView extends LinearLayout {
	
    /**
     * Set only after an overlay was applied; a dialog shown through show() leaves it false.
     */
    private boolean isShown;
    private View mTarget;
    private Context context;
    /**
     * Wrapper inserted in the target's old slot; non-null only while the overlay is applied.
     */
    private FrameLayout container = null;
    public static final int DIALOG = 1;
    public static final int VIEW = 2;
    public static final int VIEW_DIALOG = 3;
    private int mLoadType = DIALOG;
    
    /**
     * Created only by the constructor path that receives DIALOG, so with VIEW or VIEW_DIALOG and
     * no target, show() displays nothing.
     */
    private Dialog mProgressDialog;
    private String mProgressText;
    
    public LoadingDataView(Context context) {
        this(context, DIALOG);
    }
    
    //带提示文字的loading加载dialog
    public LoadingDataView(Context context, String progressText) {
    	// The delegated constructor already built the dialog before the text was known, so the
    	// content is inflated again here to show the text.
    	this(context);
    	mProgressText = progressText;
    	initProgressDialog(mProgressDialog);
    }
    
    public LoadingDataView(Context context, int loadType) {
    	this(context, null, loadType);
    }
    
    public LoadingDataView(Context context, View target, int loadType) {
        super(context);
        this.context = context;
        mTarget = target;
        mLoadType = loadType;
        if (loadType == DIALOG) {
        	mProgressDialog = new Dialog(context, R.style.MyDialogTheme);  
        	initProgressDialog(mProgressDialog);
        }
    }
    
    private void initProgressDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // A colour value of 0 is fully transparent, so only the inflated layout is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        //不使背景变暗
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
          
        dialog.setCanceledOnTouchOutside(false);
        
        LayoutInflater inflater = dialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.loading_dialog, null);
        TextView textView = (TextView)view.findViewById(R.id.tv_dialog);
        // Empty or null text hides the label, leaving just the spinner.
        if (!TextUtils.isEmpty(mProgressText)) { 	
        	textView.setText(mProgressText);
        	textView.setVisibility(View.VISIBLE);
        } else {
        	textView.setVisibility(View.GONE);
        }
        dialog.setContentView(view);
    }
    
    public void setLoadType(int loadType) {
    	mLoadType = loadType;
    }

    private boolean init(View target) {
    	boolean isSuccess = false;
    	
    	// Guards against wrapping a target that is already wrapped.
    	if (!isShown) {
    		if (target != null) {
    			mTarget = target;
    		}
    		
    		if (mTarget == null) {//如果没有传入mTarget, 弹出Dialog
    			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
    				mProgressDialog.show();
    			}
    		} else {//如果传入mTarget, 则嵌套进依附的mTarget, 然后加载mTarget之上
	            LayoutInflater inflater = LayoutInflater.from(context);
	            View view = inflater.inflate(R.layout.view_loading_data, null);
	            
	            // Clears the views of an earlier show so repeated show/hide cycles do not stack
	            // loading layouts.
	            removeAllViews();
	            
	            if (mLoadType == VIEW_DIALOG) {
	            	// VIEW_DIALOG keeps the overlay transparent so the target stays visible under
	            	// the spinner; the other types paint it white and cover the target.
	            	setBackgroundColor(0x00000000);
	            } else {
		            LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_loading_data);
		            layout.setBackgroundColor(0xffffffff);
		            
		            //背景为白色
		            setBackgroundColor(0xffffffff);
	            }
	            
	            addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    
	            LinearLayout.LayoutParams container = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
	                    LayoutParams.MATCH_PARENT);
	            setLayoutParams(container);
	    
	            // A clickable overlay takes touches, so the covered target cannot be tapped while
	            // loading.
	            setClickable(true);
	            setGravity(Gravity.CENTER);
	    		
	            applyTo(mTarget);
	            
	            isSuccess = true;
    		}
    	}
    	return isSuccess;
    }

    public void setTarget(View target) {
    	mTarget = target;
    }

    /**
     * Expects the target to be attached to a ViewGroup parent. The target's layout params and
     * index are captured before removal so that the wrapper takes over exactly the same slot and
     * size.
     */
    private void applyTo(View target) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        ViewParent parent = target.getParent();

        container = new FrameLayout(context);
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);

        ViewGroup group = (ViewGroup) parent;

        int index = group.indexOfChild(target);

        group.removeView(target);
        container.addView(target);
        // Added after the target, so it is drawn above the target.
        container.addView(this, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        group.addView(container, index, params);

        this.setVisibility(View.VISIBLE);
        
        group.invalidate();
    }
    
    public void show() {
    	show(null);
    }
    

    public void show(View target) {
    	if (target != null) {
			mTarget = target;
		}
    	
    	// init returns true only for the overlay path, so a dialog never sets isShown.
    	boolean isSuccess = init(mTarget);
    	if (isSuccess){
    		isShown = true;
    	}
    }
    

    public void hide() {
        if (mTarget == null) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} else {
			if (isShown) {
	        	if (mTarget != null && container != null) {
		            ViewGroup.LayoutParams params = container.getLayoutParams();
		
		            ViewParent parent = container.getParent();
		            // If the wrapper was already detached from its parent, there is nothing to
		            // restore and only the flag is reset.
		            if (parent == null) {
		            	isShown = false;
		            	return;
		            }
		            ViewGroup group = (ViewGroup) parent;
		
		            int index = group.indexOfChild(container);
		            container.removeView(mTarget);
		            container.removeView(this);
		            group.removeView(container);
		            container = null;
		
		            // The wrapper was added with the target's original params, so passing them
		            // back restores the target's original layout.
		            group.addView(mTarget, index, params);
		    
		            group.invalidate();
	        	}
	        	isShown = false;
	        }
		}
    }
    
    public View getTarget() {
    	return mTarget;
    }
    
    @Override
    public boolean isShown() {
    	return isShown;
    }
    
    /**
     * Converts dp to pixels with the display density and truncates the result, e.g. 10 dp at
     * density 1.5 gives 15.
     */
    private int dipToPixels(int dip) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

        return (int) px;
    }
}
