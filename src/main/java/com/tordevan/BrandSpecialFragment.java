/*
 * Shows a brand special page as a single GridView whose rows are all built from one JSON response.
 * onCreateView registers the fragment with the BrandSpecialDataCache singleton and asks it to
 * reload. When the reply is parsed, BrandSpecialReaderListener gets the fragment back from that
 * cache and passes the JSON to updateBrandInfoData. That method fills three pieces of state (the
 * brand header, a list of banner blocks and one product row block), and updateCompositeData
 * flattens them into the adapter's list with a title row before each block. onDetach unregisters
 * the fragment so that late replies are dropped, and setBrandName has to be called before
 * onCreateView because the title is set only there.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandSpecialFragment extends BaseFragment 
{
	/**
	 * Static, so the last "rate" read is shared by every instance. It is the fallback exchange
	 * rate for products with no usable "sellCurrency", and it stays -0.1 until a response carrying
	 * "rate" has been parsed.
	 */
	private static double mExchangeRate = -0.1;
	private String mBrandName = "";
	private GridView mGrid = null;
	private VarietyTypeAdapter mGridAdapter = null;
	/**
	 * Row type helpers: each row's data item points at one of these to pick its layout and binder.
	 * They exist only after getItemViewTypeHelperManager has run.
	 */
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBrandImage = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBlockTitle = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBlockTitleNoDivider = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProductRowItem = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBannerItem = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBannerItem2BigImage = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBannerItem2SmallImage = null;
	
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	
	/**
	 * Flattened list handed to the adapter; updateCompositeData clears it and rebuilds it from
	 * scratch.
	 */
	private List<ItemViewTypeHelperManager.ItemViewData> mCompositeData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
	
	private BrandSpecialImageItemViewTypeHelper.BrandImageItemInfo mBrandSpecialImageData = null;
	/**
	 * One list per banner block, in the order the blocks were parsed; cleared at the start of
	 * every updateBrandInfoData.
	 */
	private List<List<ItemViewTypeHelperManager.ItemViewData>> mBannerBlockList = new ArrayList<List<ItemViewTypeHelperManager.ItemViewData>>();
	/**
	 * Rows of the single product row block, or null when there is none.
	 */
	private List<ItemViewTypeHelperManager.ItemViewData> mProductRowData = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
    {
		View v = inflater.inflate(R.layout.fragment_brand_special, container, false);
		setRootView(v);
		initUI();

		// The cache must know the fragment before reloading, since the listener finds its target
		// only through getFragment.
		BrandSpecialDataCache dataCache = (BrandSpecialDataCache)BrandSpecialDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());		
		return v;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The add-to-cart listener is shared by every brand special page: the page shown owns it.
		BrandSpecialBannerV2ItemViewTypeHelper.AddToShopcartOnClickListener.getInstance().setParentView(mRootView);
	}
	
	@Override
	public void onDetach()
	{
		BrandSpecialDataCache dataCache = (BrandSpecialDataCache)BrandSpecialDataCache.getInstance();
		// With no fragment registered, BrandSpecialReaderListener returns early, so a reply
		// arriving after detach touches no view.
		dataCache.setFragment(null);
		
		if (mViewTypeOfBannerItem != null)
		{
			// Only this helper owns a countdown task, and it is stopped here so it does not keep
			// ticking after the page is gone.
			BrandSpecialBannerItemViewTypeHelper viewTypeHelper = (BrandSpecialBannerItemViewTypeHelper)mViewTypeOfBannerItem;
			viewTypeHelper.getCountDownTask().stop();
		}
		
		super.onDetach();
	}
	
	private void initUI()
	{
		// The grid and its adapter are set up before any data arrives, and the adapter starts on
		// an empty list.
		initGridView();
		TextView tv = (TextView)mRootView.findViewById(R.id.tv_fragmentTitle);
		tv.setText(mBrandName);
		
		initBlockData();
	}
	
	private void initBlockData()
	{
		// Banner blocks are not reset here; updateBrandInfoData clears them.
		mBrandSpecialImageData = null;
		mProductRowData = null;
	}
	
	public void setBrandName(String name)
	{
		mBrandName = name;
	}
	
	/**
	 * Builds the manager once and registers the six row types; later calls return the same
	 * instance, so the helper fields are set once per fragment.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager()
	{
		if (mTypeHelperManager == null) 
		{
			mTypeHelperManager = new ItemViewTypeHelperManager();
			
			mViewTypeOfBannerItem = new BrandSpecialBannerItemViewTypeHelper(getActivity(),R.layout.brand_special_banner_item);
			mTypeHelperManager.addType(mViewTypeOfBannerItem);
			
			// Two instances share one helper class and layout and differ only by the flag.
			// getProductBannerViewTypeHelper picks the big one for items whose "isDesignPic" is
			// true.
			mViewTypeOfBannerItem2BigImage = new BrandSpecialBannerV2ItemViewTypeHelper(getActivity(), R.layout.brand_special_banner_item_v2, true);
            mTypeHelperManager.addType(mViewTypeOfBannerItem2BigImage);
            
            mViewTypeOfBannerItem2SmallImage = new BrandSpecialBannerV2ItemViewTypeHelper(getActivity(), R.layout.brand_special_banner_item_v2, false);
            mTypeHelperManager.addType(mViewTypeOfBannerItem2SmallImage);
            // Done here as well as in onStart because the grid is built in onCreateView, which
            // runs before onStart.
            BrandSpecialBannerV2ItemViewTypeHelper.AddToShopcartOnClickListener.getInstance().setParentView(mRootView);
			
			mViewTypeOfProductRowItem = new BrandSpecialProductRowItemViewTypeHelper(getActivity(), R.layout.brand_special_product_row_item);
			mTypeHelperManager.addType(mViewTypeOfProductRowItem);
			
			mViewTypeOfBlockTitle = new BrandSpecialBlockTitleItemViewTypeHelper(getActivity(), R.layout.brand_special_block_title_item, true);
			mTypeHelperManager.addType(mViewTypeOfBlockTitle);
			
			mViewTypeOfBrandImage = new BrandSpecialImageItemViewTypeHelper(getActivity(), R.layout.brand_special_brand_image_item);
			mTypeHelperManager.addType(mViewTypeOfBrandImage);
		}
		
		return mTypeHelperManager;
	}
	
	private void initGridView()
	{	
		mGrid = (GridView)mRootView.findViewById(R.id.gv_content);
		mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
		mGrid.setAdapter(mGridAdapter);
	}
	
	public GridView getGridView()
	{
		return mGrid;
	}
	
	private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
	{
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		return data;
	}
	
	/**
	 * Appends each banner block as a title row followed by its items. The title is the first
	 * item's mBrandBlockName, which fillProductInfo set to that block's map key. Blocks are never
	 * empty, because updateBrandBannerData stores only non-empty lists.
	 */
	private void compositeAppendBannerData()
	{
		if (mBannerBlockList.size() == 0)
		{
			return;
		}
		
		for (int i = 0; i < mBannerBlockList.size(); ++i)
		{
			List<ItemViewTypeHelperManager.ItemViewData> data = mBannerBlockList.get(i);
			VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product = (VarietyHomeProductItemViewTypeHelper.CategoryProductInfo)data.get(0);
			
			BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo blockTitle = new BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo();
			blockTitle.mItemViewTypeHelper = mViewTypeOfBlockTitle;
	        blockTitle.mTitle = product.mBrandBlockName;
	        mCompositeData.add(blockTitle);
			
			mCompositeData.addAll(data);

		}
	}
	
	/**
	 * Row order is the brand header (if it was parsed), then every banner block, then the product
	 * row block, each block preceded by its title row. For example, a header, two banner blocks of
	 * 3 and 2 items and a product block of 4 give 1 + 4 + 3 + 5 = 13 rows.
	 */
	private void updateCompositeData()
	{
		mCompositeData.clear();
		if (mBrandSpecialImageData != null)
		{
			mCompositeData.add(mBrandSpecialImageData);
		}
		
		compositeAppendBannerData();
		
		if (mProductRowData != null && mProductRowData.size() > 0)
		{	
			VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product = (VarietyHomeProductItemViewTypeHelper.CategoryProductInfo)mProductRowData.get(0);
			
			BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo blockTitle = new BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo();
			blockTitle.mItemViewTypeHelper = mViewTypeOfBlockTitle;
            blockTitle.mTitle = product.mBrandBlockName;
            mCompositeData.add(blockTitle);
            
            mCompositeData.addAll(mProductRowData);
            
            if (Debuger.getDebugMode()) 
            {
            	for (int i = 0; i < mProductRowData.size(); ++i) 
            	{
            		product = (VarietyHomeProductItemViewTypeHelper.CategoryProductInfo)mProductRowData.get(0);
            		Debuger.printfLog(String.format(">>>> pos : %d, first data : %s", i, product.mBrief));
				}
			}
            
		}
        
		// The adapter is given this same list object, which is cleared and refilled on the next
		// update.
		mGridAdapter.setListData(mCompositeData);
		mGridAdapter.notifyDataSetChanged();
	}
	
	private void updateBrandImageData(JSONObject jsonData)
	{
		Debuger.printfLog("============== updateBrandImageData ==============");
		// Reset first, so that a missing field leaves no header rather than the previous one.
		mBrandSpecialImageData = null;
		try 
		{
			BrandSpecialImageItemViewTypeHelper.BrandImageItemInfo brandImageData = new BrandSpecialImageItemViewTypeHelper.BrandImageItemInfo();
			// Static, so one image domain is shared by every header item and is read when the
			// header row is bound.
			BrandSpecialImageItemViewTypeHelper.BrandImageItemInfo.mImageDomain = jsonData.getString("domain.product.img");
			JSONObject jsonMap = jsonData.getJSONObject("map");
			brandImageData.mImageUrl = jsonMap.getString("brandPicUrl");
			brandImageData.mGroupDiscount.mStartTime = jsonMap.getLong("startTime");
			brandImageData.mGroupDiscount.mEndTime = jsonMap.getLong("endTime");
			brandImageData.mItemViewTypeHelper = mViewTypeOfBrandImage;
			
			mBrandSpecialImageData = brandImageData;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses one banner block. Items that fail parsing come back null and are skipped, and if an
	 * exception stops the loop, items read before it are kept. The block is stored only when at
	 * least one item survived.
	 */
	private void updateBrandBannerData(JSONArray jsonDataArray, String imageDomain, String titleName)
	{
		Debuger.printfLog("============== updateBrandBannerData ==============");
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		
		try 
		{
			// Static field shared by all product items, so the last block parsed sets the domain
			// for all of them; every block is passed the same domain here.
			VarietyHomeProductItemViewTypeHelper.CategoryProductInfo.mImageDomain = imageDomain;
	    	
			Debuger.printfLog(titleName);
			
	        for (int i = 0; i < jsonDataArray.length(); ++i)
	        {
			   JSONObject item = jsonDataArray.getJSONObject(i);
			   VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product = fillProductInfo(item, titleName);
			   if (product != null) 
	           {
	        	   data.add(product);
	        	   Debuger.printfLog(product.mBrief);
	           }
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (data.size() != 0)
		{
			mBannerBlockList.add(data);
		}
	}
	
	/**
	 * A missing required field throws, which makes the whole item null so callers skip it. The two
	 * currency objects are optional, and failures while reading them are swallowed.
	 */
	private VarietyHomeProductItemViewTypeHelper.CategoryProductInfo fillProductInfo(JSONObject item, String titleName)
	{
		VarietyHomeProductItemViewTypeHelper.CategoryProductInfo ret = null;
		try 
		{
			VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product = new VarietyHomeProductItemViewTypeHelper.CategoryProductInfo();
           
			product.mProductId = item.getInt("productId");
			product.mBrief = item.getString("productName");

			product.mImageUrl = item.getString("newPictureUrl");
			
			product.mOriginPrice = item.getInt("price");
        	product.mPrice = item.getInt("activityPrice");
        	product.mHKPrice = item.getInt("vmeiPrice");
        	// Float division gives the price in tenths of the original, e.g. activityPrice 80 and
        	// price 100 give 8.0. A price of 0 yields Infinity or NaN rather than an exception.
        	product.mDiscount = Float.valueOf(product.mPrice) / Float.valueOf(product.mOriginPrice) * 10.0f;
        	product.mStartTime = item.getLong("startTime");
        	product.mEndTime = item.getLong("endTime");
        	product.mBoughtPopulation = item.getInt("buyNum");
        	product.mIsFreePostage = item.getBoolean("postage");
           
        	if (!item.isNull("isDesignPic")) 
			{
        		product.mIsDesignedImage = item.getBoolean("isDesignPic");
			}
           
        	product.mBrandBlockName = titleName;
        	// Defaults to the page-wide rate; it is replaced below when "sellCurrency" carries its
        	// own "exchangeRate".
        	product.mExchangeRate = (float)mExchangeRate;
        	// "sellCurrency" is optional
        	try 
        	{
        		product.mVMeiPrice = VarietyHomeFragment.updatePriceInfo(item.getJSONObject("sellCurrency"), true);
        		// If updatePriceInfo succeeded but this read fails, mVMeiPrice is kept while the
        		// rate stays at the page-wide default.
        		product.mExchangeRate = (float)item.getJSONObject("sellCurrency").getDouble("exchangeRate");
			} 
			catch (Exception e) 
			{
			}

        	// "compareCurrency" is optional
        	try 
        	{
        		product.mDesignatedShopPrice = VarietyHomeFragment.updatePriceInfo(item.getJSONObject("compareCurrency"), false);
			} 
			catch (Exception e) 
			{
			}

			product.mItemViewTypeHelper = getProductBannerViewTypeHelper(product.mIsDesignedImage);
            ret = product;

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private ItemViewTypeHelperManager.ItemViewTypeHelper getProductBannerViewTypeHelper(boolean isBigImage) 
	{
		return isBigImage ? mViewTypeOfBannerItem2BigImage : mViewTypeOfBannerItem2SmallImage;
	}
	
	/**
	 * Unlike banners, only one product row block is kept. Each call resets mProductRowData, so the
	 * last type 0 block in the map wins, and if all its items fail the field ends up null.
	 */
	private void updateBrandProductRowData(JSONArray jsonDataArray, String imageDomain, String titleName)
	{
		Debuger.printfLog("============== updateBrandProductRowData ==============");
		mProductRowData = null;
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		
		try 
		{
			VarietyHomeProductItemViewTypeHelper.CategoryProductInfo.mImageDomain = imageDomain;
	    	
			Debuger.printfLog(titleName);
			
	        for (int i = 0; i < jsonDataArray.length(); ++i)
	        {
			   JSONObject item = jsonDataArray.getJSONObject(i);
			   VarietyHomeProductItemViewTypeHelper.CategoryProductInfo product = fillProductInfo(item, titleName);
			   if (product != null) 
	           {
				   data.add(product);
	           }			           
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (data.size() != 0)
		{
			mProductRowData = data;
		}
	}
	
	/**
	 * Any exception here stops the rest of the parsing, but updateCompositeData still runs, so the
	 * grid is rebuilt from whatever state was set before the failure.
	 */
	private void updateBrandInfoData(JSONObject jsonData)
	{
		Debuger.printfLog("============== updateBrandInfoData ==============");
		try 
		{
			String imageDomain = jsonData.getString("domain.product.img");
			// Read before any item is parsed, so that fillProductInfo sees this response's rate.
			mExchangeRate = jsonData.getDouble("rate");
			
			updateBrandImageData(jsonData);	
			
			mBannerBlockList.clear();
	        JSONObject jsonObject = jsonData.getJSONObject("map").getJSONObject("brandGroupMap");
	        
	        // Blocks appear on screen in the order keys() returns them, and each key also serves
	        // as the block's title.
	        Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext())
            {
               String key = iterator.next();
               JSONArray array = jsonObject.getJSONArray(key);
               if (array.length() == 0)
               {
                  continue;
               }
               
               // the first item's "type" decides the block kind: 1 = banner, 0 = product row
               JSONObject item =  array.getJSONObject(0);
               int iType = item.getInt("type");
               // Arrays whose first item has any other type are ignored.
               if (1 == iType) 
               {
            	   updateBrandBannerData(array, imageDomain, key);
               }
               else if (iType == 0)
               {
            	   updateBrandProductRowData(array, imageDomain, key);
               }
            }
            
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		updateCompositeData();
	}
	
	public static class BrandSpecialReaderListener extends InfoReaderListener
	{
		public BrandSpecialReaderListener(PageInfoReader reader, DataParser parser) 
		{
			super(reader, parser);
		}
		
		/**
		 * Returns 1 when no fragment is registered, 2 when the parser reports failure, and 0
		 * otherwise, including when updating the fragment threw.
		 */
		@Override
		public int updateUIInfo(DataParser parser)
		{
			int ret = 1;
			
			// The reader is expected to call this only after parsing has finished.
			Debuger.Assert(DataParser.INFO_STATUS_PARSED == parser.mInfoStaus);
			Debuger.printfLog("BrandSpecialReaderListener::updateUIInfo");
			
			BrandSpecialDataCache brandSpecialDataCache = (BrandSpecialDataCache)BrandSpecialDataCache.getInstance();
			BrandSpecialFragment brandSpecialFragment = (BrandSpecialFragment)brandSpecialDataCache.getFragment();
			
			if (null == brandSpecialFragment)
			{
				return ret;
			}
			
			BaseCommDataParser commParser = ((BaseCommDataParser)parser);
			if (commParser.isSuccessed() == false)
			{
				return 2;
			}
			else
			{
				try 
				{
					JSONObject jsonObject = commParser.getJsonData();
					brandSpecialFragment.updateBrandInfoData(jsonObject);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				ret = 0;
			}
			
			return ret;
		}
	
	}
}
