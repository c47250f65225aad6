/*
 * Builds the about screen: it inflates the layout, hides the app's footer bar and fills the
 * version line by putting the installed version name from GlobalInfo into the about_version format
 * string.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;

/**
 * About the app (settings, version entry): the app name and the installed version.
 */
public class AboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		TextView versionText = (TextView) v.findViewById(R.id.tv_current_version);
		// about_version must hold one format slot for the version name.
		versionText.setText(String.format(getString(R.string.about_version), GlobalInfo.getInstance().getVersionName(getActivity())));
		return v;
	}
}
