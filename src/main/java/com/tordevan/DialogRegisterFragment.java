package com.tordevan;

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

	private EditText mPhoneEdit;
	private TextView mSelectCountryText;
	private TextView mCountryCodeText;
	private SelectCountry mSelectCountry = null;
	private SelectCountry.RegisterCountryModel mCurrSelectCountry = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dialog_register, container, false);
		setRootView(root);
		setupViews();
		return root;
	}

	private void setupViews() {
		FooterBar.hideFooterBar(getActivity());

		mPhoneEdit = (EditText) mRootView.findViewById(R.id.et_phone);
		mSelectCountryText = (TextView) mRootView.findViewById(R.id.tv_selectCountry);
		mCountryCodeText = (TextView) mRootView.findViewById(R.id.tv_country_code);

		mRootView.findViewById(R.id.layout_selectCountry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectCountry.show();
			}
		});
		View showCountryView = mRootView.findViewById(R.id.layout_showCountry);
		mSelectCountry = new SelectCountry(getActivity(), "register/countries", showCountryView,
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

	private void updateCountry(SelectCountry.RegisterCountryModel model) {
		mCurrSelectCountry = model;
		mSelectCountryText.setText(model.name);
		mCountryCodeText.setText("+" + model.areaCode);
	}

	private void goNext() {
		String phoneNumber = mPhoneEdit.getText().toString().trim();
		if (!RegisterFragment.isAvailablePhoneNumber(getActivity(), phoneNumber)) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_input_phone));
			return;
		}
		if (mCurrSelectCountry == null) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_select_country));
			return;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("username", phoneNumber);
			object.put("areaCode", mCurrSelectCountry.areaCode);
		} catch (Exception e) {
		}
		showLoadingButton();
		PostRequestHelper.postJsonInfo(Method.POST, "checkcode",
				new CheckCodeResponseListener(phoneNumber, mCurrSelectCountry.areaCode), object,
				new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()));
	}

	private class CheckCodeResponseListener implements Response.Listener<JSONObject> {
		private String mPhone;
		private String mAreaCode;

		CheckCodeResponseListener(String phone, String areaCode) {
			mPhone = phone;
			mAreaCode = areaCode;
		}

		@Override
		public void onResponse(JSONObject response) {
			dismissLoadingButton();
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// An error (8010: the phone is registered already) shows the server message.
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
				return;
			}
			InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
			DialogRegisterConfirmFragment fragment = new DialogRegisterConfirmFragment();
			Bundle bundle = new Bundle();
			bundle.putString("phone", mPhone);
			bundle.putString("areaCode", mAreaCode);
			fragment.setArguments(bundle);
			showNextStep(DialogRegisterFragment.this, fragment);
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
