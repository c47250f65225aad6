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
 * opening its own detail. Other strips of the detail (ProductDetailImageCommentViewTypeHelper)
 * extend it with their list, cell and items.
 */
public class ProductDetailGuessULikeBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfChild = null;

	public ProductDetailGuessULikeBlockViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	/** The id of the strip's HorizontalListView in the block layout. */
	protected int getListViewId() {
		return R.id.hlv_ulike;
	}

	/** The cell of one item of the strip: picture, name and price; recommendations carry no discount. */
	protected ItemViewTypeHelperManager.ItemViewTypeHelper createChildViewTypeHelper() {
		return new ProductItemBaseViewTypeHelper(mContext, R.layout.product_detail_ulike_item) {
			@Override
			protected void updateDiscountInfo(ViewHolder viewHolder, ProductInfoItemData dataInfo) {
			}
		};
	}

	/** The items of the block; null for none. */
	protected List<? extends ItemViewTypeHelperManager.ItemViewData> getChildren(ItemViewTypeHelperManager.ItemViewData itemData) {
		return ((GuessULikeBlockData) itemData).mProductList;
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfChild = createChildViewTypeHelper();
			mTypeHelperManager.addType(mViewTypeOfChild);
		}
		return mTypeHelperManager;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		HorizontalListView list = (HorizontalListView) view.findViewById(getListViewId());
		VarietyTypeAdapter adapter = new VarietyTypeAdapter(mContext, getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		list.setAdapter(adapter);
		view.setTag(adapter);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		VarietyTypeAdapter adapter = (VarietyTypeAdapter) view.getTag();
		List<? extends ItemViewTypeHelperManager.ItemViewData> children = getChildren(itemData);
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		if (children != null) {
			for (ItemViewTypeHelperManager.ItemViewData child : children) {
				child.mItemViewTypeHelper = mViewTypeOfChild;
				data.add(child);
			}
		}
		adapter.setListData(data);
		adapter.notifyDataSetChanged();
	}

	public static class GuessULikeBlockData extends ItemViewTypeHelperManager.ItemViewData {
		public List<ProductInfoItemData> mProductList = null;
	}
}
