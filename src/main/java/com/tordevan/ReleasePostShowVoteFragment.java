/*
 * Shows a vote JSON object as read-only text. setVote stores the object, and onCreateView shows it
 * only if setVote ran before the view was built. The view gets the title, a single or multiple
 * choice label, and one numbered TextView per option in the options layout. With no vote, the
 * inflated layout is returned empty.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.ui.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows a post's vote as written ({title, multiple, options}), read only. */
public class ReleasePostShowVoteFragment extends BaseFragment {
	private JSONObject mVote = null;

	public void setVote(JSONObject vote) {
		mVote = vote;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_release_post_show_vote, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		if (mVote != null) {
			((TextView) view.findViewById(R.id.tv_vote_title)).setText(mVote.optString("title", ""));
			((TextView) view.findViewById(R.id.tv_vote_type)).setText(mVote.optBoolean("multiple", false)
					? R.string.release_post_vote_multiple : R.string.release_post_vote_single);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_vote_options);
			JSONArray options = mVote.optJSONArray("options");
			// When "options" is missing or is not an array, optJSONArray gives null and the loop
			// ends at once. Numbering starts at 1, so an option "Red" at index 0 reads "1. Red".
			for (int i = 0; options != null && i < options.length(); i++) {
				TextView text = new TextView(getActivity());
				text.setText((i + 1) + ". " + options.optString(i, ""));
				text.setPadding(0, 8, 0, 8);
				layout.addView(text);
			}
		}
		return view;
	}
}
