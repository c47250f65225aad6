/*
 * Binds product card rows in a detail list and opens the matching product page. createItemView
 * caches the card's child views in a tagged ViewHolder. updateData loads the image at a cached
 * 70dp size, sets name, formatted price and optional description, colors the card by showType, and
 * attaches a click handler. The static gotoProductDetailFragment sends live-show products to the
 * live detail page. For all others it sets the product id on ProductDetailDataCache, forces a
 * reload, and pushes a ProductDetailFragment carrying the CPS info in a new activity.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class CommentDetailProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	private DataCache mDataCache = null;

	/**
	 * Carries a flag, a user id and a post id to ProductDetailFragment.setCPSUserId; note that the
	 * constructor takes the user id before the post id.
	 */
	public static class CPSInfo
	{
		public boolean mIsCPSProduct   = false;
		public int     mPostId         = 0;
		public int     mUserId         = 0;
		
		public CPSInfo(){
			
		}
		
		public CPSInfo(
				boolean mIsCPSProduct,
				int mUserId,
				int mPostId) {
			super();
			this.mIsCPSProduct = mIsCPSProduct;
			this.mUserId = mUserId;
			this.mPostId = mPostId;
		}
		
	}
	
	public static class CommentDetailProductItem extends PostDetailCiteViewTypeHelper.PostDetailInfo
	{
		public String imgPath;  // 图片地址
		public String productName;  // 商品名称
		public float price;  // 商品价格
		public String desc;  // 说明
		public int productId;  // 唯一id
		public String Content;

		// 用于标示是什么商品
		public int showType;
		public boolean liveShow = false;
		public CPSInfo mCPSInfo = null;
	}

	class ViewHolder {
		ImageView imgProduct;
		TextView productName;
		TextView productPrice;
		TextView productDesc;
		TextView buy;
		View productLayout;
	}

	public CommentDetailProductItemViewTypeHelper(Context context, int itemViewType, DataCache dataCache) {
		super(context, itemViewType);
		mDataCache = dataCache;
	}

	/**
	 * Computed lazily by getImageSize and then reused for every bind.
	 */
	private Point mSize = null;

	public void setDataCache(DataCache cache)
	{
		mDataCache = cache;
	}

	@Override
	public View createItemView() {
		View convertView  = super.createItemView();

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.imgProduct = (ImageView) convertView.findViewById(R.id.img_comment_detail_product);
		viewHolder.productName = (TextView) convertView.findViewById(R.id.tv_comment_detail_product_name);
		viewHolder.productPrice = (TextView) convertView.findViewById(R.id.tv_comment_detail_product_price);
		viewHolder.productDesc = (TextView) convertView.findViewById(R.id.tv_comment_detail_product_desc);
		viewHolder.buy = (TextView) convertView.findViewById(R.id.btn_comment_detail_product_buy);
		viewHolder.productLayout = convertView.findViewById(R.id.layout_comment_detail_product);
		convertView.setTag(viewHolder);

		return convertView;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData data, int arg2) {
		final ViewHolder viewHolder = (ViewHolder)view.getTag();
		viewHolder.imgProduct.measure(0, 0);
		final CommentDetailProductItem item = (CommentDetailProductItem) data;
		Point size = getImageSize();
		ImageLoaderUtils.loadImage(viewHolder.imgProduct, item.imgPath, R.drawable.default_product_image_small, size);

		viewHolder.productName.setText(item.productName);
		if( item.showType == 1)
		{
			viewHolder.productPrice.setTextColor(mContext.getResources().getColor(R.color.text_color_gray2));
			viewHolder.productLayout.setBackgroundColor(Color.parseColor("#f6f4f5"));
		}
		else
		{
			viewHolder.productLayout.setBackgroundColor(Color.WHITE);
			viewHolder.productPrice.setTextColor(mContext.getResources().getColor(R.color.style_background_color));
		}
		// 商品价格
		String text = mContext.getResources().getString(R.string.product_comment_price);
		// The resource string is used as a format pattern with the float price as its single
		// argument.
		viewHolder.productPrice.setText(String.format(text, item.price));

		// TextUtils.isEmpty treats null and "" alike, so both hide the description.
		if (TextUtils.isEmpty(item.desc)) {
			viewHolder.productDesc.setVisibility(View.GONE);
		} else {
			// Set back to VISIBLE because a recycled row may have hidden it for an earlier item.
			viewHolder.productDesc.setVisibility(View.VISIBLE);
			viewHolder.productDesc.setText(item.desc);
		}

		viewHolder.productLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 跳转到商品详情
				gotoProductDetailFragment(mContext,item.productId, item.liveShow, item.imgPath, item.mCPSInfo);
			}
		});
	}

	/**
	 * Built once from dip2px(70) as a square Point and returned as the same instance on later
	 * calls.
	 */
	private Point getImageSize() {
		if (mSize == null) {
			int iWidth = GlobalInfo.getInstance().dip2px(70);
			mSize = new Point(iWidth, iWidth);
		}
		return mSize;
	}

	/**
	 * Convenience overload for callers that have no CPS info; it passes null.
	 */
	public static void gotoProductDetailFragment(Context context, int productId, boolean liveShow, String imgPath)
	{
		gotoProductDetailFragment(context, productId, liveShow, imgPath, null);
	}

	public static void gotoProductDetailFragment(Context context, int productId, boolean liveShow, String imgPath, CPSInfo cps)
	{
		if (liveShow)
		{
			// Live-show products bypass the product cache and go straight to the live detail page,
			// with " " as the last argument.
			ProductDetailRelateLiveShowBlockViewTypeHelper.goLiveProductDetailFragment(context, productId, imgPath, " ");
		}
		else
		{
			// The product id is set and a reload forced before the fragment is created and pushed.
			ProductDetailDataCache.getInstance().setUrlParam(productId);
			ProductDetailDataCache.getInstance().forceReload();
			// 跳转到商品详情
			ProductDetailFragment fragment = new ProductDetailFragment();
			fragment.setCPSUserId(cps);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, fragment);
		}
	}

}
