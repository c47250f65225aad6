package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.LiveShowShoppingcartBar;

/**
 * Debug menu page (HomeFragment "shoppingcart_bar"): the live show's shopping cart bar
 * (LiveShowShoppingcartBar) on its own, for a sample product.
 */
public class ShoppingcartBarFragment extends BaseFragment {
	private static final int SAMPLE_PRODUCT_ID = 5273;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shoppingcart_bar, container, false);
		setRootView(v);
		LiveShowShoppingcartBar bar = (LiveShowShoppingcartBar) v.findViewById(R.id.shoppingcart_bar);
		bar.setProductId(SAMPLE_PRODUCT_ID);
		return v;
	}
}
