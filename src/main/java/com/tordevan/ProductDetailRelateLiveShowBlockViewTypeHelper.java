/*
 * Renders a product-detail block made of a horizontal list of related live-show products, a
 * go-live link and an optional gray divider. createItemView builds a ViewHolder whose
 * HorizontalListViewHelper creates the list adapter with placeholder entries. updateData then
 * swaps in the block's product list, but only when a different list instance arrives. Each product
 * tile keeps its data in its layout's tag. On a tap, the product id, image path and name are
 * written into LiveShowProductDetailDataCache before the live-show detail fragment opens in a new
 * activity. The go-live link opens LiveFragment in the main activity.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailRelateLiveShowBlockViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	

	
	/**
	 * One flag shared by every block view this helper creates; it is read only in updateData, so a
	 * change shows on a view at its next bind.
	 */
	private boolean mIsDividerShouldShow = false;
	public ProductDetailRelateLiveShowBlockViewTypeHelper(Context context, int layout_id)
	{
		super(context, layout_id);
	}
	
	 /**
	  * Stored as the block root view's tag so updateData reaches the children without another
	  * findViewById.
	  */
	 private class ViewHolder
	  {
		 public HorizontalListViewHelper mListViewHelper = null;
		 public TextView mGoLive = null;
		 public ViewGroup mLayoutOfDivider = null;
		
	  }
	 
	 public static class RelatedLiveShowProductItemData extends ProductItemBaseViewTypeHelper.ProductInfoItemData
	 {

	 }
	 
	 public static class RelatedLiveShowBlockItemData extends ItemViewTypeHelperManager.ItemViewData
	 {
		 
		 public String mName;
		 public List<ItemViewTypeHelperManager.ItemViewData> mLiveShowProductList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
	 }
	 
	/**
	 * Owns one block's horizontal list and adapter; the passed helper only supplies the Context.
	 * initGridView must run before setListData, which uses the list and adapter it creates.
	 */
	public static class HorizontalListViewHelper 
	{
		private HorizontalListView mHorizontalListView = null;
		private VarietyTypeAdapter mGridAdapter = null;
		private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;
		private ItemViewTypeHelperManager mTypeHelperManager = null;
		private ItemViewTypeHelperManager.ItemViewTypeHelper mItemViewTypeHelper = null;
		
		public HorizontalListViewHelper(ItemViewTypeHelperManager.ItemViewTypeHelper typeHelper)
		{
			mItemViewTypeHelper = typeHelper;
		}
		
		/**
		 * Lazily builds a manager with a single registered type, the live-show item helper, and
		 * keeps that helper in mViewTypeOfContent so list items can be pointed at it.
		 */
		private ItemViewTypeHelperManager getItemViewTypeHelperManager(Context context)
		{
			if (mTypeHelperManager == null)
			{
				mTypeHelperManager = new ItemViewTypeHelperManager();
				mViewTypeOfContent = new ProductDetailRelateLiveShowItemTypeHelper(context, R.layout.product_detail_live_product_more_item);
				mTypeHelperManager.addType(mViewTypeOfContent);
			}
			
			return mTypeHelperManager;
		}
		
		private void initGridView(View view)
		{
			mHorizontalListView = (HorizontalListView)view.findViewById(R.id.lv_related_liveShow);
		
			Context context = mItemViewTypeHelper.getContext();
			   // Java evaluates arguments left to right, so getItemViewTypeHelperManager sets
			   // mViewTypeOfContent before getGridData copies it into the placeholders.
			   mGridAdapter = new VarietyTypeAdapter(context, getItemViewTypeHelperManager(context), getGridData());
			mHorizontalListView.setAdapter(mGridAdapter);
			
			// When the cached product detail fragment exists, its grid view becomes the list's
			// conflicted parent view; with no cached fragment none is set.
			ProductDetailFragment fragment = (ProductDetailFragment)ProductDetailDataCache.getInstance().getFragment();
			if (fragment != null)
				mHorizontalListView.setConflictedParentView(fragment.getGridView());
		}
		
		/**
		 * Initial adapter content: 16 placeholder entries, each bound to the item helper, replaced
		 * by the first setListData call.
		 */
		private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
		{
			List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
			 for (int i = 0; i < 16; i++)
			 {
				SampleItemViewTypeHelper.SampleItemInfo productItem = new SampleItemViewTypeHelper.SampleItemInfo();
				productItem.mItemViewTypeHelper = mViewTypeOfContent;
			   	data.add(productItem);
			 }
			 
			 return data;
		}
		
		
		@SuppressWarnings("unchecked")
		public void setListData(List<ItemViewTypeHelperManager.ItemViewData> itemList)
		{
			// The list's tag holds the last list instance bound. The check is by reference, so
			// passing the same instance again, even after changing it in place, skips the refresh,
			// while any new instance is rebound.
			List<ItemViewTypeHelperManager.ItemViewData> previousList = (List<ItemViewTypeHelperManager.ItemViewData> )mHorizontalListView.getTag();
			if (previousList != itemList)
			{
			    // Every item's helper is overwritten with the item helper, so the adapter renders
			    // each one with the live-show tile layout however it was built.
			    for (int i = 0; i < itemList.size(); i++)
				   itemList.get(i).mItemViewTypeHelper = mViewTypeOfContent;
				
			    mGridAdapter.setListData(itemList);
				mGridAdapter.notifyDataSetChanged();
				
				mHorizontalListView.setTag(itemList);
			}
		}
	}
	
	/**
	 * Renders one tile in the horizontal list: an 82dp square image and a brief, with a tap
	 * opening the live-show product detail.
	 */
	public static class ProductDetailRelateLiveShowItemTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
	{
		private Point mImageSize = null;
		
		public ProductDetailRelateLiveShowItemTypeHelper(Context context, int layout_id)
		{
			super(context, layout_id);
		}
		
		private class ViewHolder
		{
			public TextView mBrief;
			public ImageView mImage;
			public ViewGroup mLayoutOfProduct;
		}
		
		@Override
		public View createItemView()
		{
			View view = super.createItemView();
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mBrief = (TextView)view.findViewById(R.id.tv_brief);
			viewHolder.mImage = (ImageView)view.findViewById(R.id.iv_image);
			
			viewHolder.mLayoutOfProduct = (ViewGroup)view.findViewById(R.id.layout_contentItem);
			// A new listener per tile; it reads the product from the tag that updateData later
			// sets on this same layout.
			viewHolder.mLayoutOfProduct.setOnClickListener(new ProductDetailRelateLiveShowBlockViewTypeHelper.GoLiveProductDetailOnClickListener());
			
			view.setTag(viewHolder);
			
			return view;
		}
		
		@Override
		public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
		{
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			
			RelatedLiveShowProductItemData dataInfo = (RelatedLiveShowProductItemData)itemData;
			// This tag is what GoLiveProductDetailOnClickListener reads; before the first bind it
			// is unset and a tap does nothing.
			viewHolder.mLayoutOfProduct.setTag(dataInfo);
			viewHolder.mBrief.setText(dataInfo.mBrief);
			
			// Full URL is the static domain shared by all product data, a slash, then the item's
			// relative path.
			String imageUrl = RelatedLiveShowProductItemData.mImageDomain + "/" + dataInfo.mImageUrl;
			ImageLoaderUtils.loadImage(viewHolder.mImage, imageUrl, R.drawable.default_product_image_small, getImageSize());
		}
		
		/**
		 * Computed once per helper and reused for every tile, e.g. 82dp at a density of 2 gives a
		 * 164 by 164 px square.
		 */
		private Point getImageSize()
		{
			if (mImageSize != null)
				return mImageSize;
			
			// square image
			int width = GlobalInfo.getInstance().dip2px(82);
			int height = width;
			mImageSize = new Point(width, height);
			return mImageSize;
		}
	}


	@Override
	public View createItemView()
	{
		View view = super.createItemView();
		
        ViewHolder viewHolder = new ViewHolder();
        
        // grid
        viewHolder.mListViewHelper = new HorizontalListViewHelper(this);
        // Runs before any updateData, since setListData depends on the list and adapter created
        // here.
        viewHolder.mListViewHelper.initGridView(view);
        
        // go live
        viewHolder.mGoLive = (TextView)view.findViewById(R.id.tv_goLive);
        viewHolder.mGoLive.setOnClickListener(new ProductDetailRelateLiveShowBlockViewTypeHelper.GoLiveFragmentOnClickListener());
        
        // divider
        viewHolder.mLayoutOfDivider  = (ViewGroup) view.findViewById(R.id.layoutOfGrayDivider);
        
	    view.setTag(viewHolder);
		
		return view;
	}
	
	public void setShowDividerStatus(boolean isShow)
	{
		mIsDividerShouldShow = isShow;
	}
    
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
	{
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
	    RelatedLiveShowBlockItemData dataInfo = (RelatedLiveShowBlockItemData)itemData;
		viewHolder.mListViewHelper.setListData(dataInfo.mLiveShowProductList);
		
		// GONE rather than INVISIBLE, so a hidden divider takes no vertical space.
		int dividerVisibility = mIsDividerShouldShow ? View.VISIBLE : View.GONE;
		viewHolder.mLayoutOfDivider.setVisibility(dividerVisibility);
	}
	
    /**
     * Writes id, image path and name into the LiveShowProductDetailDataCache singleton, then
     * pushes a fresh LiveShowProductDetailFragment in a new activity. The fragment is given no
     * arguments, so the cache writes have to happen first.
     */
    public static void  goLiveProductDetailFragment(
  		  Context fragemnt,
  		  int product_id,
  		  String product_image,
  		  String product_name)
	    {
		   LiveShowProductDetailDataCache.getInstance().setProductId(product_id);
		   LiveShowProductDetailDataCache.getInstance().setFirstImagePath(product_image);
		   LiveShowProductDetailDataCache.getInstance().setProductName(product_name);  
		   
		   LiveShowProductDetailFragment nextFragment = new LiveShowProductDetailFragment();
		   FragmentSwitcher.getInstance().pushFragmentInNewActivity(fragemnt, nextFragment);
	    }
	  
	 public static class GoLiveProductDetailOnClickListener implements View.OnClickListener
	 {
		@Override
		public void onClick(View view)
		{
			// Tag is the product bound in the tile's updateData, or null when the tile was never
			// bound, in which case the tap is ignored; the image path is built the same way as
			// there.
			ProductDetailRelateLiveShowBlockViewTypeHelper.RelatedLiveShowProductItemData shoppe = (ProductDetailRelateLiveShowBlockViewTypeHelper.RelatedLiveShowProductItemData)view.getTag();
			if (shoppe != null)
				ProductDetailRelateLiveShowBlockViewTypeHelper.goLiveProductDetailFragment(view.getContext(), 
						shoppe.mProductId, 
						ProductDetailRelateLiveShowBlockViewTypeHelper.RelatedLiveShowProductItemData.mImageDomain + "/" + shoppe.mImageUrl, 
						shoppe.mBrief);
		}
	 }
	  
	public static class GoLiveFragmentOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			LiveFragment nextFragment = new LiveFragment();
			FragmentSwitcher.getInstance().pushFragmentInMainActivity(view.getContext(), nextFragment);
		}
		
	}

}
