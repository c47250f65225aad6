package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * Product comment screen opened from an order of the orders list; it shows its title and the back
 * control.
 */
public class ProductCommentFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_product_comment, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		return v;
	}
}
