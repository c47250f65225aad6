/*
 * Handles a failed Volley request by closing the loading UI and telling the user, through a dialog
 * or a toast chosen by getPromptText.
 */
package com.tordevan.base.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.tordevan.R;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.LoadingDataView;
import com.tencent.bugly.crashreport.CrashReport;

public class VolleyResponseErrorListener extends BaseCommDataParser.ParserErrorListener {

	private LoadingDataView mLoadingDataView;

	public VolleyResponseErrorListener(Context cont) {
		super();
	}

	public void setLoadingDataView(LoadingDataView loadingDataView) {
		mLoadingDataView = loadingDataView;
	}

	public static class TextType {
		int mType = 0;
		String mText = "";
	}

	/**
	 * Always uses the generic network text; the type is 0 for no-connection, server and timeout
	 * errors and 1 for all others. Every error is also reported through CrashReport.
	 */
	protected TextType getPromptText(VolleyError error, Context cont) {

		TextType textValue = new TextType();

		textValue.mType = 1;
		textValue.mText = cont.getString(R.string.app_network_connect_issue);

		if (error instanceof NoConnectionError
				|| error instanceof ServerError
				|| error instanceof TimeoutError) {

			textValue.mType = 0;
		}
		CrashReport.postCatchedException(error);
		return textValue;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The global context must be an Activity or this cast throws; a null context skips the
		// prompt.
		Activity activity = (Activity) GlobalInfo.getInstance().getContext();
		String errorString = error.getMessage();
		InformationBox.getInstance().dismissLoadingDialog();

		Debuger.printfError(String.format("%s, detail: %s,", "VolleyResponseErrorListener Error!!", errorString));
		error.printStackTrace();

		InformationBox.getInstance().dismissLoadingDialog();

		if (mLoadingDataView != null) {
			mLoadingDataView.hide();
		}

		if (null != activity) {
			TextType text = getPromptText(error, activity);
			// Type 1 errors get a dialog unless the activity is finishing; type 0 errors, or any
			// error while it finishes, get a toast on the application context.
			if (!activity.isFinishing() && text.mType != 0)
				new AlertDialog.Builder(activity).setTitle(GlobalInfo.getInstance().getAppName()).setMessage(text.mText).setPositiveButton("确定", null).show();
			else
				InformationBox.getInstance().Toast(GlobalInfo.getInstance().getApplicationContext(), text.mText);
		}
	}
}
