package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * "My profit" page, opened by links and pushes (JumpUtil, JPushUtils): its title and the back
 * control.
 */
public class MyProfitFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_profit, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		return v;
	}
}
