package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.BeautyGroupIndexCommentItemViewTypeHelper.BeautyGroupIndexCommentItemInfo;
import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Show-order block of the product detail: a horizontal strip of buyers' picture comments (picture,
 * poster, text), each opening its show-order detail; "more" opens the picture wall.
 */
public class ProductDetailImageCommentViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private ImageCommentItemViewTypeHelper mViewTypeOfComment = null;

	public ProductDetailImageCommentViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfComment = new ImageCommentItemViewTypeHelper(mContext, R.layout.product_detail_image_comment_item);
			mTypeHelperManager.addType(mViewTypeOfComment);
		}
		return mTypeHelperManager;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		HorizontalListView list = (HorizontalListView) view.findViewById(R.id.hlv_image_comments);
		VarietyTypeAdapter adapter = new VarietyTypeAdapter(mContext, getItemViewTypeHelperManager(),
				new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		list.setAdapter(adapter);
		view.findViewById(R.id.layout_more_image_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new CommentImageFragment());
			}
		});
		view.setTag(adapter);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		VarietyTypeAdapter adapter = (VarietyTypeAdapter) view.getTag();
		RelatedImageCommentBlockItemData block = (RelatedImageCommentBlockItemData) itemData;
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		if (block.mImageCommentList != null) {
			for (ItemViewTypeHelperManager.ItemViewData comment : block.mImageCommentList) {
				comment.mItemViewTypeHelper = mViewTypeOfComment;
				data.add(comment);
			}
		}
		adapter.setListData(data);
		adapter.notifyDataSetChanged();
	}

	/**
	 * One picture comment (a BeautyGroupIndexCommentItemInfo): its first picture, poster and text.
	 */
	private static class ImageCommentItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
		ImageCommentItemViewTypeHelper(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public View createItemView() {
			View view = super.createItemView();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BeautyGroupIndexCommentItemInfo info = (BeautyGroupIndexCommentItemInfo) v.getTag();
					if (info != null) {
						UIHelper.goToShowmeDetail(v.getContext(), "" + info.mCommentId);
					}
				}
			});
			return view;
		}

		@Override
		public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
			BeautyGroupIndexCommentItemInfo info = (BeautyGroupIndexCommentItemInfo) itemData;
			view.setTag(info);
			((TextView) view.findViewById(R.id.tv_name)).setText(info.mPosterName);
			((TextView) view.findViewById(R.id.tv_brief)).setText(info.mBrief);
			ImageView image = (ImageView) view.findViewById(R.id.iv_image);
			String path = info.mImages.size() > 0 ? info.mImages.get(0) : null;
			ImageLoaderUtils.loadImage(BeautyGroupIndexCommentItemViewTypeHelper.toUrl(BeautyGroupIndexCommentItemInfo.mImageDomain, path), image, ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
		}
	}

	public static class RelatedImageCommentBlockItemData extends ItemViewTypeHelperManager.ItemViewData {
		public List<ItemViewTypeHelperManager.ItemViewData> mImageCommentList = null;
	}
}
