/*
 * Lets the user rewrite a post's text on its own screen. The text from the "content" argument is
 * put in the editor, and tapping commit hands the current text to the listener, if one is set,
 * then closes the activity.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordevan.base.ui.BaseFragment;

/**
 * Edits the text of a post being written (ReleasePostFragment's), given as argument "content";
 * the edited text goes to the OnCommentEditedListener.
 */
public class ReleasePostEditCommentFragment extends BaseFragment {
	public interface OnCommentEditedListener {
		void onCommentEdited(String content);
	}

	private OnCommentEditedListener mListener = null;

	/**
	 * Must be set before commit is tapped; without a listener the edited text is dropped when the
	 * screen closes.
	 */
	public void setOnCommentEditedListener(OnCommentEditedListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_release_post_edit_comment, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		final EditText edit = (EditText) view.findViewById(R.id.et_comment);
		// Without arguments the editor starts empty.
		if (getArguments() != null) {
			edit.setText(getArguments().getString("content"));
		}
		view.findViewById(R.id.tv_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onCommentEdited(edit.getText().toString());
				}
				getActivity().finish();
			}
		});
		return view;
	}
}
