package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * "Gift for new users" page: its title and the back control.
 */
public class GiftForNewFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gift_for_new, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		return v;
	}
}
