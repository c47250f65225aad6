/*
 * Shows the user's coupons on three ViewPager pages: usable, used and expired. Each page is a
 * ShowMyCouponFragment that fills its grid from the shared MyCouponDataCache singleton for its
 * type. On creation and on reload, this fragment hands itself to the cache, forces a reload and
 * asks for a UI update. MyCouponInfoReaderListener later gets the fragment back from the cache,
 * and updataCouponInfoData parses the three JSON arrays into the cache and has every page rebuild
 * its grid. A row of three tab headers managed by TableProperty follows the pager, and the pager
 * follows the headers.
 */
package com.tordevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponFragment extends BaseFragment
{
	public static final String TYPEPRODUCT = "PRODUCT";
	public static final String TYPESHOP = "SHOP";
	public static final String TYPEACTIVITY = "ACTIVITY";

	private ViewPager mViewPager;
	private List<Fragment> mSubFragmentList;
	/**
	 * Set through setJumpToMyCouponCodeFragment before the view is created. onCreateView then
	 * opens the code screen in a new activity with mCode filled in.
	 */
	private boolean mIsJump = false;
	private String mCode = "";
	/**
	 * Page index, 0 to 2 in PROPERTY_IDS order, that initUI selects; it must be set before
	 * onCreateView.
	 */
	private int mTarget;
	public void setTarget(int target)
	{
		this.mTarget = target;
	}
	public void setJumpToMyCouponCodeFragment(boolean isJump, String couponCode)
	{
		mIsJump= isJump;
		mCode = couponCode;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_my_coupon, containner, false);
		setRootView(view);
		initUI();
		// The jump runs before loading starts, so the coupon list still loads behind the code
		// screen.
		jumpToMyCouponCode();
		// This dialog is closed in updataCouponInfoData; onReload repeats the same four steps.
		InformationBox.getInstance().showLoadingDialog(getActivity());
		MyCouponDataCache dataCoupon = MyCouponDataCache.getInstance();
		dataCoupon.initWithFragment(this);
		dataCoupon.forceReload();
		dataCoupon.updateUIInfo(getActivity());
		return view;
	}

	@Override
	protected void onReload()
	{
		InformationBox.getInstance().showLoadingDialog(getActivity());
		MyCouponDataCache dataCoupon = MyCouponDataCache.getInstance();
		dataCoupon.initWithFragment(this);
		dataCoupon.forceReload();
		dataCoupon.updateUIInfo(getActivity());
	}

	private void jumpToMyCouponCode()
	{
		if (mIsJump)
		{
			MyCouponCodeFragment fragment = new MyCouponCodeFragment();
			fragment.setCouponCode(mCode);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handleBackFromLogin();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDetach()
	{
		// Clearing the cached lists and the fragment reference means a response that arrives later
		// makes MyCouponInfoReaderListener return 1 and leave this detached fragment alone.
		MyCouponDataCache dataCoupon = MyCouponDataCache.getInstance();
		dataCoupon.setmExpireUserCoupons(null);
		dataCoupon.setmUsedUserCoupons(null);
		dataCoupon.setmUserCoupons(null);
		dataCoupon.setFragment(null);
		super.onDetach();
	}

	private void initUI()
	{
		FooterBar.hideFooterBar(getActivity());
		// 绑定优惠券跳转
		View item = mRootView.findViewById(R.id.textView2);
		item.setOnClickListener(new UseCouponCodeOnClick());
		initViewPager();
		initProperties();
		// After the tabs exist, since the page-selected callback moves the tab header.
		mViewPager.setCurrentItem(mTarget);
	}

	private void initViewPager()
	{
		mSubFragmentList = new ArrayList<Fragment>();
		ShowMyCouponFragment usedCouponFragment = new ShowMyCouponFragment();
		usedCouponFragment.setType(ShowMyCouponFragment.SHOW_TYPE_USER);
		mSubFragmentList.add(usedCouponFragment);
		ShowMyCouponFragment useCouponFragment = new ShowMyCouponFragment();
		useCouponFragment.setType(ShowMyCouponFragment.SHOW_TYPE_USED);
		mSubFragmentList.add(useCouponFragment);
		ShowMyCouponFragment expiredCouponFragment = new ShowMyCouponFragment();
		expiredCouponFragment.setType(ShowMyCouponFragment.SHOW_TYPE_EXPIRE_USER);
		mSubFragmentList.add(expiredCouponFragment);

		mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager_my_coupon);
		// With three pages, a limit of 2 keeps every page alive from any position, so each one
		// gets setListData even while it is off-screen.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(new MyCouponPagerAdapter(getChildFragmentManager(), mSubFragmentList));
		initListener();
		
	}

	private void initListener()
	{
		// Swiping a page makes the tab header at the same index active; PROPERTY_IDS is in page
		// order, so the indexes match.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				TableProperty newActiveItem = mPropertyManager.getProperty(position);
				mPropertyManager.setActiveItem(newActiveItem);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});
	}

	private TableProperty.PropertiesManager mPropertyManager = null;

	/**
	 * A tab header that moves the pager to its own index when the properties manager makes it
	 * active.
	 */
	private class DefaultProperty extends TableProperty
	{
		public DefaultProperty(View rootView, int layoutId)
		{
			super(rootView, layoutId);
		}

		private boolean mIsFirstActive = true;

		@Override
		public void onActive(boolean isActive, int newActiveIndex)
		{
			if (isActive)
			{
				// Either condition moves the pager to newActiveIndex, so a header click always
				// brings up the matching page.
				if (!amIActive() || mIsFirstActive)
				{
					mViewPager.setCurrentItem(newActiveIndex);
				}
			}
		}

		/**
		 * Tabs are matched by layout id; the three PROPERTY_IDS are distinct, so the ids pick out
		 * exactly one tab.
		 */
		protected boolean amIActive()
		{
			int activeIndex = mPropertyManager.getActiveIndex();
			TableProperty property = mPropertyManager.getProperty(activeIndex);
			return property.getLayoutId() == getLayoutId();
		}
	}

	/**
	 * Tab index made active first in initProperties; initUI then moves the pager to mTarget. For
	 * example, with 0 here and mTarget 2, tab 0 is set first and page selection then switches the
	 * header to tab 2.
	 */
	private int mDefaultProperty = 0;

	public void setDefaultProperty(int defaultIndex)
	{
		mDefaultProperty = defaultIndex;
	}

	/**
	 * The order matches the order of pages in initViewPager (usable, used, expired), so tab index
	 * i stands for page i.
	 */
	private static final int[] PROPERTY_IDS = { 
			R.id.layout_user_coupon, 
			R.id.layout_used_coupon,
			R.id.layout_expire_user_coupon };

	private void initProperties()
	{
		mPropertyManager = new TableProperty.PropertiesManager();
		
		// One listener serves all three headers and hands each click to the shared manager.
		TableProperty.SwitchPropertysOnClickListener l = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
		
		TableProperty property = null;
		View item = mRootView.findViewById(PROPERTY_IDS[0]);
		item.setOnClickListener(l);
		property = new DefaultProperty(item, PROPERTY_IDS[0]);
		mPropertyManager.add(property);
		
		item = mRootView.findViewById(PROPERTY_IDS[1]);
		item.setOnClickListener(l);
		property = new DefaultProperty(item, PROPERTY_IDS[1]);
		mPropertyManager.add(property);
		
		item = mRootView.findViewById(PROPERTY_IDS[2]);
		item.setOnClickListener(l);
		property = new DefaultProperty(item, PROPERTY_IDS[2]);
		mPropertyManager.add(property);
		
		mPropertyManager.setActiveItem(mPropertyManager.getProperty(mDefaultProperty));
	}
	
	/**
	 * Opens the code screen with an empty field; this fragment stays underneath.
	 */
	private class UseCouponCodeOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			MyCouponCodeFragment fragment = new MyCouponCodeFragment();
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), fragment);
		}
	}
	
	private class MyCouponPagerAdapter extends FragmentPagerAdapter
	{
		private List<Fragment> fragments;
		public MyCouponPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public MyCouponPagerAdapter(FragmentManager fm, List<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// A page that the system restored is found by its tag instead of getItem's. The list
			// keeps the page that is shown, so the data callback refreshes it.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}
	}

	/**
	 * One coupon page. It holds no data of its own and rebuilds its grid from MyCouponDataCache
	 * every time it is asked.
	 */
	public static class ShowMyCouponFragment extends BaseFragment
	{
		private GridView mGrid = null;
		private VarietyTypeAdapter mGridAdapter = null;
		public static final int SHOW_TYPE_USER = 0;
		public static final int SHOW_TYPE_USED = 1;
		public static final int SHOW_TYPE_EXPIRE_USER = 2;

		/**
		 * Both helpers use the same layout and differ only in the boolean passed to
		 * MyCouponItemViewTypeHelper. getGridData gives the first one to even positions and the
		 * second to odd positions.
		 */
		private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;
		private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfRightContent = null;
		private ItemViewTypeHelperManager mTypeHelperManager = null;
		private int mType;

		/**
		 * Must be set before the page is added, since the grid is filled from the cache for this
		 * type. It is kept in the arguments, so a page that the system rebuilds keeps its type.
		 * Left unset, the type is 0, the usable list.
		 */
		public void setType(int type)
		{
			mType = type;
			Bundle args = new Bundle();
			args.putInt("type", type);
			setArguments(args);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (getArguments() != null)
			{
				mType = getArguments().getInt("type");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.fragment_show_my_coupons, containner, false);
			setRootView(view);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// The grid is built here, not in onCreateView, because the item helpers are created
			// with getActivity() as their context.
			initUI();
		}

		@Override
		public void onStart()
		{
			super.onStart();
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
		}

		private void initUI()
		{
			FooterBar.hideFooterBar(getActivity());
			initGridView();
		}

		private ItemViewTypeHelperManager getItemViewTypeHelperManager()
		{
			// The helpers are created once, so every call to getGridData tags items with the same
			// two objects that were registered in this manager.
			if (mTypeHelperManager == null)
			{
				mTypeHelperManager = new ItemViewTypeHelperManager();
				mViewTypeOfContent = new MyCouponItemViewTypeHelper(getActivity(), R.layout.my_coupon_item, true);
				mTypeHelperManager.addType(mViewTypeOfContent);
				mViewTypeOfRightContent = new MyCouponItemViewTypeHelper(getActivity(), R.layout.my_coupon_item, false);
				mTypeHelperManager.addType(mViewTypeOfRightContent);
			}
			return mTypeHelperManager;
		}

		private void initGridView()
		{
			mGrid = (GridView) mRootView.findViewById(R.id.gv_content);
			// Java evaluates arguments from left to right, so getItemViewTypeHelperManager creates
			// the helpers before getGridData tags items with them.
			mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
			mGrid.setAdapter(mGridAdapter);

			View emptyView = mRootView.findViewById(R.id.layout_empty_content);
			// Shown while the list is empty, for example before the cache has loaded.
			mGrid.setEmptyView(emptyView);
		}

		public void setListData()
		{
			// Before initGridView runs this does nothing. The page still shows current data later,
			// because initGridView reads the cache itself.
			if (mGridAdapter != null)
			{
				mGridAdapter.setListData(getGridData());
				mGridAdapter.notifyDataSetChanged();
			}
		}

		private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
		{
			List<ItemViewTypeHelperManager.ItemViewData> listData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
			List<MyCouponItemViewTypeHelper.MyCouponItemInfo> ls = null;
			MyCouponDataCache cache = MyCouponDataCache.getInstance();
			if (mType == SHOW_TYPE_EXPIRE_USER)
			{
				ls = cache.getmExpireUserCoupons();
			}
			else if (mType == SHOW_TYPE_USED)
			{
				ls = cache.getmUsedUserCoupons();
			}
			else if (mType == SHOW_TYPE_USER)
			{
				ls = cache.getmUserCoupons();
			}

			// A type that matches none of the three leaves ls null, and the page shows an empty
			// list.
			if (ls != null)
			{
				// Even positions use the left-column layout, odd positions the right-column one
				for (int i = 0; i < ls.size(); i++)
				{
					MyCouponItemViewTypeHelper.MyCouponItemInfo dataItem = ls.get(i);
					// With 5 coupons, items 0, 2 and 4 get the left helper and 1 and 3 the right
					// one. The cached item objects themselves are changed.
					if (i % 2 == 0)
					{
						dataItem.mItemViewTypeHelper = mViewTypeOfContent;
					}
					else
					{
						dataItem.mItemViewTypeHelper = mViewTypeOfRightContent;
					}
					listData.add(dataItem);
				}
			}
			return listData;
		}

	}

	/**
	 * The dialog is closed before parsing. If a key is missing, getJSONArray throws, the arrays
	 * stored before it remain, the later lists keep their old values, and no page is refreshed.
	 * For example, a missing "userCoupons" stores only the used list. The result is always 0.
	 */
	private int updataCouponInfoData(JSONObject jsonData)
	{
		List<MyCouponItemViewTypeHelper.MyCouponItemInfo> listData = new ArrayList<MyCouponItemViewTypeHelper.MyCouponItemInfo>();
		InformationBox.getInstance().dismissLoadingDialog();
		try
		{
			Debuger.printfLog("================= updataCouponInfoData =================");
			MyCouponDataCache cache = MyCouponDataCache.getInstance();

			cache.setmUsedUserCoupons(parseCouponsData(jsonData.getJSONArray("usedUserCoupons")));
			cache.setmUserCoupons(parseCouponsData(jsonData.getJSONArray("userCoupons")));
			cache.setmExpireUserCoupons(parseCouponsData(jsonData.getJSONArray("expireUserCoupons")));

			for (Fragment f : mSubFragmentList)
			{
				// This cast relies on instantiateItem keeping the list pointed at the pages
				// actually shown, including pages the system restored.
				ShowMyCouponFragment sf = (ShowMyCouponFragment) f;
				sf.setListData();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Each element is parsed in its own try, so one bad entry is skipped and the rest are kept.
	 * For example, three entries where the second lacks "coupon" give a list of two.
	 */
	private List<MyCouponItemViewTypeHelper.MyCouponItemInfo> parseCouponsData(JSONArray array)
	{
		List<MyCouponItemViewTypeHelper.MyCouponItemInfo> listData = new ArrayList<MyCouponItemViewTypeHelper.MyCouponItemInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			try
			{
				JSONObject obj = array.getJSONObject(i);
				JSONObject couponInfo = obj.getJSONObject("coupon");

				MyCouponItemViewTypeHelper.MyCouponItemInfo item = new MyCouponItemViewTypeHelper.MyCouponItemInfo();
				item.mUseStatus = obj.getString("status");
				item.mCondition = couponInfo.getString("condition");
				// The coupon's "price" field is the spending condition amount, while
				// "denomination" below is its face value.
				item.mConditionPrice = couponInfo.getInt("price");
				item.mType = couponInfo.getString("subType");
				item.mPrice = couponInfo.getInt("denomination");
				item.mName = couponInfo.getString("name");
				item.mStartTime = obj.getLong("startTime");
				item.mEndTime = obj.getLong("endTime");
				item.mId = obj.getInt("couponId");

				listData.add(item);

				Debuger.printfLog(String.format("type: %s, price : %d, time: %d", item.mType, item.mPrice, item.mEndTime));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return listData;
	}

	/**
	 * updateUIInfo returns 2 when the parser reports failure, 1 when the cache holds no fragment,
	 * and 0 when the data was passed on.
	 */
	public static class MyCouponInfoReaderListener extends InfoReaderListener
	{
		public MyCouponInfoReaderListener(PageInfoReader infoReader, DataParser parser)
		{
			super(infoReader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser)
		{
			Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("MyCouponInfoReaderListener::updateUIInfo");
			MyCouponFragment fragment = (MyCouponFragment) MyCouponDataCache.getInstance().getFragment();
			if (fragment != null)
			{
				BaseCommDataParser commonParser = (BaseCommDataParser) parser;
				if (!commonParser.isSuccessed())
				{
					return 2;
				}
				else
				{
					JSONObject jsonObject;
					try
					{
						// Errors while reading or applying the data are only printed, and 0 is
						// still returned.
						jsonObject = commonParser.getJsonData();
						fragment.updataCouponInfoData(jsonObject);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					return 0;
				}
			}
			return 1;
		}
	}
}
