/*
 * Inflates the refund-completed layout, registers it as this fragment's root view and hides the
 * footer bar; it fetches no data and sets no listeners.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * Refund completed: title and back.
 */
public class RefundCompletionFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_refund_completion, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		return v;
	}
}
