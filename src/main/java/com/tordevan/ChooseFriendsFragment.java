package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The users that a user follows ("beauty/user/follows"). Arguments: "userId" (-1 or none: mine) and "isSelect" (offered for choosing; the rows here
 * open their targets).
 */
public class ChooseFriendsFragment extends BaseFragment implements Response.Listener<JSONObject> {
	private int mUserId = -1;
	private boolean mIsSelect = false;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		((TextView) view.findViewById(R.id.tv_title)).setText(R.string.choose_friends_title);
		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		mViewTypeOfItem = new CompositeSearchFriendViewTypeHelper(getActivity(), R.layout.composite_search_friend_item);
		manager.addType(mViewTypeOfItem);
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		((ListView) view.findViewById(R.id.list_content)).setAdapter(mAdapter);
		String url = "beauty/user/follows?pageNo=1&pageSize=50";
		if (mUserId != -1) {
			url += "&userId=" + mUserId;
		}
		InformationBox.getInstance().showLoadingDialog(getActivity());
		PostRequestHelper.postJsonInfo(0, url, this, null);
		return view;
	}

	@Override
	public void onResponse(JSONObject response) {
		InformationBox.getInstance().dismissLoadingDialog();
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
			String uploadDomain = jsonData.optString("domain.upload.img", "");
			CompositeSearchFriendViewTypeHelper.CompositeSearchFriendItemInfo.mUpdateImageDomain = uploadDomain;
			JSONArray users = jsonData.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject json = users.getJSONObject(i);
				CompositeSearchFriendViewTypeHelper.CompositeSearchFriendItemInfo info = new CompositeSearchFriendViewTypeHelper.CompositeSearchFriendItemInfo();
				info.mItemViewTypeHelper = mViewTypeOfItem;
				info.mUserId = json.getInt("userId");
				info.mName = json.optString("userName", "");
				info.mPicture = json.optString("headPicUrl", "");
				info.mCountOfFollower = json.optInt("fansNum", 0);
				info.mCountOfFriend = json.optInt("followNum", 0);
				info.mIsFollowedByMe = json.optBoolean("isFollow", false);
				datas.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAdapter.setListData(datas);
		mAdapter.notifyDataSetChanged();
		mRootView.findViewById(R.id.text_empty).setVisibility(datas.size() == 0 ? View.VISIBLE : View.GONE);
	}
}
