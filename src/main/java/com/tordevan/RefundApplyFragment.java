package com.tordevan;

/**
 * Refund application for one order product (from the order detail's refund entry): title, back and the product.
 * It is RefundSellerHandlingFragment's screen in the application layout (BaseFragment's page names
 * test RefundApplyFragment before RefundSellerHandlingFragment, so this one is the subclass).
 */
public class RefundApplyFragment extends RefundSellerHandlingFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_refund_apply;
	}
}
