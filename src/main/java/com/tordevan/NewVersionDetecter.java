package com.tordevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONObject;

/**
 * Reads the installed version and asks the server for the latest one (GET version/latest →
 * data.versionCode, versionName, description, url). A newer version is offered in a dialog whose
 * update button opens the download address.
 */
public class NewVersionDetecter {
	private static final String CHECK_VERSION_API = "version/latest?platform=android";
	private static NewVersionDetecter mInstance = null;

	private NewVersionDetecter() {
	}

	public static NewVersionDetecter getInstance() {
		if (null == mInstance) {
			mInstance = new NewVersionDetecter();
		}
		return mInstance;
	}

	/**
	 * The package info of the running app, or an empty one when it cannot be read.
	 */
	public static PackageInfo getVersionName() {
		Context context = GlobalInfo.getInstance().getApplicationContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			PackageInfo info = new PackageInfo();
			info.versionName = "";
			return info;
		}
	}

	/**
	 * showPrompt: also tell the user when the app is up to date or the check failed (a check from
	 * the settings); a silent check (home screen) only speaks when there is an update. The dialog
	 * shows over the fragment bound to dataCache.
	 */
	public void check(final boolean showPrompt, final DataCache dataCache) {
		BaseFragment fragment = dataCache.getFragment();
		if (fragment == null || fragment.getActivity() == null) {
			return;
		}
		VolleyResponseErrorListener errorListener = new VolleyResponseErrorListener(fragment.getActivity()) {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (showPrompt) {
					super.onErrorResponse(error);
				}
			}
		};
		PostRequestHelper.postJsonInfo(Request.Method.GET, CHECK_VERSION_API,
				new VersionReaderListener(showPrompt, dataCache), null, errorListener);
	}

	private static class VersionReaderListener implements Response.Listener<JSONObject> {
		private boolean mShowPrompt;
		private DataCache mDataCache;

		VersionReaderListener(boolean showPrompt, DataCache dataCache) {
			mShowPrompt = showPrompt;
			mDataCache = dataCache;
		}

		@Override
		public void onResponse(JSONObject response) {
			BaseFragment fragment = mDataCache.getFragment();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			Context context = fragment.getActivity();
			BaseCommDataParser parser = new BaseCommDataParser();
			if (parser.parse(response) != 0) {
				if (mShowPrompt) {
					InformationBox.getInstance().Toast(context, parser.getMessage());
				}
				return;
			}
			try {
				JSONObject data = response.getJSONObject("data");
				int latestCode = data.getInt("versionCode");
				if (latestCode > getVersionName().versionCode) {
					showUpdateDialog(context, data.optString("versionName"),
							data.optString("description"), data.optString("url"));
				} else if (mShowPrompt) {
					InformationBox.getInstance().Toast(context,
							context.getString(R.string.tip_cur_is_new_version));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void showUpdateDialog(final Context context, String versionName, String description,
			final String url) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_new_version_prompt, null);
		TextView status = (TextView) view.findViewById(R.id.tv_newVersionStatus);
		TextView info = (TextView) view.findViewById(R.id.tv_update);
		status.setText(context.getString(R.string.app_version_update_text, versionName));
		info.setText(description);

		new AlertDialog.Builder(context)
				.setTitle(R.string.soft_update_title)
				.setView(view)
				.setNegativeButton(R.string.soft_update_later, null)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(url)) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							context.startActivity(intent);
						}
					}
				})
				.show();
	}
}
