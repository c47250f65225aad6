package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.ui.BaseFragment;

/**
 * A refund that the seller is handling (the order detail's view-progress entry): title, back and the product.
 * RefundApplyFragment shows the same product in its own layout.
 */
public class RefundSellerHandlingFragment extends BaseFragment {
	protected ShoppingcartGridItemViewTypeHelper.ShopcartProductItem mProductItem = null;

	/** The order product concerned; set before the screen opens. */
	public void setProductItem(ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item) {
		mProductItem = item;
	}

	protected int getLayoutId() {
		return R.layout.fragment_refund_seller_handling;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		if (mProductItem != null) {
			((TextView) v.findViewById(R.id.tv_brief)).setText(mProductItem.mBrief);
			((TextView) v.findViewById(R.id.tv_skuDesc)).setText(mProductItem.mSkuDesc);
		}
		return v;
	}
}
