/*
 * Debug page that launches the video chooser with the trimmed URL from the text field, under
 * request code REQUEST_VIDEO. When that request comes back with RESULT_OK, it reads the
 * Serializable "video" extra and shows its title.
 */
package com.tordevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.BaseFragment;

/**
 * Debug menu page: opens the third-party video chooser (select mode) at the URL typed in and shows
 * the title of the video picked.
 */
public class TestChooseVideoFragment extends BaseFragment {
	private static final int REQUEST_VIDEO = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_test_choose_video, container, false);
		setRootView(view);
		final EditText urlEdit = (EditText) view.findViewById(R.id.et_video_url);
		view.findViewById(R.id.btn_choose_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is read when the button is clicked, so any edit made after the page
				// opened is the one used.
				UIHelper.goToChooseVideoFragment(TestChooseVideoFragment.this, urlEdit.getText().toString().trim(), REQUEST_VIDEO);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The root view check keeps the result from writing to a view that is gone. Other request
		// codes and cancelled results leave the shown title unchanged.
		if (requestCode == REQUEST_VIDEO && resultCode == Activity.RESULT_OK && mRootView != null) {
			ChooseVideoFragment.ThirdPartyVideo video = (ChooseVideoFragment.ThirdPartyVideo) data.getSerializableExtra("video");
			((TextView) mRootView.findViewById(R.id.tv_video_title)).setText(video == null ? "" : video.getTitle());
		}
	}
}
