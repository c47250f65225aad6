/*
 * Subclass of ChoosePostFragment that supplies the friend row helper, the follows path and a users
 * parser. The base class keeps the request, arguments, empty text and adapter. parseUsers is
 * static and takes the row helper as a parameter, so it works without a fragment instance.
 */
package com.tordevan;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The users that a user follows ("beauty/user/follows"), listed as ChoosePostFragment lists posts.
 */
public class ChooseFriendsFragment extends ChoosePostFragment {
	@Override
	protected int getTitleId() {
		return R.string.choose_friends_title;
	}

	@Override
	protected ItemViewTypeHelperManager.ItemViewTypeHelper createItemViewTypeHelper() {
		return new CompositeSearchFriendViewTypeHelper(getActivity(), R.layout.composite_search_friend_item);
	}

	@Override
	protected String getListPath() {
		return "beauty/user/follows";
	}

	@Override
	protected void parseItems(JSONObject jsonData, String uploadDomain, List<ItemViewTypeHelperManager.ItemViewData> datas) throws JSONException {
		parseUsers(jsonData, uploadDomain, mViewTypeOfItem, datas);
	}

	/** Adds a reply's "users" to datas as rows of helper (a CompositeSearchFriendViewTypeHelper). */
	static void parseUsers(JSONObject jsonData, String uploadDomain, ItemViewTypeHelperManager.ItemViewTypeHelper helper,
			List<ItemViewTypeHelperManager.ItemViewData> datas) throws JSONException {
		// The upload domain goes into a static field shared by all friend rows, and it is set
		// before any row is built.
		CompositeSearchFriendViewTypeHelper.CompositeSearchFriendItemInfo.mUpdateImageDomain = uploadDomain;
		JSONArray users = jsonData.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject json = users.getJSONObject(i);
			CompositeSearchFriendViewTypeHelper.CompositeSearchFriendItemInfo info = new CompositeSearchFriendViewTypeHelper.CompositeSearchFriendItemInfo();
			info.mItemViewTypeHelper = helper;
			// userId is required: a missing one throws and ends the loop. Rows added before that
			// are still shown, because ChoosePostFragment.onResponse catches the exception and
			// then sets datas. The other fields fall back to an empty string, 0 or false.
			info.mUserId = json.getInt("userId");
			info.mName = json.optString("userName", "");
			info.mPicture = json.optString("headPicUrl", "");
			info.mCountOfFollower = json.optInt("fansNum", 0);
			info.mCountOfFriend = json.optInt("followNum", 0);
			info.mIsFollowedByMe = json.optBoolean("isFollow", false);
			datas.add(info);
		}
	}
}
