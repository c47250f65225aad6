/*
 * Balance-password security center offering two entries: resetting the balance password and
 * recovering a forgotten one. The reset entry first sets static state on
 * BalancePasswordConfirmFragment, reset mode and this fragment as return target, then opens
 * BalancePasswordChangeFragment in ChangePasswordActivity. The forgotten entry shows a dialog
 * whose contact button opens CustomServiceFragment in a new activity.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.CommonDialogView;
import com.tordevan.base.ui.FragmentSwitcher;

/**
 * 余额安全中心
 * 
 */
public class AccountBalanceSecurityFragment extends BaseFragment {

	private View modifyBalancePassword;
	private View forgetBalancePassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_account_balance_security,
				container, false);
		setRootView(v);
		this.initUI();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void initUI() {
		// Both rows are used only as click targets, so a plain View is enough.
		modifyBalancePassword = (View) mRootView
				.findViewById(R.id.layout_reset_balance_password);
		forgetBalancePassword = (View) mRootView
				.findViewById(R.id.layout_forget_balance_password);

		modifyBalancePassword
				.setOnClickListener(new ChangeBalancePasswordOnClickListener());
		forgetBalancePassword
				.setOnClickListener(new ForgetBalancePasswordOnClickListener());
	}

	/** 重置余额密码点击处理 */
	private class ChangeBalancePasswordOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View clickedView) {
			// These setters are static class-level calls, so the values outlive this click and are
			// in place before the new activity opens the change fragment.
			BalancePasswordConfirmFragment.setIsReset(true);
			BalancePasswordConfirmFragment
					.setReturnFragment(AccountBalanceSecurityFragment.this);
			BaseFragment balancePasswordConfirmFrag = new BalancePasswordChangeFragment();
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(
					clickedView.getContext(), balancePasswordConfirmFrag,
					ChangePasswordActivity.class);
		}
	}

	/** 忘记余额密码点击 */
	private class ForgetBalancePasswordOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View clickedView) {
			CommonDialogView mDialogView = new CommonDialogView(getActivity());
			mDialogView
					.setContent(getString(R.string.balance_password_get_back));
			// Cancel sits in the positive slot with a null listener, and the contact action in the
			// negative slot, so the button roles are swapped relative to their labels.
			mDialogView.setPositiveButton(getString(R.string.cancel), null);
			mDialogView.setNegativeButton(
					getString(R.string.balance_password_contact_us),
					new View.OnClickListener() {

						@Override
						public void onClick(View buttonView) {
							// This overload names no activity class, unlike the
							// ChangePasswordActivity push in the reset handler.
							BaseFragment customServiceFrag = new CustomServiceFragment();
							FragmentSwitcher.getInstance()
									.pushFragmentInNewActivity(getActivity(),
											customServiceFrag);
						}
					});
			mDialogView.show();
		}

	}

}
