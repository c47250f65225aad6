package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request.Method;
import com.tordevan.base.ActivityManager;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.PostRequestHelper;

/**
 * First step of the SMS-code login in the login dialog: country and phone, as in
 * DynamicCodeLoginFragmentPre; once the code is sent, DialogDynamicCodeLoginFragment takes over
 * in the same dialog with "phone" and "areaCode".
 */
public class DialogDynamicCodeLoginFragmentPre extends DynamicCodeLoginFragmentPre {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dialog_dynamic_login_per, container, false);
		setRootView(v);
		initUI();
		return v;
	}

	@Override
	protected void initUI() {
		super.initUI();
		mRootView.findViewById(R.id.layout_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
			}
		});
	}

	@Override
	public int getRegisterCode(String phoneNum, String countryCode) {
		Debuger.printfLog(">>> DialogDynamicCodeLoginFragmentPre.getRegisterCode");
		showLoadingButton();
		PostRequestHelper.postJsonInfo(Method.POST, "login/checkcode",
				new DialogRegisterFragment.NextStepListener(this, new DialogDynamicCodeLoginFragment(), phoneNum, countryCode),
				RegisterFragment.codeParams(phoneNum, countryCode), new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()), false, null);
		return 0;
	}
}
