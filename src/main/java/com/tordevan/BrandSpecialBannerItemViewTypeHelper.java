package com.tordevan;

import android.content.Context;
import android.view.View;

/**
 * A brand group product shown as a banner: the home product cell (image, prices, discount, count
 * down) in the brand special grid. The count-down task refreshes the BrandSpecialFragment grid.
 */
public class BrandSpecialBannerItemViewTypeHelper extends VarietyHomeProductItemViewTypeHelper {

	public BrandSpecialBannerItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId, null);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		// Items are only created once the brand special screen is bound and has its grid.
		BrandSpecialFragment fragment = (BrandSpecialFragment) BrandSpecialDataCache.getInstance().getFragment();
		if (fragment != null) {
			getCountDownTask().setGridView(fragment.getGridView());
		}
		return view;
	}
}
