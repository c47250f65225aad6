/*
 * Edits a post's vote on its own screen. setVote supplies an existing vote that prefills the
 * title, the multiple-choice box and one field per option; addOption appends a field, and
 * finishEdit collects the non-blank fields. The vote goes to the listener only when it has a title
 * and at least MIN_OPTION_COUNT options. Otherwise a prompt is shown and the screen stays open.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits the vote of a post: its title, two or more options and single or multiple choice. The
 * result, {title, multiple, options: [..]}, goes to the OnVoteEditedListener.
 */
public class ReleasePostEditVoteFragment extends BaseFragment {
	/**
	 * Both the number of option fields shown at the start and the fewest non-blank options a vote
	 * may have.
	 */
	private static final int MIN_OPTION_COUNT = 2;

	public interface OnVoteEditedListener {
		void onVoteEdited(JSONObject vote);
	}

	private JSONObject mVote = null;
	private OnVoteEditedListener mListener = null;
	private LinearLayout mOptionsLayout;

	public void setVote(JSONObject vote) {
		mVote = vote;
	}

	public void setOnVoteEditedListener(OnVoteEditedListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_release_post_edit_vote, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		mOptionsLayout = (LinearLayout) view.findViewById(R.id.layout_vote_options);
		JSONArray options = (mVote == null) ? null : mVote.optJSONArray("options");
		if (mVote != null) {
			((EditText) view.findViewById(R.id.et_vote_title)).setText(mVote.optString("title", ""));
			((CheckBox) view.findViewById(R.id.cb_vote_multiple)).setChecked(mVote.optBoolean("multiple", false));
		}
		// At least two fields are shown. A stored vote with three options gives three fields; one
		// with a single option gives two, the second left empty.
		int count = (options == null) ? MIN_OPTION_COUNT : Math.max(MIN_OPTION_COUNT, options.length());
		for (int i = 0; i < count; i++) {
			addOption(options == null ? "" : options.optString(i, ""));
		}
		view.findViewById(R.id.tv_add_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOption("");
			}
		});
		view.findViewById(R.id.tv_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishEdit();
			}
		});
		return view;
	}

	private void addOption(String text) {
		EditText edit = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.release_post_vote_item, mOptionsLayout, false);
		edit.setText(text);
		// The hint numbers each field by its position, so with two fields already added the new
		// one is hinted as option 3.
		edit.setHint(getString(R.string.release_post_vote_option_hint, mOptionsLayout.getChildCount() + 1));
		mOptionsLayout.addView(edit);
	}

	private void finishEdit() {
		String title = ((EditText) mRootView.findViewById(R.id.et_vote_title)).getText().toString().trim();
		JSONArray options = new JSONArray();
		// Blank or whitespace-only fields are dropped, so fields "a", "", "b" yield options ["a",
		// "b"].
		for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
			String option = ((EditText) mOptionsLayout.getChildAt(i)).getText().toString().trim();
			if (option.length() > 0) {
				options.put(option);
			}
		}
		if (title.length() == 0 || options.length() < MIN_OPTION_COUNT) {
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.release_post_vote_incomplete));
			return;
		}
		try {
			JSONObject vote = new JSONObject();
			vote.put("title", title);
			vote.put("multiple", ((CheckBox) mRootView.findViewById(R.id.cb_vote_multiple)).isChecked());
			vote.put("options", options);
			if (mListener != null) {
				mListener.onVoteEdited(vote);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After a valid vote the screen closes even if building the JSON failed or no listener is
		// set.
		getActivity().finish();
	}
}
