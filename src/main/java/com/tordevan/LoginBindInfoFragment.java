/*
 * Shows the third-party account and the phone just bound to it, all read from
 * LoginBindMobileDataCache, which the earlier bind screens filled. Done closes the screens of the
 * login flow: the login activity if it still exists, the login dialog when the flow started there,
 * and its own activity.
 */
package com.tordevan;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.ActivityManager;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;

/**
 * Last step of a third-party login with a new phone: the account now bound to it. Done closes
 * the login screens.
 */
public class LoginBindInfoFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_loginbind_info, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		LoginBindMobileDataCache cache = LoginBindMobileDataCache.getInstance();
		ImageView headImage = (ImageView) v.findViewById(R.id.image_head);
		// 60 dp is converted to pixels so the round avatar is decoded at the size shown.
		int size = GlobalInfo.getInstance().dip2px(60);
		ImageLoaderUtils.loadImage(cache.getHeadUrl(), headImage, new Point(size, size),
				ImageLoaderUtils.initRoundOptions(R.drawable.pc_default_avatar));
		((TextView) v.findViewById(R.id.loginbind_name)).setText(cache.getNickName());
		((TextView) v.findViewById(R.id.tv_mobilephone)).setText("+" + cache.getAreaCode() + " " + cache.getMobile());

		v.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Fragment loginFragment = LoginFragment.getFragment();
				// The login fragment or its activity may already be gone, so both are checked
				// before finishing.
				if (loginFragment != null && loginFragment.getActivity() != null) {
					loginFragment.getActivity().finish();
				}
				// The flag is reset here so that a later login not started from the dialog does
				// not close it.
				if (LoginBindMobileFragment.isShortcurLogin) {
					LoginBindMobileFragment.isShortcurLogin = false;
					ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
				}
				getActivity().finish();
			}
		});
		return v;
	}
}
