/*
 * Requests the user's refunds once each time the view is created. The reply is used only when it
 * parses with code 0 and the fragment is still attached; then one row is added for each returned
 * order product that carries a back order. Each item goes through
 * OrdersListFragment.fillProductItemData, and its row is appended to the refunds layout of the
 * freshly inflated view.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's refunds (personal center, push, deep link): title, back and, from GET refund/list
 * (data.items: order products, each with its backOrder), each refund's service number, product and
 * latest processing result.
 */
public class RefundListFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_refund_list, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());
		PostRequestHelper.postJsonInfo(Request.Method.GET, "refund/list", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				BaseCommDataParser parser = new BaseCommDataParser();
				// A non-zero parse code or a detached fragment drops the reply silently. A missing
				// items array throws, and the exception is only logged.
				if (getActivity() != null && parser.parse(response) == 0) {
					try {
						updateRefundData(parser.getJsonData().getJSONArray("items"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
		return v;
	}

	private void updateRefundData(JSONArray items) throws Exception {
		LinearLayout list = (LinearLayout) mRootView.findViewById(R.id.layout_refunds);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < items.length(); i++) {
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = OrdersListFragment.fillProductItemData(items.getJSONObject(i));
			// Products without a back order are not refunds and get no row, so the list can show
			// fewer rows than the reply has items.
			if (item == null || item.mBackOrder == null) {
				continue;
			}
			View row = inflater.inflate(R.layout.refund_product_item, list, false);
			((TextView) row.findViewById(R.id.tv_orderNumber)).setText(getString(R.string.refund_list_service_number) + item.mBackOrder.mBackOrderNo);
			((TextView) row.findViewById(R.id.tv_brief)).setText(item.mBrief);
			((TextView) row.findViewById(R.id.tv_skuDesc)).setText(item.mSkuDesc);
			// The status shows the last history entry, taken as the latest result. With no
			// history, last is -1 and the status stays blank.
			int last = item.mBackOrder.backOrderHistories.size() - 1;
			((TextView) row.findViewById(R.id.tv_status)).setText(last < 0 ? "" : item.mBackOrder.backOrderHistories.get(last).mProcessResult);
			list.addView(row);
		}
	}
}
