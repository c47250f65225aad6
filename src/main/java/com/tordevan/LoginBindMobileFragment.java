/*
 * First bind-phone screen of a third-party login. It shows the account from
 * LoginBindMobileDataCache, checks the phone through DialogRegisterFragment.PhoneCountryForm,
 * stores it in the cache and posts thirdPartyLogin/bindMobile/checkcode. sendBindCode is shared:
 * with no countdown text, BindCodeResponseListener opens LoginBindValidateFragment on success,
 * while a caller that passes its countdown text gets RegisterFragment's code listener instead.
 * LoginBindInfoFragment reads and resets the static isShortcurLogin flag.
 */
package com.tordevan;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONObject;

/**
 * A third-party login whose account has no phone yet (thirdPartyLogin/v2, isPhoneBound false):
 * shows the account from LoginBindMobileDataCache and asks for a phone, to which a code is sent;
 * LoginBindValidateFragment then binds it.
 */
public class LoginBindMobileFragment extends BaseFragment {

	/** Set when the login came from the login dialog, which is closed too at the end. */
	public static boolean isShortcurLogin = false;

	private DialogRegisterFragment.PhoneCountryForm mPhoneForm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_loginbind_moblie, container, false);
		setRootView(v);
		// Binds the cache to this fragment; the cache has no updaters, so nothing is loaded.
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

		// The form works inside this root view, reading the phone field and the country choice
		// from it.
		mPhoneForm = new DialogRegisterFragment.PhoneCountryForm(getActivity(), mRootView);

		mRootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});
	}

	private void goNext() {
		String phoneNumber = mPhoneForm.getCheckedPhone();
		// A null result means the form rejected the number, so no request is sent.
		if (phoneNumber == null) {
			return;
		}
		// Stored before sending, because sendBindCode reads the phone from the cache rather than
		// from a parameter.
		LoginBindMobileDataCache.getInstance().setMobile(phoneNumber, mPhoneForm.getAreaCode());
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
		// A null countdown text is the first-step case; a resend passes its countdown text so that
		// countdown restarts.
		if (countdownText == null) {
			listener = new BindCodeResponseListener(fragment);
		} else {
			listener = new RegisterFragment.PostCheckedCodeRequestListener(fragment, countdownText);
		}
		// BindCodeResponseListener dismisses this dialog as soon as a reply arrives.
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
			// Dismissed before the activity check, so the dialog closes even when the screen is
			// gone.
			RegisterFragment.ProgressDialog.dismissProgressDialog();
			if (mFragment.getActivity() == null) {
				return;
			}
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);
			// The server's message is toasted on both success and failure.
			InformationBox.getInstance().Toast(mFragment.getActivity(), baseParser.getMessage());
			if (ret == 0) {
				// Only a parse result of 0 moves on; the validate screen opens in a new activity.
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(mFragment.getActivity(), new LoginBindValidateFragment());
			}
		}
	}
}
