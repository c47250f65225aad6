package com.tordevan;

import android.content.Context;
import android.view.View;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * Placeholder cell: shows its layout as it is, for sample grids and for the placeholder entries
 * that product strips hold until their data arrives.
 */
public class SampleItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public SampleItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
	}

	/**
	 * An empty product, so product cells can also bind a placeholder.
	 */
	public static class SampleItemInfo extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		private static final long serialVersionUID = 1L;
	}
}
