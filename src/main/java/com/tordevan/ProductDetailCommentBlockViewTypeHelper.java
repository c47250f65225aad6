/*
 * Binds the product-detail comment block into a list item. createItemView inflates the layout,
 * stores its views in a ViewHolder set as the item view's tag, and wires the all-comments button.
 * updateData later reads that tag, fills the good-rate and count text, and shows up to two comment
 * rows. Each row's views live in a CommentInfoViewHolder that the public static helpers fill
 * without needing an instance. The all-comments button carries the current CommentBlock as its
 * tag, so the click listener can set the product id in the comment list cache and then push the
 * comment list fragment in a new activity.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.RatingBar;
import com.tordevan.base.ui.UnscrollableGridView;

import java.util.ArrayList;
import java.util.List;

/**
 *	商品详情界面评论全部按钮ViewTypeHelper类。
 *
 *	具体内容包含一个按钮，用于查看所有评论，按钮不可见代表评论数不超过2条
 *
 */
public class ProductDetailCommentBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	
	/**
	 * Layout ids of the comment rows. The array's length sets how many rows exist in both
	 * createItemView and updateCommentItemList, so adding an id here adds a row.
	 */
	private static final int[] COMMENT_LAYOUT_ID = {R.id.layout_commentItem1, R.id.layout_commentItem2};

	// 头像图片统一使用50*50尺寸
	private Point mUserImageSize = null;
	
	public ProductDetailCommentBlockViewTypeHelper(Context context, int layoutResID) {
		super(context, layoutResID);
	}


	/**
	 *	界面元素类，包含界面元素实例
	 */
	private static class ViewHolder {
		// 好评率
		public TextView mGoodCommentRate;
		
		// 评论数
		public TextView mCommentCount;
		
		// 全部评论按钮
		public ViewGroup mAllComments;
		
		/**
		 * One holder per entry of COMMENT_LAYOUT_ID, in the same order.
		 */
		public CommentInfoViewHolder[] mCommentViewHolder;
	}
	
	/**
	 * Views of one comment row. mLayoutOfItem is the row root whose visibility
	 * updateCommentItemList toggles, and the other views are looked up inside it by
	 * initCommentViewHolder.
	 */
	public static class CommentInfoViewHolder {
		public ViewGroup mLayoutOfItem;
		
		public TextView mPosterName;
		
		public TextView mBrief;
		
		public TextView mCreatedTime;
		
		public RatingBar mRatingBar;
		
		public ImageView mPosterPicture;
		
		public UnscrollableGridView mCommentImgGrid;
	}
	
	/**
	 *	全部评论按钮响应类，打开评论列表界面
	 */
	public static class GoAllCommentOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Debuger.printfLog("========= GoAllCommentOnClickListener =========");
			// The tag is set by updateData to the block being shown, so a click before the first
			// bind finds null and does nothing.
			CommentBlock blockInfo = (CommentBlock)v.getTag();
			if (null != blockInfo) {
				ProductCommentListSkeletonFragment commentListFragment = new ProductCommentListSkeletonFragment();
				
				// The fragment is created without arguments, and the product id reaches the list
				// screen through this shared cache, so it is set before the push.
				ProductCommentListDataCache dataCache = ProductCommentListDataCache.getInstance("");
				dataCache.setProductId(blockInfo.mProductId);
				
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), commentListFragment);
			}
		}
		
	}
	

	/**
	 * Data for one comment block. mCommentList starts empty, so a block with no comments hides
	 * both rows and the button instead of failing.
	 */
	public static class CommentBlock extends ItemViewTypeHelperManager.ItemViewData {
		
		public int mProductId;
		
		public double mGoodCommentRate;
		
		public int mCommentCount;

		public List<CommentGridItemViewTypeHelper.ProductCommentItemInfo> mCommentList = new ArrayList<CommentGridItemViewTypeHelper.ProductCommentItemInfo>();
	}
	


	/**
	 * Must run before updateData on the same view, because updateData casts the tag set here. One
	 * listener is made per item view, and it reads the block from the button's tag at click time,
	 * so a recycled view needs no new listener.
	 */
	@Override
	public View createItemView() {
        View itemView = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mGoodCommentRate = (TextView)itemView.findViewById(R.id.tv_goodRate);
		viewHolder.mCommentCount = (TextView)itemView.findViewById(R.id.tv_commentCount);
		viewHolder.mAllComments = (ViewGroup)itemView.findViewById(R.id.layout_all_comments);
		viewHolder.mAllComments.setOnClickListener(new GoAllCommentOnClickListener());
		
		viewHolder.mCommentViewHolder = new CommentInfoViewHolder[COMMENT_LAYOUT_ID.length];
		
		for (int i=0; i<viewHolder.mCommentViewHolder.length; i++) {
			CommentInfoViewHolder commentViewHolder = new CommentInfoViewHolder();
			viewHolder.mCommentViewHolder[i] = commentViewHolder;
			// Each row id must exist in the item layout, because initCommentViewHolder calls
			// findViewById on the result without a null check.
			ViewGroup layout_of_comment = (ViewGroup)itemView.findViewById(COMMENT_LAYOUT_ID[i]);
			initCommentViewHolder(commentViewHolder, layout_of_comment);
		}
        
		itemView.setTag(viewHolder);
		
		return itemView;
	}
	
	/**
	 * Child ids are looked up inside the given row layout, so both rows can reuse the same child
	 * ids.
	 */
	public static void initCommentViewHolder(CommentInfoViewHolder commentViewHolder, ViewGroup layout_of_comment) {
		commentViewHolder.mLayoutOfItem = layout_of_comment;
		commentViewHolder.mPosterName = (TextView)layout_of_comment.findViewById(R.id.tv_user_name);
		commentViewHolder.mBrief = (TextView)layout_of_comment.findViewById(R.id.tv_comment_content);
		commentViewHolder.mCreatedTime = (TextView)layout_of_comment.findViewById(R.id.tv_create_time);
		commentViewHolder.mRatingBar = (RatingBar)layout_of_comment.findViewById(R.id.rating_bar);
		commentViewHolder.mPosterPicture = (ImageView)layout_of_comment.findViewById(R.id.img_user_icon);
		commentViewHolder.mCommentImgGrid = (UnscrollableGridView)layout_of_comment.findViewById(R.id.grid_comment_img);
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData infos, final int position) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		final CommentBlock blockInfo = (CommentBlock)infos;

		// The button's visibility depends on the list size, not on mCommentCount. A list of 2
		// gives GONE and a list of 3 gives VISIBLE.
		viewHolder.mAllComments.setVisibility(blockInfo.mCommentList.size()>2 ? View.VISIBLE : View.GONE);
		viewHolder.mAllComments.setTag(blockInfo);

		// Current comment rate.
		viewHolder.mGoodCommentRate.setText("" + blockInfo.mGoodCommentRate + "%");
		// The format string receives mCommentCount as its only argument. For example, 37 fills its
		// placeholder with 37.
		String sCommentCountFormatString = mContext.getString(R.string.product_detail_comment_count);
		String sCommentCountSting = String.format(sCommentCountFormatString, blockInfo.mCommentCount);
		viewHolder.mCommentCount.setText(sCommentCountSting);
		
		// Rows are refreshed on every bind, so a recycled view keeps no rows from the previous
		// block.
		updateCommentItemList(viewHolder, blockInfo);
	}

	/**
	 *	刷新评论条目信息，显示数据
	 */
	public static void updateCommentItem(BaseFragment fragment, CommentInfoViewHolder viewHolder, final CommentGridItemViewTypeHelper.ProductCommentItemInfo commentInfo, Context context, Point userImageSize) {
		// A new image adapter is built on every call. The fragment is passed only to that adapter.
		viewHolder.mPosterName.setText(commentInfo.userNick);
		viewHolder.mBrief.setText(commentInfo.commentContent);
		viewHolder.mCreatedTime.setText(commentInfo.commentTime);
		viewHolder.mRatingBar.setRate(commentInfo.point);

		// The placeholder drawable is shown until the avatar loads, and the size is passed to the
		// loader.
		ImageLoaderUtils.loadImage(viewHolder.mPosterPicture, commentInfo.userImage, R.drawable.sd_mrtx, userImageSize);
		
		// The adapter receives both the list parsed by Utility.string2CommentTextImpl and, through
		// setcommentImgs, the raw commentImgs value.
		CommentGridItemViewTypeHelper.ImageAdapter adapter = new CommentGridItemViewTypeHelper.ImageAdapter(context, Utility.string2CommentTextImpl(commentInfo.commentImgs), fragment);
		adapter.setcommentImgs(commentInfo.commentImgs);
		viewHolder.mCommentImgGrid.setAdapter(adapter);
	}
	

	/**
	 * Walks every row slot. With a one-comment list, row 0 is filled and row 1 is hidden. Comments
	 * beyond the number of rows are not shown.
	 */
	private void updateCommentItemList(ViewHolder viewHolder, final CommentBlock blockInfo) {
		for (int i=0; i<viewHolder.mCommentViewHolder.length; i++) {
			CommentInfoViewHolder commentInfoViewHolder =viewHolder.mCommentViewHolder[i];
			if (i >= blockInfo.mCommentList.size()) {
				commentInfoViewHolder.mLayoutOfItem.setVisibility(View.GONE);
				continue;
			}
			
			CommentGridItemViewTypeHelper.ProductCommentItemInfo commentItemInfo = blockInfo.mCommentList.get(i);
			// The fragment is read from the detail cache singleton at each bind, not stored in
			// this helper.
			updateCommentItem(ProductDetailDataCache.getInstance().getFragment(), commentInfoViewHolder, commentItemInfo, mContext, getUserImageSize());
			commentInfoViewHolder.mLayoutOfItem.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Computed on the first call from 50 dp through dip2px, then cached in mUserImageSize and
	 * reused for every row afterward.
	 */
	private Point getUserImageSize() {
		if (mUserImageSize != null) {
			return mUserImageSize;
		}
		
		GlobalInfo.getInstance().loadDeviceWindowSize();
		
		int length_pixel = GlobalInfo.getInstance().dip2px(50);
		
		mUserImageSize = new Point(length_pixel, length_pixel);
		
		return mUserImageSize;
	}
}
