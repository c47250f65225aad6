package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONObject;

/**
 * Refund application for one order product (from the order detail's refund entry): title, back, the product
 * and the submit button (POST refund/apply {orderItemId}); once applied, the order detail shows the refund's progress.
 * It is RefundSellerHandlingFragment's screen in the application layout (BaseFragment's page names
 * test RefundApplyFragment before RefundSellerHandlingFragment, so this one is the subclass).
 */
public class RefundApplyFragment extends RefundSellerHandlingFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_refund_apply;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		return v;
	}

	private void submit() {
		JSONObject params = new JSONObject();
		try {
			params.put("orderItemId", mProductItem.mIdInCart);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PostRequestHelper.postJsonInfo(Request.Method.POST, "refund/apply", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (getActivity() == null)
					return;
				BaseCommDataParser parser = new BaseCommDataParser();
				if (parser.parse(response) != 0) {
					InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
					return;
				}
				OrderDetailFragment.isNeedRefreshOrder = true;
				getActivity().finish();
			}
		}, params);
	}
}
