/*
 * Builds the show-order strip of the product detail by overriding the parent's hooks: a different
 * list id, a cell helper for picture comments, and children read from
 * RelatedImageCommentBlockItemData. The parent creates the adapter and binds the children to it.
 * This class adds the "more" link, which opens CommentImageFragment in a new activity. It also
 * adds the cell, which keeps its comment on the view's tag so that a click opens that comment's
 * show-order detail.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.BeautyGroupIndexCommentItemViewTypeHelper.BeautyGroupIndexCommentItemInfo;
import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.List;

/**
 * Show-order block of the product detail: a horizontal strip of buyers' picture comments (picture,
 * poster, text), each opening its show-order detail; "more" opens the picture wall.
 */
public class ProductDetailImageCommentViewTypeHelper extends ProductDetailGuessULikeBlockViewTypeHelper {

	public ProductDetailImageCommentViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	protected int getListViewId() {
		return R.id.hlv_image_comments;
	}

	@Override
	protected ItemViewTypeHelperManager.ItemViewTypeHelper createChildViewTypeHelper() {
		return new ImageCommentItemViewTypeHelper(mContext, R.layout.product_detail_image_comment_item);
	}

	@Override
	protected List<? extends ItemViewTypeHelperManager.ItemViewData> getChildren(ItemViewTypeHelperManager.ItemViewData itemData) {
		// The cast means this helper must only be bound to RelatedImageCommentBlockItemData; a
		// null list gives an empty strip.
		return ((RelatedImageCommentBlockItemData) itemData).mImageCommentList;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		// The listener is set once per created view, since its target does not depend on the bound
		// item.
		view.findViewById(R.id.layout_more_image_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new CommentImageFragment());
			}
		});
		return view;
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
					// The tag is set in updateData, so a view clicked before any bind has no tag
					// and does nothing.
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
			// mImages must not be null. A comment without pictures passes a null path to toUrl,
			// and initOptions gets the small default product picture.
			String path = info.mImages.size() > 0 ? info.mImages.get(0) : null;
			ImageLoaderUtils.loadImage(BeautyGroupIndexCommentItemViewTypeHelper.toUrl(BeautyGroupIndexCommentItemInfo.mImageDomain, path), image, ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
		}
	}

	public static class RelatedImageCommentBlockItemData extends ItemViewTypeHelperManager.ItemViewData {
		public List<ItemViewTypeHelperManager.ItemViewData> mImageCommentList = null;
	}
}
