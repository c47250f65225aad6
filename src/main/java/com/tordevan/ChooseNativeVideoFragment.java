/*
 * Subclass of ChoosePostFragment that lists videos with the group video row helper, while the
 * request and list handling stay in the base class. The videos come from the reply's "posts"
 * array, and VideoMainFragment.updateVideoData builds each row.
 */
package com.tordevan;

import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.video.VideoMainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A user's videos ("beauty/user/videos"), listed as ChoosePostFragment lists posts.
 */
public class ChooseNativeVideoFragment extends ChoosePostFragment {
	@Override
	protected int getTitleId() {
		return R.string.choose_native_video_title;
	}

	@Override
	protected ItemViewTypeHelperManager.ItemViewTypeHelper createItemViewTypeHelper() {
		return new BeautyGroupVideoItemViewTypeHelper(getActivity(), R.layout.beauty_group_video_list_item);
	}

	@Override
	protected String getListPath() {
		return "beauty/user/videos";
	}

	@Override
	protected void parseItems(JSONObject jsonData, String uploadDomain, List<ItemViewTypeHelperManager.ItemViewData> datas) throws JSONException {
		parseVideos(jsonData, uploadDomain, mViewTypeOfItem, datas);
	}

	/** Adds a reply's "posts" to datas as video rows of helper. */
	static void parseVideos(JSONObject jsonData, String uploadDomain, ItemViewTypeHelperManager.ItemViewTypeHelper helper,
			List<ItemViewTypeHelperManager.ItemViewData> datas) throws JSONException {
		// A missing "posts" array throws before any row is added. Entries for which
		// updateVideoData returns null are skipped, so the row count can be lower than the array
		// length.
		JSONArray posts = jsonData.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			ItemViewTypeHelperManager.ItemViewData item = VideoMainFragment.updateVideoData(posts.getJSONObject(i), helper, uploadDomain);
			if (item != null) {
				datas.add(item);
			}
		}
	}
}
