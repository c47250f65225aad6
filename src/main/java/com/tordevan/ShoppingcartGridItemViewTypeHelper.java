package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

/**
 * One product row of the shopping cart: check mark, image, name, sku, price, quantity control
 * (NumberControl) and delete. The row data also serves orders, order details and comments.
 */
public class ShoppingcartGridItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	/**
	 * A product line of a cart or an order. Image paths are relative to the shared mImageDomain.
	 */
	public static class ShopcartProductItem extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		private static final long serialVersionUID = -2393036433475934371L;
		/** Id of the line in the cart (or order item id in an order). */
		public int mIdInCart;
		public int mNumber;
		public String mProperties;
		public boolean mIsComment;
		public int mPoint = 5;
		public int mPackageNo;
		public String mOrderStatus;
		public int mStorageNums;
	}

	/**
	 * Refund (back order) of an order item, with its processing history.
	 */
	public static class ProductBackOrder implements java.io.Serializable {
		private static final long serialVersionUID = 8467309402135237466L;
		public String mBackOrderNo;
		public String mOrderNo;
		public String mBackAddress;
		public String mBackType;
		public List<BackOrderHistory> backOrderHistories = new ArrayList<BackOrderHistory>();
	}

	public static class BackOrderHistory implements java.io.Serializable {
		private static final long serialVersionUID = -1604567734720934318L;
		public String mProcessResult;
		public String mAfterSaleStatus;
		public String mBackOrderNo;
	}

	/**
	 * Opens the product detail of the ProductInfoItemData held as the clicked view's tag: the
	 * order confirmation row's listener, under the name the cart-row users call it by.
	 */
	public static class GoProductDetailOnClickListener extends OrderConfirmProductItemViewTypeHelper.GoProductDetailOnClickListener {
	}

	/**
	 * What the cart screen does for a row: toggle, change quantity, delete.
	 */
	public interface OnCartItemOperationListener {
		public void onCheck(ShopcartProductItem item);

		/** @return 0 when the new number is accepted */
		public int onNumberChanging(ShopcartProductItem item, int newNumber);

		public void onDelete(ShopcartProductItem item);
	}

	private class ViewHolder {
		public ImageView mCheckedImage;
		public ImageView mImage;
		public View mLayoutOfGoProduct;
		public TextView mBrief;
		public TextView mProperties;
		public TextView mPrice;
		public TextView mOriginPrice;
		public NumberControl mNumberControl;
		public View mDelete;
	}

	private OnCartItemOperationListener mOperationListener = null;
	private Point mImageSize = null;

	public ShoppingcartGridItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	public void setOperationListener(OnCartItemOperationListener listener) {
		mOperationListener = listener;
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mCheckedImage = (ImageView) view.findViewById(R.id.iv_checkedImage);
		holder.mImage = (ImageView) view.findViewById(R.id.iv_image);
		holder.mLayoutOfGoProduct = view.findViewById(R.id.layout_goProduct);
		holder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		holder.mProperties = (TextView) view.findViewById(R.id.tv_properties);
		holder.mPrice = (TextView) view.findViewById(R.id.tv_price);
		holder.mOriginPrice = (TextView) view.findViewById(R.id.tv_originPrice);
		holder.mNumberControl = (NumberControl) view.findViewById(R.id.number_control);
		holder.mDelete = view.findViewById(R.id.iv_delete);

		// type 1: the cart's text watcher, which reports typed numbers through the listener.
		holder.mNumberControl.setType(1);
		holder.mLayoutOfGoProduct.setOnClickListener(new GoProductDetailOnClickListener());
		holder.mCheckedImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopcartProductItem item = (ShopcartProductItem) v.getTag();
				if (item != null && mOperationListener != null) {
					mOperationListener.onCheck(item);
				}
			}
		});
		holder.mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopcartProductItem item = (ShopcartProductItem) v.getTag();
				if (item != null && mOperationListener != null) {
					mOperationListener.onDelete(item);
				}
			}
		});
		holder.mNumberControl.setListener(new NumberControl.OnNumberChangeListener() {
			@Override
			public int onChanging(NumberControl control, int newNumber) {
				ShopcartProductItem item = (ShopcartProductItem) control.getTag();
				if (item == null || newNumber < 1) {
					return 1;
				}
				if (mOperationListener == null) {
					return 0;
				}
				return mOperationListener.onNumberChanging(item, newNumber);
			}
		});
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		ShopcartProductItem item = (ShopcartProductItem) itemData;

		holder.mCheckedImage.setTag(item);
		holder.mLayoutOfGoProduct.setTag(item);
		holder.mDelete.setTag(item);
		holder.mNumberControl.setTag(item);

		holder.mCheckedImage.setImageResource(item.mIsSelected ? R.drawable.gwc_gou : R.drawable.gwc_gou3);
		holder.mBrief.setText(item.mBrief);
		holder.mProperties.setText(item.mProperties);
		holder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, item.mPrice));
		if (item.mOriginPrice > item.mPrice) {
			holder.mOriginPrice.setVisibility(View.VISIBLE);
			holder.mOriginPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, item.mOriginPrice));
			GlobalInfo.getInstance().setTextStrikethru(holder.mOriginPrice);
		} else {
			holder.mOriginPrice.setVisibility(View.GONE);
		}
		holder.mNumberControl.setNumber(item.mNumber);

		String url = item.mImageUrl;
		if (url != null && !url.startsWith("http")) {
			url = ShopcartProductItem.mImageDomain + "/" + url;
		}
		Point size = getImageSize();
		WidgetController.setViewSize(holder.mImage, size.x, size.y);
		ProductItemBaseViewTypeHelper.loadImage(mBaseAdapter, holder.mImage, url, size);
	}

	private Point getImageSize() {
		if (mImageSize == null) {
			mImageSize = new Point(GlobalInfo.getInstance().dip2px(76), GlobalInfo.getInstance().dip2px(70));
		}
		return mImageSize;
	}
}
