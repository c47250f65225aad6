/*
 * Completes a phone registration with the code sent in the previous step and a password. onCreate
 * reads "phone" and "areaCode" from the arguments. initUI, which runs on each resume, binds the
 * views and listeners and starts the resend countdown only the first time. Resending posts
 * "checkcode", and GetCodeRequestListener restarts the countdown only on success. Submitting
 * checks the code and then the password before posting "register". RegisterResponseListener closes
 * the dialog only when RegisterFragment.onRegisterResponse reports success.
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
import com.tordevan.base.ActivityManager;
import com.tordevan.base.CheckedCodeHandler;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.RegisterInterfaceFragment;

import org.json.JSONObject;

/**
 * Second step of registering in the login dialog: the code sent to "phone" and a password. After
 * registering, the user is logged in and the dialog closes. DialogForgetPasswordConfirmFragment
 * reuses this form for a new password.
 */
public class DialogRegisterConfirmFragment extends RegisterInterfaceFragment {

	/**
	 * Start empty, but onCreate overwrites them with Bundle.getString, which gives null for a
	 * missing key; the forgot-password flow passes no "areaCode", so areaCode is null there.
	 */
	protected String phoneNumber = "";
	protected String areaCode = "";

	protected TextView tvGetCode;
	protected TextView tvComplete;
	protected EditText etCode;
	protected EditText tvPassword;

	/**
	 * Kept on the fragment instance, so returning to this step from the back stack does not
	 * restart the first countdown.
	 */
	private boolean mIsCountdownStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			phoneNumber = bundle.getString("phone");
			areaCode = bundle.getString("areaCode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dialog_register_confirm, container, false);
		setRootView(root);
		return root;
	}

	/**
	 * Runs on each resume (RegisterInterfaceFragment), after the subclass has set the root view.
	 */
	@Override
	protected void initUI() {
		super.initUI();
		FooterBar.hideFooterBar(getActivity());

		TextView phoneText = (TextView) mRootView.findViewById(R.id.tv_phone);
		// Shows the number as passed in, without the area code.
		phoneText.setText(phoneNumber);
		etCode = (EditText) mRootView.findViewById(R.id.et_input_code);
		tvPassword = (EditText) mRootView.findViewById(R.id.et_input_password);
		tvGetCode = (TextView) mRootView.findViewById(R.id.btn_get_code);
		tvComplete = (TextView) mRootView.findViewById(R.id.btn_commit_register);

		// Runs again on each resume; setOnClickListener replaces the earlier listener, so clicks
		// are not handled twice.
		initListener();

		// The previous step has just had the code sent.
		if (!mIsCountdownStarted) {
			mIsCountdownStarted = true;
			CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
			codeHandler.startCountdown(tvGetCode);
		}
	}

	protected void initListener() {
		tvGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the field; the method's parameter of the same name shadows it inside
				// getRegisterCode.
				getRegisterCode(phoneNumber);
			}
		});

		tvComplete.setOnClickListener(new CommitRegisterOnClickListener());

		mRootView.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back to the previous step, which showNextStep placed on the back stack.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		mRootView.findViewById(R.id.layout_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
			}
		});
	}

	/** Sends the register code to the phone again. */
	public int getRegisterCode(String phoneNumber) {
		InformationBox.getInstance().showLoadingDialog(getActivity());
		// The area code comes from the field, while the phone comes from the argument.
		PostRequestHelper.postJsonInfo(Method.POST, "checkcode", new GetCodeRequestListener(),
				RegisterFragment.codeParams(phoneNumber, areaCode),
				new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()), mDialogLoadingDataView);
		return 0;
	}

	protected boolean isAvailablePassword(String password) {
		if (!RegisterFragment.isAvailablePassword(password)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_password_incorrect));
			return false;
		}
		return true;
	}

	protected boolean isAvailableCheckedCode(String checkedCode) {
		// Trimming rejects a code that is only whitespace; getText().toString() never gives null
		// here.
		if (checkedCode.trim().length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_no_checked_code));
			return false;
		}
		return true;
	}

	/** Reply to a code request: the server message, and the countdown on success. */
	public class GetCodeRequestListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();
			// The dialog is dismissed before the detach check, so it does not stay on screen if
			// the fragment has gone.
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);
			// The server message is shown on both success and failure.
			InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
			// Only a result of 0 starts a new countdown; on failure the button stays as it was.
			if (ret == 0) {
				CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
				codeHandler.startCountdown(tvGetCode);
			}
		}
	}

	private class CommitRegisterOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The code is checked before the password, and the first failed check shows its toast
			// and stops the submit.
			String checkNum = etCode.getText().toString();
			if (!isAvailableCheckedCode(checkNum))
				return;
			String password = tvPassword.getText().toString();
			if (!isAvailablePassword(password))
				return;

			// The code is sent trimmed, but the password is sent exactly as typed.
			PostRequestHelper.postJsonInfo(Method.POST, "register", new RegisterResponseListener(password),
					RegisterFragment.registerParams(phoneNumber, password, checkNum.trim(), areaCode),
					new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()), false, mDialogLoadingDataView);
		}
	}

	private class RegisterResponseListener implements Response.Listener<JSONObject> {
		/**
		 * Kept so that RegisterFragment.onRegisterResponse can use the same password once
		 * registration succeeds.
		 */
		private String mPassword;

		RegisterResponseListener(String password) {
			mPassword = password;
		}

		@Override
		public void onResponse(JSONObject response) {
			if (getActivity() == null) {
				return;
			}
			// The dialog closes only when the helper returns true; otherwise the form stays open
			// for another try.
			if (RegisterFragment.onRegisterResponse(getActivity(), response, phoneNumber, mPassword)) {
				ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
			}
		}
	}
}
