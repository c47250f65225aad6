/*
 * Shows a product-picking screen with three tabs, default, favourite and search, each backed by a
 * page of a ViewPager that holds three PickProductContentFragment instances at positions 0, 1 and
 * 2. Each tab header view is wrapped in a TableProperty subclass and added to one
 * PropertiesManager in the same order, so a page index and a property index name the same tab.
 * Swiping a page makes the matching property active, and activating a property moves the pager to
 * its page. The search button and the search tab post a keyword query whose reply is handled by
 * PickProductContentFragment.SearchReaderListener before page 2 is shown. The confirm button
 * finishes the host activity with RESULT_OK.
 */
package com.tordevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ModuleActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PickProductFragment extends BaseFragment
{
	public PickProductFragment(){
		super();
	}
	
	/**
	 * Order matters: index 0, 1 and 2 here must match the pager page positions and the order
	 * properties are added to mPropertyManager, because ViewPagerOnChangeListener looks a property
	 * up by page index.
	 */
	private static final int[] PROPERTY_IDS = {
		// ID of "default (order by time)"
    	R.id.layout_property_default,
    	// ID of favourite
    	R.id.layout_property_favourite,
    	// ID of search
    	R.id.layout_property_search
  	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
		ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(
			R.layout.fragment_pick_product, container, false);
		setRootView(v);
		initUI();
		
		// Empties the shared selection singleton each time the view is built, so a new visit to
		// this screen starts with no picked products.
		PickProductContentFragment.SelectedProduct.getInstance().clear();

		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	private ArrayList<Fragment> mFragmentList = null;
	private ViewPager mViewPager = null;
	private void initUI() {
		FooterBar.hideFooterBar(getActivity(), true);
		
		View view = mRootView.findViewById(R.id.tv_search);
		view.setOnClickListener(new SearchBottonOnClickListener());
		
		view = mRootView.findViewById(R.id.btn_confirm);
		view.setOnClickListener(new ConfirmBottonOnClickListener());
		
		initViewPager();
    	initProperties();
	}
	
	private void initViewPager() {
		mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager_content);

    	// fragment container
		mFragmentList = new ArrayList<Fragment>();
		
		// The constructor argument and the list position are kept equal (0 default, 1 favourite, 2
		// search), since the adapter returns the fragment at the page position.
		Fragment defaultFragment = new PickProductContentFragment(0);
		mFragmentList.add(defaultFragment);
		
		Fragment favouriteFragment = new PickProductContentFragment(1);
		mFragmentList.add(favouriteFragment);
		
		Fragment searchFragment = new PickProductContentFragment(2);
		mFragmentList.add(searchFragment);

    	// view pager adapter
    	mViewPager.setAdapter(new PickProductContentPagerAdapter(getChildFragmentManager(), mFragmentList));
    	
        // register the listener for ViewPager
        mViewPager.setOnPageChangeListener(new ViewPagerOnChangeListener());
    	// default tab
        mViewPager.setCurrentItem(0);  	
	}
 
	// register listener for each property
	private TableProperty.PropertiesManager mPropertyManager = null;
	private void initProperties() {
    	// register listener on each table property
    	mPropertyManager = new TableProperty.PropertiesManager();
    	// create listener
    	TableProperty.SwitchPropertysOnClickListener l = new 
    		TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
    	
    	// default
    	View view = mRootView.findViewById(PROPERTY_IDS[0]);
    	view.setOnClickListener(l);
    	TableProperty dp = new DefaultProperty(view, PROPERTY_IDS[0]);
    	mPropertyManager.add(dp);
    	   	
    	// favourite
    	view = mRootView.findViewById(PROPERTY_IDS[1]);
    	view.setOnClickListener(l);
    	FavouriteProductProperty fp = new FavouriteProductProperty(view, PROPERTY_IDS[1]);
    	mPropertyManager.add(fp);
    	
    	// search
    	view = mRootView.findViewById(PROPERTY_IDS[2]);
    	view.setOnClickListener(l);
    	SearchProperty sp = new SearchProperty(view, PROPERTY_IDS[2]);
    	mPropertyManager.add(sp);

    	// Starts with the default tab (index 0) active, matching the pager's initial page 0.
    	mPropertyManager.setActiveItem(
    			mPropertyManager.getProperty(0));
	}
	
	// properties of "default"
	private class DefaultProperty extends TableProperty {
		public DefaultProperty(View rootView, int layoutId) {
			super(rootView, layoutId);
		}

		@Override
		public void onActive(boolean isActive, int index) {
			if (isActive) {
				// Moves to page 0 when another tab is active, when a search has just run
				// (mReloadBySearch) or on the first activation; the search flag is cleared here,
				// so only the default tab consumes it.
				if (!amIActive()||mReloadBySearch||mIsFirstActive) {
					mReloadBySearch = false;
					mViewPager.setCurrentItem(0);
				}
			}
		}
		
		protected boolean amIActive() {
			int activeIndex = mPropertyManager.getActiveIndex();
			TableProperty property = mPropertyManager.getProperty(activeIndex);
			return property.getLayoutId() == getLayoutId();
		}
		
		private boolean mIsFirstActive = true;
	}
	
	// properties for "favourite"
	private class FavouriteProductProperty extends DefaultProperty {
		public FavouriteProductProperty(View rootView, int layoutId) {
			super(rootView, layoutId);
		}

		@Override
		public void onActive(boolean isActive, int index) {
			if (isActive) {
				// Moves to page 1 only when the favourite tab is not already the active one, so
				// reselecting it does nothing.
				if (!amIActive()) {
					mViewPager.setCurrentItem(1);
				}
			}
		}
	}
	
	// properties for "search"
	private boolean mReloadBySearch = false;
	private class SearchProperty extends DefaultProperty {
		public SearchProperty(View rootView, int layoutId) {
			super(rootView, layoutId);
		}

		@Override
		public void onActive(boolean isActive, int index) {
			if (isActive) {
				EditText edit = (EditText) mRootView.findViewById(R.id.et_searchWord);
				String searchText = edit.getText().toString();
				// An empty keyword only shows a prompt box; no request is sent and the pager stays
				// on its current page.
				if (searchText.length() == 0) {
					String text = mRootView.getContext().getString(R.string.no_search_word_prompt);
					InformationBox.getInstance().showBox(mRootView.getContext(), text);
				} else {
					Debuger.printfLog(searchText);
					// Percent-encodes the keyword for the query string, e.g. "red tea" becomes
					// "red+tea", giving "products?keyword=red+tea".
					searchText = URLEncoder.encode(searchText);
					String text = String.format("products?keyword=%s", searchText);
					
					PostRequestHelper.postJsonInfo(0, text, 
							new PickProductContentFragment.SearchReaderListener(), null);
					// switch view to display data
					mViewPager.setCurrentItem(2);
				}
			}
		}
	}
	
	public static class OrderFillingReaderListener extends InfoReaderListener
	{ 
		public OrderFillingReaderListener(PageInfoReader reader, DataParser parser)
		{
			super(reader, parser);
		}
		
		@Override
		public int updateUIInfo(DataParser parser)
		{
			// Returns 2 when the common parser reports failure and 0 otherwise; an exception from
			// getJsonData is only printed and still yields 0.
			Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
			BaseCommDataParser commonParser = (BaseCommDataParser)parser;
			if (!commonParser.isSuccessed())
				return 2;
			
			try {
				commonParser.getJsonData();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return 0;
		}
	};
	
	public class ConfirmBottonOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Debuger.printfLog(">>> ConfirmBottonOnClickListener >>>>>>>>>>>");
			Intent intent = new Intent(getActivity(), ModuleActivity.class);
			
			// The result intent carries no extras; it only tells the caller the pick was confirmed
			// with RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	public class SearchBottonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Debuger.printfLog(">>> SearchBottonOnClickListener >>>");
			
			EditText edit = (EditText) mRootView.findViewById(R.id.et_searchWord);
			String searchText = edit.getText().toString();
			// An empty search box is ignored here; otherwise mReloadBySearch is set so the next
			// activation of the default tab reloads page 0, and the search property (index 2) is
			// made active, which sends the query.
			if (searchText.length() != 0) {
				mReloadBySearch = true;
				mPropertyManager.setActiveItem(
						mPropertyManager.getProperty(2));
			}
		}
	}

	public class ViewPagerOnChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {	
		}

		@Override
		public void onPageSelected(int index) {
			// Page index is used directly as the property index, relying on both being built in
			// the same 0, 1, 2 order.
			TableProperty item = mPropertyManager.getProperty(index);
			mPropertyManager.setActiveItem(item);
		}
	}
	
	private class PickProductContentPagerAdapter extends FragmentPagerAdapter  {
		private List<Fragment> fragments;

		public PickProductContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Serves the prebuilt fragment list, so page count and page content come straight from
		 * mFragmentList.
		 */
		public PickProductContentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			fragments = fragmentList;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
}
