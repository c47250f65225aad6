/*
 * Switches the R.id.layout_home_content container between two child pages and marks the matching
 * tab selected. Each page is created on its first show and then kept, so switching back puts the
 * same fragment object in again rather than a new one. The index page is a BeautyGroupItemFragment
 * of TYPE_INDEX for mCategoryId, with ARG_IS_INDEX set to true.
 */
package com.tordevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;

import java.util.List;

/**
 * The INDEX tab of the beauty group: two sub pages, the index feed (banners and posts of every
 * category) and the feed of the users I follow (BeautyGroupFollowFragment).
 */
public class BeautyGroupHomeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Set only by newInstance and not kept in arguments, so a fragment the system recreates has -1
	 * and a null child list.
	 */
	private int mCategoryId = -1;
	private List<BeautyGroupMainFragment.CategoryItem> mChildren = null;
	/**
	 * Cached child pages, reused on every tab switch.
	 */
	private Fragment mIndexFragment = null;
	private Fragment mFollowFragment = null;

	public static BeautyGroupHomeFragment newInstance(int categoryId, List<BeautyGroupMainFragment.CategoryItem> children) {
		BeautyGroupHomeFragment fragment = new BeautyGroupHomeFragment();
		fragment.mCategoryId = categoryId;
		fragment.mChildren = children;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beauty_group_home, container, false);
		setRootView(view);
		view.findViewById(R.id.tv_tab_index).setOnClickListener(this);
		view.findViewById(R.id.tv_tab_follow).setOnClickListener(this);
		// The index page is shown first each time the view is created.
		showIndex(true);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_tab_index:
			showIndex(true);
			break;
		case R.id.tv_tab_follow:
			showIndex(false);
			break;
		}
	}

	private void showIndex(boolean isIndex) {
		mRootView.findViewById(R.id.tv_tab_index).setSelected(isIndex);
		mRootView.findViewById(R.id.tv_tab_follow).setSelected(!isIndex);
		Fragment fragment;
		if (isIndex) {
			if (mIndexFragment == null) {
				BeautyGroupItemFragment indexFragment = BeautyGroupItemFragment.newInstance(mCategoryId,
						BeautyGroupMainFragment.CategoryItem.TYPE_INDEX, null, -1);
				// The flag goes into the bundle newInstance created, before the fragment is
				// attached.
				indexFragment.getArguments().putBoolean(BeautyGroupItemFragment.ARG_IS_INDEX, true);
				mIndexFragment = indexFragment;
			}
			fragment = mIndexFragment;
		} else {
			if (mFollowFragment == null) {
				mFollowFragment = new BeautyGroupFollowFragment();
			}
			fragment = mFollowFragment;
		}
		// commitAllowingStateLoss lets the switch go through even after state was saved; the
		// change is then not restored with that state.
		getChildFragmentManager().beginTransaction().replace(R.id.layout_home_content, fragment).commitAllowingStateLoss();
	}
}
