/*
 * Shows the phone number kept in LoginBindMobileDataCache, lets the user have the code sent again,
 * and on commit posts the cached third-party account fields plus mobile, areaCode and checkCode to
 * "thirdPartyLogin/bindMobile". A successful response gives a userId that is passed to
 * LoginFragment.onLoginSuccess. Then the info screen opens in a new activity, and both the
 * phone-step activity and this one are finished. The cache singleton is the shared state between
 * the two steps: mobile, area code, account JSON and the phone-step fragment.
 */
package com.tordevan;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.CheckedCodeHandler;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Second step of binding a phone to a third-party login: the code sent to the phone. The bind
 * request logs the user in; LoginBindInfoFragment then shows the bound account.
 */
public class LoginBindValidateFragment extends BaseFragment {

	/**
	 * Resend control, handed both to sendBindCode and to the countdown so they act on the same
	 * view.
	 */
	private TextView mGetCheckedCodeText;
	private EditText mCheckedCodeEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_loginbind_validate, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		LoginBindMobileDataCache cache = LoginBindMobileDataCache.getInstance();
		TextView phoneText = (TextView) v.findViewById(R.id.tv_mobilephone);
		// Area code and number are joined as shown, e.g. area "86" and mobile "123456" give "+86
		// 123456".
		phoneText.setText("+" + cache.getAreaCode() + " " + cache.getMobile());
		mCheckedCodeEdit = (EditText) v.findViewById(R.id.et_checkedCode);
		mGetCheckedCodeText = (TextView) v.findViewById(R.id.tv_getCheckedCode);
		mGetCheckedCodeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginBindMobileFragment.sendBindCode(LoginBindValidateFragment.this, mGetCheckedCodeText);
			}
		});
		v.findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commit();
			}
		});

		// The previous step has just had the code sent.
		CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
		codeHandler.startCountdown(mGetCheckedCodeText, true);
		return v;
	}

	private void commit() {
		String checkCode = mCheckedCodeEdit.getText().toString().trim();
		// The input is trimmed first, so a code of only spaces counts as empty and no request is
		// sent.
		if (checkCode.length() == 0) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.register_register_prompt_no_checked_code));
			return;
		}
		LoginBindMobileDataCache cache = LoginBindMobileDataCache.getInstance();
		// The third-party account fields as sent to thirdPartyLogin/v2, with the phone and code.
		JSONObject object = new JSONObject();
		// A failure while building the JSON is only printed; the request still goes out with
		// whatever fields were put before it.
		try {
			JSONObject account = cache.getJSONObject();
			if (account != null) {
				// Every account key is copied into a new object, so the puts below do not change
				// the cached JSON.
				Iterator<String> keys = account.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					object.put(key, account.get(key));
				}
			}
			// Put after the copy, so these three replace any account field with the same name.
			object.put("mobile", cache.getMobile());
			object.put("areaCode", cache.getAreaCode());
			object.put("checkCode", checkCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is dismissed in BindResponseListener when a response arrives.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(Method.POST, "thirdPartyLogin/bindMobile", new BindResponseListener(), object,
				new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()));
	}

	private class BindResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// Dismissed before the activity check so the dialog does not stay up for a detached
			// fragment.
			InformationBox.getInstance().dismissLoadingDialog();
			FragmentActivity activity = getActivity();
			// Once the fragment is detached getActivity is null, and nothing further runs,
			// including the login.
			if (activity == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A non-zero parse result means the server refused; its message is shown and the user
			// stays here to try again.
			if (baseParser.parse(response) != 0) {
				InformationBox.getInstance().Toast(activity, baseParser.getMessage());
				return;
			}
			// optInt gives 0 when userId is missing, so the login is then made with "0".
			String userId = String.valueOf(baseParser.getJsonData().optInt("userId"));
			LoginFragment.onLoginSuccess(userId);
			BaseFragment.sendUpdateUIReceiver(activity);

			FragmentSwitcher.getInstance().pushFragmentInNewActivity(activity, new LoginBindInfoFragment());
			// The phone step is done as well.
			BaseFragment mobileFragment = LoginBindMobileDataCache.getInstance().getFragment();
			// The phone-step fragment may be null or already detached; both are checked before its
			// activity is finished.
			if (mobileFragment != null && mobileFragment.getActivity() != null) {
				mobileFragment.getActivity().finish();
			}
			// Finished after the new activity is pushed, so Back does not return to the code
			// screen.
			activity.finish();
		}
	}
}
