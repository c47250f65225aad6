package com.tordevan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.ActivityManager;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.RegisterInterfaceFragment;

import java.util.List;

import org.json.JSONObject;

/**
 * First step of registering in the login dialog (DialogLoginActivity): country and phone. When
 * the server has sent the code ("checkcode"), DialogRegisterConfirmFragment takes over in the same
 * dialog.
 */
public class DialogRegisterFragment extends RegisterInterfaceFragment {

	private PhoneCountryForm mPhoneForm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dialog_register, container, false);
		setRootView(root);
		setupViews();
		return root;
	}

	private void setupViews() {
		FooterBar.hideFooterBar(getActivity());

		mPhoneForm = new PhoneCountryForm(getActivity(), mRootView);

		mRootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});

		mRootView.findViewById(R.id.layout_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
			}
		});
	}

	private void goNext() {
		String phoneNumber = mPhoneForm.getCheckedPhone();
		if (phoneNumber == null) {
			return;
		}
		String areaCode = mPhoneForm.getAreaCode();
		showLoadingButton();
		// An error (8010: the phone is registered already) shows the server message.
		PostRequestHelper.postJsonInfo(Method.POST, "checkcode",
				new NextStepListener(this, new DialogRegisterConfirmFragment(), phoneNumber, areaCode),
				RegisterFragment.codeParams(phoneNumber, areaCode),
				new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()));
	}

	/**
	 * The phone and country of a step that sends a code: et_phone, tv_selectCountry and
	 * tv_country_code, and the country picker (layout_selectCountry opens layout_showCountry). The
	 * countries load at once and the first one is selected. LoginBindMobileFragment has the same
	 * form.
	 */
	static class PhoneCountryForm {
		private Activity mActivity;
		private EditText mPhoneEdit;
		private TextView mSelectCountryText;
		private TextView mCountryCodeText;
		private SelectCountry mSelectCountry = null;
		private SelectCountry.RegisterCountryModel mCurrSelectCountry = null;

		PhoneCountryForm(Activity activity, View root) {
			mActivity = activity;
			mPhoneEdit = (EditText) root.findViewById(R.id.et_phone);
			mSelectCountryText = (TextView) root.findViewById(R.id.tv_selectCountry);
			mCountryCodeText = (TextView) root.findViewById(R.id.tv_country_code);

			root.findViewById(R.id.layout_selectCountry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectCountry.show();
				}
			});
			View showCountryView = root.findViewById(R.id.layout_showCountry);
			mSelectCountry = new SelectCountry(activity, "register/countries", showCountryView,
					new SelectCountry.OnSelectCountryItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, Object object) {
							updateCountry((SelectCountry.RegisterCountryModel) object);
						}
					});
			mSelectCountry.setMdataLoadComplete(new SelectCountry.OnCountryDataLoadComplete() {
				@Override
				public void onComplete(List<SelectCountry.RegisterCountryModel> countries) {
					if (countries != null && countries.size() > 0) {
						updateCountry(countries.get(0));
					}
				}
			});
			mSelectCountry.requestData();
		}

		private void updateCountry(SelectCountry.RegisterCountryModel model) {
			mCurrSelectCountry = model;
			mSelectCountryText.setText(model.name);
			mCountryCodeText.setText("+" + model.areaCode);
		}

		/**
		 * The typed phone (trimmed); null, after a prompt, when it is not a phone number or no
		 * country is selected yet.
		 */
		String getCheckedPhone() {
			String phoneNumber = mPhoneEdit.getText().toString().trim();
			if (!RegisterFragment.isAvailablePhoneNumber(mActivity, phoneNumber)) {
				InformationBox.getInstance().Toast(mActivity, mActivity.getString(R.string.register_register_prompt_input_phone));
				return null;
			}
			if (mCurrSelectCountry == null) {
				InformationBox.getInstance().Toast(mActivity, mActivity.getString(R.string.register_register_prompt_select_country));
				return null;
			}
			return phoneNumber;
		}

		/** The selected country's area code (without "+"). */
		String getAreaCode() {
			return mCurrSelectCountry.areaCode;
		}
	}

	/**
	 * Reply to the code request of a dialog step: shows the server message and, once the code is
	 * sent, the next step in the same dialog with "phone" (and "areaCode" where there is one). It
	 * clears the loading button first; a step that shows the loading dialog instead overrides
	 * dismissLoading.
	 */
	static class NextStepListener implements Response.Listener<JSONObject> {
		private Fragment mCurrent;
		private Fragment mNext;
		private String mPhone;
		private String mAreaCode;

		NextStepListener(Fragment current, Fragment next, String phone, String areaCode) {
			mCurrent = current;
			mNext = next;
			mPhone = phone;
			mAreaCode = areaCode;
		}

		protected void dismissLoading() {
			dismissLoadingButton();
		}

		@Override
		public void onResponse(JSONObject response) {
			dismissLoading();
			if (mCurrent.getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);
			InformationBox.getInstance().Toast(mCurrent.getActivity(), baseParser.getMessage());
			if (ret == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("phone", mPhone);
				if (mAreaCode != null) {
					bundle.putString("areaCode", mAreaCode);
				}
				mNext.setArguments(bundle);
				showNextStep(mCurrent, mNext);
			}
		}
	}

	/**
	 * Replaces the current step by the next one in the same container, on the back stack, so that
	 * the next step's back control returns here.
	 */
	public static void showNextStep(Fragment current, Fragment next) {
		int containerId = ((View) current.getView().getParent()).getId();
		current.getFragmentManager().beginTransaction()
				.replace(containerId, next)
				.addToBackStack(null)
				.commit();
	}
}
