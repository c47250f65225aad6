/*
 * Shows a paged list of followed posts from the "beauty/index/follow" endpoint. Pulling down
 * reloads from page 1, and pulling up requests the next page. onCreateView, onReload and the pull
 * listener set mIsLoadNew before calling loadData, which posts the request with this fragment as
 * the response listener. onResponse then reads mIsLoadNew to decide whether to clear the adapter
 * and how to advance mCurPage. The adapter's rows come from a type manager holding a banner type
 * and a follow type, and BeautyGroupItemFragment.updateData parses the server JSON into rows of
 * those two types. A tip area replaces the list when the server returns code 8002, or when a
 * reload returns no posts.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeautyGroupFollowFragment extends BaseFragment implements
		Response.Listener<JSONObject> {

	/**
	 * 下拉刷新列表部件
	 */
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * 下拉刷新部件内部的列表
	 */
	private ListView mListView = null;
	/**
	 * Tip area shown instead of the list. mUnLoginBtn is made visible for code 8002 and invisible
	 * when a reload finds no followed posts; a tap opens LoginFragment in a new activity.
	 */
	private LinearLayout mTipLayout;
	private TextView mTipText;
	private Button mUnLoginBtn;

	/**
	 * 当前页，页码从1开始计数
	 */
	private int mCurPage = 1;

	/**
	 * 是否为重新加载，true为重新加载，false为加载更多
	 */
	private boolean mIsLoadNew = true;
	/**
	 * Holds the rows; onResponse clears its list on a reload and appends parsed rows otherwise.
	 */
	private VarietyTypeAdapter mAdapter = null;

	/**
	 * 广告数据显示的type类型，可用与数据适配
	 */
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBanner;
	/**
	 * 动态数据显示的type类型，可用与数据适配
	 */
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfFollow = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beauty_group_follow,
				container, false);
		setRootView(view);

		initUI();
		
		// Shows the refreshing indicator while the first request is pending; refreshComplete hides
		// it on success or error.
		if(mPullRefreshListView != null){
			mPullRefreshListView.setTopRefreshing();
		}
		mIsLoadNew = true;
		// The first load passes false as the forced-refresh flag, while onReload and both pull
		// directions pass true.
		loadData(false);

		return view;
	}
	
	@Override
	protected void onReload() {
		mTipLayout.setVisibility(View.GONE);
		mPullRefreshListView.setVisibility(View.VISIBLE);
		
		if(mPullRefreshListView != null){
			mPullRefreshListView.setTopRefreshing();
		}
		mIsLoadNew = true;
		loadData(true);
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		
		
		mTipLayout = (LinearLayout) mRootView.findViewById(R.id.layout_follow_tip);
		mTipText = (TextView) mRootView.findViewById(R.id.text_follow_tip);
		mUnLoginBtn = (Button) mRootView.findViewById(R.id.btn_unlogin);
		mUnLoginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BaseFragment nextFragment = new LoginFragment();
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(BeautyGroupFollowFragment.this.getActivity(), nextFragment);
			}
			
		});

		// 注册事件监听器，实现所需要的加载更多内容
		mPullRefreshListView = (PullToRefreshListView) mRootView
				.findViewById(R.id.list_content);
		mListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A pull from the top restarts at page 1. A pull from the bottom requests
						// mCurPage as it stands, which onResponse has already moved past the last
						// page that returned rows.
						if (mPullRefreshListView.hasPullFromTop()) { // 下拉
							mIsLoadNew = true;
							mCurPage = 1;
							loadData(true);
						} else {
							mIsLoadNew = false;
							loadData(true);
						}
					}
				});

		mAdapter = new VarietyTypeAdapter(getActivity(),
				getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Resets paging so a recreated view starts again from page 1.
		mCurPage = 1;
	}

	/**
	 * 将服务器数据加载到列表
	 */
	private void loadData(boolean isForcedRefresh) {
		// Example: mCurPage 3 gives "beauty/index/follow?pageNo=3&pageSize=20". Locale.US keeps
		// the digits ASCII whatever the device locale.
		String apiUrl = String.format(Locale.US, "beauty/index/follow?pageNo=%d&pageSize=%d", mCurPage, 20);
		PostRequestHelper.postJsonInfo(0, apiUrl, this, null,
				new ErrorListener(getActivity()), true, isForcedRefresh);
		// 数据上报
		StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
		// A statistics report with act "/post_list" and cid "-3" is sent on every page request,
		// including load-more requests.
		reportData.appendParam("act", "/post_list").appendParam(
				"cid",
				"-3");
		StatisticsDataHelper.getInstance().report(reportData);
	}

	/**
	 * 获取类型的管理对象
	 * 
	 * @return 类型管理对象
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		// Built lazily once, so the adapter and onResponse share the same two type helpers; banner
		// is registered before follow.
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			// 广告栏类型
			mViewTypeOfBanner = new BeautyGroupIndexBannerItemViewTypeHelper(
					getActivity(), R.layout.beauty_group_index_banner);
			mTypeHelperManager.addType(mViewTypeOfBanner);

			mViewTypeOfFollow = new BeautyGroupIndexFollowItemViewTypeHelper(
					getActivity(), R.layout.beauty_group_index_follow_item);
			mTypeHelperManager.addType(mViewTypeOfFollow);
		}

		return mTypeHelperManager;
	}

	private void refreshComplete() {
		// Completes only while a refresh is showing, so both onResponse and the error listener can
		// call it whatever the current state.
		if (mPullRefreshListView != null
				&& mPullRefreshListView.isRefreshing() == true)
			mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * 解析服务器返回的数据内容，并根据刷新或添加方式更新列表数据
	 * 
	 * @param response
	 *            返回的数据内容
	 */
	@Override
	public void onResponse(JSONObject response) {
		// Stops the indicator before parsing, so it is hidden even if the JSON handling below
		// throws.
		refreshComplete();

		try {
			int code = response.getInt("apiCode");
			if (1200 == code) {
				JSONObject jsonData = response.getJSONObject("data");
				jsonData.getBoolean("isHasNext");
				// 转换服务器数据到列表类型数据
				List<ItemViewTypeHelperManager.ItemViewData> datas = BeautyGroupItemFragment
						.updateData(jsonData, mViewTypeOfBanner, null, null, mViewTypeOfFollow);
				// Paging trace: a reload that yields rows sets mCurPage to 2; each load-more that
				// yields rows adds 1. If a load-more yields no rows, the page stays put and the
				// next pull asks for the same page again.
				if (mIsLoadNew) {
					mAdapter.getListData().clear();
					mAdapter.notifyDataSetChanged();
					if (datas.size() != 0) {
						mCurPage = 2;
					}
				} else {
					if (datas.size() != 0) {
						mCurPage++;
					}
				}
				JSONArray postsArray = jsonData.getJSONArray("posts");
				// An empty posts array shows the not-following tip and hides the list on reload
				// only. In that case the parsed items are not added.
				if(postsArray == null || postsArray.length() == 0){
					if(mIsLoadNew){
						mTipLayout.setVisibility(View.VISIBLE);
						mTipText.setText(R.string.beauty_group_not_follow);
						mUnLoginBtn.setVisibility(View.INVISIBLE);
						mPullRefreshListView.setVisibility(View.GONE);
					}
				}else{
					mTipLayout.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
					mAdapter.addListData(datas);
				}
			}else if (8002 == code) {
				// Code 8002 swaps the list for the login tip and shows the login button.
				mTipLayout.setVisibility(View.VISIBLE);
				mTipText.setText(R.string.beauty_group_unlogin);
				mUnLoginBtn.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			} else {
				// Any other code shows the server's "msg" as a toast and leaves the list
				// unchanged.
				InformationBox.getInstance().Toast(getActivity(),
						response.getString("msg"));
			}
		} catch (Exception e) {
			// A missing key or a type mismatch lands here and is only logged, leaving the list as
			// it was.
			e.printStackTrace();
		}
	}

	/**
	 * Hides the pull indicator before the base class handles the failure, so a failed request does
	 * not leave the list stuck refreshing.
	 */
	private class ErrorListener extends VolleyResponseErrorListener {
		public ErrorListener(Context cont) {
			super(cont);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			refreshComplete();
			super.onErrorResponse(error);
		}
	}
}
