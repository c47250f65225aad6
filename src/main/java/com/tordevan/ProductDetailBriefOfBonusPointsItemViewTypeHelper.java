/*
 * Builds and binds the summary item of a bonus-points product page: a header slideshow sized to
 * the window, the name, the user's points, the selected SKU's price in points and a sell-out
 * overlay. createItemView must run first, since it stores the ViewHolder in the view's tag that
 * updateData reads back. The fragment held by ProductDetailOfBonusPointsDataCache is shared state:
 * it is handed to the slideshow and SKU list, and the exchange button reads the current brief info
 * from it before checking the points and opening the order-filling screen.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailBriefOfBonusPointsItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	private class ViewHolder
	{
		public NetworkAdvertiseView		mAdvertiseView;
		public TextView					mBrief;
		public TextView					mPayPoints;
		public TextView					mPrice;
		public View						mLayoutOfSellOutStatus;
		public SkuListView				mSkuListView;
	}

	/**
	 * Item data for this view; mNumber is the quantity used by the exchange check and defaults to
	 * 1, and mPayPoints is the number of points the total is compared against.
	 */
	public static class ProductBriefInfo extends ProductItemBaseViewTypeHelper.ProductInfoItemData
	{
		public int						mPayPoints;
		public int						mNumber							= 1;
		public SkuPropertyHelper		mSkuPropertyHelper				= null;
		public List<String>				mBigImageUrlList				= null;
		public boolean					mIsCurrentSkuSellOut			= false;
	}

	/**
	 * Found in createItemView and hidden there; it is kept only in this field, so with several
	 * item views it refers to the last one created.
	 */
	private NumberControl			mNumberControl		= null;

	/**
	 * Stored by setSkuCheckListener and read on every updateData, so a listener set later reaches
	 * the SKU list on the next bind.
	 */
	private SkuListView.OnSkuCheckListener		mSkuCheckListener	= null;

	public ProductDetailBriefOfBonusPointsItemViewTypeHelper(Context context, int resId)
	{
		super(context, resId);
	}

	@Override
	public View createItemView()
	{
		View view = super.createItemView();

		ViewHolder viewHolder = new ViewHolder();

		// exchange
		View chlidView = view.findViewById(R.id.btn_exchange);
		chlidView.setOnClickListener(new ExchangeBonusPointsOnClickListener());

		// keep 640:552 width/height ratio.
		ViewGroup layout = (ViewGroup)view.findViewById(R.id.layout_headAdertise);
		Point screenSize = GlobalInfo.getInstance().loadDeviceWindowSize();
		// For a 1080 px wide window the height is 1080 * 552 / 640 = 931 px, the fraction dropped
		// by integer division.
		int height = (screenSize.x * 552) / 640;
		WidgetController.setViewSize(layout, screenSize.x, height);
		viewHolder.mAdvertiseView = (NetworkAdvertiseView)view.findViewById(R.id.slideshowView);
		// Auto-play is switched off and the slideshow gets the same size as its container.
		viewHolder.mAdvertiseView.setAutoPlayState(false);
		WidgetController.setViewSize(viewHolder.mAdvertiseView, screenSize.x, height);

		// name/desc
		viewHolder.mBrief = (TextView)view.findViewById(R.id.brief);
		//price
		viewHolder.mPrice = (TextView)view.findViewById(R.id.price);
		viewHolder.mPayPoints = (TextView)view.findViewById(R.id.payPoints);
		
		viewHolder.mSkuListView = (SkuListView)view.findViewById(R.id.skuView);
		viewHolder.mLayoutOfSellOutStatus = (View)view.findViewById(R.id.layoutOfSellOutStatus);
		
		
		// The name field and the number control are both hidden, so quantity is not chosen from
		// this item.
		view.findViewById(R.id.txtName).setVisibility(View.GONE);
		
		mNumberControl = (NumberControl)view.findViewById(R.id.numberControl);
		mNumberControl.setVisibility(View.GONE);
		
		view.setTag(viewHolder);

		return view;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
	{
		ViewHolder holder = (ViewHolder)view.getTag();
		ProductBriefInfo briefInfo = (ProductBriefInfo)itemData;

		holder.mBrief.setText(briefInfo.mBrief);
		holder.mPayPoints.setText(String.valueOf(briefInfo.mPayPoints));
		
		// INVISIBLE keeps the overlay's space when the SKU is in stock.
		int i = briefInfo.mIsCurrentSkuSellOut ? View.VISIBLE : View.INVISIBLE;
		holder.mLayoutOfSellOutStatus.setVisibility(i);
		
		// The image list is rebuilt on each bind and passed both to initImages and to the network
		// load along with the cached fragment.
		List<NetworkAdvertiseView.AdvertiseImageData> imageList = createBigImage(briefInfo);
		holder.mAdvertiseView.initImages(imageList);
		holder.mAdvertiseView.loadImageFromServer(imageList, ProductDetailOfBonusPointsDataCache.getInstance().getFragment());

		updateSkuListData(holder, briefInfo);
	}
	
	private void updateSkuListData(ViewHolder viewHolder, ProductBriefInfo briefInfo)
	{
		// Without a SKU helper neither the SKU list nor the price is touched, so the price keeps
		// its previous text. When nothing is selected the default SKU is used, and the price stays
		// unchanged only if that is null too.
		if (briefInfo.mSkuPropertyHelper != null)
		{
			viewHolder.mSkuListView.initData(ProductDetailOfBonusPointsDataCache.getInstance().getFragment(), briefInfo.mSkuPropertyHelper, mSkuCheckListener);
			SkuPropertyHelper.CombinedSkuValue selectedSkuValue = briefInfo.mSkuPropertyHelper.getSelectedSkuValue();
			if (selectedSkuValue == null)
			{
				selectedSkuValue = briefInfo.mSkuPropertyHelper.getDefaultSkuValue();
			}
			else
			{
				// Logging runs only for an explicitly selected SKU.
				Debuger.printfLog("================== selected sku value ==================");
				Debuger.printfLog(String.format("sku id %d, price %.2f", selectedSkuValue.mId, selectedSkuValue.mPrice));
			}
			if (selectedSkuValue != null)
			{
				// The price in points: the SKU price times 100, rounded to whole points, as the
				// points check in ExchangeBonusPointsOnClickListener takes it.
				viewHolder.mPrice.setText(String.valueOf(Math.round(selectedSkuValue.mPrice * 100)));
			}
		}
	}

	public void setSkuCheckListener(SkuListView.OnSkuCheckListener listener)
	{
		mSkuCheckListener = listener;
	}

	private List<NetworkAdvertiseView.AdvertiseImageData> createBigImage(ProductBriefInfo briefInfo)
	{
		// Returns an empty list when there are no big-image URLs; each URL becomes its own data
		// item carrying the product id, and since it is added to this list, ProductInfoItemData is
		// an AdvertiseImageData.
		List<NetworkAdvertiseView.AdvertiseImageData> productimageList = new ArrayList<NetworkAdvertiseView.AdvertiseImageData>();

		if (briefInfo.mBigImageUrlList != null)
		{
			for (int i = 0; i < briefInfo.mBigImageUrlList.size(); i++)
			{
				ProductItemBaseViewTypeHelper.ProductInfoItemData itemData = new ProductItemBaseViewTypeHelper.ProductInfoItemData();
				itemData.mImageUrl = briefInfo.mBigImageUrlList.get(i);
				itemData.mProductId = briefInfo.mProductId;

				productimageList.add(itemData);
			}
		}

		return productimageList;
	}

	/**
	 * Handles the exchange button. It does nothing when the cached fragment is null, the brief
	 * info has no SKU helper, or neither a selected nor a default SKU exists.
	 */
	public static class ExchangeBonusPointsOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View clickedView)
		{
			OrderFillingForBonusPointsDataCache dataCache = OrderFillingForBonusPointsDataCache.getInstance();
			ProductDetailOfBonusPointsFragment fragment = (ProductDetailOfBonusPointsFragment)ProductDetailOfBonusPointsDataCache.getInstance().getFragment();
			if (fragment != null)
			{
				ProductBriefInfo briefInfo = fragment.getBriefInfo();
				if (briefInfo.mSkuPropertyHelper != null)
				{
					SkuPropertyHelper.CombinedSkuValue selectedSkuValue = briefInfo.mSkuPropertyHelper.getSelectedSkuValue();
					if (selectedSkuValue == null)
					{
						selectedSkuValue = briefInfo.mSkuPropertyHelper.getDefaultSkuValue();
					}
					if (selectedSkuValue != null)
					{
						// The total is quantity times the SKU price in points (the price times 100,
						// rounded to whole points). If it exceeds mPayPoints, a toast is shown
						// instead of proceeding.
						long totalCount = briefInfo.mNumber * Math.round(selectedSkuValue.mPrice * 100);
						// For example, a quantity of 2 at a price of 1.5 costs 2 * 150 = 300
						// points, so with 250 points available the toast is shown.
						if (totalCount > briefInfo.mPayPoints)
						{
							InformationBox.getInstance().Toast(clickedView.getContext(), clickedView.getContext().getString(R.string.bonus_points_not_enough));
						}
						else
						{
							// The quantity and SKU id are written to the order cache before the
							// order-filling fragment is pushed in a new activity.
							dataCache.setBuyNum(briefInfo.mNumber);
							dataCache.setSkuId(selectedSkuValue.mId);
							
							BaseFragment nextFragment = new OrderFillingForBonusPointsFragment();
							FragmentSwitcher.getInstance().pushFragmentInNewActivity(clickedView.getContext(), nextFragment);
						}
					}
				}				
			}
		}
	}	
}
