/*
 * Drives the footer bar of a ModuleActivity: init finds the bar in the activity's layout,
 * registers its six tab items with a TableProperty.PropertiesManager, marks the tab that matches
 * the current fragment, and subscribes to the shopping cart count. When a tab becomes active and
 * was not already the active one, DefaultProperty forwards to onClick, which picks that tab's
 * listener; most listeners restart MainActivity with FLAG_ACTIVITY_CLEAR_TOP after queuing the
 * next fragment on FragmentSwitcher. ShopcartProductCountReader is a process-wide singleton that
 * fetches the cart count, clamps it and pushes it to its listeners. init must run before
 * setVisibile or any count update, since both use the root view it stores, and clearUp must follow
 * it to unsubscribe.
 */
package com.tordevan;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.CrashHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.video.PersonalCenterFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FooterBar {
	/**
	 * Tab layout ids in property order: positions 0 to 5 are back, home, beauty, shopping cart, my
	 * account and live; setCheckStatus and the count listener index into this order.
	 */
	private static final int[] PROPERTY_IDS = {R.id.footer_layout_back,R.id.footer_layout_home,R.id.footer_layout_beauty,R.id.footer_layout_shoppingcart,R.id.footer_layout_myAccount,
		R.id.footer_layout_live};
	/**
	 * Static, so the last active index is shared by every FooterBar instance.
	 */
	private static int mIndexOfActiveProperty = 0;
	private ModuleActivity mActivity = null;
	private View mRootOfFooterBar = null;
	private View.OnClickListener mBackMenuListener;
	private View.OnClickListener mHomeMenuListener;
	private View.OnClickListener mBeautyMenuListener;
	private View.OnClickListener mShoppingcartMenuListener;
	private View.OnClickListener mMyAccountMenuListener;
	private View.OnClickListener mLiveMenuListener;
	private FooterBarProductCountChangedListener mShopcartProductCountChangedListener = null;
	private TableProperty.PropertiesManager mPropertyManager = null;
	
	public FooterBar(ModuleActivity a) {
		mActivity = a;
		
		mBackMenuListener = new BackMenuListener();
		mHomeMenuListener = new HomeMenuListener(mActivity);
		mBeautyMenuListener = new BeautyGroupMenuListener();
		mShoppingcartMenuListener = new ShoppingcartMenuListener();
		mMyAccountMenuListener = new PersonalCenterListener();
		mLiveMenuListener = new LiveMenuListener();
		mShopcartProductCountChangedListener = new FooterBarProductCountChangedListener();
	}

	public static void hideFooterBar(Activity a) {
		hideFooterBar(a, true);
	}
	
	/**
	 * Passing true sets the bar to GONE and false to VISIBLE; the bar is looked up from the
	 * window's root view.
	 */
	public static void hideFooterBar(Activity a, boolean isHide) {
		int visibleStatus = View.VISIBLE;
		if (isHide == true) {
			visibleStatus = View.GONE;
		}
		
		View v = a.findViewById(android.R.id.content).getRootView();
		View footerBar = v.findViewById(R.id.layout_footer_bar);
		footerBar.setVisibility(visibleStatus);
	}
	
	/**
	 * Refreshes the unread dot in the footer of every activity tracked by CrashHandler, skipping
	 * null entries and activities whose layout has no footer bar; the dot shows only when the
	 * unread count is above zero.
	 */
	public static void updateNewDot() {
		List<Activity> activitys = CrashHandler.getInstance().getActivities();
		if (activitys == null) {
			return;
		}
		for (Activity a : activitys) {
			if (a == null) {
				continue;
			}
			View v = a.findViewById(android.R.id.content).getRootView();
			View footerBar = v.findViewById(R.id.layout_footer_bar);
			if (footerBar == null) {
				continue;
			}
			View newDot = footerBar.findViewById(R.id.view_my_new);
			int iSize = GlobalInfo.getInstance().getNotifyUnReadCount(a);
			if (iSize > 0) {
				newDot.setVisibility(View.VISIBLE);
			} else {
				newDot.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns without storing the root or subscribing when the layout has no footer bar, so
	 * mRootOfFooterBar stays null in that case.
	 */
	public void init() {
		View v = mActivity.findViewById(android.R.id.content).getRootView();
		View footerBar = v.findViewById(R.id.layout_footer_bar);
		if (footerBar == null) {
			return;
		}
		
		//更新“我的”中的new的点
		View newDot = footerBar.findViewById(R.id.view_my_new);
		int iSize = GlobalInfo.getInstance().getNotifyUnReadCount(mActivity);
		if (iSize > 0) {
			newDot.setVisibility(View.VISIBLE);
		} else {
			newDot.setVisibility(View.GONE);
		}
		
		mRootOfFooterBar = footerBar;
		initProperties();
		
		ShopcartProductCountReader reader = ShopcartProductCountReader.getInstance();
		// After subscribing, the currently cached count is pushed straight away so the badge is
		// right before any new load completes.
		ShopcartProductCountReader.getInstance().addCountChangedListener(mShopcartProductCountChangedListener);
		mShopcartProductCountChangedListener.onCountChanged(reader.getProductCount());
	}
	
	/**
	 * Must be paired with init; otherwise the singleton keeps a reference to this inner listener
	 * and, through it, to this footer bar and its views.
	 */
	public void clearUp() {
		ShopcartProductCountReader.getInstance().removeCountChangedListener(mShopcartProductCountChangedListener);
	}
	
	/**
	 * All six items share one switch listener bound to the manager, and each is wrapped in a
	 * DefaultProperty keyed by its layout id; the active item is chosen only after all six are
	 * added.
	 */
	private void initProperties(){
		mPropertyManager = new TableProperty.PropertiesManager();
        TableProperty.SwitchPropertysOnClickListener listener = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
        
        View v1 = mRootOfFooterBar.findViewById(PROPERTY_IDS[0]);
        v1.setOnClickListener(listener);
        TableProperty p1 = new DefaultProperty(v1, PROPERTY_IDS[0]);
        mPropertyManager.add(p1);
        
        View v2 = mRootOfFooterBar.findViewById(PROPERTY_IDS[1]);
        v2.setOnClickListener(listener);
        TableProperty p2 = new DefaultProperty(v2, PROPERTY_IDS[1]);
        mPropertyManager.add(p2);
        
        View v3 = mRootOfFooterBar.findViewById(PROPERTY_IDS[2]);
        v3.setOnClickListener(listener);
        TableProperty p3 = new DefaultProperty(v3, PROPERTY_IDS[2]);
        mPropertyManager.add(p3);
        
        View v4 = mRootOfFooterBar.findViewById(PROPERTY_IDS[3]);
        v4.setOnClickListener(listener);
        TableProperty p4 = new DefaultProperty(v4, PROPERTY_IDS[3]);
        mPropertyManager.add(p4);
        
        View v5 = mRootOfFooterBar.findViewById(PROPERTY_IDS[4]);
        v5.setOnClickListener(listener);
        TableProperty p5 = new DefaultProperty(v5, PROPERTY_IDS[4]);
        mPropertyManager.add(p5);
        
        View v6 = mRootOfFooterBar.findViewById(PROPERTY_IDS[5]);
        v6.setOnClickListener(listener);
        TableProperty p6 = new DefaultProperty(v6, PROPERTY_IDS[5]);
        mPropertyManager.add(p6);
        this.setCheckStatus();
	}
	
	private void setCheckStatus() {
		// Index 1 for VarietyHomeFragment, 2 for the beauty group, 3 for either shopping cart
		// fragment, 4 for the personal center and 5 for live; any other fragment, including null,
		// falls to the back item at index 0.
		BaseFragment curFragment = (BaseFragment)mActivity.getFragment();
		if(curFragment instanceof VarietyHomeFragment){
			mPropertyManager.setActiveItem(mPropertyManager.getProperty(1));
		} else if(curFragment instanceof BeautyGroupMainFragment){
			mPropertyManager.setActiveItem(mPropertyManager.getProperty(2));
		}else if((curFragment instanceof ShoppingcartFragment)||(curFragment instanceof ShoppingcartEmptyFragment)){
			mPropertyManager.setActiveItem(mPropertyManager.getProperty(3));
		}else if(curFragment instanceof PersonalCenterFragment){
			mPropertyManager.setActiveItem(mPropertyManager.getProperty(4));
		} else if(curFragment instanceof LiveFragment){
			mPropertyManager.setActiveItem(mPropertyManager.getProperty(5));
		} else {
			mPropertyManager.setActiveItem(mPropertyManager.getProperty(0));
		}
	}
	
	private class DefaultProperty extends TableProperty {
    	
    	public DefaultProperty(View v,int id) {
			super(v,id);
		}
		
		@Override
		public void onActive(boolean active,int index) {
			Resources res = mRootOfFooterBar.getContext().getResources();
			int iColor = 0;
			if (active) {
				iColor = res.getColor(R.color.text_color_red);
			} else {
				iColor = res.getColor(R.color.text_color_gray);
			}
			TextView titleTV = (TextView)mRootViewOfItem.findViewById(R.id.tv_text);
			titleTV.setTextColor(iColor);
			if(active){
				mIndexOfActiveProperty = index;
				//active item should does nothing,because item are showing,too.
				if(!amIActive()){
					FooterBar.this.onClick(mLayoutId, mRootViewOfItem);
				}
			}
		}
		
		/**
		 * Compares layout ids rather than instances, treating this item as active when the
		 * manager's active entry has the same layout id.
		 */
		protected boolean amIActive(){
			int i = mPropertyManager.getActiveIndex();
			TableProperty p = mPropertyManager.getProperty(i);
			return ((p.getLayoutId() == this.getLayoutId()));
		}
		
    }

	/**
	 * Maps a tab layout id to its navigation listener; the back id and unknown ids do nothing.
	 */
	private  void onClick(int layoutId,View v) {
		if (R.id.footer_layout_back == layoutId) {
			// the back item does nothing here
		} else if (R.id.footer_layout_home == layoutId) {
			mHomeMenuListener.onClick(v);
		} else if (R.id.footer_layout_beauty == layoutId) {
			mBeautyMenuListener.onClick(v);
		} else if (R.id.footer_layout_shoppingcart == layoutId) {
			mShoppingcartMenuListener.onClick(v);
		} else if (R.id.footer_layout_myAccount == layoutId) {
			mMyAccountMenuListener.onClick(v);
		} else if (R.id.footer_layout_live == layoutId) {
			mLiveMenuListener.onClick(v);
		}
	}
	
	/**
	 * Needs init to have found the footer bar first, since it uses the stored root.
	 */
	public void setVisibile(boolean isVisible) {
		int iVisible = View.VISIBLE;
		if (isVisible == false) {
			iVisible = View.GONE;
		}
		mRootOfFooterBar.setVisibility(iVisible);
	}
	
	/**
	 * Simulates a hardware back press through actionKey.
	 */
	public static class BackMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			actionKey(KeyEvent.KEYCODE_BACK);
		}
	}
	
	public static class HomeMenuListener implements View.OnClickListener {
		
		private ModuleActivity mActivity = null;
		
		public HomeMenuListener(ModuleActivity a) {
			mActivity = a;
		}
		
		@Override
		public void onClick(View v) {
			Debuger.Toast(mActivity, "home menu is clicked.");
			
			// Nothing happens when MainActivity already shows the home fragment; otherwise
			// MainActivity is brought up with CLEAR_TOP, which finishes the activities above an
			// existing instance.
			if (this.mActivity instanceof MainActivity) {
				Fragment frag = mActivity.getFragment();
				if (frag instanceof VarietyHomeFragment) {
					return;
				}
			}
			Intent intent = new Intent(mActivity,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The next fragment is queued on FragmentSwitcher before the activity is started;
			// debug mode picks HomeFragment instead of VarietyHomeFragment.
			if (Debuger.getDebugMode()) {
				FragmentSwitcher.getInstance().setNextFragment(new HomeFragment());
			} else {
				FragmentSwitcher.getInstance().setNextFragment(new VarietyHomeFragment());
			}
			mActivity.startActivity(intent);
		}
	}
	
	class TestImageUrlListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			Debuger.Toast(mActivity, "168 hours menu is clicked.");
		}
	}
	
	class BeautyGroupMenuListener implements View.OnClickListener {
		
		public BeautyGroupMenuListener() {
			
		}
		
		@Override
		public void onClick(View v) {
			Debuger.Toast(mActivity, "beauty group menu is clicked.");
			
			if (mActivity instanceof MainActivity) {
				Fragment frag = mActivity.getFragment();
				if (frag instanceof BeautyGroupMainFragment) {
					return;
				}
			}
			// Unlike the other tabs, this pushes the fragment into MainActivity through
			// FragmentSwitcher instead of starting MainActivity with an intent.
			FragmentSwitcher.getInstance().pushFragmentInMainActivity(mActivity, new BeautyGroupMainFragment());
		}
	}
	
	class ShoppingcartMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Debuger.Toast(mActivity, "shopping cart menu is clicked.");
			
			// Only a ShoppingcartFragment counts as already shown here; a
			// ShoppingcartEmptyFragment still leads to the restart below.
			if (mActivity instanceof MainActivity) {
				Fragment frag = mActivity.getFragment();
				if (frag instanceof ShoppingcartFragment) {
					return;
				}
			}
			Intent intent = new Intent(mActivity,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			FragmentSwitcher.getInstance().setNextFragment(new ShoppingcartFragment());
			mActivity.startActivity(intent);
		}
	}
	
	class PersonalCenterListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			Debuger.Toast(mActivity, "personal center menu is clicked.");
			
			if (mActivity instanceof MainActivity) {
				Fragment frag = mActivity.getFragment();
				if (frag instanceof PersonalCenterFragment) {
					return;
				}
			}
			Intent intent = new Intent(mActivity,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			FragmentSwitcher.getInstance().setNextFragment(new PersonalCenterFragment());
			mActivity.startActivity(intent);
		}
	}
	
	class LiveMenuListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			Debuger.Toast(mActivity, "Live menu is clicked.");
			
			if (mActivity instanceof MainActivity) {
				Fragment frag = mActivity.getFragment();
				if (frag instanceof LiveFragment) {
					return;
				}
			}
			Intent intent = new Intent(mActivity,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			FragmentSwitcher.getInstance().setNextFragment(new LiveFragment());
			mActivity.startActivity(intent);
		}
	}
	
	/**
	 * Injects a down and up event for keyCode from a new thread, since the synchronous injection
	 * waits for the event to be handled and cannot run on the main thread; failures are only
	 * printed.
	 */
	public static void actionKey(final int keyCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
	
	/**
	 * Holds the last fetched cart count, a list of long-lived listeners and at most one one-shot
	 * listener for the current load.
	 */
	public static class ShopcartProductCountReader {
		private static ShopcartProductCountReader mInstance = null;
		
		private int mProductCount = 0;
		private DataCache mDataCache = null;
		private ProductCountChangedListener mChangedListener = null;
		
		private List<ProductCountChangedListener> mChangedListenerList = new ArrayList<ProductCountChangedListener>();
		
		public int getProductCount() {
			return mProductCount;
		}
		
		/**
		 * Null is ignored but duplicates are kept, so a listener added twice is notified twice;
		 * remove drops one occurrence per call.
		 */
		public void addCountChangedListener(ProductCountChangedListener listener) {
			if (listener != null) {
				mChangedListenerList.add(listener);
			}
		}
		
		public void removeCountChangedListener(ProductCountChangedListener listener) {
			mChangedListenerList.remove(listener);
		}
		
		public static ShopcartProductCountReader getInstance() {
			if (mInstance == null) {
				mInstance = new ShopcartProductCountReader();
			}
			return mInstance;
		}
		
		/**
		 * Resets the cached count to 0 and replaces any pending one-shot listener before issuing a
		 * GET to cart/count; the new value arrives later through ShopcartProductCountListener.
		 */
		public void load(ProductCountChangedListener listener) {
			mProductCount = 0;
			mChangedListener = listener;
			PostRequestHelper.postJsonInfo(Request.Method.GET, "cart/count", new ShopcartProductCountListener(), null);
		}
		
		private class ShopcartProductCountListener implements Response.Listener<JSONObject> {

			@Override
			public void onResponse(JSONObject response) {
				
				BaseCommDataParser baseParser = new BaseCommDataParser();
				int iRet = baseParser.parse(response);
				// A non-zero parse result toasts the parser's message and notifies no listener,
				// leaving the count at the 0 set by load.
				if (iRet != 0) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(GlobalInfo.getInstance().getApplicationContext(),baseParser.getMessage());
				} else {
					try {
						JSONObject jsonData = baseParser.getJsonData();
						mProductCount = jsonData.getInt("quantity");
						// Clamps to 0..99, so 150 becomes 99 and -3 becomes 0; a missing or
						// non-integer quantity throws, is printed, and skips notification.
						if (mProductCount < 0) {
							mProductCount = 0;
						}
						if (mProductCount > 99) {
							mProductCount = 99;
						}
						
						notifyCountChangedEvent(mProductCount);
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
		/**
		 * Notifies the registered listeners in order, then the one-shot listener from load, which
		 * is cleared so it fires at most once.
		 */
		public void notifyCountChangedEvent(int count) {
			Debuger.printfLog(">>>>>>>>>>>> notifyCountChangedEvent count:" + count);
			for (int i=0; i<mChangedListenerList.size(); i++) {
				mChangedListenerList.get(i).onCountChanged(count);
			}
			
			if (mChangedListener != null) {
				mChangedListener.onCountChanged(count);
				mChangedListener = null;
			}
		}
	
		public static interface ProductCountChangedListener {
			public void onCountChanged(int count);
		}
		
		
	}

	public class FooterBarProductCountChangedListener implements ShopcartProductCountReader.ProductCountChangedListener {

		@Override
		public void onCountChanged(int count) {
			// The badge sits in the shopping cart item, position 3 of PROPERTY_IDS; a count of 0
			// hides it with INVISIBLE, which keeps its space, while any other count shows it with
			// the number as text.
			View v = mRootOfFooterBar.findViewById(PROPERTY_IDS[3]);
			TextView tv = (TextView)v.findViewById(R.id.tv_number);
			
			int iVisibleMode = View.INVISIBLE;
			if (count != 0) {
				iVisibleMode = View.VISIBLE;
			}
			
			tv.setVisibility(iVisibleMode);
			tv.setText("" + count);
		}
		
	}
	
}
