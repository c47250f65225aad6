/*
 * Shows the account security page and sends each row to the screen that changes that setting. The
 * phone, email and balance-password status come from GET "my/account/security", requested on every
 * resume so that changes made on the pushed screens appear on return. The reply fills the two
 * status labels and mIsSetPayPassword, which onClick reads to choose between changing the balance
 * password and setting it for the first time.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;

import org.json.JSONObject;

/**
 * Account security (settings): binding of phone and email (AccountAuthenticateFragment), the
 * login password (ChangePasswordFragment), the balance password (AccountBalanceSecurityFragment,
 * or setting it first when there is none) and the third-party accounts (BindAccountFragment).
 */
public class AccountSecurityFragment extends BaseFragment implements View.OnClickListener {

	private TextView mMobileStatusText;
	private TextView mEmailStatusText;
	/**
	 * Stays false until a reply arrives, so a tap before then opens the flow for setting a new
	 * balance password.
	 */
	private boolean mIsSetPayPassword = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_security, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		mMobileStatusText = (TextView) v.findViewById(R.id.tv_bind_mobile_status);
		mEmailStatusText = (TextView) v.findViewById(R.id.tv_bind_email_status);
		v.findViewById(R.id.layout_bind_mobile).setOnClickListener(this);
		v.findViewById(R.id.layout_bind_email).setOnClickListener(this);
		v.findViewById(R.id.modify_password).setOnClickListener(this);
		v.findViewById(R.id.modify_balance_password).setOnClickListener(this);
		v.findViewById(R.id.bind_account).setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSecurityInfo();
	}

	private void loadSecurityInfo() {
		PostRequestHelper.postJsonInfo(Method.GET, "my/account/security", new SecurityInfoResponseListener(), null);
	}

	private class SecurityInfoResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// The reply can arrive after the fragment has left its activity, when getString and
			// the views can no longer be used.
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// Any nonzero parse result leaves the labels as they were, with no message shown.
			if (baseParser.parse(response) != 0) {
				return;
			}
			JSONObject data = baseParser.getJsonData();
			String mobile = data.optString("mobile");
			String email = data.optString("email");
			mIsSetPayPassword = data.optBoolean("isSetPayPassword");
			// optString returns "" for a missing key, so either a missing or an empty value shows
			// the unbound text.
			mMobileStatusText.setText(TextUtils.isEmpty(mobile) ? getString(R.string.account_unbind) : mobile);
			mEmailStatusText.setText(TextUtils.isEmpty(email) ? getString(R.string.account_unbind) : email);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.layout_bind_mobile) {
			openAuthenticate(AccountAuthenticateFragment.TYPE_MOBILE);
		} else if (id == R.id.layout_bind_email) {
			openAuthenticate(AccountAuthenticateFragment.TYPE_EMAIL);
		} else if (id == R.id.modify_password) {
			ChangePasswordFragment.setReturnFragment(null);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), new ChangePasswordFragment(),
					ChangePasswordActivity.class);
		} else if (id == R.id.modify_balance_password) {
			if (mIsSetPayPassword) {
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), new AccountBalanceSecurityFragment());
			} else {
				// These static settings go on the confirm step before the flow starts, because the
				// input fragment pushed here is created without arguments.
				BalancePasswordConfirmFragment.setIsReset(false);
				BalancePasswordConfirmFragment.setReturnFragment(this);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), new BalancePasswordInputFragment(),
						ChangePasswordActivity.class);
			}
		} else if (id == R.id.bind_account) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), new BindAccountFragment());
		}
	}

	/**
	 * Both bind rows share AccountAuthenticateFragment, and the "type" argument tells it whether
	 * to handle the phone or the email.
	 */
	private void openAuthenticate(int type) {
		BaseFragment fragment = new AccountAuthenticateFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
	}
}
