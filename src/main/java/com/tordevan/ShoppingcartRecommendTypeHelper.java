/*
 * Hosts the cart's horizontal "guess you like" strip. createItemView calls init, which finds the
 * HorizontalListView, hands it the list view of either the empty-cart or the normal cart fragment
 * as its conflicting parent, and attaches a VarietyTypeAdapter that starts with an empty list.
 * updateData then replaces the adapter's list with the data carried by a
 * ShoppingcartRecommendData. setIsEmpty must be called before the view is created, because init
 * reads the flag only then.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;

import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <购物车实际猜你喜欢的ViewTypeHelper>
 * 
 * 
 */
public class ShoppingcartRecommendTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{

	// 责任分析:
	// 1. 猜你喜欢的基本布局以及通用的逻辑由它来完成
	// 2. 扩展性来讲,猜你喜欢里面如果某个图片有特殊的行为,那它是无法应对的

	private HorizontalListView mHorizontalListView = null;
	private VarietyTypeAdapter mProductGridAdapter = null;
	/**
	 * Stays null until the first init builds the manager, so getViewTypeHelper returns null before
	 * that.
	 */
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfPickedImage;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	protected View mRootView = null;
	private boolean isEmpty = false;

	// 构造函数
	public ShoppingcartRecommendTypeHelper(Context context, int nLayoutResourceId)
	{
		super(context, nLayoutResourceId);
		mViewTypeOfPickedImage = null;
	}

	/**
	 * Item wrapper whose data list becomes the strip's whole contents in updateData.
	 */
	public static class ShoppingcartRecommendData extends ItemViewTypeHelperManager.ItemViewData
	{
		public static String Domain;
		public List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
	}

	@Override
	public View createItemView()
	{
		View view = super.createItemView();
		init(view);
		return view;
	}

	// 更新数据
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData item_data, int nPosition)
	{
		// Each call replaces the full adapter list; neither the view nor nPosition is read.
		ShoppingcartRecommendData datainfo = (ShoppingcartRecommendData) item_data;
		updateItemData(datainfo.data);
	}

	public void setIsEmpty(boolean isEmpty)
	{
		this.isEmpty = isEmpty;
	}

	protected void init(View rootview)
	{
		this.mRootView = rootview;
		// The flag picks which cache supplies the fragment; if that fragment is null, no
		// conflicting parent is registered.
		if (isEmpty)
		{
			ShoppingcartEmptyFragment fragment_e = (ShoppingcartEmptyFragment) ShoppingcartEmpytDataCache.getInstance().getFragment();
			mHorizontalListView = (HorizontalListView) rootview.findViewById(R.id.lv_guessYouWant);
			if (fragment_e != null)
				mHorizontalListView.setConflictedParentView(fragment_e.getListView());
		}
		else
		{
			ShoppingcartFragment fragment = (ShoppingcartFragment) ShoppingcartDataCache.getInstance().getFragment();
			mHorizontalListView = (HorizontalListView) rootview.findViewById(R.id.lv_guessYouWant);
			if (fragment != null)
				mHorizontalListView.setConflictedParentView(fragment.getListView());
		}

		// mRootView is assigned above first, because getItemViewTypeHelperManager takes its
		// context from it.
		mProductGridAdapter = new VarietyTypeAdapter(rootview.getContext(), getItemViewTypeHelperManager(), getData());
		mHorizontalListView.setAdapter(mProductGridAdapter);
	}

	/************************************************** RecommendGrid ***********************************************************/
	// 设置ViewTypeHelperManager
	private ItemViewTypeHelperManager getItemViewTypeHelperManager()
	{
		// Created once, so later init calls reuse the same manager and item helper.
		if (mTypeHelperManager == null)
		{
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfPickedImage = new ShoppingcartRecommendItemTypeHelper(mRootView.getContext(), R.layout.shoppingcart_recommend_item);
			mTypeHelperManager.addType(mViewTypeOfPickedImage);
		}

		return mTypeHelperManager;
	}

	public ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper()
	{
		return mViewTypeOfPickedImage;
	}

	// 设置数据
	private List<ItemViewTypeHelperManager.ItemViewData> getData()
	{
		List<ItemViewTypeHelperManager.ItemViewData> pickedDatas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		return pickedDatas;
	}

	// 更新数据
	public void updateItemData(List<ItemViewTypeHelperManager.ItemViewData> listData)
	{
		// Needs init to have run; before createItemView the adapter is still null.
		mProductGridAdapter.setListData(listData);
		mProductGridAdapter.notifyDataSetChanged();
	}
}
