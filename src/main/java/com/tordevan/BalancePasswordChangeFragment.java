/*
 * Checks the current pay password with the server before the user may choose a new one. verify()
 * reads the field and posts it; VerifyResponseListener keeps the exact string that was sent. Only
 * a parse result of 0 moves on: it opens BalancePasswordInputFragment in a new
 * ChangePasswordActivity, with that string as "originPassword". Any other result shows the inline
 * error and clears the field, so the user stays on this screen.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
 * First step of changing the balance password (AccountBalanceSecurityFragment): the original
 * password is verified, then BalancePasswordInputFragment asks for the new one.
 */
public class BalancePasswordChangeFragment extends BaseFragment {

	/**
	 * Password entry; read on each tap of next and emptied after a rejected attempt.
	 */
	private EditText mPasswordEdit;
	/**
	 * Inline "incorrect" message: hidden at creation and on success, shown when the server rejects
	 * the password.
	 */
	private TextView mIncorrectText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_change_balance_password, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		mPasswordEdit = (EditText) mRootView.findViewById(R.id.et_number_password);
		mIncorrectText = (TextView) mRootView.findViewById(R.id.tv_incorrectPassword);
		mIncorrectText.setVisibility(View.GONE);
		mRootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verify();
			}
		});
		return v;
	}

	/**
	 * Empty input stops with a toast and sends no request; input of any other length is sent as
	 * typed, since the six-character rule is checked later, in BalancePasswordInputFragment, for
	 * the new password.
	 */
	private void verify() {
		String password = mPasswordEdit.getText().toString();
		if (password.length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.verify_password_null_tip));
			return;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("payPassword", password);
		} catch (Exception e) {
		}
		// The response listener dismisses this dialog before anything else; failed requests go to
		// VolleyResponseErrorListener instead.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(Method.POST, GlobalInfo.getInstance().getHttpsDomain(),
				"/my/account/verifyOriginalPayPassword", new VerifyResponseListener(password), object,
				new VolleyResponseErrorListener(getActivity()), false, null);
	}

	/**
	 * Holds the password it was built with rather than reading mPasswordEdit again, so the value
	 * passed on is the one the server checked.
	 */
	private class VerifyResponseListener implements Response.Listener<JSONObject> {
		private String mPassword;

		VerifyResponseListener(String password) {
			mPassword = password;
		}

		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			// The dialog is dismissed before this check, so it goes away even when the fragment
			// has left its activity while the request ran; the views are then left untouched.
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// Only a parse result of 0 lets the flow go on; any other value is shown as a wrong
			// password, and the field is cleared for a new try.
			if (baseParser.parse(response) != 0) {
				mIncorrectText.setVisibility(View.VISIBLE);
				mPasswordEdit.setText("");
				return;
			}
			mIncorrectText.setVisibility(View.GONE);
			BalancePasswordInputFragment fragment = new BalancePasswordInputFragment();
			Bundle bundle = new Bundle();
			// Forwarded by BalancePasswordInputFragment to BalancePasswordConfirmFragment, which
			// sends it as originalPayPassword only in reset mode.
			bundle.putString("originPassword", mPassword);
			fragment.setArguments(bundle);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment, ChangePasswordActivity.class);
		}
	}
}
