/*
 * Builds and binds list rows for favourite products. createItemView gets a row from the base
 * helper, stores its child views in a ViewHolder kept as the row's tag, and attaches listeners
 * once; updateData refills those views on every bind. One click listener instance per helper is
 * shared by all rows, so each listener finds its item through the tags set in updateData. Tapping
 * the selection icon flips the item's flag, redraws the adapter and mirrors the change in the
 * PickProductContentFragment.SelectedProduct singleton.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.network.DataCache;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class FavouriteViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	private DataCache mDataCache = null;
	ProductListFragment.GoProductDetailClickListener mProductOnClickListener = new ProductListFragment.GoProductDetailClickListener();
	private SelectedStatusOnClickListener mSelectedStatusListener = new SelectedStatusOnClickListener();
	
	public FavouriteViewTypeHelper(Context c, int viewType, DataCache dc) {
		super(c,viewType);
		mDataCache = dc;
	}
	
	public View createItemView() {
    	View view = super.createItemView();
    	ViewHolder vh = new ViewHolder();
    	vh.mImage = (ImageView)view.findViewById(R.id.iv_image);
    	vh.mBrief = (TextView)view.findViewById(R.id.tv_brief);
    	vh.mPrice = (TextView)view.findViewById(R.id.tv_price);
    	vh.mPopularity = (TextView)view.findViewById(R.id.tv_popularity);
    	vh.mLayoutItem = view.findViewById(R.id.layout_item);
    	
    	vh.mLayoutItem.setOnLongClickListener(new MyFavouriteProductFragment.FavouriteItemOnLongClickListener());
    	vh.mLayoutItem.setOnClickListener(mProductOnClickListener);

    	// The selection icon and delete button are optional in the layout, so both are
    	// null-checked; the delete button is hidden whenever it is present.
    	vh.mSelectedStatus = (ImageView)view.findViewById(R.id.iv_selectedStatus);
    	if (vh.mSelectedStatus != null) {
    		vh.mSelectedStatus.setOnClickListener(mSelectedStatusListener);
    	}
    	
    	vh.mRemoveButton = (ImageView)view.findViewById(R.id.iv_delete);
    	if (vh.mRemoveButton != null) {
    		vh.mRemoveButton.setVisibility(View.GONE);
    	}
    	
    	// Stored so updateData can reach the cached child views without repeated findViewById
    	// calls.
    	view.setTag(vh);
    	return view;
    }
	
	@Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData data, int index) {
    	ViewHolder vh = (ViewHolder)view.getTag();
    	ProductItemBaseViewTypeHelper.ProductInfoItemData itemData = (ProductItemBaseViewTypeHelper.ProductInfoItemData)data;
    	vh.mBrief.setText(itemData.mBrief);
    	
    	String priceText = Utility.getInstance().getMoneyFormatText(this.mContext, itemData.mPrice);
    	vh.mPrice.setText(priceText);
    	if (vh.mPopularity != null) {
    		vh.mPopularity.setText(String.format("%d", itemData.mPopularity));
    	}
    	
    	String imgUrl = getImageUrl(itemData);

    	ProductItemBaseViewTypeHelper.loadImage(mBaseAdapter,vh.mImage,imgUrl, new Point(76,70));
    	
    	// Tags are rewritten on every bind because a recycled row view may now show a different
    	// item; the shared listeners read the item back from the clicked view.
    	vh.mLayoutItem.setTag(itemData);

    	if (vh.mSelectedStatus != null) {
    		// Shows the selected drawable when mIsSelected is true and the unselected one
    		// otherwise.
    		int resId = R.drawable.gwc_gou2;
    		if (itemData.mIsSelected) {
    			resId = R.drawable.gwc_gou4;
    		}
    		vh.mSelectedStatus.setImageResource(resId);
    		vh.mSelectedStatus.setTag(itemData);
    	}
    }

	/**
	 * Returns the item's image path unchanged, or prefixed with the shared mImageDomain and a
	 * slash when the path contains no "http" and the domain is non-empty; a null path gives an
	 * empty string. Example: path "p/1.jpg" with domain D gives "D/p/1.jpg".
	 */
	public String getImageUrl(ProductItemBaseViewTypeHelper.ProductInfoItemData itemData) {
    	String imgUrl = "";
    	if (itemData.mImageUrl != null) {
    		imgUrl = itemData.mImageUrl;
    	}
    	
    	if ((itemData.mImageUrl != null) && (-1 == itemData.mImageUrl.indexOf("http")) 
    			&& (ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain != null) && (ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain.length() > 0)) {

    		imgUrl = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain + "/" + itemData.mImageUrl;
    	}
    	return imgUrl;
    }
    
    protected class ViewHolder {
    	public ImageView mImage;
		public TextView mBrief;
		public TextView mPrice;
		public TextView mPopularity;
		public EditText mCommentText;
		public View mLayoutItem;
		public ImageView mRemoveButton;
		public ImageView mSelectedStatus;
    }
    
    public class SelectedStatusOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A null tag means the icon has not been bound to an item by updateData yet, so the
			// click is ignored.
			ProductItemBaseViewTypeHelper.ProductInfoItemData itemData = (ProductItemBaseViewTypeHelper.ProductInfoItemData)v.getTag();
			if (itemData == null) {
				return;
			}
			
			// The flag is flipped before notifyDataSetChanged so the redraw picks up the new icon,
			// and the selection singleton is then updated to match.
			itemData.mIsSelected = !itemData.mIsSelected;
			mBaseAdapter.notifyDataSetChanged();
			
			if (itemData.mIsSelected) {
				PickProductContentFragment.SelectedProduct.getInstance().addProduct(itemData);
			} else {
				PickProductContentFragment.SelectedProduct.getInstance().removeProduct(itemData);
			}
		}
    	
    }
    	
	
}
