/*
 * Hosts MyFavouriteProductFragment as a child fragment inside layout_favourite_content.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

/**
 * "My favourites" from the personal center: title, back control and the favourite products list
 * below.
 */
public class MyFavouriteHomeFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_favourite_home, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		// When the child manager has restored the fragment after recreation, no second one is
		// added.
		if (getChildFragmentManager().findFragmentById(R.id.layout_favourite_content) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.layout_favourite_content, new MyFavouriteProductFragment())
					.commit();
		}
		return v;
	}
}
