package com.tordevan;

import android.content.Context;
import android.view.View;

import com.tordevan.ProductItemBaseViewTypeHelper.ProductInfoItemData;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * "Guess you like" block of the product detail: a horizontal strip of recommended products, each
 * opening its own detail.
 */
public class ProductDetailGuessULikeBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private ProductItemBaseViewTypeHelper mViewTypeOfProduct = null;

	public ProductDetailGuessULikeBlockViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfProduct = new ProductItemBaseViewTypeHelper(mContext, R.layout.product_detail_ulike_item);
			mTypeHelperManager.addType(mViewTypeOfProduct);
		}
		return mTypeHelperManager;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		HorizontalListView list = (HorizontalListView) view.findViewById(R.id.hlv_ulike);
		VarietyTypeAdapter adapter = new VarietyTypeAdapter(mContext, getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		list.setAdapter(adapter);
		view.setTag(adapter);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		VarietyTypeAdapter adapter = (VarietyTypeAdapter) view.getTag();
		GuessULikeBlockData block = (GuessULikeBlockData) itemData;
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		if (block.mProductList != null) {
			for (ProductInfoItemData product : block.mProductList) {
				product.mItemViewTypeHelper = mViewTypeOfProduct;
				data.add(product);
			}
		}
		adapter.setListData(data);
		adapter.notifyDataSetChanged();
	}

	public static class GuessULikeBlockData extends ItemViewTypeHelperManager.ItemViewData {
		public List<ProductInfoItemData> mProductList = null;
	}
}
