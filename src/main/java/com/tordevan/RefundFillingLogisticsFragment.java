/*
 * Inflates the return-logistics layout, registers it as the root view and hides the footer bar; no
 * data is loaded here and no input is read or sent.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * Filling in the return parcel's logistics: title and back.
 */
public class RefundFillingLogisticsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_refund_filling_logistics, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		return v;
	}
}
