/*
 * Builds a centered dialog 80% as wide as the device window, with a title, content text and up to
 * two buttons, each set through chainable setters. A static flag shared by every instance lets
 * show open only one dialog at a time. show sets the flag, the dismiss listener clears it, and
 * forceShow resets it so this dialog can reopen.
 */
package com.tordevan.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordevan.R;
import com.tordevan.base.GlobalInfo;

public class CommonDialogView extends Dialog {
	private TextView title;
	private TextView content;
	private TextView leftBtn;
	private TextView rightBtn;
	/**
	 * Static, so it is shared across all instances of the dialog.
	 */
	private static boolean isDialogShowing = false;

	public CommonDialogView(Context context) {
		super(context, R.style.MyDialogTheme);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.ui_common_dialog, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(view);
		// Touches outside the dialog don't cancel it.
		setCanceledOnTouchOutside(false);

		Window window = getWindow();
		window.setBackgroundDrawable(new BitmapDrawable());
		WindowManager.LayoutParams wl = window.getAttributes();
		Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
		// Example: a window 1080 px wide gives a dialog width of 864 px.
		wl.width = (int) (windowSize.x * 0.8);// 设置宽度80%
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);

		title = (TextView) view.findViewById(R.id.dialog_title);
		content = (TextView) view.findViewById(R.id.dialog_content);
		leftBtn = (TextView) view.findViewById(R.id.dialog_btn_left);
		rightBtn = (TextView) view.findViewById(R.id.dialog_btn_right);
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isDialogShowing = false;
			}
		});
	}

	public CommonDialogView setTitle(String s) {
		// A null title leaves the title view as the layout defines it.
		if (s != null) {
			title.setText(s);
			title.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public CommonDialogView setContent(String s) {
		content.setText(s);
		return this;
	}
	
	public CommonDialogView setContent(String s, int textcolor) {
		content.setText(s);
		content.setTextColor(textcolor);
		return this;
	}
	
	/**
	 * Fills the left button. The listener, if any, runs before the dialog dismisses.
	 */
	public CommonDialogView setPositiveButton(String s, final View.OnClickListener listener) {
		leftBtn.setText(s);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onClick(arg0);
				}
				dismiss();
			}
		});

		return this;
	}

	public CommonDialogView setNegativeButton(String s, final View.OnClickListener listener) {
		rightBtn.setText(s);
		((View)rightBtn.getParent()).setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onClick(arg0);
				}
				dismiss();
			}
		});

		return this;
	}
	
	@Override
	public void show() {
		// While any instance holds the flag, the call is silently ignored.
		if (!isDialogShowing) {
			isDialogShowing = true;
			super.show();
		}
	}

	public void forceShow() {
		dismiss();
		// Resetting the shared flag directly lets show proceed even when another instance set the
		// flag; that other dialog stays open.
		isDialogShowing = false;
		show();
	}
	
	public static boolean dialogIsShowing() {
		return isDialogShowing;
	}
}
