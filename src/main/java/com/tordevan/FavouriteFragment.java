package com.tordevan;

/**
 * Favourite products as a screen of its own (opened from the debug menu): the favourites list with
 * a title and the back control.
 */
public class FavouriteFragment extends MyFavouriteProductFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_favourite;
	}
}
