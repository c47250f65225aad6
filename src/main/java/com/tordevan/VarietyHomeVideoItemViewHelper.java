package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.BeautyGroupVideoItemViewTypeHelper.VideoItemInfo;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The home feed's video block: four video cells (cover and text). A tap opens the video detail,
 * asking first when not on Wi-Fi.
 */
public class VarietyHomeVideoItemViewHelper extends ItemViewTypeHelper {

	private static final int[] CELL_IDS = {R.id.layout_video_one, R.id.layout_video_two, R.id.layout_video_three, R.id.layout_video_four};
	private static final int[] IMAGE_IDS = {R.id.image_video_one, R.id.image_video_two, R.id.image_video_three, R.id.image_video_four};
	private static final int[] TEXT_IDS = {R.id.text_video_one, R.id.text_video_two, R.id.text_video_three, R.id.text_video_four};

	public VarietyHomeVideoItemViewHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		View.OnClickListener listener = new VideoOnClickListener();
		for (int i = 0; i < CELL_IDS.length; i++) {
			holder.mCells[i] = view.findViewById(CELL_IDS[i]);
			holder.mImages[i] = (ImageView) view.findViewById(IMAGE_IDS[i]);
			holder.mTexts[i] = (TextView) view.findViewById(TEXT_IDS[i]);
			holder.mCells[i].setOnClickListener(listener);
		}
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		VideoData data = (VideoData) itemData;
		for (int i = 0; i < CELL_IDS.length; i++) {
			if (i >= data.mVideoItemInfos.size()) {
				holder.mCells[i].setVisibility(View.INVISIBLE);
				holder.mCells[i].setTag(null);
				continue;
			}
			VideoItemInfo info = data.mVideoItemInfos.get(i);
			holder.mCells[i].setVisibility(View.VISIBLE);
			holder.mCells[i].setTag(info);
			holder.mTexts[i].setText(info.mDetail);
			ImageLoaderUtils.loadImage(info.mImageUrl, holder.mImages[i],
					ImageLoaderUtils.initOptions(R.drawable.default_product_image_middle));
		}
	}

	private static class VideoOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			VideoItemInfo info = (VideoItemInfo) v.getTag();
			if (info == null)
				return;
			BeautyGroupVideoItemViewTypeHelper.switchToVideoFragment(info.mId, v.getContext());
		}
	}

	private static class ViewHolder {
		View[] mCells = new View[4];
		ImageView[] mImages = new ImageView[4];
		TextView[] mTexts = new TextView[4];
	}

	public static class VideoData extends ItemViewData {
		public List<VideoItemInfo> mVideoItemInfos = new ArrayList<VideoItemInfo>();
	}
}
