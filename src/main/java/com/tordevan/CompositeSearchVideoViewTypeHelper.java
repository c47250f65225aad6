package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

/**
 * Adapts the video row of BeautyGroupVideoItemViewTypeHelper for search results: a smaller
 * thumbnail, a clickable row layout, a selection marker, and a description that highlights the
 * category and the search keyword.
 */
public class CompositeSearchVideoViewTypeHelper extends BeautyGroupVideoItemViewTypeHelper {
	
	public CompositeSearchVideoViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	protected Point getImageSize(){
		if (  mImageSize != null){
			return mImageSize;
		}
		
		GlobalInfo.getInstance().loadDeviceWindowSize();
		int imageWidth = GlobalInfo.getInstance().dip2px(95);
		// Height keeps a 95:70 ratio using integer division; a width of 190 px gives 190*70/95 =
		// 140 px. The size is cached in mImageSize after the first call.
		int imageHeight = imageWidth * 70 / 95;
		mImageSize = new Point(imageWidth, imageHeight);
		
		return mImageSize;
	}
	
	@Override
	public View createItemView() {
		
		View view = super.createItemView();
		
		// Reuses the holder that the base class stored as the tag and adds the row layout and the
		// selection layout to it.
		ViewHolder viewHolder  = (ViewHolder)view.getTag();
		viewHolder.mLayoutOfItem = view.findViewById(R.id.layout_videoItem);
		viewHolder.mLayoutOfItem.setOnClickListener(mVideoItemOnClickListener);
		viewHolder.mLayoutOfSelectedStatus  = view.findViewById(R.id.layout_selectedStatus);

		return view;
		
	}

	private void crashTest(){
		Object nothing = null;
		nothing.toString();
	}
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {

		super.updateData(view, itemData, position);
		
		ViewHolder viewHolder  = (ViewHolder)view.getTag();		
		VideoItemInfo dataInfo = (VideoItemInfo) itemData;
		
		// Row layouts without a selection marker are skipped.
		if (viewHolder.mLayoutOfSelectedStatus != null){
			if (dataInfo.mIsSelected == true){
				viewHolder.mLayoutOfSelectedStatus.setSelected(true);
			}else{
				viewHolder.mLayoutOfSelectedStatus.setSelected(false);
			}
		}
		
	}
	
	@Override
	protected int getDefaultImageId() {
		return R.drawable.default_product_image_small;
	}

	@Override
	protected void updateDescription(ViewHolder viewHolder, VideoItemInfo dataInfo) {
		/**
		 *  //描 述，显示“ 类别名称 | 内容描述”。
		 */
		String strBrief = dataInfo.mCategoryName+ " | " + dataInfo.mBrief;
		
		Utility.TextViewColorStringBuilder colorBuilder = new Utility.TextViewColorStringBuilder();
		// The category name is colored first, then any keyword match in red, both over the same
		// combined "category | brief" string.
		colorBuilder.setTextColor(strBrief, dataInfo.mCategoryName, 
				mContext.getResources().getColor(R.color.style_background_color_blue_lite));
		colorBuilder.setTextColor(	strBrief, CompositeSearchContentFragment.getKeyWord(), 
				mContext.getResources().getColor(R.color.text_color_red));
		
		viewHolder.mBrief.setText(colorBuilder.getSpannableString());
		
		// The row is tagged with its item on every bind, but only when the row layout exists.
		if(viewHolder.mLayoutOfItem != null){
			viewHolder.mLayoutOfItem.setTag(dataInfo);
		}
	}
	
}
