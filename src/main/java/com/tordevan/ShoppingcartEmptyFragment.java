/*
 * The screen shown when the cart has no lines. It builds a list that has only a recommend block
 * type. It then binds itself to the ShoppingcartEmpytDataCache singleton and forces a reload. The
 * "cart/recommend" response comes back through RecommendReaderListener into updateRecommendData.
 * The go-shopping button pushes the home fragment. onDetach clears the cache's fragment, so later
 * responses find no screen to update.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown in the cart tab when the cart holds nothing: a prompt, a button to the home page and the
 * recommended products (ShoppingcartEmpytDataCache).
 */
public class ShoppingcartEmptyFragment extends BaseFragment {
	private ListView mListView = null;
	private VarietyTypeAdapter mListAdapter = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private ShoppingcartRecommendTypeHelper mViewTypeOfRecommend = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shoppingcart_empty, container, false);
		setRootView(v);
		// initUI has to run before the cache loads, because updateRecommendData uses mListAdapter
		// and mViewTypeOfRecommend, and initUI creates both.
		initUI();

		ShoppingcartEmpytDataCache dataCache = ShoppingcartEmpytDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onDetach() {
		// With the fragment cleared, RecommendReaderListener.updateUIInfo returns 1 and touches no
		// view.
		ShoppingcartEmpytDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	public ListView getListView() {
		return mListView;
	}

	private void initUI() {
		if (getActivity() instanceof MainActivity) {
			FooterBar.hideFooterBar(getActivity(), false);
		}
		View goShopping = mRootView.findViewById(R.id.btn_goShopping);
		goShopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().pushFragmentInMainActivity(v.getContext(), new VarietyHomeFragment());
			}
		});

		mListView = (ListView) mRootView.findViewById(R.id.lv_recommend);
		mTypeHelperManager = new ItemViewTypeHelperManager();
		// The true flag marks this block as the empty cart's, where the cart screen passes false.
		mViewTypeOfRecommend = new ShoppingcartFragment.RecommendBlockTypeHelper(getActivity(), R.layout.shoppingcart_recommend, true);
		mTypeHelperManager.addType(mViewTypeOfRecommend);
		// The list starts with no rows; rows come only from updateRecommendData.
		mListAdapter = new VarietyTypeAdapter(getActivity(), mTypeHelperManager, new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mListView.setAdapter(mListAdapter);
	}

	void updateRecommendData(List<ItemViewTypeHelperManager.ItemViewData> products) {
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		// An empty product list leaves the list with no rows at all, not an empty recommend block.
		if (products.size() > 0) {
			ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData recommend = new ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData();
			recommend.data = products;
			recommend.mItemViewTypeHelper = mViewTypeOfRecommend;
			data.add(recommend);
		}
		mListAdapter.setListData(data);
		mListAdapter.notifyDataSetChanged();
	}
}
