package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.BaseFragment;

/** Debug menu page: opens the third-party video chooser (select mode) at the URL typed in. */
public class TestChooseVideoFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_test_choose_video, container, false);
		setRootView(view);
		final EditText urlEdit = (EditText) view.findViewById(R.id.et_video_url);
		view.findViewById(R.id.btn_choose_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.goToChooseVideoFragment(getActivity(), urlEdit.getText().toString().trim(), true);
			}
		});
		return view;
	}
}
