/*
 * Shows one reply or @-mention notification row in a list. createItemView looks up the row's child
 * views once and stores them as the view's tag. updateData reads that tag back, fills it from a
 * NotifyItem and sets a click listener that opens the related video, show or post. Two nested
 * adapters draw the reply's images in a horizontal strip and its products in a non-scrolling list.
 * updateData reads the NotifyDataCache singleton's fragment as a NotifyFragment on every call.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.UnscrollableListView;

import java.util.ArrayList;
import java.util.List;

public class NotifyReplyItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	public NotifyReplyItemViewTypeHelper(Context context, int itemViewlayoutId) {
		super(context, itemViewlayoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		
		// The holder is stored as the tag so that updateData can rebind a recycled row without
		// looking up its views again.
		ViewHolder holder = new ViewHolder();
		holder.mAvatar = (ImageView)view.findViewById(R.id.image_avatar);
		holder.mName = (TextView) view.findViewById(R.id.text_reply_name);
		holder.mTime = (TextView) view.findViewById(R.id.text_notify_time);
		holder.mReplyContent = (TextView) view.findViewById(R.id.text_notify_content);
		holder.mImagesList = (HorizontalListView) view.findViewById(R.id.list_images);
		holder.mProductsList = (UnscrollableListView) view.findViewById(R.id.list_products);
		holder.mCommentOrVideoText = (TextView) view.findViewById(R.id.text_notify_comment_or_video);
		holder.mLine = (View) view.findViewById(R.id.view_line);
		holder.mPostsContentText = (TextView) view.findViewById(R.id.text_notify_posts_content);
		holder.mNotifyReplyTip = (TextView) view.findViewById(R.id.text_notify_reply_tip);
		
		view.setTag(holder);
		
		return view;
	}
	
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder)view.getTag();
		final NotifyItem item = (NotifyItem)itemData;
		
		// A new listener is set on each bind, so a recycled row opens the item it now shows, not
		// the one it showed before.
		view.setOnClickListener(new NotifyItemClickListener(mContext, item.postType, item.postId, item.commentId));
		
		if (!TextUtils.isEmpty(item.replyUserHeadurl)) {
			// The avatar is measured with zero specs so that its width is known before layout;
			// that width goes to the loader, with 0 as the height.
			holder.mAvatar.measure(0, 0);
			ImageLoaderUtils.loadImage(holder.mAvatar, item.replyUserHeadurl, R.drawable.sd_mrtx,
					new Point(holder.mAvatar.getMeasuredWidth(),0));
		} else {
			// Resetting to the default image stops a recycled row from keeping the previous user's
			// avatar.
			holder.mAvatar.setImageResource(R.drawable.sd_mrtx);
		}
		
		NotifyFragment fragment = (NotifyFragment) NotifyDataCache.getInstance().getFragment();
		holder.mName.setText(item.replyUserName);
		holder.mReplyContent.setText(item.content);
		// A null or empty list hides the strip; otherwise each bind gets a fresh adapter over the
		// item's list.
		if (item.replyImgs == null || item.replyImgs.size() == 0) {
			holder.mImagesList.setVisibility(View.GONE);
		} else {
			holder.mImagesList.setVisibility(View.VISIBLE);
			ReplyImageAdapter adapter = new ReplyImageAdapter(mContext, item.replyImgs);
			holder.mImagesList.setAdapter(adapter);
			// This needs NotifyDataCache's fragment to be set whenever an item has images, because
			// that fragment's list view is passed to the strip.
			holder.mImagesList.setConflictedParentView(fragment.getListView());
		}
		
		if (item.replyProducts == null || item.replyProducts.size() == 0) {
			holder.mProductsList.setVisibility(View.GONE);
		} else {
			holder.mProductsList.setVisibility(View.VISIBLE);
			ReplyProductAdapter adapter = new ReplyProductAdapter(mContext, item.replyProducts);
			holder.mProductsList.setAdapter(adapter);
		}
		
		 // postType is compared by calling equals on the field, so it must not be null. VIDEO gets
		 // the blue label and divider, SHOW and POST get red, and any other value blanks the label
		 // and makes the divider transparent.
		 if (item.postType.equals("VIDEO")) {
		    	holder.mCommentOrVideoText.setText(R.string.beauty_group_video);
		    	holder.mCommentOrVideoText.setTextColor(mContext.getResources().getColor(R.color.blue_lite));
		    	holder.mLine.setBackgroundColor(mContext.getResources().getColor(R.color.blue_lite));
		    } else if (item.postType.equals("SHOW")) {
		    	holder.mCommentOrVideoText.setText(R.string.beauty_group_comment);
		    	holder.mCommentOrVideoText.setTextColor(mContext.getResources().getColor(R.color.red_lite));
		    	holder.mLine.setBackgroundColor(mContext.getResources().getColor(R.color.red_lite));
		    } else if (item.postType.equals("POST")) {
		    	holder.mCommentOrVideoText.setText(R.string.beauty_group_post);
		    	holder.mCommentOrVideoText.setTextColor(mContext.getResources().getColor(R.color.red_lite));
		    	holder.mLine.setBackgroundColor(mContext.getResources().getColor(R.color.red_lite));
		    } else {
		    	holder.mCommentOrVideoText.setText("");
		    	holder.mLine.setBackgroundColor(Color.TRANSPARENT);
		    }
	        holder.mPostsContentText.setText(item.title);
	        holder.mTime.setText(item.timeTemplate);
	        
	        	// Only "AT" shows "@"; every other type, such as REPLY or LIKE, shows the reply
	        	// text. notifyType must not be null.
	        	if(item.notifyType.equals("AT")) {
	        		holder.mNotifyReplyTip.setText("@");
	        	} else {
	        		holder.mNotifyReplyTip.setText(R.string.notify_reply);
	        	}
	}
	
	/**
	 * Holds the row's child views, found once in createItemView and kept as the row's tag.
	 */
	private class ViewHolder {
		private ImageView mAvatar;
		private TextView mName;
		private TextView mTime;
		private TextView mReplyContent;//回复内容
		private HorizontalListView mImagesList;//图片列表
		private UnscrollableListView mProductsList; //商品列表
		private TextView mCommentOrVideoText; //美文/视频
		private TextView mPostsContentText; //帖子内容
		private View mLine;
		private TextView mNotifyReplyTip;// 回复/ @
	}
	
	/**
	 * The image and product lists start out empty, but updateData also accepts null for either of
	 * them.
	 */
	public static class NotifyItem extends ItemViewTypeHelperManager.ItemViewData {
		public int id;//消息ID
	    public int postId;// 主题id
	    public int commentId;// 回复id
	    public int replyUserId;// 回复 用户id
	    public String replyUserName;//回复 用户名
	    public String replyUserHeadurl;//回复 用户头像
	    public String content;//回复 内容
	    public long createTime;//回复 创建时间
	    public String timeTemplate;//时间描述
	    public String notifyType;//消息类型：NEW_VIDEO/REPLY/LIKE/FOLLOW/AT
	    public String postType;//VIDEO/SHOW/POST/NONE
	    public String title;//主题内容
	    public List<String> replyImgs = new ArrayList<String>(); //回复中的图片
	    public List<BrandStreetProductItemViewTypeHelper.ProductItem> replyProducts = new ArrayList<BrandStreetProductItemViewTypeHelper.ProductItem>();//回复 包含的商品
	    
	}
	
	/**
	 * Keeps the list it is given and uses each position as that row's id.
	 */
	private class ReplyImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<String> mImagesData;

		public ReplyImageAdapter(Context context, List<String> images) {
			mInflater = LayoutInflater.from(context);
			mImagesData = images;
		}

		@Override
		public int getCount() {
			return mImagesData.size();
		}

		@Override
		public Object getItem(int position) {
			return mImagesData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A fresh view is inflated only when no view is passed in for reuse; a reused view
			// carries its holder in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.notify_reply_image_item, null);

				holder = new ViewHolder();
				holder.mImage = (ImageView) convertView.findViewById(R.id.iv_image);


				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each image loads at a 56dp square, with a background drawable shown until it
			// arrives.
			ImageLoaderUtils.loadImage(holder.mImage, mImagesData.get(position), R.drawable.notify_reply_image_bg,
					new Point(GlobalInfo.getInstance().dip2px(56), GlobalInfo.getInstance().dip2px(56)));
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView mImage;
		}
	}
	
	/**
	 * Shows the products attached to a reply, each with its image, name and rounded price, and
	 * opens the product's detail on click.
	 */
	private class ReplyProductAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<BrandStreetProductItemViewTypeHelper.ProductItem> mItems;
		
		public ReplyProductAdapter(Context context, List<BrandStreetProductItemViewTypeHelper.ProductItem> items) {
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.notify_reply_product_item, null);

				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image_product);

				holder.name = (TextView) convertView.findViewById(R.id.text_product_name);

				holder.price = (TextView) convertView.findViewById(R.id.text_product_price);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final BrandStreetProductItemViewTypeHelper.ProductItem item = mItems.get(position);
			
			// Product images load at a 48dp square with a small default product image.
			ImageLoaderUtils.loadImage(holder.image, item.productImgUrl, R.drawable.default_product_image_small,
					new Point(GlobalInfo.getInstance().dip2px(48),GlobalInfo.getInstance().dip2px(48)));
			holder.name.setText(item.productName);
			// The price is divided by 100 and rounded up to a whole number: 1999 gives 19.99,
			// which shows as 20, and 2000 shows as exactly 20.
			int productPrice = (int)Math.ceil(item.productPrice/100.0);
			String strPrice = String.valueOf(productPrice);
			holder.price.setText(strPrice);
			
			// The listener captures this position's item, so a reused row opens the product it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommentDetailProductItemViewTypeHelper.gotoProductDetailFragment(mContext,
							item.productId, item.liveShow, item.productImgUrl);
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView image;
			private TextView name;
			private TextView price;
		}
	}
	
	/**
	 * Copies the post type and ids at bind time, so a click acts on the values the row had when it
	 * was bound.
	 */
	public static class NotifyItemClickListener implements View.OnClickListener {
		private Context context;
		private String postType;
		private int postId;
		private int commentId;
		
		public NotifyItemClickListener(Context context, String postType, int postId, int commentId) {
			this.context = context;
			this.postType = postType;
			this.postId = postId;
			this.commentId = commentId;
		}

		@Override
		public void onClick(View v) {
			// postType must not be null. VIDEO and POST open their detail screens at the given
			// commentId. SHOW first stores postId as the comment detail cache's comment id, turns
			// positioning on with commentId as the target, and then pushes the detail fragment in
			// a new activity. Any other type does nothing.
			if (postType.equals("VIDEO")) {
				UIHelper.goToVideoDetailFloor(context, postId, commentId);
			} else if (postType.equals("SHOW")) {
				CommentDetailFragment commentDetailFragment = new CommentDetailFragment();
				CommentDetailDataCache.getInstance().setCommentId(postId);
				CommentDetailDataCache.getInstance().setIsNeedPosition(true);
				CommentDetailDataCache.getInstance().setPositionCommentId(commentId);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, commentDetailFragment);
			} else if (postType.equals("POST")) {
				UIHelper.goToPostDetailFloor(context, postId, commentId);
	        }
		}
	}

}
