/*
 * Builds a category bar from data that arrives by broadcast and shows one child fragment per
 * chosen category beneath it. The receiver stores the latest data and redraws the bar. A click on
 * an item marks it selected, redraws the bar and swaps the child fragment. The bar data and the
 * view can be ready in either order.
 */
package com.tordevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.ui.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Home category page: a bar of the categories that the home feed broadcasts
 * ("action_category_data", extra "categories") and, below it, the products of the selected
 * category (VarietyHomeCategoryItemFragment).
 */
public class VarietyHomeCategoryFragment extends BaseFragment {
	public static final String ACTION_CATEGORY_DATA = "action_category_data";
	public static final String EXTRA_CATEGORIES = "categories";

	private LinearLayout mCategoryBar;
	private CategoryBarBlockData mCategoryData = null;
	/**
	 * Intents without the extra are ignored; otherwise the stored data is replaced as a whole, not
	 * merged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CategoryBarBlockData data = (CategoryBarBlockData) intent.getSerializableExtra(EXTRA_CATEGORIES);
			if (data != null) {
				mCategoryData = data;
				updateCategoryBar();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole life, not only while the view exists, so data that
		// comes while no view is shown is still stored and drawn by onCreateView.
		getActivity().registerReceiver(mReceiver, new IntentFilter(ACTION_CATEGORY_DATA));
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_variety_home_category, container, false);
		setRootView(v);
		mCategoryBar = (LinearLayout) v.findViewById(R.id.layout_category_bar);
		updateCategoryBar();
		// A content fragment already in the child manager is kept; only when there is none is
		// category id 0 shown.
		if (getChildFragmentManager().findFragmentById(R.id.layout_category_content) == null) {
			showCategory(0);
		}
		return v;
	}

	private void updateCategoryBar() {
		// Whichever of the view or the data comes second draws the bar; the first call returns
		// here.
		if (mCategoryBar == null || mCategoryData == null) {
			return;
		}
		// The bar is rebuilt from scratch each time, so after a click every item shows its new
		// selection.
		mCategoryBar.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < mCategoryData.mCategoryItemList.size(); i++) {
			CategoryItemData item = mCategoryData.mCategoryItemList.get(i);
			View itemView = inflater.inflate(R.layout.variety_home_category_item, mCategoryBar, false);
			TextView title = (TextView) itemView.findViewById(R.id.text_category);
			title.setText(item.mTitle);
			title.setSelected(item.mIsSelected);
			itemView.setTag(item);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CategoryItemData clicked = (CategoryItemData) view.getTag();
					// Selection is by identity (==), so exactly the clicked item ends up selected,
					// even if other items share its title or id.
					for (CategoryItemData data : mCategoryData.mCategoryItemList) {
						data.mIsSelected = (data == clicked);
					}
					updateCategoryBar();
					// A click on the item that is already selected still replaces the content
					// fragment with a new instance.
					showCategory(clicked.mCategoryId);
				}
			});
			mCategoryBar.addView(itemView);
		}
	}

	private void showCategory(int categoryId) {
		// commitAllowingStateLoss does not throw once the fragment's state has been saved; the
		// change can then be lost on restore.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.layout_category_content, VarietyHomeCategoryItemFragment.newInstance(categoryId))
				.commitAllowingStateLoss();
	}

	/**
	 * Serializable so that it can travel as the broadcast's "categories" extra.
	 */
	public static class CategoryBarBlockData implements Serializable {
		private static final long serialVersionUID = 1L;
		public ArrayList<CategoryItemData> mCategoryItemList = new ArrayList<CategoryItemData>();
	}

	public static class CategoryItemData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int mCategoryId;
		public boolean mIsSelected = false;
		public String mTitle;
		/** Icon name of the category, e.g. "icon0" for the "all" entry. */
		public String mWechatPic;
	}
}
