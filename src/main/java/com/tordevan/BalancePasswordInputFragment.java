/*
 * Accepts the new password only when it has exactly six characters, then opens
 * BalancePasswordConfirmFragment in a new ChangePasswordActivity. Both that password and the
 * original from this fragment's own arguments are handed on. No request is made here; the server
 * call happens in the confirm step.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;

/**
 * Enter a new six-digit balance password; BalancePasswordConfirmFragment asks it again and sets
 * it. "originPassword" (from BalancePasswordChangeFragment) is passed on for a reset.
 */
public class BalancePasswordInputFragment extends BaseFragment {

	/**
	 * Only the length is checked here: "12345" or "1234567" is refused, and any six characters
	 * pass.
	 */
	private static final int PASSWORD_LENGTH = 6;

	/**
	 * Stays "" in the set flow, where no arguments are given; in the reset flow it holds the
	 * password verified by BalancePasswordChangeFragment.
	 */
	private String mOriginPassword = "";
	private EditText mPasswordEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mOriginPassword = bundle.getString("originPassword");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_input_balance_password, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		mPasswordEdit = (EditText) mRootView.findViewById(R.id.et_number_password);
		mRootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});
		return v;
	}

	private void goNext() {
		String password = mPasswordEdit.getText().toString();
		if (password.length() != PASSWORD_LENGTH) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.balance_password_tips_not_set));
			return;
		}
		BalancePasswordConfirmFragment fragment = new BalancePasswordConfirmFragment();
		Bundle bundle = new Bundle();
		bundle.putString("password", password);
		// Always forwarded, even when empty; the confirm step decides by its static reset flag
		// whether to send it.
		bundle.putString("originPassword", mOriginPassword);
		fragment.setArguments(bundle);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment, ChangePasswordActivity.class);
	}
}
