/*
 * Base list screen. onCreate reads the arguments. onCreateView builds a single-type adapter from
 * createItemViewTypeHelper and sends one GET for the first page of up to 50 items, and the
 * fragment itself receives the reply in onResponse. Subclasses change only the title, row helper,
 * path and parseItems. After a successful parse result, onResponse fills a fresh list, replaces
 * the adapter data and toggles the empty text by the list's size.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's posts ("beauty/user/posts"). Arguments: "userId" (-1 or none: mine) and "isSelect" (offered for choosing; the rows here
 * open their targets). ChooseNativeVideoFragment and ChooseFriendsFragment list a user's videos and follows the same way.
 */
public class ChoosePostFragment extends BaseFragment implements Response.Listener<JSONObject> {
	private int mUserId = -1;
	private boolean mIsSelect = false;
	private VarietyTypeAdapter mAdapter;
	protected ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the defaults apply, which lists the current user's items.
		if (getArguments() != null) {
			mUserId = getArguments().getInt("userId", -1);
			mIsSelect = getArguments().getBoolean("isSelect", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_content_list, container, false);
		setRootView(view);
		FooterBar.hideFooterBar(getActivity());
		((TextView) view.findViewById(R.id.tv_title)).setText(getTitleId());
		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		// Created before the request goes out, because parseItems hands this helper to every row
		// it builds.
		mViewTypeOfItem = createItemViewTypeHelper();
		manager.addType(mViewTypeOfItem);
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		((ListView) view.findViewById(R.id.list_content)).setAdapter(mAdapter);
		// Only the first page of 50 is requested. The class has no paging, so items beyond 50 are
		// not listed.
		String url = getListPath() + "?pageNo=1&pageSize=50";
		if (mUserId != -1) {
			url += "&userId=" + mUserId;
		}
		// Dismissed at the top of onResponse, before any check.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(Request.Method.GET, url, this, null);
		return view;
	}

	@Override
	public void onResponse(JSONObject response) {
		InformationBox.getInstance().dismissLoadingDialog();
		// Drops a reply that arrives after detaching, when there is no activity for a toast or
		// views.
		if (getActivity() == null) {
			return;
		}
		BaseCommDataParser parser = new BaseCommDataParser();
		if (parser.parse(response) != 0) {
			InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
			return;
		}
		List<ItemViewTypeHelperManager.ItemViewData> datas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		try {
			JSONObject jsonData = parser.getJsonData();
			// A missing "domain.upload.img" yields an empty domain rather than an exception.
			parseItems(jsonData, jsonData.optString("domain.upload.img", ""), datas);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a parse exception, so rows parsed before the throw are shown.
		mAdapter.setListData(datas);
		mAdapter.notifyDataSetChanged();
		// Example: a reply with an empty posts array gives 0 rows, so text_empty becomes visible.
		mRootView.findViewById(R.id.text_empty).setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
	}

	protected int getTitleId() {
		return R.string.choose_post_title;
	}

	protected ItemViewTypeHelperManager.ItemViewTypeHelper createItemViewTypeHelper() {
		return new BeautyGroupIndexFollowItemViewTypeHelper(getActivity(), R.layout.beauty_group_index_follow_item);
	}

	protected String getListPath() {
		return "beauty/user/posts";
	}

	protected void parseItems(JSONObject jsonData, String uploadDomain, List<ItemViewTypeHelperManager.ItemViewData> datas) throws JSONException {
		parsePosts(jsonData, uploadDomain, mViewTypeOfItem, datas);
	}

	/** Adds a reply's "posts" to datas as rows of helper (a BeautyGroupIndexFollowItemViewTypeHelper). */
	static void parsePosts(JSONObject jsonData, String uploadDomain, ItemViewTypeHelperManager.ItemViewTypeHelper helper,
			List<ItemViewTypeHelperManager.ItemViewData> datas) throws JSONException {
		// The static domain is set before any row is parsed and is shared by every row of that
		// type.
		BeautyGroupIndexFollowItemViewTypeHelper.BeautyGroupIndexFollowItemInfo.mImageDomain = uploadDomain;
		JSONArray posts = jsonData.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			// Entries for which parseItem returns null are skipped, so datas can hold fewer rows
			// than the array has entries.
			ItemViewTypeHelperManager.ItemViewData item = BeautyGroupIndexFollowItemViewTypeHelper.parseItem(posts.getJSONObject(i), helper);
			if (item != null) {
				datas.add(item);
			}
		}
	}
}
