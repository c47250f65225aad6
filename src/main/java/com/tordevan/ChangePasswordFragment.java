/*
 * Validates the three password fields, then posts either a recovery update or a logged-in change,
 * choosing the request by mIsNewPasswordOnly. setIsNewPasswordOnly must be called before the view
 * is created, because initUI reads the flag then to hide the original-password row. On success,
 * ChangePasswordResponseListener saves the new password in shared preferences, opens the return
 * fragment in a new activity, clears it and finishes this activity. mReturnFragment is static, so
 * it is shared by every instance and outlives the screen that set it.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONObject;

/**
 * Login password, in ChangePasswordActivity. After password recovery (setIsNewPasswordOnly) only
 * the new password is asked and set for the recovered user name; otherwise the logged-in user
 * changes it with the original one. Afterwards the return fragment (the login screen) opens.
 */
public class ChangePasswordFragment extends BaseFragment {

	/**
	 * Static so it can be set before this fragment exists. It is cleared after one successful
	 * change, so each set serves a single change.
	 */
	private static BaseFragment mReturnFragment = null;

	private String mUserName = "";
	/**
	 * false selects the logged-in change, which needs the original password. true selects
	 * recovery, which sends the user name instead.
	 */
	private boolean mIsNewPasswordOnly = false;

	private EditText mOriginPasswordEdit;
	private EditText mNewPasswordEdit;
	private EditText mConfirmPasswordEdit;

	public static void setReturnFragment(BaseFragment fragment) {
		mReturnFragment = fragment;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setIsNewPasswordOnly(boolean isNewPasswordOnly) {
		mIsNewPasswordOnly = isNewPasswordOnly;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_change_password, container, false);
		setRootView(v);
		initUI();
		return v;
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());

		mOriginPasswordEdit = (EditText) mRootView.findViewById(R.id.et_originPasswrod);
		mNewPasswordEdit = (EditText) mRootView.findViewById(R.id.et_newPassword);
		mConfirmPasswordEdit = (EditText) mRootView.findViewById(R.id.et_confirmNewPassword);
		// Only the row is hidden. commit still reads mOriginPasswordEdit but does not use its
		// value in this mode.
		if (mIsNewPasswordOnly) {
			mRootView.findViewById(R.id.layout_originPassword).setVisibility(View.GONE);
		}

		mRootView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void commit() {
		String originPassword = mOriginPasswordEdit.getText().toString();
		String newPassword = mNewPasswordEdit.getText().toString();
		String confirmPassword = mConfirmPasswordEdit.getText().toString();
		// Checks run in order: empty original password (change mode only), then format through
		// RegisterFragment.isAvailablePassword, then the match. The first check that fails shows
		// its toast and stops, so no request is sent.
		if (!mIsNewPasswordOnly && originPassword.length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.account_password_prompt_incorrect));
			return;
		}
		if (!RegisterFragment.isAvailablePassword(newPassword)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.account_password_prompt_format));
			return;
		}
		if (!newPassword.equals(confirmPassword)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.account_password_prompt_not_matched));
			return;
		}

		// Recovery sends newPassword with username; a change sends newPassword with originPassword
		// and no user name.
		JSONObject object = new JSONObject();
		try {
			object.put("newPassword", newPassword);
			if (mIsNewPasswordOnly) {
				object.put("username", mUserName);
			} else {
				object.put("originPassword", originPassword);
			}
		} catch (Exception e) {
		}
		// The dialog is dismissed at the top of the response listener. Errors go to the
		// VolleyResponseErrorListener passed with the request.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		if (mIsNewPasswordOnly) {
			PostRequestHelper.postJsonInfo(Method.POST, "retakePwd/update", new ChangePasswordResponseListener(newPassword), object,
					new VolleyResponseErrorListener(getActivity()));
		} else {
			// A change uses the HTTPS domain from GlobalInfo through the longer overload, while
			// recovery uses the short form with a relative path.
			PostRequestHelper.postJsonInfo(Method.POST, GlobalInfo.getInstance().getHttpsDomain(), "my/account/updatePassword",
					new ChangePasswordResponseListener(newPassword), object, new VolleyResponseErrorListener(getActivity()), false, null);
		}
	}

	private class ChangePasswordResponseListener implements Response.Listener<JSONObject> {
		private String mNewPassword;

		ChangePasswordResponseListener(String newPassword) {
			mNewPassword = newPassword;
		}

		@Override
		public void onResponse(JSONObject response) {
			// Dismissed before the activity check, so the dialog closes even when the fragment has
			// gone.
			InformationBox.getInstance().dismissLoadingDialog();
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A server failure shows its message in a box rather than a toast, and the screen
			// stays open for another try.
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().showBox(getActivity(), baseParser.getMessage());
				return;
			}
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.account_password_prompt_success));
			// The remembered password (auto login) follows the change.
			GlobalInfo.setSharePreference(getActivity(), "password", mNewPassword);
			if (mReturnFragment != null) {
				// Only in recovery mode, and only when the return fragment has no arguments yet,
				// does it receive the user name under "phone". Arguments already set by the caller
				// are kept.
				if (mReturnFragment.getArguments() == null && mIsNewPasswordOnly) {
					Bundle bundle = new Bundle();
					bundle.putString("phone", mUserName);
					mReturnFragment.setArguments(bundle);
				}
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), mReturnFragment);
				// Cleared so a later change on another instance does not reopen the same fragment
				// object.
				mReturnFragment = null;
			}
			// Finishes the activity whether or not a return fragment was set.
			getActivity().finish();
		}
	}
}
