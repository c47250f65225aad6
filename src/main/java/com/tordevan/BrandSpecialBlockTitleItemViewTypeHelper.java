package com.tordevan;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

/**
 * Title row above a block of products (a brand group block, or the product list on the home feed).
 * With useDefaultTitle set, an item without title shows the default block title.
 */
public class BrandSpecialBlockTitleItemViewTypeHelper extends ItemViewTypeHelper {
	private boolean mUseDefaultTitle;

	public BrandSpecialBlockTitleItemViewTypeHelper(Context context, int layoutId, boolean useDefaultTitle) {
		super(context, layoutId);
		mUseDefaultTitle = useDefaultTitle;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		view.setTag(view.findViewById(R.id.tv_blockTitle));
		return view;
	}

	@Override
	public void updateData(View view, ItemViewData itemData, int position) {
		TextView title = (TextView) view.getTag();
		TitleItemInfo info = (TitleItemInfo) itemData;
		if (TextUtils.isEmpty(info.mTitle) && mUseDefaultTitle) {
			title.setText(R.string.brand_special_block_default_title);
		} else {
			title.setText(info.mTitle);
		}
	}

	public static class TitleItemInfo extends ItemViewData {
		public String mTitle;
	}
}
