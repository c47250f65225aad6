/*
 * Lists the order's products and shows their total piece count. The caller must pass the products
 * in with setProductInfoList before the view is created. onCreateView points each item at this
 * screen's row helper, sums its quantity and hands the list to a VarietyTypeAdapter.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * All products of the order being filled (OrderFillingFragment's product row), one
 * OrderConfirmProductItemViewTypeHelper row each.
 */
public class OrderConfirmProductListFragment extends BaseFragment {
	private List<ItemViewTypeHelperManager.ItemViewData> mProductInfoList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

	public void setProductInfoList(List<ItemViewTypeHelperManager.ItemViewData> productInfoList) {
		// The list is kept by reference; a null list would make onCreateView throw when it reads
		// the size.
		mProductInfoList = productInfoList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_order_product_list, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		ItemViewTypeHelperManager.ItemViewTypeHelper helper = new OrderConfirmProductItemViewTypeHelper(getActivity(), R.layout.order_comfirm_product_item);
		manager.addType(helper);

		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		int count = 0;
		for (int i = 0; i < mProductInfoList.size(); i++) {
			ItemViewTypeHelperManager.ItemViewData item = mProductInfoList.get(i);
			// This changes the caller's own item objects, so after this they render with this
			// screen's row layout.
			item.mItemViewTypeHelper = helper;
			// Every item must be a ShopcartProductItem or the cast throws; the total counts
			// pieces, not rows: items with mNumber 2 and 3 give 5.
			count += ((ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) item).mNumber;
			data.add(item);
		}
		ListView listView = (ListView) v.findViewById(R.id.lv_products);
		listView.setAdapter(new VarietyTypeAdapter(getActivity(), manager, data));

		TextView total = (TextView) v.findViewById(R.id.tv_totalPackage);
		total.setText(String.format(getString(R.string.orders_filling_total_package), count));
		return v;
	}
}
