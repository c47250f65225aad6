/*
 * Shows one page of beauty-group posts in a pull-to-refresh list. The page lists either one
 * category or, when ARG_IS_INDEX is set, the index feed. onCreate reads the arguments that pick
 * the request URL, and onCreateView builds the list and loads page 1. A pull from the top or a
 * sub-category tap reloads from page 1, while a pull from the bottom fetches mCurPage. Every reply
 * lands in onResponse, which turns the data into rows through the static updateData and the four
 * helpers. mIsLoadNew and mCurPage are shared between the code that starts a load and the reply
 * handler, so each trigger sets both before calling loadData.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.tordevan.video.VideoMainFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One beauty-group tab page (VIDEO or MIX categories): a pull-to-refresh list of the category's
 * posts, with a row of sub-categories when the category has children.
 */
public class BeautyGroupItemFragment extends BaseFragment implements Response.Listener<JSONObject> {
	/**
	 * Argument keys; createArguments writes the first four and onCreate reads them back.
	 */
	protected static final String ARG_CATEGORY_ID = "categoryId";
	protected static final String ARG_SHOW_TYPE = "showType";
	protected static final String ARG_CHILDREN = "children";
	protected static final String ARG_SUB_CATEGORY_ID = "subCategoryId";
	/** Set by BeautyGroupHomeFragment: the page reads the beauty-group index instead of a category. */
	protected static final String ARG_IS_INDEX = "isIndex";
	/**
	 * Sent as pageSize in both the index URL and the search URL.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * -1 means no category was passed in the arguments.
	 */
	protected int mCategoryId = -1;
	/**
	 * -1 selects the all-categories button and makes getRequestUrl use mCategoryId instead.
	 */
	protected int mSubCategoryId = -1;
	/**
	 * Kept when the arguments carry no show type.
	 */
	protected String mShowType = BeautyGroupMainFragment.CategoryItem.TYPE_MIX;
	/**
	 * Null or empty hides the sub-category row.
	 */
	protected List<BeautyGroupMainFragment.CategoryItem> mChildren = null;
	protected boolean mIsIndex = false;

	private PullToRefreshListView mPullRefreshListView;
	private TextView mEmptyText;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager mTypeHelperManager;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBanner;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfVideo;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfComment;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfPost;
	/**
	 * The next page to request. After a fresh load that returns rows it is 2, so a pull from the
	 * bottom then asks for page 2.
	 */
	private int mCurPage = 1;
	/**
	 * True makes the next reply replace the list; false appends to it.
	 */
	private boolean mIsLoadNew = true;

	public static BeautyGroupItemFragment newInstance(int categoryId, String showType,
			List<BeautyGroupMainFragment.CategoryItem> children, int subCategoryId) {
		BeautyGroupItemFragment fragment = new BeautyGroupItemFragment();
		fragment.setArguments(createArguments(categoryId, showType, children, subCategoryId));
		return fragment;
	}

	/**
	 * The children are copied into an ArrayList so the Bundle gets a Serializable value. Null
	 * children leave the key out, and onCreate then reads back null. ARG_IS_INDEX is not written
	 * here, so these pages read as not-index.
	 */
	protected static Bundle createArguments(int categoryId, String showType,
			List<BeautyGroupMainFragment.CategoryItem> children, int subCategoryId) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_CATEGORY_ID, categoryId);
		bundle.putString(ARG_SHOW_TYPE, showType);
		if (children != null) {
			bundle.putSerializable(ARG_CHILDREN, (Serializable) new ArrayList<BeautyGroupMainFragment.CategoryItem>(children));
		}
		bundle.putInt(ARG_SUB_CATEGORY_ID, subCategoryId);
		return bundle;
	}

	/**
	 * Without arguments every field keeps its default value.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mCategoryId = bundle.getInt(ARG_CATEGORY_ID, -1);
			mSubCategoryId = bundle.getInt(ARG_SUB_CATEGORY_ID, -1);
			if (bundle.getString(ARG_SHOW_TYPE) != null) {
				mShowType = bundle.getString(ARG_SHOW_TYPE);
			}
			// Unchecked cast of the list stored by createArguments; absent key gives null.
			mChildren = (List<BeautyGroupMainFragment.CategoryItem>) bundle.getSerializable(ARG_CHILDREN);
			mIsIndex = bundle.getBoolean(ARG_IS_INDEX, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beauty_group_item, container, false);
		setRootView(view);
		initUI();
		// Shows the refreshing indicator by hand; refreshComplete hides it when the reply or error
		// arrives.
		mPullRefreshListView.setTopRefreshing();
		mIsLoadNew = true;
		mCurPage = 1;
		// The first load passes false as the forced-refresh flag, unlike the reloads started by
		// the user.
		loadData(false);
		return view;
	}

	@Override
	protected void onReload() {
		mIsLoadNew = true;
		mCurPage = 1;
		loadData(true);
	}

	private void initUI() {
		mEmptyText = (TextView) mRootView.findViewById(R.id.text_empty);
		mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.list_content);
		ListView listView = mPullRefreshListView.getRefreshableView();
		// A pull from the top restarts at page 1. A pull from the bottom keeps mCurPage, which
		// already names the next page.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mPullRefreshListView.hasPullFromTop()) {
					mIsLoadNew = true;
					mCurPage = 1;
				} else {
					mIsLoadNew = false;
				}
				loadData(true);
			}
		});
		// getItemViewTypeHelperManager also creates the helper fields that onResponse hands to
		// updateData, so it has to run before any reply arrives.
		mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		listView.setAdapter(mAdapter);
		initSubCategories();
	}

	/** One text button per child category, "全部" first; a tap reloads the list for that child. */
	private void initSubCategories() {
		LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.layout_sub_category);
		layout.removeAllViews();
		if (mChildren == null || mChildren.size() == 0) {
			layout.setVisibility(View.GONE);
			return;
		}
		layout.setVisibility(View.VISIBLE);
		// The all-categories button carries tag -1, the same as the default mSubCategoryId, so it
		// starts selected when no sub-category was given.
		addSubCategoryButton(layout, -1, getString(R.string.beauty_group_all_category));
		for (int i = 0; i < mChildren.size(); i++) {
			addSubCategoryButton(layout, mChildren.get(i).mCategoryId, mChildren.get(i).mName);
		}
		updateSubCategorySelection(layout);
	}

	private void addSubCategoryButton(final LinearLayout layout, final int categoryId, String name) {
		TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.beauty_group_sub_category_item, layout, false);
		text.setText(name);
		// updateSubCategorySelection reads this tag back as an Integer to decide which button is
		// selected.
		text.setTag(Integer.valueOf(categoryId));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the query to this child, or back to the parent when the id is -1, then
				// reloads from page 1.
				mSubCategoryId = categoryId;
				updateSubCategorySelection(layout);
				mPullRefreshListView.setTopRefreshing();
				mIsLoadNew = true;
				mCurPage = 1;
				loadData(true);
			}
		});
		layout.addView(text);
	}

	private void updateSubCategorySelection(LinearLayout layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Marks each button whose tag equals mSubCategoryId. Two children with the same id
			// would both show as selected.
			child.setSelected(((Integer) child.getTag()).intValue() == mSubCategoryId);
		}
	}

	/**
	 * Example: page 2, category 5, no sub-category gives
	 * beauty/search?pageNo=2&pageSize=20&categoryId=5&showType= followed by mShowType. Locale.US
	 * keeps the digits ASCII.
	 */
	protected String getRequestUrl(int page) {
		if (mIsIndex) {
			return String.format(Locale.US, "beauty/index?pageNo=%d&pageSize=%d", page, PAGE_SIZE);
		}
		// A chosen sub-category replaces the parent category in the query.
		int categoryId = (mSubCategoryId != -1) ? mSubCategoryId : mCategoryId;
		return String.format(Locale.US, "beauty/search?pageNo=%d&pageSize=%d&categoryId=%d&showType=%s", page, PAGE_SIZE, categoryId, mShowType);
	}

	private void loadData(boolean isForcedRefresh) {
		// Uses the current mCurPage, so callers must set it first.
		PostRequestHelper.postJsonInfo(Request.Method.GET, getRequestUrl(mCurPage), this, null,
				new ErrorListener(getActivity()), true, isForcedRefresh);
		StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
		// Every load also sends a statistics report. The report carries the parent category id, or
		// -1 on the index, and never the sub-category.
		reportData.appendParam("act", "/post_list").appendParam("cid", "" + (mIsIndex ? -1 : mCategoryId));
		StatisticsDataHelper.getInstance().report(reportData);
	}

	/**
	 * Created once and then reused. The four helpers are registered in the order banner, video,
	 * comment, post.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfBanner = new BeautyGroupIndexBannerItemViewTypeHelper(getActivity(), R.layout.beauty_group_index_banner);
			mTypeHelperManager.addType(mViewTypeOfBanner);
			mViewTypeOfVideo = new BeautyGroupVideoItemViewTypeHelper(getActivity(), R.layout.beauty_group_video_list_item);
			mTypeHelperManager.addType(mViewTypeOfVideo);
			mViewTypeOfComment = new BeautyGroupIndexCommentItemViewTypeHelper(getActivity(), R.layout.beauty_group_index_comment, true);
			mTypeHelperManager.addType(mViewTypeOfComment);
			mViewTypeOfPost = new BeautyGroupIndexFollowItemViewTypeHelper(getActivity(), R.layout.beauty_group_index_follow_item);
			mTypeHelperManager.addType(mViewTypeOfPost);
		}
		return mTypeHelperManager;
	}

	/**
	 * Called from both the reply path and the error path. It only stops an indicator that is
	 * running.
	 */
	private void refreshComplete() {
		if (mPullRefreshListView != null && mPullRefreshListView.isRefreshing()) {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		// Runs before the activity check, so the indicator stops even after the fragment detaches.
		refreshComplete();
		if (getActivity() == null) {
			return;
		}
		try {
			int code = response.getInt("apiCode");
			// 1200 is the success code; any other code shows the server's msg instead.
			if (1200 == code) {
				JSONObject jsonData = response.getJSONObject("data");
				List<ItemViewTypeHelperManager.ItemViewData> datas = updateData(jsonData, mViewTypeOfBanner,
						mViewTypeOfVideo, mViewTypeOfComment, mViewTypeOfPost);
				// Example: a fresh load that returns 20 rows replaces the list and sets mCurPage
				// to 2. A bottom pull that returns 20 more makes it 3. One that returns 0 leaves
				// it at 3, so the next pull asks for the same page again. A fresh load that
				// returns 0 rows empties the list.
				if (mIsLoadNew) {
					mAdapter.getListData().clear();
					if (datas.size() != 0) {
						mCurPage = 2;
					}
				} else if (datas.size() != 0) {
					mCurPage++;
				}
				mAdapter.addListData(datas);
				mAdapter.notifyDataSetChanged();
				// The empty text depends on the whole list, not on this reply alone.
				mEmptyText.setVisibility(mAdapter.getListData().size() == 0 ? View.VISIBLE : View.GONE);
			} else {
				InformationBox.getInstance().Toast(getActivity(), response.getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a beauty-group list reply into rows: the banners (key "banners") first, then one row per
	 * entry of "posts", by its postType: VIDEO with the video helper, SHOW with the show-order
	 * helper, any other with the post helper. A null helper drops the banners, and a post whose own
	 * helper is null is shown with the post helper (the follow feed passes only banner and post).
	 */
	public static List<ItemViewTypeHelperManager.ItemViewData> updateData(JSONObject jsonData,
			ItemViewTypeHelperManager.ItemViewTypeHelper bannerHelper,
			ItemViewTypeHelperManager.ItemViewTypeHelper videoHelper,
			ItemViewTypeHelperManager.ItemViewTypeHelper commentHelper,
			ItemViewTypeHelperManager.ItemViewTypeHelper postHelper) {
		List<ItemViewTypeHelperManager.ItemViewData> datas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		try {
			// The image domain is written into static fields of two helper info classes. All rows
			// of those types share it, and each reply overwrites it.
			String uploadDomain = jsonData.optString("domain.upload.img", "");
			BeautyGroupIndexCommentItemViewTypeHelper.BeautyGroupIndexCommentItemInfo.mImageDomain = uploadDomain;
			BeautyGroupIndexFollowItemViewTypeHelper.BeautyGroupIndexFollowItemInfo.mImageDomain = uploadDomain;

			JSONArray banners = jsonData.optJSONArray("banners");
			// All banners together become a single row placed first.
			if (bannerHelper != null && banners != null && banners.length() > 0) {
				BeautyGroupIndexBannerItemViewTypeHelper.BeautyGroupIndexBannerItemInfo bannerInfo = new BeautyGroupIndexBannerItemViewTypeHelper.BeautyGroupIndexBannerItemInfo();
				bannerInfo.mItemViewTypeHelper = bannerHelper;
				for (int i = 0; i < banners.length(); i++) {
					JSONObject json = banners.getJSONObject(i);
					VarietyHomeHeadItemViewTypeHelper.BannerImage image = new VarietyHomeHeadItemViewTypeHelper.BannerImage();
					image.mImageUrl = json.optString("imgUrl", "");
					// A relative image path is joined to the upload domain. For example, domain d
					// and path a.jpg give d/a.jpg.
					if (!image.mImageUrl.startsWith("http")) {
						image.mImageUrl = uploadDomain + "/" + image.mImageUrl;
					}
					image.mLink = json.optString("link", "");
					image.mType = json.optString("type", "");
					image.mPostType = json.optString("postType", "");
					image.mPostId = json.optInt("postId", 0);
					bannerInfo.mAdvertisedImageList.add(image);
				}
				datas.add(bannerInfo);
			}

			JSONArray posts = jsonData.optJSONArray("posts");
			if (posts != null) {
				for (int i = 0; i < posts.length(); i++) {
					JSONObject postJson = posts.getJSONObject(i);
					// An entry without postType is treated as POST and goes to the post helper.
					String postType = postJson.optString("postType", "POST");
					ItemViewTypeHelperManager.ItemViewData item = null;
					if ("VIDEO".equals(postType) && videoHelper != null) {
						item = VideoMainFragment.updateVideoData(postJson, videoHelper, uploadDomain);
					} else if ("SHOW".equals(postType) && commentHelper != null) {
						item = BeautyGroupIndexCommentItemViewTypeHelper.parseItem(postJson, commentHelper);
					} else if (postHelper != null) {
						item = BeautyGroupIndexFollowItemViewTypeHelper.parseItem(postJson, postHelper);
					}
					// Entries that a parser returns as null, or that have no matching helper, are
					// left out.
					if (item != null) {
						datas.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}

	/**
	 * Stops the refresh indicator before the base class handles the error.
	 */
	private class ErrorListener extends VolleyResponseErrorListener {
		public ErrorListener(Context context) {
			super(context);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			refreshComplete();
			super.onErrorResponse(error);
		}
	}
}
