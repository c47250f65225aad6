/*
 * Binds a phone number or an email address to the account in two steps: request a verification
 * code, then submit it. The "type" argument picks the mode; mobile mode shows a country picker,
 * and the first country loaded is preselected, which sets areaCode. Requesting a code checks the
 * input, stores the number in mPhoneOrEmailNumber and sets isRequestCode. Confirm needs that flag
 * and a non-empty code, posts to a bind endpoint, and on success restarts ModuleActivity with
 * AccountSecurityFragment queued on FragmentSwitcher.
 */
package com.tordevan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ModuleActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * 账号认证：绑定手机或邮箱
 * 
 * 
 */
public class AccountAuthenticateFragment extends BaseFragment {
	/** 手机 */
	public static final int TYPE_MOBILE = 1;
	/** 邮件 */
	public static final int TYPE_EMAIL = 2;

	private TextView countryCodeText;
	private EditText phoneEdit;
	private TextView getCheckedCodeText;
	private EditText checkedCodeEdit;
	private Button confirmBtn;

	/**
	 * Holds TYPE_MOBILE or TYPE_EMAIL; every mode-dependent branch below compares against these
	 * two constants.
	 */
	private int mType;
	/**
	 * Set when a code request is sent and never cleared here, so confirm is unlocked even if that
	 * request later fails.
	 */
	private boolean isRequestCode = false;
	/**
	 * Captured when the code is requested; the bind request sends this value, not the current edit
	 * text, so edits made after requesting are not submitted.
	 */
	private String mPhoneOrEmailNumber;

	private SelectCountry selectCountry;
	private TextView selectCountryText;
	private View layoutSelectCountry;
	/**
	 * Stays null until the country list loads with at least one entry or the user picks a country.
	 */
	private String areaCode;
	private SelectCountry.RegisterCountryModel currSelectCountry = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInt returns 0 when the key is missing, and 0 matches neither type constant.
		mType = this.getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_account_authenticate,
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

		layoutSelectCountry = (LinearLayout) mRootView
				.findViewById(R.id.layout_selectCountry);
		selectCountryText = (TextView) this.mRootView
				.findViewById(R.id.tv_selectCountry);
		countryCodeText = (TextView) mRootView
				.findViewById(R.id.tv_country_code);
		phoneEdit = (EditText) mRootView.findViewById(R.id.et_phone);
		getCheckedCodeText = (TextView) mRootView
				.findViewById(R.id.tv_getCheckedCode);
		layoutSelectCountry
				.setOnClickListener(new SelectCountryOnClickListener());
		getCheckedCodeText
				.setOnClickListener(new GetCheckedCodeOnClickListener());

		checkedCodeEdit = (EditText) mRootView
				.findViewById(R.id.et_checkedCode);
		confirmBtn = (Button) mRootView.findViewById(R.id.btn_confirm);

		View showCountryView = this.mRootView
				.findViewById(R.id.layout_showCountry);
		// The completion listener is attached before requestData so the first load can preselect a
		// country.
		selectCountry = new SelectCountry(getActivity(),
				"register/countries", showCountryView,
				new SelectCountryItemOnClickListener());
		selectCountry.setMdataLoadComplete(new LoadCountryDataListener());
		selectCountry.requestData();

		confirmBtn.setOnClickListener(new CommitClickListener());

		// Email mode only hides the country views; the country list is still requested above.
		if (mType == TYPE_EMAIL) {
			layoutSelectCountry.setVisibility(View.GONE);
			countryCodeText.setVisibility(View.GONE);
			phoneEdit
					.setHint(getString(R.string.register_user_name_email));
		} else {
			// Any type other than email, including an unknown one, gets the phone-number hint.
			phoneEdit
					.setHint(getString(R.string.register_user_name));
		}

	}

	/**
	 * Sets both the stored area code and the two labels, e.g. areaCode "86" shows "+86" beside
	 * "name(enName)".
	 */
	public void updateCountry(SelectCountry.RegisterCountryModel model) {
		currSelectCountry = model;
		this.areaCode = currSelectCountry.areaCode;
		selectCountryText.setText(model.name + "(" + model.enName + ")");
		countryCodeText.setText("+" + model.areaCode);
	}

	private class LoadCountryDataListener implements
			SelectCountry.OnCountryDataLoadComplete {

		@Override
		public void onComplete(List<SelectCountry.RegisterCountryModel> datas) {
			// A null or empty list leaves no country selected and areaCode null.
			if (datas != null && datas.size() > 0) {
				updateCountry(datas.get(0));
			}
		}
	}

	private class SelectCountryOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			selectCountry.show();
		}

	}

	private class SelectCountryItemOnClickListener implements
			SelectCountry.OnSelectCountryItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				Object item) {
			SelectCountry.RegisterCountryModel model = (SelectCountry.RegisterCountryModel) item;
			updateCountry(model);
			// Hides the country list once a choice is made; SelectCountry.show brings it back.
			mRootView.findViewById(R.id.layout_showCountry).setVisibility(
					View.GONE);
		}
	}

	private class GetCheckedCodeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String phoneNumber = phoneEdit.getText().toString();
			// On invalid input a message box titled with the app name is shown and no request is
			// sent.
			if (isAvailableNumber(phoneNumber)) {
				mPhoneOrEmailNumber = phoneNumber;
				getRegisterCode(phoneNumber);
			}
		}

	}

	/**
	 * Validation is delegated to RegisterFragment's static checks for the current mode.
	 */
	private boolean isAvailableNumber(String phoneNumber) {
		if (mType == TYPE_EMAIL) {
			if (!RegisterFragment.isAvailableEmail(getActivity(),
					phoneNumber)) {
				String text = getActivity().getString(
						R.string.register_register_prompt_input_email);
				InformationBox.getInstance().showBox(getActivity(), text,
						GlobalInfo.getInstance().getAppName());
				return false;
			}
		} else if (mType == TYPE_MOBILE) {
			if (!RegisterFragment.isAvailablePhoneNumber(getActivity(),
					phoneNumber)) {
				String text = getActivity().getString(
						R.string.register_register_prompt_input_phone);
				InformationBox.getInstance().showBox(getActivity(), text,
						GlobalInfo.getInstance().getAppName());
				return false;
			}
		}
		// Reached on valid input, or when the type is neither constant, which skips validation.
		return true;
	}

	/**
	 * Email mode sends a GET with the address in the query string. Mobile mode POSTs to the
	 * captcha endpoint with areaCode and mobile both in the query and in a JSON body. Always
	 * returns 0.
	 */
	public int getRegisterCode(String phoneNumber) {
		isRequestCode = true;
		int method = Request.Method.POST;
		String getCodeUrl = "";
		if (TYPE_EMAIL == mType) {
			method = Request.Method.GET;
			getCodeUrl = "/my/account/bindEmail?email=" + phoneNumber;
		} else if (TYPE_MOBILE == mType) {
			method = Request.Method.POST;
			getCodeUrl = "captcha/auth/sendMobileVerifyCaptcha"
					+ "?areaCode=" + this.areaCode + "&mobile=" + phoneNumber;
		}

		getCodeUrl = getCodeUrl.trim();
		// Stays null in email mode, so the GET carries no body.
		JSONObject jsonobj = null;
		try {
			if (TYPE_MOBILE == mType) {
				jsonobj = new JSONObject();
				jsonobj.put("mobile", phoneNumber);
				jsonobj.put("areaCode", areaCode);
			}
		} catch (Exception e) {
		}
		// Response handling is shared with RegisterFragment's listeners, which get this fragment
		// and the get-code text view; the progress dialog opens right after sending.
		PostRequestHelper.postJsonInfo(
				method,
				getCodeUrl,
				new RegisterFragment.PostCheckedCodeRequestListener(
						this, getCheckedCodeText), jsonobj,
				new RegisterFragment.PostCheckedCodeRequestErrorListener(
						getActivity()));
		RegisterFragment.ProgressDialog
				.showProgressDialog(getActivity());
		return 0;
	}

	private class CommitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Checks run in order: a code must have been requested, then the typed code must be
			// non-empty.
			if (!isRequestCode) {
				InformationBox.getInstance().Toast(
						getActivity(),
						getString(R.string.tip_to_request_code));
				return;
			}
			final String checkCodeString = checkedCodeEdit.getText().toString();
			if (TextUtils.isEmpty(checkCodeString)) {
				InformationBox.getInstance().Toast(
						getActivity(),
						getString(R.string.get_password_back_input_check_code));
				return;
			}
			try {
				InformationBox.getInstance().showLoadingDialog(getActivity());
				JSONObject jsonObject = new JSONObject();
				String url = "";
				if (mType == TYPE_MOBILE) {
					// The bind body names the area code "countryCode", whereas the code request
					// used "areaCode".
					url = "my/account/bindMobile";
					jsonObject.put("mobile", mPhoneOrEmailNumber);
					jsonObject.put("countryCode", areaCode);
				} else if (mType == TYPE_EMAIL) {
					// Same path as the email code request, but sent here as a POST with the
					// captcha.
					url = "/my/account/bindEmail";
					jsonObject.put("email", mPhoneOrEmailNumber);

				}
				jsonObject.put("captcha", checkCodeString);
				PostRequestHelper.postJsonInfo(Request.Method.POST, url,
						new BindMobileResponseListener(), jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class BindMobileResponseListener implements
			Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			InformationBox.getInstance().dismissLoadingDialog();

			BaseCommDataParser dataParser = new  BaseCommDataParser();
			// A non-zero parse result means the server rejected the bind; its message is toasted
			// and the user stays on this screen.
			if (dataParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(),
						dataParser.getMessage());
			} else {
				Intent intent = new Intent(getActivity(), ModuleActivity.class);
				// The next fragment is queued on the FragmentSwitcher singleton before
				// ModuleActivity starts, and CLEAR_TOP removes activities above an existing
				// ModuleActivity.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BaseFragment nextFrag = new AccountSecurityFragment();
				FragmentSwitcher.getInstance().setNextFragment(nextFrag);
				startActivity(intent);
			}
		}
	}

}
