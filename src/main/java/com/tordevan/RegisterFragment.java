package com.tordevan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.CheckedCodeHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.RegisterInterfaceFragment;

import org.json.JSONObject;

/**
 * Second step of registering by phone. LoginFragment has had the code sent ("checkcode") and
 * passes "phone" and "CountryCode"; here the user enters the code and a password, and after
 * registering is logged in with them.
 */
public class RegisterFragment extends RegisterInterfaceFragment implements RegisterInterfaceFragment.DoComplete {

	private String mPhoneNum = "";
	private String mCountryCode = "";
	private TextView mGetCheckedCodeText = null;
	private EditText mCheckedCodeEdit = null;
	private EditText mPasswordEdit = null;
	private EditText mConfirmPasswordEdit = null;
	private boolean mIsCountdownStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPhoneNum = bundle.getString("phone");
			mCountryCode = bundle.getString("CountryCode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register, container, false);
		setRootView(v);
		return v;
	}

	@Override
	protected void initUI() {
		super.initUI();
		FooterBar.hideFooterBar(getActivity());

		TextView phoneText = (TextView) mRootView.findViewById(R.id.tv_userName);
		phoneText.setText("+" + mCountryCode + " " + mPhoneNum);

		mGetCheckedCodeText = (TextView) mRootView.findViewById(R.id.tv_getCheckedCode);
		mGetCheckedCodeText.setOnClickListener(new GetCheckedCodeOnClickListener());
		mCheckedCodeEdit = (EditText) mRootView.findViewById(R.id.et_checkedCode);
		mPasswordEdit = (EditText) mRootView.findViewById(R.id.et_password);
		mConfirmPasswordEdit = (EditText) mRootView.findViewById(R.id.et_confirmPassword);
		mConfirmPasswordEdit.setOnEditorActionListener(new EditActionEnterListener(this));

		mRootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		// The code was sent by the previous step, so the resend countdown starts once on entry.
		if (!mIsCountdownStarted) {
			mIsCountdownStarted = true;
			CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
			codeHandler.startCountdown(mGetCheckedCodeText, true);
		}
	}

	@Override
	public void doDone() {
		register();
	}

	@Override
	public void doNext() {
	}

	private void register() {
		String checkedCode = mCheckedCodeEdit.getText().toString().trim();
		String password = mPasswordEdit.getText().toString();
		String confirmPassword = mConfirmPasswordEdit.getText().toString();
		if (checkedCode.length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_no_checked_code));
			return;
		}
		if (!isAvailablePassword(password)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_password_incorrect));
			return;
		}
		if (!password.equals(confirmPassword)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_password_unmatched));
			return;
		}

		showLoadingButton();
		PostRequestHelper.postJsonInfo(Method.POST, "register", new RegisterResponseListener(password),
				registerParams(mPhoneNum, password, checkedCode, mCountryCode),
				new PostCheckedCodeRequestErrorListener(getActivity()));
	}

	private class RegisterResponseListener implements Response.Listener<JSONObject> {
		private String mPassword;

		RegisterResponseListener(String password) {
			mPassword = password;
		}

		@Override
		public void onResponse(JSONObject response) {
			dismissLoadingButton();
			if (getActivity() == null) {
				return;
			}
			if (onRegisterResponse(getActivity(), response, mPhoneNum, mPassword)) {
				getActivity().finish();
			}
		}
	}

	/**
	 * The body of a request for a code to the phone ("checkcode", "login/checkcode"), here and in
	 * the login dialog's steps.
	 */
	static JSONObject codeParams(String phone, String areaCode) {
		JSONObject object = new JSONObject();
		try {
			object.put("username", phone);
			object.put("areaCode", areaCode);
		} catch (Exception e) {
		}
		return object;
	}

	/** The body of the "register" request (also DialogRegisterConfirmFragment's). */
	static JSONObject registerParams(String phone, String password, String checkCode, String areaCode) {
		JSONObject object = new JSONObject();
		try {
			object.put("username", phone);
			object.put("password", password);
			object.put("checkCode", checkCode);
			object.put("areaCode", areaCode);
		} catch (Exception e) {
		}
		return object;
	}

	/**
	 * Reply to "register" (also in the login dialog): the server message on failure; on success
	 * the register prompt and a login with the new account, which on success closes the login
	 * screen below too. Returns whether the account was created, for the caller to close its
	 * screen.
	 */
	static boolean onRegisterResponse(Activity activity, JSONObject response, String phone, String password) {
		BaseCommDataParser baseParser = new BaseCommDataParser();
		if (baseParser.parse(response) != 0) {
			InformationBox.getInstance().Toast(activity, baseParser.getMessage());
			return false;
		}
		InformationBox.getInstance().Toast(activity, activity.getString(R.string.register_register_success));
		LoginFragment.LoginStatusManager.getInstance().setAutoLoginStatus(LoginFragment.LoginStatusManager.LOGIN_MODE_BY_USER);
		LoginFragment.postLoginRequest(activity, phone, password);
		return true;
	}

	private class GetCheckedCodeOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ProgressDialog.showProgressDialog(getActivity());
			PostRequestHelper.postJsonInfo(Method.POST, "checkcode",
					new PostCheckedCodeRequestListener(RegisterFragment.this, mGetCheckedCodeText),
					codeParams(mPhoneNum, mCountryCode),
					new PostCheckedCodeRequestErrorListener(getActivity()));
		}
	}

	/** Password of 6 to 20 characters. */
	public static boolean isAvailablePassword(String password) {
		return password != null && password.length() >= 6 && password.length() <= 20;
	}

	/** Digits only, 6 to 15 of them (the country code is chosen apart). */
	public static boolean isAvailablePhoneNumber(Context context, String phoneNumber) {
		return phoneNumber != null && phoneNumber.matches("[0-9]{6,15}");
	}

	public static boolean isAvailableEmail(Context context, String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Reply to a request for a verification code: shows the server message and, on success,
	 * starts the resend countdown on the given text.
	 */
	public static class PostCheckedCodeRequestListener implements Response.Listener<JSONObject> {
		private BaseFragment mFragment = null;
		private TextView mTextView = null;

		public PostCheckedCodeRequestListener(BaseFragment fragment, TextView textView) {
			mFragment = fragment;
			mTextView = textView;
		}

		@Override
		public void onResponse(JSONObject response) {
			Debuger.printfLog(">>> RegisterFragment.PostCheckedCodeRequestListener");
			ProgressDialog.dismissProgressDialog();
			if (mFragment.getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(mFragment.getActivity(), baseParser.getMessage());
			} else {
				InformationBox.getInstance().Toast(mFragment.getActivity(), baseParser.getMessage());
				if (mTextView != null) {
					CheckedCodeHandler codeHandler = new CheckedCodeHandler(mFragment.getActivity());
					codeHandler.startCountdown(mTextView, true);
				}
			}
		}
	}

	/**
	 * Network error of the register, login and code requests: restores the loading buttons and
	 * the progress dialog before the usual error prompt.
	 */
	public static class PostCheckedCodeRequestErrorListener extends VolleyResponseErrorListener {
		public PostCheckedCodeRequestErrorListener(Context context) {
			super(context);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			ProgressDialog.dismissProgressDialog();
			dismissLoadingButton();
			dismissGetCodeLoadingButton();
			super.onErrorResponse(error);
		}
	}

	/**
	 * One shared, non-cancelable progress dialog for the code requests.
	 */
	public static class ProgressDialog {
		private static android.app.ProgressDialog mDialog = null;

		public static void showProgressDialog(Context context) {
			dismissProgressDialog();
			mDialog = new android.app.ProgressDialog(context);
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setTitle("");
			mDialog.setMessage(context.getString(R.string.loading_get_checked_code));
			mDialog.show();
		}

		public static void dismissProgressDialog() {
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mDialog = null;
			}
		}
	}
}
