package com.tordevan;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;

import java.util.List;

import org.json.JSONObject;

/**
 * A third-party login whose account has no phone yet (thirdPartyLogin/v2, isPhoneBound false):
 * shows the account from LoginBindMobileDataCache and asks for a phone, to which a code is sent;
 * LoginBindValidateFragment then binds it.
 */
public class LoginBindMobileFragment extends BaseFragment {

	/** Set when the login came from the login dialog, which is closed too at the end. */
	public static boolean isShortcurLogin = false;

	private EditText mPhoneEdit;
	private TextView mSelectCountryText;
	private TextView mCountryCodeText;
	private SelectCountry mSelectCountry = null;
	private SelectCountry.RegisterCountryModel mCurrSelectCountry = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_loginbind_moblie, container, false);
		setRootView(v);
		LoginBindMobileDataCache.getInstance().initWithFragment(this);
		initUI();
		return v;
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		LoginBindMobileDataCache cache = LoginBindMobileDataCache.getInstance();

		ImageView headImage = (ImageView) mRootView.findViewById(R.id.image_head);
		int size = GlobalInfo.getInstance().dip2px(60);
		ImageLoaderUtils.loadImage(cache.getHeadUrl(), headImage, new Point(size, size),
				ImageLoaderUtils.initRoundOptions(R.drawable.pc_default_avatar));
		TextView nameText = (TextView) mRootView.findViewById(R.id.loginbind_name);
		nameText.setText(cache.getNickName());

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
		LoginBindMobileDataCache.getInstance().setMobile(phoneNumber, mCurrSelectCountry.areaCode);
		sendBindCode(this, null);
	}

	/**
	 * Sends the bind code to the phone held in LoginBindMobileDataCache. Without a countdown text
	 * (first step) the validate screen opens on success; with one, the countdown restarts.
	 */
	static void sendBindCode(BaseFragment fragment, TextView countdownText) {
		LoginBindMobileDataCache cache = LoginBindMobileDataCache.getInstance();
		JSONObject object = new JSONObject();
		try {
			object.put("mobile", cache.getMobile());
			object.put("areaCode", cache.getAreaCode());
		} catch (Exception e) {
		}
		Response.Listener<JSONObject> listener;
		if (countdownText == null) {
			listener = new BindCodeResponseListener(fragment);
		} else {
			listener = new RegisterFragment.PostCheckedCodeRequestListener(fragment, countdownText);
		}
		RegisterFragment.ProgressDialog.showProgressDialog(fragment.getActivity());
		PostRequestHelper.postJsonInfo(Method.POST, "thirdPartyLogin/bindMobile/checkcode", listener, object,
				new RegisterFragment.PostCheckedCodeRequestErrorListener(fragment.getActivity()));
	}

	private static class BindCodeResponseListener implements Response.Listener<JSONObject> {
		private BaseFragment mFragment;

		BindCodeResponseListener(BaseFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void onResponse(JSONObject response) {
			RegisterFragment.ProgressDialog.dismissProgressDialog();
			if (mFragment.getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);
			InformationBox.getInstance().Toast(mFragment.getActivity(), baseParser.getMessage());
			if (ret == 0) {
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(mFragment.getActivity(), new LoginBindValidateFragment());
			}
		}
	}
}
