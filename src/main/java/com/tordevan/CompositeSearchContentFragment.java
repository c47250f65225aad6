/*
 * Shows one tab of the community search; its content type picks the row helper, the parser and
 * whether a tap opens a product. The keyword is static and shared by every tab. loadData starts a
 * first-page load through the tab's own CompositeSearchDataCache and waits for the view if needed,
 * while pull-to-refresh either reloads page 1 or asks for the next page.
 * SearchContentReaderListener finds the tab again through its cache, then replaces or appends
 * rows, and it rolls the page number back when a next-page load fails.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the community search (content type 0 posts, 1 videos, 2 products, 3 users),
 * searched with the keyword shared by all pages. Loads through its CompositeSearchDataCache.
 */
public class CompositeSearchContentFragment extends BaseFragment {
	/**
	 * Static, so one setKeyWord call reaches every tab, including tabs whose view does not exist
	 * yet.
	 */
	private static String mKeyWord = "";

	private int mContentType = 0;
	/** The keyword whose results are shown; null before the first load. */
	private String mLoadedKeyWord = null;
	/**
	 * Set when loadData runs before the view exists; onCreateView then replays it as a forced
	 * load.
	 */
	private boolean mPendingLoad = false;
	/**
	 * True for a first-page load (rows replaced), false for a next page (rows appended); a failure
	 * rolls the page back only when it is false.
	 */
	private boolean mIsLoadNew = true;
	private PullToRefreshListView mPullRefreshListView;
	private VarietyTypeAdapter mAdapter;
	private ItemViewTypeHelperManager mTypeHelperManager;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent;
	private EmptyContentViewHelper mEmptyContentViewHelper;

	/** Shows the layout_empty_content view of a page when its list is empty. */
	public static class EmptyContentViewHelper {
		private View mEmptyView;

		public EmptyContentViewHelper(View rootView) {
			mEmptyView = rootView.findViewById(R.id.layout_empty_content);
			// The empty view stays hidden until a load finishes.
			setShowStatus(false);
		}

		public void setShowStatus(boolean isEmpty) {
			if (mEmptyView != null) {
				mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
			}
		}
	}

	public static void setKeyWord(String keyWord) {
		mKeyWord = keyWord;
	}

	public static String getKeyWord() {
		return mKeyWord;
	}

	public void setContentType(int contentType) {
		mContentType = contentType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_composite_search_content, container, false);
		setRootView(view);
		mEmptyContentViewHelper = new EmptyContentViewHelper(view);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list_content);
		ListView listView = mPullRefreshListView.getRefreshableView();
		mAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		listView.setAdapter(mAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				CompositeSearchDataCache cache = getDataCache();
				// A pull from the top restarts at page 1; any other pull asks for the next page,
				// e.g. 2 becomes 3.
				if (mPullRefreshListView.hasPullFromTop()) {
					mIsLoadNew = true;
					cache.setPageNo(1);
				} else {
					mIsLoadNew = false;
					cache.setPageNo(cache.getPageNo() + 1);
				}
				cache.forceReload();
				cache.updateUIInfo(getActivity());
			}
		});
		// Only the product tab (type 2) gets an item click that opens the product detail.
		if (mContentType == 2) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Object item = parent.getItemAtPosition(position);
					if (item instanceof ProductItemBaseViewTypeHelper.ProductInfoItemData) {
						UIHelper.goToProductDetail(getActivity(), "" + ((ProductItemBaseViewTypeHelper.ProductInfoItemData) item).mProductId);
					}
				}
			});
		}
		// Binds the tab to its cache before any pending load runs, so the reader listener can find
		// it.
		getDataCache().initWithFragment(this);
		if (mPendingLoad) {
			mPendingLoad = false;
			loadData(true);
		}
		return view;
	}

	private CompositeSearchDataCache getDataCache() {
		return (CompositeSearchDataCache) CompositeSearchDataCache.CompositeSearchDataCacheFactory.getDataCache(mContentType);
	}

	/**
	 * Reloads the first page. Without isForcedRefresh nothing is done when the shown results are
	 * already those of the current keyword. Before the view exists the load waits for it.
	 */
	public void loadData(boolean isForcedRefresh) {
		// With an empty keyword nothing loads, and no pending load is recorded.
		if (TextUtils.isEmpty(mKeyWord)) {
			return;
		}
		// Too early to load: the request is remembered and onCreateView runs it as forced.
		if (mRootView == null || getActivity() == null) {
			mPendingLoad = true;
			return;
		}
		// If "lip" is already shown, returning to this tab with "lip" does nothing; after
		// setKeyWord("eye") the tab reloads.
		if (!isForcedRefresh && mKeyWord.equals(mLoadedKeyWord)) {
			return;
		}
		mLoadedKeyWord = mKeyWord;
		mIsLoadNew = true;
		CompositeSearchDataCache cache = getDataCache();
		cache.setFragment(this);
		cache.setPageNo(1);
		cache.forceReload();
		cache.updateUIInfo(getActivity());
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			// Type 0 and any value not listed fall through to the posts helper.
			switch (mContentType) {
			case 1:
				mViewTypeOfContent = new CompositeSearchVideoViewTypeHelper(getActivity(), R.layout.beauty_group_video_list_item);
				break;
			case 2:
				mViewTypeOfContent = new ReleasePostChooseProductItemViewTypeHelper(getActivity(), R.layout.release_post_choose_product_item, false);
				break;
			case 3:
				mViewTypeOfContent = new CompositeSearchFriendViewTypeHelper(getActivity(), R.layout.composite_search_friend_item);
				break;
			default:
				mViewTypeOfContent = new BeautyGroupIndexFollowItemViewTypeHelper(getActivity(), R.layout.beauty_group_index_follow_item);
				break;
			}
			mTypeHelperManager.addType(mViewTypeOfContent);
		}
		return mTypeHelperManager;
	}

	/** Turns a search reply of this page's content type into rows. */
	private List<ItemViewTypeHelperManager.ItemViewData> parseContent(JSONObject jsonData) throws Exception {
		List<ItemViewTypeHelperManager.ItemViewData> datas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		// Products come from ProductListFragment's extractor, which returns its own list, so datas
		// is left unused for this type.
		if (mContentType == 2) {
			return ProductListFragment.extractProductInfos(jsonData, new ProductListFragment.ItemViewTypeHelperPicker() {
				@Override
				public ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper(int position) {
					return mViewTypeOfContent;
				}
			});
		}
		String uploadDomain = jsonData.optString("domain.upload.img", "");
		if (mContentType == 3) {
			ChooseFriendsFragment.parseUsers(jsonData, uploadDomain, mViewTypeOfContent, datas);
		} else if (mContentType == 1) {
			ChooseNativeVideoFragment.parseVideos(jsonData, uploadDomain, mViewTypeOfContent, datas);
		} else {
			ChoosePostFragment.parsePosts(jsonData, uploadDomain, mViewTypeOfContent, datas);
		}
		return datas;
	}

	private void updateContent(JSONObject jsonData) {
		// The pull animation is ended before parsing, so it stops even when parsing throws.
		if (mPullRefreshListView.isRefreshing()) {
			mPullRefreshListView.onRefreshComplete();
		}
		try {
			List<ItemViewTypeHelperManager.ItemViewData> datas = parseContent(jsonData);
			if (mIsLoadNew) {
				mAdapter.setListData(datas);
			} else {
				mAdapter.addListData(datas);
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// On a parse error, the rows shown before are kept.
			e.printStackTrace();
		}
		// Based on the whole adapter list, so an empty next page after earlier results keeps the
		// list visible.
		mEmptyContentViewHelper.setShowStatus(mAdapter.getListData().size() == 0);
	}

	public static class SearchContentReaderListener extends InfoReaderListener {
		private int mContentType;

		public SearchContentReaderListener(PageInfoReader reader, DataParser parser, int contentType) {
			super(reader, parser);
			mContentType = contentType;
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			// The tab is found through the cache for its content type; 1 is returned when it is
			// unbound or detached.
			CompositeSearchContentFragment fragment = (CompositeSearchContentFragment) CompositeSearchDataCache.CompositeSearchDataCacheFactory.getDataCache(mContentType).getFragment();
			if (fragment == null || fragment.getActivity() == null) {
				return 1;
			}
			BaseCommDataParser commonParser = (BaseCommDataParser) parser;
			if (!commonParser.isSuccessed()) {
				if (fragment.mPullRefreshListView.isRefreshing()) {
					fragment.mPullRefreshListView.onRefreshComplete();
				}
				// A failed next-page load undoes the page increment so the next pull asks for the
				// same page again; the page never drops below 1.
				if (!fragment.mIsLoadNew) {
					CompositeSearchDataCache cache = fragment.getDataCache();
					if (cache.getPageNo() > 1) {
						cache.setPageNo(cache.getPageNo() - 1);
					}
				}
				return 2;
			}
			fragment.updateContent(commonParser.getJsonData());
			return 0;
		}
	}
}
