/*
 * Compares the retyped password with the "password" argument and, on a match, posts it to the set
 * or reset endpoint chosen by the static reset flag. The static fields outlive the separate
 * ChangePasswordActivity instances of the flow, which is why the caller's settings are kept there
 * and not in arguments. On success, the new password goes to the callback. The caller's activity
 * may then be restarted with FLAG_ACTIVITY_CLEAR_TOP plus an extra flag, and
 * ChangePasswordActivity is finished through ActivityManager.
 */
package com.tordevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.ActivityManager;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONObject;

/**
 * Last step of setting the balance (pay) password: the new password again, then the set (or,
 * after BalancePasswordChangeFragment, the reset) request. On success the callback runs, the
 * ChangePasswordActivity chain closes, and the caller's screen comes back.
 */
public class BalancePasswordConfirmFragment extends BaseFragment {

	/**
	 * Receives the new password once the server accepts it; it is called at most once per
	 * registration because the field is cleared before the call.
	 */
	public interface PasswordSetSuccessCallback {
		void onSuccess(String password);
	}

	// Set by the caller before the first step opens.
	private static boolean mIsReset = false;
	/**
	 * Fragment whose activity is brought back after success; returnToCaller clears it together
	 * with mExtraIntentFlag. mIsReset, by contrast, keeps its value until setIsReset is called
	 * again.
	 */
	private static BaseFragment mReturnFragment = null;
	/**
	 * Extra Intent flags ORed with FLAG_ACTIVITY_CLEAR_TOP; 0 means the caller's activity is not
	 * restarted, even when a return fragment is set.
	 */
	private static int mExtraIntentFlag = 0;
	private static PasswordSetSuccessCallback mPasswordSetSuccessCallback = null;

	/**
	 * New password from BalancePasswordInputFragment; the retyped value must equal it exactly.
	 */
	private String mPassword = "";
	/**
	 * Original password passed through from the first step and sent only in reset mode; it stays
	 * "" without an arguments bundle and becomes null if the bundle lacks the key.
	 */
	private String mOriginPassword = "";
	private EditText mPasswordEdit;
	private TextView mIncorrectText;

	public static void setIsReset(boolean isReset) {
		mIsReset = isReset;
	}

	public static void setReturnFragment(BaseFragment fragment) {
		mReturnFragment = fragment;
	}

	public static void setExtraIntentFlag(int flag) {
		mExtraIntentFlag = flag;
	}

	public static void setPasswordSetSuccessCallback(PasswordSetSuccessCallback callback) {
		mPasswordSetSuccessCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPassword = bundle.getString("password");
			mOriginPassword = bundle.getString("originPassword");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_confirm_balance_password, container, false);
		setRootView(v);
		initUI();
		return v;
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		TextView title = (TextView) mRootView.findViewById(R.id.tv_title);
		// The title follows the static reset flag, so it shows whatever the caller set before the
		// flow began.
		title.setText(mIsReset ? R.string.account_modify_balance : R.string.balance_password_to_set);
		mPasswordEdit = (EditText) mRootView.findViewById(R.id.et_number_password);
		mIncorrectText = (TextView) mRootView.findViewById(R.id.tv_incorrectPassword);
		mIncorrectText.setVisibility(View.GONE);
		mRootView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	/**
	 * A mismatch clears the field and shows the inline error without a request; only the
	 * confirmation is retyped, since mPassword is fixed by the previous step.
	 */
	private void commit() {
		String password = mPasswordEdit.getText().toString();
		if (!password.equals(mPassword)) {
			mIncorrectText.setVisibility(View.VISIBLE);
			mPasswordEdit.setText("");
			return;
		}
		mIncorrectText.setVisibility(View.GONE);
		JSONObject object = new JSONObject();
		// The default endpoint sets a first password. Reset mode switches to the reset endpoint
		// and adds the original, so the body is either {payPassword} or {payPassword,
		// originalPayPassword}.
		String url = "my/account/setPayPassword";
		try {
			object.put("payPassword", password);
			if (mIsReset) {
				url = "my/account/resetPayPassword";
				object.put("originalPayPassword", mOriginPassword);
			}
		} catch (Exception e) {
		}
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(Method.POST, GlobalInfo.getInstance().getHttpsDomain(), url,
				new SetPasswordResponseListener(password), object, new VolleyResponseErrorListener(getActivity()), false, null);
	}

	private class SetPasswordResponseListener implements Response.Listener<JSONObject> {
		private String mNewPassword;

		SetPasswordResponseListener(String password) {
			mNewPassword = password;
		}

		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A nonzero parse result shows the server's message in a box and leaves the user here
			// to retry.
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().showBox(getActivity(), baseParser.getMessage());
				return;
			}
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.balance_password_setted));
			// The callback is taken and cleared before it runs, so a second response or a later
			// flow cannot call it again; it receives mNewPassword, the value that was posted.
			PasswordSetSuccessCallback callback = mPasswordSetSuccessCallback;
			mPasswordSetSuccessCallback = null;
			if (callback != null) {
				callback.onSuccess(mNewPassword);
			}
			returnToCaller();
		}
	}

	/**
	 * Both static values are read and reset first, so the next flow starts with no return target.
	 * The restart happens only when the fragment is still attached and the flag is nonzero; e.g.
	 * FLAG_ACTIVITY_SINGLE_TOP gives CLEAR_TOP|SINGLE_TOP.
	 */
	private void returnToCaller() {
		BaseFragment returnFragment = mReturnFragment;
		int extraFlag = mExtraIntentFlag;
		mReturnFragment = null;
		mExtraIntentFlag = 0;
		if (returnFragment != null && returnFragment.getActivity() != null && extraFlag != 0) {
			Intent intent = new Intent(getActivity(), returnFragment.getActivity().getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | extraFlag);
			startActivity(intent);
		}
		// Reached whether or not the caller's activity was restarted.
		ActivityManager.getActivityUtil().finish(ChangePasswordActivity.class);
	}
}
