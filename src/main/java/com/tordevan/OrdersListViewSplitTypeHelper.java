/*
 * Draws an order whose products are split into packages. It reuses the parent's order row and
 * hides the parent's plain product list. updateData then rebuilds layout_packages from
 * mSplitOrderGroup with one view per package key. Each package holds its products, filled by the
 * parent's fillProductData, and each product opens its detail when clicked.
 */
package com.tordevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An order split into packages: the order row of OrdersListViewTypeHelper, with its products
 * shown package by package (OrderInfoData.mSplitOrderGroup) instead of the plain product rows.
 */
public class OrdersListViewSplitTypeHelper extends OrdersListViewTypeHelper {

	public OrdersListViewSplitTypeHelper(Context context, int itemLayoutID) {
		super(context, itemLayoutID);
	}

	@Override
	public View createItemView() {
		View itemView = super.createItemView();
		// The plain rows stay hidden; the packages are drawn in layout_packages.
		itemView.findViewById(R.id.layout_productItems).setVisibility(View.GONE);
		return itemView;
	}

	@Override
	public void updateData(View itemView, ItemViewTypeHelperManager.ItemViewData data, int position) {
		super.updateData(itemView, data, position);
		OrderInfoData orderInfo = (OrderInfoData) data;
		ViewGroup layoutOfPackages = (ViewGroup) itemView.findViewById(R.id.layout_packages);
		// Item views are recycled, so the packages from the last bind are removed first. With no
		// group, the section stays empty.
		layoutOfPackages.removeAllViews();
		if (orderInfo.mSplitOrderGroup == null) {
			return;
		}

		List<String> packageNos = new ArrayList<String>(orderInfo.mSplitOrderGroup.keySet());
		// Keys are sorted as strings so packages appear in a stable order. The shown number is the
		// position, not the key: keys "B" and "A" show "A" as package 1 and "B" as package 2.
		Collections.sort(packageNos);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < packageNos.size(); i++) {
			View packageView = inflater.inflate(R.layout.order_split_product_info_item, null, false);
			TextView packageName = (TextView) packageView.findViewById(R.id.tv_packageName);
			packageName.setText(String.format(mContext.getString(R.string.area7_orders_package_name), i + 1));
			ViewGroup layoutOfProducts = (ViewGroup) packageView.findViewById(R.id.layout_packageProducts);

			List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> products = orderInfo.mSplitOrderGroup.get(packageNos.get(i));
			for (int j = 0; j < products.size(); j++) {
				ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = products.get(j);
				View productView = inflater.inflate(R.layout.orders_product_item, null, false);
				fillProductData(mContext, productView, product, orderInfo.mStatus, orderInfo.mId);
				// The tag carries the product, next to the shared detail click listener.
				productView.setTag(product);
				productView.setOnClickListener(new OrderConfirmProductItemViewTypeHelper.GoProductDetailOnClickListener());
				layoutOfProducts.addView(productView);
			}
			layoutOfPackages.addView(packageView);
		}
	}
}
