/*
 * Keeps an ordered list of item view helpers for a multi-type list adapter, where a helper's index
 * in that list is its view type number. Each data item carries the helper that renders it. The
 * adapter can therefore map an item to a type with getViewType and back to a helper with
 * getViewTypeHelperAt. Helpers inflate their own layout and fill a recycled view through
 * updateData.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tordevan.base.Debuger;
import com.tordevan.base.JSONParseAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类主要作用于VarietyTypeAdapter内部使用，，是整个Adapter帮助对象，核心使用getViewTypeHelperAt 和 getViewType这两个方法来完成复杂ItemView
 * 
 *
 */
public class ItemViewTypeHelperManager
{
	/**
	 * 可以通过 addType 方法管理动态类型
	 */
	private List<ItemViewTypeHelper> mTypeList = new ArrayList<ItemViewTypeHelper>();
	public ItemViewTypeHelperManager()
	{
	}
	
	/**
	 * 添加动态类型
	 */
	public void addType(ItemViewTypeHelper itemViewType)
	{
		// Duplicates are not checked; a helper added twice keeps the view type of its first
		// position.
		mTypeList.add(itemViewType);
	}
	
	/**
	 * A linear search returns the first helper with the given layout id, or null if none matches.
	 */
	public ItemViewTypeHelper getViewTypeHelper(int layoutId)
	{
		ItemViewTypeHelper helper = null;
		for (int i = 0; i < mTypeList.size(); ++i)
		{
			helper = mTypeList.get(i);
			if (helper.getLayoutId() == layoutId)
			{
				return helper;
			}
		}
		return null;
	}

	public boolean hasType(ItemViewTypeHelper itemViewType)
	{
		return mTypeList.contains(itemViewType);
	}
	
	/**
	 * 移除动态类型
	 */
	public void removeType(ItemViewTypeHelper itemViewType)
	{
		// Removing a helper shifts every later helper down by one, which changes their view type
		// numbers.
		mTypeList.remove(itemViewType);
	}

	public int getTypesCount()
	{
		return mTypeList.size();
	}

	/**
	 * Matches through indexOf, so equals decides; a helper that is not registered is flagged
	 * through the verifier and gives -1.
	 */
	public int getViewType(ItemViewTypeHelper itemViewType)
	{
		int index = mTypeList.indexOf(itemViewType);
		Debuger.Verifier.getInstance().verify(-1 != index);
		return index;
	}

	public ItemViewTypeHelper getViewTypeHelperAt(int pos)
	{
		// Throws IndexOutOfBoundsException for a position outside 0 to getTypesCount() - 1.
		return mTypeList.get(pos);
	}

	
	
	/**
	 * 任何一个数据项都继承此类，并实现其中的数据解析元素
	 *
	 */
	public static class ItemViewData
	{
		@JSONParseAnnotation()
		public ItemViewTypeHelper mItemViewTypeHelper = null;
		public ItemViewData()
		{

		}

		public void setItemViewType(ItemViewTypeHelper typeHelper)
		{
			mItemViewTypeHelper = typeHelper;
		}

		public ItemViewTypeHelper getItemViewType()
		{
			return mItemViewTypeHelper;
		}
	}

	/**
	 * 此类主要作用于VarietyTypeAdapter内部使用，更新Item的实际显示，把ItemViewData呈现出来
	 * 
	 * 
	 */
	
	public static abstract class ItemViewTypeHelper
	{
		protected int mLayoutId = -1;
		protected Context mContext = null;
		protected VarietyTypeAdapter mBaseAdapter = null;
		protected LayoutInflater mLayoutInflater;
		
		/**
		 * The inflater is taken from the given context once and reused by createItemView.
		 */
		public ItemViewTypeHelper(Context context, int layoutId)
		{
			mLayoutInflater = LayoutInflater.from(context);
			mLayoutId = layoutId;
			mContext = context;
		}
		
		public Context getContext()
		{
			return mContext;
		}
		
		public int getLayoutId()
		{
			return mLayoutId;
		}
		
		public View createItemView()
		{
			// Inflated without a parent, so layout attributes on the root element of the item
			// layout are not read.
			View view = mLayoutInflater.inflate(mLayoutId, null);
			return view;
		}
		
		public void setAdapter(VarietyTypeAdapter poBaseAdapter)
		{
			mBaseAdapter = poBaseAdapter;
		}
		
		/**
		 * Records the calling adapter before delegating, so subclass code can reach it through
		 * mBaseAdapter.
		 */
		public void updateData(VarietyTypeAdapter baseAdapter, View converView, ItemViewData poData, int position)
		{
			mBaseAdapter = baseAdapter;
			updateData(converView, poData, position);
		}
		
		public abstract void updateData(View converView, ItemViewData poData, int position);
	}
}
