/*
 * Shows a two-page coupon picker: a ViewPager with an available page and an unavailable
 * ShowCouponsFragment page, plus two tab layouts kept in step through a
 * TableProperty.PropertiesManager. Coupon lists and the current selection live in the
 * CouponSelectionDataCache singleton, which receives this fragment before the UI is built. The
 * coupon selected on entry is remembered so that leaving can detect a change. Choices go back to
 * the order page through the OrderFillingFragment held by OrderFillingDataCache, after which the
 * hosting activity is finished.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.tordevan.base.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CouponSelectionFragment extends BaseFragment {
	private ViewPager mViewPager;
	private List<Fragment>  mSubFragmentList;
	private List<RelativeLayout> layouts;
	private List<CheckBox> checkboxs;
	
	/**
	 * Created in initProperties. Its property indexes 0 and 1 follow PROPERTY_IDS and the pager's
	 * page order.
	 */
	private TableProperty.PropertiesManager mPropertyManager = null;
	/**
	 * Tab layouts in page order: available first, unavailable second.
	 */
	private final static int[] PROPERTY_IDS = new int[]{
		R.id.layout_coupon_selection_available, 
		R.id.layout_coupon_selection_unavailable
	};
	private ShoppingcartCouponBlockViewTypeHelper.CouponItemData initSelectCoupon;// 进入本页面时初始选择的优惠券。
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_coupon_selection, container, false);
		setRootView(v);
		
		// 需要在UI初始化之前执行
		CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
		cache.setFragment(this);

		initUI();
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		//订阅Android back事件
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new View.OnKeyListener() {
		    @Override
		    //after buttion click, only do onKey up thing.
		    public boolean onKey( View v, final int keyCode, final KeyEvent event) {
		        	if (event.getAction() == KeyEvent.ACTION_UP) {
		        	    if ( keyCode == KeyEvent.KEYCODE_BACK ){
		        	    	// Returns true, consuming back, only when backClicked shows the
		        	    	// dialog; otherwise default back handling runs.
		        	    	return backClicked();
						}
					}
		    	return false;
		    }
		});
	}

	/**
	 * 优惠券选择页面，点击back时调用
	 */
	private boolean backClicked(){
		boolean requiredToShowAlert = false;
		CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();

		if((initSelectCoupon!=null)&& (cache.getSelectCoupon()!=null) &&(initSelectCoupon != cache.getSelectCoupon())){
			requiredToShowAlert = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.orders_filling_coupon_change_tip));

			builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 点击确认按钮时，关闭页面
					getActivity().finish();
				}

			});
			// 设置取消按钮时的操作：恢复初始选择的优惠券
			builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					OrderFillingDataCache cache = OrderFillingDataCache.getInstance();
					OrderFillingFragment fragment = (OrderFillingFragment)cache.getFragment();
					fragment.changeCouponSelectStatus(initSelectCoupon.mId);
					getActivity().finish();
				}
			});

			builder.create().show();
		}

		return requiredToShowAlert;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * The initial selection is read before any page can change it. Back may show the dialog, while
	 * complete closes at once and keeps the new selection. initProperties follows initViewPager
	 * because DefaultProperty.onActive uses mViewPager.
	 */
	private void initUI(){
		CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
		initSelectCoupon = cache.getSelectCoupon();

		// 返回按钮
		View view = (View) mRootView.findViewById(R.id.layout_back);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!backClicked()) {
					getActivity().finish();
				}
			}
		});

		view = (View) mRootView.findViewById(R.id.layout_complete);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		initViewPager();

		initProperties();
	}
	
	/**
	 * Page 0 lists available coupons and page 1 lists unavailable ones. The list is shared with
	 * the adapter, which writes restored fragment instances back into it.
	 */
	private void initViewPager(){
		
		mSubFragmentList = new ArrayList<Fragment>();
		
		ShowCouponsFragment availableFragment = new ShowCouponsFragment();
		availableFragment.setIsAvailable(true);
		mSubFragmentList.add(availableFragment);

		ShowCouponsFragment unavailableFragment = new ShowCouponsFragment();
		unavailableFragment.setIsAvailable(false);
		mSubFragmentList.add(unavailableFragment);

		mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager_coupon_selection);
		mViewPager.setAdapter(new CouponSelectionPagerAdapter(getFragmentManager(), mSubFragmentList));
	
		initListener();
		
		mViewPager.setCurrentItem(0);
	}

	/**
	 * 自定义优惠券或者录入优惠券时，需要在当前viewpage插入新的数据
	 * @param data
	 * @param isAvailable
	 */
	public void changeViewPagerData(ShoppingcartCouponBlockViewTypeHelper.CouponItemData data, boolean isAvailable){
		if (isAvailable) {
			CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
			List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> itemDatas = cache.getUserCoupons();
			itemDatas.add(0, data);
			mViewPager.setCurrentItem(0);

			ShowCouponsFragment fragment = (ShowCouponsFragment) mSubFragmentList.get(0);
			fragment.notifyChange();

			OrderFillingDataCache dataCache = OrderFillingDataCache.getInstance();
			OrderFillingFragment fillingFragment = (OrderFillingFragment)dataCache.getFragment();
			fillingFragment.changeCouponSelectStatus(data.mId);
			getActivity().finish();
		}else{
			CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
			List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> itemDatas = cache.getUserUnAvailableCoupons();
			itemDatas.add(0,data);
			mViewPager.setCurrentItem(1);
			
			ShowCouponsFragment fragment = (ShowCouponsFragment) mSubFragmentList.get(1);
			fragment.notifyChange();
		}
	}
	
	/**
	 * 设置默认切换
	 */
	private void initProperties(){
		//初始化属性管理器
		mPropertyManager = new TableProperty.PropertiesManager();
		//公共点击事件
		TableProperty.SwitchPropertysOnClickListener listener = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
		
		View view = mRootView.findViewById(PROPERTY_IDS[0]);
		view.setOnClickListener(listener);
		TableProperty property = new DefaultProperty(view,PROPERTY_IDS[0]);
		//添加一个属性项
		mPropertyManager.add(property);
		
		view = mRootView.findViewById(PROPERTY_IDS[1]);
		view.setOnClickListener(listener);
		property = new DefaultProperty(view,PROPERTY_IDS[1]);
		//添加一个属性项
		mPropertyManager.add(property);
		
		//默认切换第一个
		mPropertyManager.setActiveItem(mPropertyManager.getProperty(0));
	}

	/**
	 * Swiping to a page activates the tab with the same index. DefaultProperty.onActive moves the
	 * pager the other way, so tabs and pages follow each other.
	 */
	private void initListener(){
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				/*---选中卡片时自动选择相应的卡片---*/
				TableProperty property = mPropertyManager.getProperty(index);
				//激活选中项，其他项会自动失效掉。
				mPropertyManager.setActiveItem(property);
			}
    		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				

			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
		}
		});

	}
    
    private class CouponSelectionPagerAdapter extends FragmentPagerAdapter {
    	
    	private List<Fragment> fragments;
		
		public CouponSelectionPagerAdapter(FragmentManager fm) {
			super(fm);	
		}
		
		public CouponSelectionPagerAdapter(FragmentManager fm, List<Fragment> fragments){
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		/**
		 * The FragmentManager can return an existing fragment, for example after a restore,
		 * without calling getItem. Writing it back keeps mSubFragmentList pointing at the instance
		 * actually shown, which changeViewPagerData calls notifyChange on.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {			
			return fragments.size();
		}
		
	}
    
    /**
     * 属性切换
     */
    private class DefaultProperty extends TableProperty{

    	private boolean mIsFirstActive = true;

    	public DefaultProperty(View rootView,int layoutId) {
    		super(rootView, layoutId);
    	}

    	/**
    	 * While mIsFirstActive is true, every activation moves the pager to index, whatever
    	 * amIActive returns.
    	 */
    	@Override
    	public void onActive(boolean isActive,int index ){
    		if(isActive && (!amIActive() || mIsFirstActive)){
    			mViewPager.setCurrentItem(index);
    		}
    	}

    	/**
    	 * Compares the layout id of the manager's active property with this property's layout id.
    	 */
    	protected boolean amIActive() {
    		int activeIndex = mPropertyManager.getActiveIndex();
    		TableProperty property = mPropertyManager.getProperty(activeIndex);
    		return property.getLayoutId() == getLayoutId();
    	}

    }
}
