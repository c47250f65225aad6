/*
 * Lists four kinds of third-party accounts, each with its bound nickname or a prompt to bind. The
 * rows are first drawn with nothing bound, then redrawn once my/account/thirdPartyAccounts
 * replies. Tapping an unbound row signs in through ShareSDK or the Alipay page. Both paths build
 * the same JSON fields and send them to postBind, whose success fetches the bound accounts again.
 * ShareSDK callbacks are moved onto the main thread through mHandler before they touch the UI or
 * send requests.
 */
package com.tordevan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Third-party accounts bound to the logged-in account. An unbound one is signed in to (ShareSDK,
 * or the Alipay page whose result ModuleActivity forwards to onActivityResult) and bound with the
 * same fields that thirdPartyLogin/v2 takes.
 */
public class BindAccountFragment extends BaseFragment {

	/**
	 * Request code for the Alipay page, matched in onActivityResult.
	 */
	private static final int ALIPAY_CODE = 12;
	/**
	 * Parallel to ACCOUNT_NAMES by index. The values are matched against the accountType field
	 * that the server returns.
	 */
	private static final String[] ACCOUNT_TYPES = { "Wechat", "Sina", "QQ", "Alipay" };
	private static final int[] ACCOUNT_NAMES = { R.string.login_wechat, R.string.login_sina_weibo, R.string.login_qq,
			R.string.login_zfb };

	private LinearLayout mAccountList;
	/**
	 * Maps accountType to nickname. Any type present here counts as bound.
	 */
	private HashMap<String, String> mBoundAccounts = new HashMap<String, String>();
	/**
	 * Main-looper handler used to bring platform callbacks back to the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bind_account, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		// Initialises ShareSDK before startBind asks it for platforms.
		ShareSDK.initSDK(getActivity());
		mAccountList = (LinearLayout) v.findViewById(R.id.list_bind_account);
		// Drawn before the reply arrives, so every row shows the bind prompt until then.
		updateAccountList();
		loadBoundAccounts();
		return v;
	}

	private void loadBoundAccounts() {
		PostRequestHelper.postJsonInfo(Method.GET, "my/account/thirdPartyAccounts", new BoundAccountsResponseListener(), null);
	}

	private class BoundAccountsResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A failed reply keeps the last known accounts on screen.
			if (baseParser.parse(response) != 0) {
				return;
			}
			// Cleared so that accounts no longer returned stop showing as bound.
			mBoundAccounts.clear();
			JSONArray accounts = baseParser.getJsonData().optJSONArray("accounts");
			if (accounts != null) {
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.optJSONObject(i);
					// If the same accountType appears twice, the later nickname wins.
					mBoundAccounts.put(account.optString("accountType"), account.optString("nickName"));
				}
			}
			updateAccountList();
		}
	}

	/**
	 * Rebuilds every row from mBoundAccounts.
	 */
	private void updateAccountList() {
		mAccountList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < ACCOUNT_TYPES.length; i++) {
			final String accountType = ACCOUNT_TYPES[i];
			View item = inflater.inflate(R.layout.bind_account_item, mAccountList, false);
			TextView nameText = (TextView) item.findViewById(R.id.tv_bind_account_name);
			TextView contentText = (TextView) item.findViewById(R.id.tv_bind_account_content);
			TextView statusText = (TextView) item.findViewById(R.id.tv_bind_account);
			nameText.setText(ACCOUNT_NAMES[i]);
			boolean isBound = mBoundAccounts.containsKey(accountType);
			contentText.setText(isBound ? mBoundAccounts.get(accountType) : "");
			statusText.setText(isBound ? R.string.account_bound : R.string.account_start_bind);
			// Bound rows get no click listener, so they cannot be bound again from here.
			if (!isBound) {
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startBind(accountType);
					}
				});
			}
			mAccountList.addView(item);
		}
	}

	/**
	 * Types that are not listed do nothing.
	 */
	private void startBind(String accountType) {
		if ("Alipay".equals(accountType)) {
			Intent it = new Intent(getActivity(), LoginWebActivity.class);
			// Started from the activity, so the result goes to the activity first.
			getActivity().startActivityForResult(it, ALIPAY_CODE);
		} else if ("Wechat".equals(accountType)) {
			authorize(ShareSDK.getPlatform(Wechat.NAME), accountType);
		} else if ("Sina".equals(accountType)) {
			authorize(ShareSDK.getPlatform(SinaWeibo.NAME), accountType);
		} else if ("QQ".equals(accountType)) {
			authorize(ShareSDK.getPlatform(QQ.NAME), accountType);
		}
	}

	private void authorize(Platform plat, final String accountType) {
		plat.setPlatformActionListener(new PlatformActionListener() {
			public void onError(Platform plat, int action, Throwable t) {
				showToast(R.string.auth_error);
			}

			// The user id, name and icon come from the platform's stored data after sign-in.
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				PlatformDb platDB = plat.getDb();
				final JSONObject object = new JSONObject();
				try {
					object.put("outerId", platDB.getUserId());
					object.put("accountType", accountType);
					object.put("nickName", platDB.getUserName());
					object.put("headImg", platDB.getUserIcon());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The request and its loading dialog are started on the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						postBind(object);
					}
				});
			}

			public void onCancel(Platform plat, int action) {
				showToast(R.string.auth_cancel);
			}
		});
		plat.SSOSetting(false);
		// Starts sign-in and a fetch of the user's profile; the outcome arrives in the listener
		// above.
		plat.showUser(null);
	}

	/**
	 * Posted to the main thread and skipped if the fragment has detached by then.
	 */
	private void showToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					InformationBox.getInstance().Toast(getActivity(), getString(resId));
				}
			}
		});
	}

	/** Result of the Alipay sign-in page. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent is ignored. The Alipay path sends no head image.
		if (requestCode == ALIPAY_CODE && data != null) {
			JSONObject object = new JSONObject();
			try {
				object.put("outerId", data.getStringExtra("id"));
				object.put("accountType", "Alipay");
				object.put("nickName", data.getStringExtra("name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			postBind(object);
		}
	}

	private void postBind(JSONObject object) {
		// The loading dialog is dismissed in BindResponseListener.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(Method.POST, "my/account/bindThirdParty", new BindResponseListener(), object,
				new VolleyResponseErrorListener(getActivity()));
	}

	private class BindResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// Dismissed before the activity check so the dialog does not stay up.
			InformationBox.getInstance().dismissLoadingDialog();
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
			} else {
				InformationBox.getInstance().Toast(getActivity(), getString(R.string.bind_ok));
				// Fetches the accounts again so the new row shows as bound and loses its click
				// action.
				loadBoundAccounts();
			}
		}
	}
}
