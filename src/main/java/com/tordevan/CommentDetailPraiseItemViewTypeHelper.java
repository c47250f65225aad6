/*
 * Binds the browse, praise, reply, edit and collect row of a detail list. createItemView caches
 * child views in a ViewHolder stored as the view's tag, and updateData reads that tag back to fill
 * in counts, show or hide buttons according to mIsVideoModule, and attach click handlers. A praise
 * tap goes through praise(), which picks an endpoint and a response listener. On success the
 * listener marks the item liked, increments the count, appends the new avatar URL and redraws the
 * avatar strip with updatePraiseLikeHead. A collect tap sends an add or cancel request, and
 * CollectSuccessListener flips the icon and isCollect only when the parser returns 0. mScreenWidth
 * is static, written by every constructor and read by the static updatePraiseLikeHead, so a helper
 * must be constructed before that method gives a sensible width.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.tordevan.video.VideoDetailDataCache;

public class CommentDetailPraiseItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper  {


	private LayoutInflater mInflater = null;
	/**
	 * Shared by all instances and overwritten by each constructor, because the static
	 * updatePraiseLikeHead has no instance to read a width from.
	 */
	private static int mScreenWidth = 0;

	public static class CommentDetailPraiseItem extends ItemViewTypeHelperManager.ItemViewData {
		public int browse; // 浏览次数
		public String time;
		public int praise; // 赞次数
		public int mReplyNumber; // 回复次数
		public boolean isLike;
		/**
		 * Sent as topicId when mIsVideoModule is 0, and as the postId query value of the like
		 * request otherwise.
		 */
		public int commentId; // 贴子ID,为了兼容热推、秀、comment.

		public int  mUserId ; //贴子的用户

		/**
		 * Holds complete image URLs; the praise listeners append entries built as imgPath + "/" +
		 * userHeadUrl.
		 */
		public List<String> likeUserHeadPics = new ArrayList<String>();

		public boolean editEnable = false;
		public String showType;          //帖子类型
		/**
		 * Used only by the collect add and cancel requests; praise uses commentId instead.
		 */
		public int postId;          //postId  -  为了热推,秀收藏使用
		public boolean isCollect = false;

		public String userHeadPic;
	}
	public CommentDetailPraiseItemViewTypeHelper(Context context, int itemViewType, int isVideoModule) {
		super(context, itemViewType);
		mInflater = LayoutInflater.from(context);
		mScreenWidth = GlobalInfo.getInstance().loadDeviceWindowSize().x;
		mIsVideoModule = isVideoModule;
	}

	/**
	 * The field initializer runs before the constructor body, so the value assigned in the
	 * constructor is the one that stays. 0 selects the comment praise endpoint, 1 shows the
	 * collect button, and 2 shows reply and edit.
	 */
	private int mIsVideoModule = 0;

	class ViewHolder {
		TextView browse;
		TextView time;
		TextView praise;
		View collect;
		View edit;
		View praiseLikeHead;
		View reply;
		TextView mReplyTextView; //回复次数
		View hidePraise;
		ImageView imgPraise;
		View praiseLayoutDetail;
		ImageView collectImg;
	}

	@Override
	public View createItemView() {
		View convertView  = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.browse = (TextView) convertView.findViewById(R.id.tv_comment_detail_product_browse);
		viewHolder.time = (TextView) convertView.findViewById(R.id.tv_comment_detail_time);
		viewHolder.praise = (TextView) convertView.findViewById(R.id.tv_comment_praise_count);
		viewHolder.reply = convertView.findViewById(R.id.layout_comment_detail_reply);
		viewHolder.mReplyTextView = (TextView)convertView.findViewById(R.id.tv_reply);
		viewHolder.hidePraise = convertView.findViewById(R.id.layout_comment_detail_hide_praise);
		viewHolder.praiseLayoutDetail = convertView.findViewById(R.id.layout_praise_detail);
		viewHolder.praiseLikeHead = convertView.findViewById(R.id.layout_praise_like_head);
		// 赞按钮的点赞,取消赞状态.
		viewHolder.imgPraise = (ImageView)convertView.findViewById(R.id.img_praise_like_head);

		viewHolder.collect = convertView.findViewById(R.id.layout_comment_collect);
		viewHolder.edit = convertView.findViewById(R.id.layout_comment_edit);
		viewHolder.collectImg = (ImageView) convertView.findViewById(R.id.collect);
		// updateData recovers these references from the tag, so a recycled row needs no
		// findViewById lookups.
		convertView.setTag(viewHolder);
		return convertView;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData data, final int position) {
		// Precondition: the view was built by createItemView, otherwise the tag is not a
		// ViewHolder and the cast fails.
		final ViewHolder viewHolder = (ViewHolder)view.getTag();
		final CommentDetailPraiseItem item = (CommentDetailPraiseItem) data;
		// 浏览次数
		viewHolder.browse.setText(""+item.browse);
		// 状态设置
		viewHolder.praiseLayoutDetail.setVisibility(View.VISIBLE);

		// 赞的次数
		viewHolder.praise.setText(""+item.praise);
		// 隐藏状态
		viewHolder.hidePraise.setVisibility(View.GONE);

		// 更新赞用户头像
		updatePraiseLikeHead(mInflater, (LinearLayout)viewHolder.praiseLikeHead, item.likeUserHeadPics);
		// 因为视频没有回复,所以需要隐藏此按钮.
		if ( mIsVideoModule  == 2 ) {
			// Shown only in module 2; the else branch uses INVISIBLE rather than GONE, so the
			// reply slot keeps its space in the row.
			viewHolder.reply.setVisibility(View.VISIBLE);
			// 回复次数
			viewHolder.mReplyTextView.setText(""+item.mReplyNumber);

			//  编辑按钮
			if (item.editEnable)
			{
				viewHolder.edit.setVisibility(View.VISIBLE);
				viewHolder.edit.setOnClickListener(new PostDetailFragment.EditButtonOnClickListener());
			}
			else
			{
				// Set explicitly because a recycled row may still show the edit button from an
				// earlier item.
				viewHolder.edit.setVisibility(View.GONE);
			}
		}
		else {
			viewHolder.reply.setVisibility(View.INVISIBLE);
		}

		// 是否显示收藏按钮
		if ( mIsVideoModule == 1 )
		{
			viewHolder.collect.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.collect.setVisibility(View.GONE);
		}
		// The icon follows isCollect even when the collect button is hidden, so a row reused later
		// shows the correct state.
		if (item.isCollect)
		{
			viewHolder.collectImg.setBackgroundResource(R.drawable.yishouchang);
		}
		else
		{
			viewHolder.collectImg.setBackgroundResource(R.drawable.shouchang);
		}
		// 点击收藏
		viewHolder.collect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 当前已收藏则取消收藏,否则加入收藏.
				if (item.isCollect)
				{
					InformationBox.getInstance().showLoadingDialog(v.getContext());  // 显示loading动画
					//取消收藏贴子 ---  当前是已经收藏
					PostRequestHelper.postJsonInfo(0, "beauty/post/collect/cancel?postId="+item.postId,
							new CollectSuccessListener(false, v.getContext(),viewHolder.collectImg, item), null);
				}
				else
				{
					InformationBox.getInstance().showLoadingDialog(v.getContext());  // 显示loading动画
					// Adding also sends showType as postType, while cancelling needs only postId;
					// method 0 follows the GET convention used in praise().
					PostRequestHelper.postJsonInfo(0, "beauty/post/collect/add?postId="+item.postId+"&postType="+item.showType,
							new CollectSuccessListener(true, v.getContext(),viewHolder.collectImg, item), null);
				}
			}
		});


		if (item.isLike) {
			viewHolder.imgPraise.setImageResource(R.drawable.sd_dz2);
		} else {
			viewHolder.imgPraise.setImageResource(R.drawable.sd_dz);
		}
		// 点赞的赞点击事件
		viewHolder.hidePraise.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				praise(item, viewHolder);
			}
		});

		// 点赞的赞按钮
		View layoutOfPaiseImage = (View)viewHolder.imgPraise.getParent();
		// The parent of the praise image is the click target, so a tap anywhere in that container
		// counts, not only on the icon.
		layoutOfPaiseImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				praise(item, viewHolder);
			}
		});

		viewHolder.time.setText(item.time);
	}

	/**
	 * Does nothing when the item is already liked, so there is no unlike path. The loading dialog
	 * is closed either by the response listener or by the catch below.
	 */
	private void praise(CommentDetailPraiseItem item, ViewHolder viewHolder) {
		// 当前状态没有赞
		if (!item.isLike) {
			InformationBox.getInstance().showLoadingDialog(mContext);
			try {
				JSONObject jsonObject = new JSONObject();
				String commitApi;
				// In this helper 1 means POST and 0 means GET; the request helper receives the
				// value unchanged.
				int requesetMethodType = 1; // POST
				Response.Listener<JSONObject> requestListener;
				if (mIsVideoModule == 0)
				{
					commitApi = "comment/digTopic";
					jsonObject.put("topicId", item.commentId); // 用comment表id
					jsonObject.put("postUserId", item.mUserId); // 贴子的人ID

					requestListener = new CommentPraiseListener(item, viewHolder);
				}
				else
				{
					// 热推的赞:贴子的ID(帖子ID),贴子作者的ID
					commitApi = String.format(
							"beauty/post/like?postId=%d&postUserId=%d",
							item.commentId,
							item.mUserId);

					// For example, commentId 12 and mUserId 7 give
					// "beauty/post/like?postId=12&postUserId=7". The ids travel in the query, so
					// the jsonObject passed along stays empty.
					requesetMethodType = 0; // GET
					requestListener = new PostPraiseListener(item, viewHolder);
				}

				PostRequestHelper.postJsonInfo(
						requesetMethodType ,
						commitApi,
						requestListener,
						jsonObject);
			}
			catch (Exception e)
			{
				// Reached when building the JSON or issuing the request throws; no listener will
				// run, so the dialog has to be closed here.
				InformationBox.getInstance().dismissLoadingDialog();

				InformationBox.getInstance().Toast(
						mContext,
						mContext.getResources().getString(R.string.comment_praise_fail));
			}
		}
	}

	/**
	 * 热推的赞
	 */
	private class PostPraiseListener implements  Response.Listener<JSONObject> {
		private CommentDetailPraiseItem mItemData =null;
		private ViewHolder mViewHolder = null;
		PostPraiseListener(CommentDetailPraiseItem data, ViewHolder viewHolder) {
			mItemData=data;
			mViewHolder=viewHolder;
		}

		@Override
		public void onResponse(JSONObject response)
		{
			// Dismissed before parsing, so the dialog closes on error and success alike.
			InformationBox.getInstance().dismissLoadingDialog();

			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A return of 0 means success; any other value shows the server message and leaves the
			// item untouched.
			int ret = baseParser.parse(response);
			if (ret != 0) {    // error
				baseParser.getErrorCode();
				InformationBox.getInstance().Toast(mContext, baseParser.getMessage());
			} else { // ok

				String domain = "";
				String headImagePath   = "";

				try
				{
					// If "data", "imgPath" or "userHeadUrl" is missing, the exception is thrown
					// before isLike or praise change, so the row keeps its old state.
					JSONObject jsonObject = response.getJSONObject("data");

					domain = jsonObject.getString("imgPath");
					headImagePath   = jsonObject.getString("userHeadUrl");

					mItemData.isLike = true;
					mItemData.praise++;

					// 赞的数目
					mViewHolder.praise.setText(""+mItemData.praise);
					mViewHolder.imgPraise.setImageResource(R.drawable.sd_dz2);

					// When the hidden-praise layout is showing, it is swapped for the detail
					// layout so the new count and avatar become visible.
					if (mViewHolder.hidePraise.getVisibility() == View.VISIBLE)
					{
						mViewHolder.hidePraise.setVisibility(View.GONE);
						mViewHolder.praiseLayoutDetail.setVisibility(View.VISIBLE);
					}

					// For example, imgPath "img" and userHeadUrl "a.jpg" store "img/a.jpg".
					mItemData.likeUserHeadPics.add(domain+"/"+headImagePath);

					updatePraiseLikeHead(mInflater, (LinearLayout) mViewHolder.praiseLikeHead, mItemData.likeUserHeadPics);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * 贴子评论的赞
	 */
	private class CommentPraiseListener implements  Response.Listener<JSONObject> {
		private CommentDetailPraiseItem mItemData =null;
		private ViewHolder mViewHolder = null;
		CommentPraiseListener(CommentDetailPraiseItem data, ViewHolder viewHolder) {
			mItemData=data;
			mViewHolder=viewHolder;
		}

		@Override
		public void onResponse(JSONObject response)
		{
			// Handles the response the same way as PostPraiseListener; only the request that leads
			// here differs.
			InformationBox.getInstance().dismissLoadingDialog();

			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);
			if (ret != 0) {    // error
				baseParser.getErrorCode();
				InformationBox.getInstance().Toast(mContext, baseParser.getMessage());
			} else { // ok

				String domain = "";
				String headImagePath   = "";

				try
				{
					JSONObject jsonObject = response.getJSONObject("data");

					domain = jsonObject.getString("imgPath");
					headImagePath   = jsonObject.getString("userHeadUrl");

					mItemData.isLike = true;
					mItemData.praise++;

					// 赞的数目
					mViewHolder.praise.setText(""+mItemData.praise);
					mViewHolder.imgPraise.setImageResource(R.drawable.sd_dz2);

					if (mViewHolder.hidePraise.getVisibility() == View.VISIBLE)
					{
						mViewHolder.hidePraise.setVisibility(View.GONE);
						mViewHolder.praiseLayoutDetail.setVisibility(View.VISIBLE);
					}
					mItemData.likeUserHeadPics.add(domain+"/"+headImagePath);

					updatePraiseLikeHead(mInflater, (LinearLayout) mViewHolder.praiseLikeHead, mItemData.likeUserHeadPics);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 视频点赞事件
	 */
	private class VideoPraiseListener implements  Response.Listener<JSONObject> {
		private CommentDetailPraiseItem mItemData =null;
		private ViewHolder mViewHolder = null;
		VideoPraiseListener(CommentDetailPraiseItem data, ViewHolder viewHolder) {
			mItemData=data;
			mViewHolder=viewHolder;
		}

		@Override
		public void onResponse(JSONObject response)
		{
			InformationBox.getInstance().dismissLoadingDialog();

			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);
			if (ret != 0) {    // error
				baseParser.getErrorCode();
				InformationBox.getInstance().Toast(mContext, baseParser.getMessage());
			} else { // ok
				// Instead of patching the row, a successful response forces the video detail cache
				// to reload and refresh its UI.
				VideoDetailDataCache dataCache = VideoDetailDataCache.getInstance();
				dataCache.forceReload();
				dataCache.updateUIInfo(mContext);
			}
		}
	};

	/**
	 * 更新赞头像
	 * @param inflater
	 * @param praiseLikeHead
	 * @param likeUserHeadPics
	 */
	public static void updatePraiseLikeHead(LayoutInflater inflater, LinearLayout praiseLikeHead, List<String> likeUserHeadPics)
	{
		// Clears the strip first, so repeated calls rebuild it instead of appending duplicates.
		praiseLikeHead.removeAllViews();
		int height = GlobalInfo.getInstance().dip2px(50);
		// Width available for avatars: the screen width minus a 70dp margin.
		int getOldMenuWidth = (mScreenWidth - GlobalInfo.getInstance().dip2px(70));
		View v1 = null;
		for (int i = 0; i < likeUserHeadPics.size(); ++i)
		{
			v1 = inflater.inflate(R.layout.normal_head_image_view, null);
			// measure(0,0) passes UNSPECIFIED specs, so the measured height is the layout's
			// natural size, and it serves as the width each avatar takes.
			v1.measure(0,0);
			// For example, an available width of 1010 and a measured height of 100: i=9 gives
			// 1000, which fits, and i=10 gives 1100, so the loop stops after 10 avatars.
			int measuredHeight = v1.getMeasuredHeight();
			// 头像放不下时停止
			if (getOldMenuWidth <= (i+1)*measuredHeight)
				break;
			View view = v1.findViewById(R.id.layout_normal_head_image);
			// Forces each avatar container to a 50dp square, whatever the layout declares.
			view.setLayoutParams(new android.view.ViewGroup.LayoutParams(height,height));
			ImageView headImg = (ImageView) v1.findViewById(R.id.img_normal_head);
			ImageLoaderUtils.loadImage(
					headImg,
					likeUserHeadPics.get(i),
					R.drawable.sd_mrtx,
					new Point(v1.getMeasuredHeight(),v1.getMeasuredHeight()));
			// Added only after the fit check passes, so the strip never holds an avatar past the
			// cut-off.
			praiseLikeHead.addView(v1);
		}

	}

	/**
	 * 收藏成功
	 *
	 *
	 */
	public class CollectSuccessListener implements Response.Listener<JSONObject>
	{
		private boolean Collect; //true是收藏,false是取消收藏
		private Context context;
		private ImageView img;
		private CommentDetailPraiseItem item;

		public CollectSuccessListener(boolean Collect, Context context,ImageView img,CommentDetailPraiseItem item)
		{
			this.Collect = Collect;
			this.context = context;
			this.img = img;
			this.item = item;

		}

		@Override
		public void onResponse(JSONObject response) {

			InformationBox.getInstance().dismissLoadingDialog();  // 关闭loading动画

			BaseCommDataParser baseParser = new BaseCommDataParser();
			int ret = baseParser.parse(response);


			if (ret != 0) {    // error
				InformationBox.getInstance().Toast(context, baseParser.getMessage());
			}
			else
			{
				// Runs only when ret is 0; on error both the icon and isCollect keep their old
				// values.
				if (Collect) {
					InformationBox.getInstance().Toast(context, context.getString(R.string.post_detail_collected_success));
					img.setBackgroundResource(R.drawable.yishouchang);
					// Updating the item makes the next tap send the opposite request, whether add
					// or cancel.
					item.isCollect = this.Collect;
				}
				else
				{
					InformationBox.getInstance().Toast(context, context.getString(R.string.post_detail_collected_cancel));
					img.setBackgroundResource(R.drawable.shouchang);
					item.isCollect = this.Collect;
				}
			}

			return;
		}
	}



}
