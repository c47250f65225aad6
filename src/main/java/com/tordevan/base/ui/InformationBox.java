/*
 * Shows toasts, simple alert boxes and one reusable loading dialog through a lazily created
 * singleton. The loading dialog is kept in a field between calls. showLoadingDialog updates it in
 * place for the same context and rebuilds it for another context, while dismissLoadingDialog
 * closes it and clears the field.
 */
package com.tordevan.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevan.R;
import com.tordevan.base.GlobalInfo;

public class InformationBox {
	private static InformationBox mInst = null;

	public static InformationBox getInstance() {
		if (mInst == null)
			mInst = new InformationBox();

		return mInst;
	}

	private Dialog dialog;

	/**
	 * Does nothing when either the context or the text is null.
	 */
	public void Toast(Context activity, String text) {
		if (activity != null && text != null) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	public void showBox(Context activity, String text) {
		showBox(activity, text, GlobalInfo.getInstance().getAppName());
	}

	/**
	 * The OK button has no listener, so tapping it only closes the box.
	 */
	public void showBox(Context activity, String text, String title) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(title).setMessage(text).setPositiveButton(activity.getString(R.string.app_ok), null).show();
	}

	public void showLoadingDialog(Context context) {
		showLoadingDialog(context, null);
	}

	public void showLoadingDialog(Context context, String text) {
		if (dialog != null) {
			// The Dialog wraps the context it was built with, so its base context is what gets
			// compared with the caller's.
			if (context.equals(((ContextWrapper) dialog.getContext()).getBaseContext())) {
				TextView tv = (TextView) dialog.findViewById(R.id.tv_dialog);
				if (!TextUtils.isEmpty(text)) {
					tv.setText(text);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			} else {
				dialog.dismiss();
				dialog = null;
				// With the field now null, this call falls into the creation branch, so it
				// recurses only once.
				showLoadingDialog(context, text);
			}
		} else {
			dialog = new Dialog(context, R.style.MyDialogTheme);
			// A transparent window background with no dimming behind leaves only the inflated
			// layout visible, and a touch outside does not cancel it.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.setCanceledOnTouchOutside(false);
			LayoutInflater inflater = dialog.getLayoutInflater();
			View v = inflater.inflate(R.layout.loading_dialog, null);
			TextView tv = (TextView) v.findViewById(R.id.tv_dialog);
			if (!TextUtils.isEmpty(text)) {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			dialog.setContentView(v);
		}
		if (!dialog.isShowing()) {
			// If show throws, the dialog is dismissed if showing and then dropped, so the next
			// call builds a fresh one.
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				dismissLoadingDialog();
			}
		}
	}

	/**
	 * Drops the dialog reference, so it does not hold on to its context.
	 */
	public void dismissLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
