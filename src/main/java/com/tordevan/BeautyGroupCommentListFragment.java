package com.tordevan;

import java.util.List;

/**
 * The SHOW_ORDER tab of the beauty group: the category's show-order posts, listed by the same
 * page as the other tabs (the show-order rows use BeautyGroupIndexCommentItemViewTypeHelper).
 */
public class BeautyGroupCommentListFragment extends BeautyGroupItemFragment {

	public static BeautyGroupCommentListFragment newInstance(int categoryId, String showType,
			List<BeautyGroupMainFragment.CategoryItem> children, int subCategoryId) {
		BeautyGroupCommentListFragment fragment = new BeautyGroupCommentListFragment();
		fragment.setArguments(createArguments(categoryId, showType, children, subCategoryId));
		return fragment;
	}
}
