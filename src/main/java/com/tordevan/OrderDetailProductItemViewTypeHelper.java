/*
 * Binds one purchased product row on the order detail screen and runs the actions on it: opening
 * the product, refunding, writing or viewing a comment, and adding the product to the cart again.
 * createItemView looks up the row's views once and attaches the shared click listeners; updateData
 * then fills the row and stores the current item as the tag those listeners read back. A comment
 * takes three steps: GoCommentOnClickListener opens the editor with a CommentProductLandlord, its
 * onCommit uploads the images, and ReplyLandlordUploadCallBack posts the comment, whose reply
 * reaches ProductCommentCommitCompleteListener. Buy-again posts to the cart, and its reply lowers
 * the stock count and updates the button on the same row.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.UploadRequest;
import com.tordevan.base.ui.CommonDialogView;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	/**
	 * Shared by every CommentProductLandlord this helper creates; each product copy handed to the
	 * comment editor is bound with it.
	 */
	CommentEditProductViewTypeHelper productViewTypeHelper = new CommentEditProductViewTypeHelper(mContext, R.layout.orders_product_item);
	/**
	 * Holds the row's child views so each bind skips findViewById; it is stored as the row view's
	 * tag.
	 */
	private class ViewHolder
	{
		public ImageView mImage;
		public TextView mBrief;
		public TextView mTotalPackage;
		public TextView mAmount;
		public ViewGroup mItemLayout;
		
		public View mLayoutRefund;
		public TextView mComment;
		public TextView mRefund;

		public TextView mBuyAgain;	
		public TextView mSkuDesc;
		/**
		 * The refund button's text from the layout, kept so a row that showed the refund-progress
		 * text can show the plain label again when the view is reused.
		 */
		public CharSequence mRefundLabel;
		/**
		 * The buy-again button's layout background, kept so a row that was grayed after stock ran
		 * out gets its normal look back when reused.
		 */
		public Drawable mBuyAgainBackground;

	}
	public OrderDetailProductItemViewTypeHelper(Context context, int itemLayoutResId) {
		super(context, itemLayoutResId);
	}
	public View createItemView(){
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mImage  = (ImageView)view.findViewById(R.id.iv_image);
		viewHolder.mBrief  = (TextView)view.findViewById(R.id.tv_brief);
		viewHolder.mTotalPackage = (TextView)view.findViewById(R.id.tv_countOfPackage);
		viewHolder.mAmount = (TextView)view.findViewById(R.id.tv_totalAmount);
		viewHolder.mItemLayout = (ViewGroup)view.findViewById(R.id.layout_productItem);
		viewHolder.mLayoutRefund = view.findViewById(R.id.layout_of_refund);
		viewHolder.mComment = (TextView) view.findViewById(R.id.tv_comment);
		viewHolder.mRefund = (TextView) view.findViewById(R.id.tv_refund);
		viewHolder.mBuyAgain = (TextView) view.findViewById(R.id.tv_bug_again);
		viewHolder.mSkuDesc = (TextView) view.findViewById(R.id.tv_skuDesc);
		// Read before any bind changes the text or background, so these hold the layout's own
		// values.
		viewHolder.mRefundLabel = viewHolder.mRefund.getText();
		viewHolder.mBuyAgainBackground = viewHolder.mBuyAgain.getBackground();

		// The listeners are made once per row view and read the current item from the clicked
		// view's tag, which updateData sets on each bind.
		viewHolder.mItemLayout.setOnClickListener(new ShoppingcartGridItemViewTypeHelper.GoProductDetailOnClickListener());
		viewHolder.mRefund.setOnClickListener(new OrderDetailFragment.GoRefundOnClickListener());
		viewHolder.mComment.setOnClickListener(new GoCommentOnClickListener());
		view.setTag(viewHolder);
		return view;	
	}	

	/**
	 * Created on first use by getImageSize and then reused for every row.
	 */
	private Point mImageSize = null;
	
	
	/**
	 * The tags must be set on every bind, because a recycled row would otherwise hand its click
	 * listeners the product it showed before.
	 */
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem)itemData;
		fillProductData(mContext, viewHolder, item);		
		viewHolder.mRefund.setTag(item);
		viewHolder.mComment.setTag(item);
		viewHolder.mItemLayout.setTag(item);
		
	}
	
	
	/**
	 * Converts 76 by 70 dp to pixels once; this size is passed to the image loader for every row.
	 */
	private Point getImageSize(){
		if(mImageSize != null){
			return mImageSize;
		}
		int w = GlobalInfo.getInstance().dip2px(76);
		int h = GlobalInfo.getInstance().dip2px(70);
		mImageSize = new Point(w, h);
		return mImageSize;
	}


	/**
	 * The count text is the number followed by a unit string, so mNumber 3 gives "3" plus that
	 * string. The amount divides price times number by 100: mPrice 1250 and mNumber 3 give 3750 /
	 * 100 = 37.50, shown as the money symbol then "37.50".
	 */
	public void fillProductData(Context context, ViewHolder viewHolder, ShoppingcartGridItemViewTypeHelper.ShopcartProductItem productItem){
		viewHolder.mBrief.setText(productItem.mBrief);
		String s = context.getString(R.string.orders_count_value);
		s = String.format("%d%s", productItem.mNumber, s);
		viewHolder.mTotalPackage.setText(s);
		s = context.getString(R.string.money_symbol);
		float totalMoney = (float)productItem.mPrice*productItem.mNumber/100.0f;
		s = String.format("%s%.2f", s, totalMoney);
		viewHolder.mSkuDesc.setText(productItem.mSkuDesc);

		viewHolder.mAmount.setText(s);
		// The comment button shows "comment" when the item can be commented on, "has comment" when
		// it already was, and is hidden otherwise. The shared action row is made visible by
		// whichever button shows.
		if(productItem.mCanComment){
			viewHolder.mLayoutRefund.setVisibility(View.VISIBLE);
			viewHolder.mComment.setVisibility(View.VISIBLE);
			viewHolder.mComment.setText(R.string.orders_product_comment);
		}else if(productItem.mCommented) {
			viewHolder.mLayoutRefund.setVisibility(View.VISIBLE);
			viewHolder.mComment.setVisibility(View.VISIBLE);
			viewHolder.mComment.setText(R.string.orders_product_has_comment);
		}else{
			viewHolder.mComment.setVisibility(View.GONE);
		}
		// The saved layout label is set back here because a previous bind of this recycled view
		// may have left the refund-progress text.
		if(productItem.mCanRefund){
			viewHolder.mLayoutRefund.setVisibility(View.VISIBLE);
			viewHolder.mRefund.setVisibility(View.VISIBLE);
			viewHolder.mRefund.setText(viewHolder.mRefundLabel);
		}else if(productItem.mRefunding){
			viewHolder.mLayoutRefund.setVisibility(View.VISIBLE);
			viewHolder.mRefund.setVisibility(View.VISIBLE);
			viewHolder.mRefund.setText(mContext.getString(R.string.refund_view_progress));
		}else{
			viewHolder.mRefund.setVisibility(View.GONE);
		}
		// Buy-again needs both the rebuy flag and stock above zero. The enabled state and
		// background are restored here because the cart reply may have grayed and disabled this
		// view for another product.
		if(productItem.mCanRebuy && productItem.mStorageNums > 0){
			viewHolder.mBuyAgain.setVisibility(View.VISIBLE);
			viewHolder.mBuyAgain.setEnabled(true);
			viewHolder.mBuyAgain.setBackgroundDrawable(viewHolder.mBuyAgainBackground);
			viewHolder.mLayoutRefund.setVisibility(View.VISIBLE);
			viewHolder.mBuyAgain.setOnClickListener(new GoBuyAgainClickListener(productItem, viewHolder));
		}else{
			viewHolder.mBuyAgain.setVisibility(View.GONE);
		}

		OrderDetailDataCache.getInstance().getFragment();
		//加载商品图片
		String url = "";
		// Relative image paths are joined to the shared image domain, so "img/a.jpg" becomes
		// mImageDomain + "/img/a.jpg"; paths starting with "http" are used as they are.
		if(productItem.mImageUrl.startsWith("http")){
			url = productItem.mImageUrl;
		}else{
			url = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain + "/" + productItem.mImageUrl;
		}
		ImageLoaderUtils.loadImage(viewHolder.mImage, url, R.drawable.default_product_image_small, getImageSize());
	}


	private boolean isOrderAllowComment(OrdersListViewTypeHelper.OrderInfoData order) {
//		是否允许评价,已交易完成的订单可进行评论
		return order.mStatus.compareTo("OS_FINISH") == 0;
	}
	private boolean isOrderAllowRefund(OrdersListViewTypeHelper.OrderInfoData order) {
//		是否允许退货,要退货的订单必须是支付成功(paystaus)
		return order.mPayStatus.compareTo("PS_PAYED") == 0;
	}

	/**
	 * An item not yet commented opens the comment editor in a new activity; an item already
	 * commented opens the product detail instead, with the image URL resolved as in
	 * fillProductData.
	 */
	private class GoCommentOnClickListener implements  View.OnClickListener{
		@Override
		public void onClick(View v) {
			ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) v.getTag();
			if(!item.mCommented){
				CommentEditFragment commentEditFragment = new CommentEditFragment();
				CommentProductLandlord commentProductLandlord = new CommentProductLandlord();
				String s = v.getContext().getString(R.string.comment_edit_comment_title);
				commentEditFragment.setTitle(s);
				commentProductLandlord.mProductItem = item;
				commentEditFragment.setmTargetContentOfReply(commentProductLandlord);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(mContext, commentEditFragment);
			}else{
				CommentDetailProductItemViewTypeHelper.gotoProductDetailFragment(mContext, item.mProductId, item.mIsLiveShow, item.mImageUrl.startsWith("http") ? item.mImageUrl : ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain + "/" + item.mImageUrl);

			}
		}
	}
	/**
	 * Gives the comment editor the product to show and does the submission when the editor
	 * commits.
	 */
	public class CommentProductLandlord extends CommentEditFragment.TargetContentOfReply{
		public ShoppingcartGridItemViewTypeHelper.ShopcartProductItem mProductItem;
		private List<ItemViewTypeHelperManager.ItemViewData> mContent;

		/**
		 * Builds the list once and keeps it. onCommit reads the rating from this cached copy, so
		 * getContent must have run before onCommit.
		 */
		@Override
		public List<ItemViewTypeHelperManager.ItemViewData> getContent(){
			if(mContent != null) return mContent;
			List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<>();
			if(mProductItem != null){
				// The editor gets a copy of the item so the editor can carry its own
				// mItemViewTypeHelper without changing the item in the order list. The copy is
				// kept for every grid rebuild, as its rating bar sets the stars sent.
				ShoppingcartGridItemViewTypeHelper.ShopcartProductItem productItem = new ShoppingcartGridItemViewTypeHelper.ShopcartProductItem();
				productItem.mBrief = mProductItem.mBrief;
				productItem.mNumber = mProductItem.mNumber;
				productItem.mPrice = mProductItem.mPrice;
				productItem.mPoint = mProductItem.mPoint;
				productItem.mImageDomain = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain;
				productItem.mImageUrl = mProductItem.mImageUrl;
				productItem.mIsComment = mProductItem.mIsComment;
				productItem.mIdInCart = mProductItem.mIdInCart;
				productItem.mItemViewTypeHelper = productViewTypeHelper;
				list.add(productItem);
			}
			return mContent = list;
		}

		/**
		 * Shows a loading dialog and uploads the chosen images on several threads. The callback
		 * receives the text, the product id, mIdInCart as the order item id, and the rating stored
		 * on the copy in mContent, not on the original item.
		 */
		@Override
		public void onCommit(String content, List<CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo> mItem, List<CommentEditProductItemViewTypeHelper.CommentEditProductInfoItemData> mProductList, Context context){
			InformationBox.getInstance().showLoadingDialog(context, context.getResources().getString(R.string.uploading_comment_iamge));
			UploadRequest uploadRequest = new UploadRequest();
			uploadRequest.uploadImageByMultiThread(mItem, new ReplyLandlordUploadCallBack(content, mProductItem.mProductId, mProductItem.mIdInCart, ((ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) mContent.get(0)).mPoint), "image/upload");
		}

		@Override
		public int getEditType(){
			return 2;
		}

	@Override
		public String getEditHintText(){
			return mContext.getString(R.string.comment_Landlord);
		}
	}
	public class ProductCommentCommitCompleteListener implements Response.Listener<JSONObject>{
		/**
		 * Closes the loading dialog. Nothing else happens if the comment editor is gone from its
		 * cache; otherwise a non-zero parse result counts as failure and zero as success.
		 */
		@Override
		public void onResponse(JSONObject response){
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser commDataParser = new BaseCommDataParser();
			CommentEditFragment commentEditFragment = (CommentEditFragment)CommentEditDataCache.getInstance().getFragment();
			if(commentEditFragment != null){
				CommentEditFragment.CommitListener listener = commentEditFragment.getTargetContentOfReply().getCommitListener();
				if(commDataParser.parse(response) != 0){
					InformationBox.getInstance().Toast(mContext, mContext.getResources().getString(R.string.commit_data_fail));
					listener.onError();
				}else{
					listener.onSuccess();
					OrderDetailDataCache orderDetailDataCache = OrderDetailDataCache.getInstance();
					// On success the activity that holds the order detail fragment is closed, if
					// that fragment is still cached.
					if(orderDetailDataCache != null && orderDetailDataCache.getFragment() != null){
						orderDetailDataCache.getFragment().getActivity().finish();
					}
					String s = mContext.getString(R.string.comment_edit_commit_successfully);
					InformationBox.getInstance().Toast(mContext, s);
				}
				
			}
		}
	}


	/**
	 * Runs after the image upload and turns its results plus the comment fields into the post for
	 * "order/comment".
	 */
	private class ReplyLandlordUploadCallBack implements UploadRequest.IUploadImagesCallback{
		private String mContent;
		private int mProductId;
		private int mOrderItemId;
		private int mPoint;

		public ReplyLandlordUploadCallBack(String content, int id, int orderItemId, int point){
			mContent = content;
			mProductId = id;
			mOrderItemId = orderItemId;
			mPoint = point;
		}

		/**
		 * imageJson is sent as a string holding a JSON array, not as a nested array. Each entry
		 * carries the path, size and the comment text taken from the upload's extras. An empty or
		 * null comment is sent as "". If a put throws, the error is printed and the object built
		 * so far is returned.
		 */
		protected JSONObject combineJsonData(List<UploadRequest.UploadImage> uploadImageList){
			JSONObject reply = new JSONObject();
			try{
				JSONArray imgJson = new JSONArray();
				for(UploadRequest.UploadImage uploadImage : uploadImageList){
					JSONObject json = new JSONObject();
					json.put("img", uploadImage.imgPath);
					json.put("height", uploadImage.height);
					json.put("width", uploadImage.width);
					json.put("conent", ((CommentEditImageItemViewTypeHelper.CommentEditImageItemInfo)uploadImage.extras).mCommentText);
					imgJson.put(json);
				}
				String imgStr = imgJson.toString();
				reply.put("imageJson", imgStr);
				reply.put("orderItemId", mOrderItemId);
				reply.put("content", TextUtils.isEmpty(mContent)? "" : mContent);
				reply.put("point", mPoint);
				reply.put("productId", mProductId);
			}catch(Exception e){
				e.printStackTrace();
			}
			return reply;
		}
		
		/**
		 * A second loading dialog is shown for the post; if building or sending it throws, the
		 * dialog is closed here, and otherwise the reply listener closes it.
		 */
		@Override
		public void onSuccess(List<UploadRequest.UploadImage> uploadImageList) {
			try{
				InformationBox.getInstance().showLoadingDialog(mContext, mContext.getResources().getString(R.string.committing_data));
				JSONObject postData = combineJsonData(uploadImageList);
				PostRequestHelper.postJsonInfo(1, "order/comment", new ProductCommentCommitCompleteListener(), postData);
			}catch(Exception e){
				e.printStackTrace();
				InformationBox.getInstance().dismissLoadingDialog();
			}
		}

		/**
		 * Only closes the loading dialog; the editor is not told of the failure here.
		 */
		@Override
		public void onFail() {
			InformationBox.getInstance().dismissLoadingDialog();
		}
	}
	


	/**
	 * Holds the row's item and view holder so the cart reply can change stock and the button of
	 * this row.
	 */
	private class GoBuyAgainClickListener implements View.OnClickListener{
		private ShoppingcartGridItemViewTypeHelper.ShopcartProductItem productItem;
		private ViewHolder viewHolder;
		public GoBuyAgainClickListener(ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item, ViewHolder holder){
			productItem = item;
			viewHolder = holder;
		}

		/**
		 * Always adds exactly one unit of the SKU to the cart. The statistics event is reported
		 * right after the request is sent, without waiting for the reply.
		 */
		@Override
		public void onClick(View arg0) {
			InformationBox.getInstance().showLoadingDialog(mContext);
			int skuId = (int)productItem.mSkuId;
			int buyNum = 1;
			JSONObject postdata = new JSONObject();
			try {
				postdata.put("skuId", skuId);
				postdata.put("buyNum", buyNum);
			}catch (Exception e){
				InformationBox.getInstance().dismissLoadingDialog();
			}
			PostRequestHelper.postJsonInfo(1, "cart", new BuyAgainAddToShopcartReaderListener(productItem, viewHolder), postdata);
			StatisticsDataHelper.BusinessReportData statisticsData = new StatisticsDataHelper.BusinessReportData();
			statisticsData.appendParam("act", "/cart")
					.appendParam("sku_id", String.format("%d", skuId))
					.appendParam("product_id", String.format("%d", productItem.mProductId));
			StatisticsDataHelper.getInstance().report(statisticsData);
		}
	}

	public class BuyAgainAddToShopcartReaderListener implements  Response.Listener<JSONObject>{
		private ShoppingcartGridItemViewTypeHelper.ShopcartProductItem productItem;
		private ViewHolder viewHolder;
		public BuyAgainAddToShopcartReaderListener(ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item, ViewHolder holder){
			productItem = item;
			viewHolder = holder;
		}
		/**
		 * Any error code shows the server's message and returns before the stock changes. On
		 * success the local stock drops by one; stock 1 becomes 0, so the button is grayed and
		 * disabled until the next bind.
		 */
		@Override
		public void onResponse(JSONObject response) {
			try {
				Debuger.printfLog("AddToShopcartReaderListener::onResponse");
				InformationBox.getInstance().dismissLoadingDialog();

				BaseCommDataParser baseParser = new BaseCommDataParser();
				if(baseParser.parse(response) != 0){
					int code = baseParser.getErrorCode();
					switch (code){
						default:
							InformationBox.getInstance().Toast(mContext, baseParser.getMessage());
					}
					return;
				}
				productItem.mStorageNums--;
				if(productItem.mStorageNums <= 0){
					viewHolder.mBuyAgain.setBackgroundResource(R.drawable.shape_border_round_gray);
					viewHolder.mBuyAgain.setEnabled(false);
				}
				CommonDialogView dialog = new CommonDialogView(mContext);
				dialog.setContent(mContext.getString(R.string.add2cart_success));
				// The stay button has no listener; the other button opens the shopping cart in the
				// main activity.
				dialog.setPositiveButton("留在本页", null);
				dialog.setNegativeButton("去购物车", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						FragmentSwitcher.getInstance().pushFragmentInMainActivity(arg0.getContext(), new ShoppingcartFragment());
					}
				});
				dialog.show();
		 	}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
