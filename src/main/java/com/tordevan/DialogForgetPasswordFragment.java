/*
 * Asks the server to send a reset code to a phone number, then moves the dialog on to the next
 * step. initUI pre-fills the field from the stored "userName" preference and wires the next and
 * close controls. getVerifyCode checks the number, posts {"mobile": phone} while the loading
 * dialog shows, and hands the reply to a NextStepListener. That listener passes only "phone" to
 * DialogForgetPasswordConfirmFragment.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.tordevan.base.ActivityManager;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONObject;

/**
 * First step of "forgot password" in the login dialog: the phone number, to which the server
 * sends a code; DialogForgetPasswordConfirmFragment then takes the code and the new password.
 */
public class DialogForgetPasswordFragment extends BaseFragment {

	private EditText mPhoneEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dialog_forget_password, container, false);
		setRootView(root);
		initUI();
		return root;
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		mPhoneEdit = (EditText) mRootView.findViewById(R.id.et_phone);
		// The stored user name may not be a phone number; the check in getVerifyCode then stops
		// the request.
		String userName = GlobalInfo.getSharePreference(getActivity(), "userName");
		mPhoneEdit.setText(userName);

		mRootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getVerifyCode();
			}
		});
		mRootView.findViewById(R.id.layout_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
			}
		});
	}

	private void getVerifyCode() {
		String phoneNumber = mPhoneEdit.getText().toString().trim();
		// An invalid number only shows a toast; no loading dialog or request is started.
		if (!RegisterFragment.isAvailablePhoneNumber(getActivity(), phoneNumber)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_input_phone));
			return;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("mobile", phoneNumber);
		} catch (Exception e) {
		}
		InformationBox.getInstance().showLoadingDialog(getActivity());
		// The area code is null, so the next step receives only "phone".
		PostRequestHelper.postJsonInfo(Method.POST, "retakePwd/mobile/verifyCode",
				new DialogRegisterFragment.NextStepListener(this, new DialogForgetPasswordConfirmFragment(), phoneNumber, null) {
					// Overridden because this step shows the loading dialog rather than the
					// loading button that the default clears.
					@Override
					protected void dismissLoading() {
						InformationBox.getInstance().dismissLoadingDialog();
					}
				}, object, new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()));
	}
}
