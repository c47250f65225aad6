package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

/**
 * Title row above a home feed section, with a "more" entry that opens the full list of that
 * section: live shows, videos, show orders or brand groups.
 */
public class VarietyHomeSectionTitleItemViewHelper extends ItemViewTypeHelper {

	public static final int SECTION_LIVE = 1;
	public static final int SECTION_VIDEO = 2;
	public static final int SECTION_SHOW_ORDER = 3;
	public static final int SECTION_BRAND = 4;

	public VarietyHomeSectionTitleItemViewHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mTitle = (TextView) view.findViewById(R.id.text_section_title);
		holder.mMore = view.findViewById(R.id.layout_section_more);
		holder.mMore.setOnClickListener(new MoreOnClickListener());
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		SectionTitleItem item = (SectionTitleItem) itemData;
		holder.mTitle.setText(item.mTitle);
		holder.mMore.setTag(item);
	}

	private static class MoreOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SectionTitleItem item = (SectionTitleItem) v.getTag();
			if (item == null)
				return;
			Context context = v.getContext();
			switch (item.mType) {
				case SECTION_LIVE:
					VarietyHomeNavigationItemViewHelper.goToLiveShowFragment(context);
					break;
				case SECTION_VIDEO:
					VarietyHomeNavigationItemViewHelper.goToVideoFragment(context);
					break;
				case SECTION_SHOW_ORDER:
					VarietyHomeNavigationItemViewHelper.goToOrderShowFragment(context);
					break;
				case SECTION_BRAND:
					FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, new BrandStreetFragment());
					break;
				default:
					break;
			}
		}
	}

	private static class ViewHolder {
		TextView mTitle;
		View mMore;
	}

	public static class SectionTitleItem extends ItemViewData {
		public String mTitle;
		public int mType;

		public SectionTitleItem(String title, int type) {
			mTitle = title;
			mType = type;
		}
	}
}
