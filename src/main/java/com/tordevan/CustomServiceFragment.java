package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * Customer service (balance security, home navigation, order filling's password help): title and back.
 */
public class CustomServiceFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_custom_service, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		return v;
	}
}
