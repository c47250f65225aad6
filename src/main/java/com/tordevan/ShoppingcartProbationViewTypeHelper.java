/*
 * Renders one selectable sample item in the shopping cart: createItemView caches the child views
 * in a ViewHolder tag, updateData binds a SampleItem to them, and a click on the check image
 * toggles that item's selection. Toggling relies on the list and cap given by updateItemData, so
 * that method must run before any click. Selection changes go to one static listener shared by
 * every instance. The image size is computed once per instance from the screen width and then
 * reused.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.List;

/**
 * <购物车试用品显示的ViewTypeHelper>
 * 
 */
public class ShoppingcartProbationViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{

	public static abstract class OnProbationCheckListener
	{
		public abstract void onCheck(int checkedCount);
	}

	/**
	 * Static, so each call to setSampleCheckListener replaces the listener for all instances at
	 * once.
	 */
	private static OnProbationCheckListener mCheckListener = null;
	/**
	 * Upper limit on selected samples; with 0 no sample can be newly selected, since 0 < count + 1
	 * for any count.
	 */
	private int mMaxSampleCount = 0;
	/** 设置最适合的图片的大小 **/
	private Point mSuitableImageSize = null;
	private List<ItemViewTypeHelperManager.ItemViewData> sampleList;

	public ShoppingcartProbationViewTypeHelper(Context context, int nLayoutResourceId)
	{
		super(context, nLayoutResourceId);
	}

	// 创建View
	@Override
	public View createItemView()
	{
		View view = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mImage = (ImageView) view.findViewById(R.id.iv_image);
		viewHolder.mImageLayout = view.findViewById(R.id.layoutOfImage);
		viewHolder.mCheckedImage = (ImageView) view.findViewById(R.id.iv_checkedImage);
		viewHolder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
		viewHolder.tv_originPrice = (TextView) view.findViewById(R.id.tv_originPrice);
		viewHolder.mLayoutOfGoProduct = view.findViewById(R.id.layout_goProduct);

		view.setTag(viewHolder);
		return view;
	}

	/********************************************************************/
	private class ViewHolder
	{
		public ImageView mImage;
		public View mImageLayout;
		public ImageView mCheckedImage;
		public TextView mBrief;// 标题
		public TextView tv_originPrice;// 商品原价
		public View mLayoutOfGoProduct;
	}

	public void updateItemData(List<ItemViewTypeHelperManager.ItemViewData> sampleList, int nMaxSampleCount)
	{
		mMaxSampleCount = nMaxSampleCount;
		this.sampleList = sampleList;
	}

	// 更新数据
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData _data, int nPosition)
	{
		// The tag is the ViewHolder set in createItemView, so the view must have been created by
		// this helper.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// 接收数据
		ShoppingcartAvailableSample.SampleItem sampleItem = (ShoppingcartAvailableSample.SampleItem) _data;
		// 商品标题
		viewHolder.mBrief.setText(sampleItem.mBrief);
		// 选择是否显示
		int resId = sampleItem.mIsSelected ? R.drawable.gwc_gou : R.drawable.gwc_gou3;
		viewHolder.mCheckedImage.setImageResource(resId);
		// The item is stored as the tag on both clickable views so the listeners can find the data
		// from the clicked view alone.
		viewHolder.mLayoutOfGoProduct.setTag(sampleItem);
		viewHolder.mCheckedImage.setTag(sampleItem);
		viewHolder.mCheckedImage.setOnClickListener(new SampleOnClickListener());
		viewHolder.mLayoutOfGoProduct.setOnClickListener(new ShoppingcartGridItemViewTypeHelper.GoProductDetailOnClickListener());
		// 商品原价
		viewHolder.tv_originPrice.setText(String.format("¥%.2f", sampleItem.mPrice / 100f));
		// 设置最合适的图片的尺寸
		Point sz = getSuitableImageSize(sampleItem);
		// 商品图片
		String url = sampleItem.mImageUrl;
		// The view size is set before loading, so the image request and the layout use the same
		// width and height.
		WidgetController.setViewSize(viewHolder.mImage, sz.x, sz.y);
		ProductItemBaseViewTypeHelper.loadImage(mBaseAdapter, viewHolder.mImage, url, sz);
	}

	public int getSelectedSampleCount(List<ItemViewTypeHelperManager.ItemViewData> list)
	{
		int nCount = 0;
		// Counts items whose mIsSelected is set; every element must be a SampleItem or the cast
		// throws ClassCastException.
		for (int i = 0; i < list.size(); i++)
		{

			ShoppingcartAvailableSample.SampleItem sitem = (ShoppingcartAvailableSample.SampleItem) list.get(i);
			if (sitem.mIsSelected)
			{
				nCount++;
			}
		}
		return nCount;
	}

	// 设置选择监听
	public static void setSampleCheckListener(ShoppingcartProbationViewTypeHelper.OnProbationCheckListener mGwcCheckListener)
	{
		mCheckListener = mGwcCheckListener;
	}

	public class SampleOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			Debuger.printfLog(">>>> SampleOnClickListener");
			ShoppingcartAvailableSample.SampleItem ssitem = (ShoppingcartAvailableSample.SampleItem) view.getTag();
			if (ssitem != null)
			{
				// Deselecting is always allowed; selecting is refused when it would pass the cap.
				// For example, with mMaxSampleCount 2 and two already selected, 2 < 3 shows the
				// limit toast and leaves the item unchanged.
				boolean wOperation = !ssitem.mIsSelected; // true-加入到选择模式，false-从选择模式删除
				int nSelectedCount = getSelectedSampleCount(sampleList);

				if (wOperation && (mMaxSampleCount < nSelectedCount + 1))
				{
					String str = view.getContext().getString(R.string.shoppingcart_get_limitation);
					InformationBox.getInstance().Toast(view.getContext(), str);
				}
				else
				{
					// Only the data flag changes here; the check image is not redrawn until
					// updateData binds this item again.
					ssitem.mIsSelected = wOperation;
					if (mCheckListener != null)
					{
						mCheckListener.onCheck(-1);// 此时并不知道多少商品被选择了，让后续去获取产品的选择数量
					}
				}
			}
		}
	}

	/**
	 * 获取尺寸
	 * 
	 * @param item
	 *            sample数据
	 * @return 尺寸大小
	 */
	private Point getSuitableImageSize(ShoppingcartAvailableSample.SampleItem item)
	{
		// The item argument is not read; the first size computed is returned for every later item.
		if (mSuitableImageSize != null)
		{
			return mSuitableImageSize;
		}
		Point dpi = GlobalInfo.getInstance().loadDeviceWindowSize();
		int margin = 14 + 14;// 左右边距

		// Three images per row across the screen width minus 14dp on each side, with height at a
		// 98:81 ratio. With a 1080px width and dip2px(28) = 84, (1080-84)/3 = 332 and 332*81/98 =
		// 274 after integer division.
		int width = (dpi.x - GlobalInfo.getInstance().dip2px(margin)) / 3;
		int height = width * 81 / 98;
		mSuitableImageSize = new Point(width, height);
		return mSuitableImageSize;
	}
}
