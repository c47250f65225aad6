/*
 * Hosts a four-page search screen: a ViewPager of content fragments, a row of four tab views kept
 * in step with the pager, a search field with a button, and a keyword prompt panel. initUI builds
 * the pager first, then the tabs, whose activation can move the pager, and last the prompt helper
 * that back handling and onSearch use. A search trims the typed word, stores it as the shared
 * keyword of CompositeSearchContentFragment, loads only the visible page and records the word in
 * history. Other pages load when they are selected. Tab index i, pager page i and PROPERTY_IDS
 * entry i all refer to the same position.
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
import android.widget.TextView;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;

import java.util.ArrayList;
import java.util.List;

public class CompositeSearchFragment extends BaseFragment implements BackKeyResponseInterface {

	public CompositeSearchFragment(){
		
	}
	
	/**
	 * Tab views in tab order; entry i must match page i built in initViewPager, because selection
	 * passes the same index from tab to pager and back.
	 */
	private static final int[] PROPERTY_IDS = { 
		R.id.layout_property_video, 
		R.id.layout_property_post,
		R.id.layout_property_product, 
		R.id.layout_property_friend, 
		};


	/**
	 * Created at the end of initUI; onBackPressed and onSearch use it with no null check, so
	 * neither may run before onCreateView.
	 */
	private SearchKeyWordPromptionHelper mKeyWordPromptionhelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_composite_search, container, false);

		// The root view is stored before initUI because every view lookup there goes through
		// mRootView.
		setRootView(v);
		initUI();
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
	

	@Override
	public boolean onBackPressed() {

		// If the keyword prompt panel is already visible, the method returns false; otherwise it
		// shows the panel and returns true.
		boolean result = true;
		if (mKeyWordPromptionhelper.isViewShown()) {
			result = false;
		} else {
			mKeyWordPromptionhelper.showView(true);
		}
		return result;
	}

	private void initUI(){
		FooterBar.hideFooterBar(getActivity());
	
		// 初始化viewpager
		initViewPager();
		
		// 初始化属性
		initProperties();
		
		// 初始化搜索按钮
		View searchButton = mRootView.findViewById(R.id.tv_search);
		searchButton.setOnClickListener(new SearchButtonOnClickListener());
		
		// 初始化关键字提示控制类
		ViewGroup layout = (ViewGroup) mRootView.findViewById(R.id.layout_searchKeyWordPromption);		
		mKeyWordPromptionhelper = new SearchKeyWordPromptionHelper(this, layout);
	}

	public void setSearchText(String text) {
		TextView et = (TextView) mRootView.findViewById(R.id.et_searchWord);
		et.setText(text);
	}

	public void onSearch() {

		mKeyWordPromptionhelper.showView(false);

		TextView et_searchWord = (TextView) mRootView.findViewById(R.id.et_searchWord);
		String text = et_searchWord.getText().toString();
		// Surrounding spaces are dropped, so "  lip " is searched as "lip", and input made only of
		// spaces counts as empty and shows the prompt box.
		text = text.trim();

		if (text.length() == 0) {
			String msg = getString(R.string.no_search_word_prompt);
			InformationBox.getInstance().showBox(getActivity(), msg);
		} else {

			// The keyword is stored statically, so every content page and the item helpers that
			// highlight matches read the same word.
			CompositeSearchContentFragment.setKeyWord(text);
			
			/*
			 * 加载数据，这里不做缓存数据
			 */
			int index = mViewPager.getCurrentItem();		
			// Only the visible page loads now; the other pages pick up the keyword when
			// onPageSelected loads them.
			CompositeSearchContentFragment fragment = (CompositeSearchContentFragment)mFragmentList.get(index);
			fragment.loadData(false);


			// History is saved only for non-empty words, after the load has been started.
			mKeyWordPromptionhelper.saveHistoryKeyWord(text);

			
		}
	}

	/**
	 * 创建viewpager.
	 */
	private ViewPager mViewPager = null;
	/**
	 * Holds the four content fragments in page order; the pager adapter is given this same list.
	 */
	private ArrayList<Fragment>  mFragmentList = null;
	private void initViewPager(){
		
		mViewPager = (ViewPager)mRootView.findViewById(R.id.viewpager_content);
		/**
		 * 创建四个页的fragment
		 */
		mFragmentList = new ArrayList<Fragment>();
		
		// Pages get content types 1, 0, 2, 3 in that order, so for the first two pages the page
		// index and the content type differ.
		CompositeSearchContentFragment fragment = new CompositeSearchContentFragment();
		fragment.setContentType(1);
		mFragmentList.add(fragment);
		
		fragment = new CompositeSearchContentFragment();
		fragment.setContentType(0);
		mFragmentList.add(fragment);
		
		fragment = new CompositeSearchContentFragment();
		fragment.setContentType(2);
		mFragmentList.add(fragment);
		
		fragment = new CompositeSearchContentFragment();
		fragment.setContentType(3);
		mFragmentList.add(fragment);
		
		
		mViewPager.setAdapter(new PickProductContentPagerAdapter(getChildFragmentManager(), mFragmentList));
		
		mViewPager.setOnPageChangeListener(new ViewPagerOnChangeListener());
		// Starts on page 0; the tab that initProperties activates later may move the pager to
		// another page.
		mViewPager.setCurrentItem(0);
		
	}
	
	/**
	 * Serves fragments straight from the list it was given; only the two-argument constructor sets
	 * that list, and both getItem and getCount read it.
	 */
	private class PickProductContentPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mFragmentList;

		public PickProductContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public PickProductContentPagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			mFragmentList = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

	};
	
	public class ViewPagerOnChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {

			// Keeps the tab row in step with a swipe: the tab at the same index becomes active,
			// then the page now shown loads without forcing a reload.
			TableProperty item = mPropertyManager.getProperty(index);
			mPropertyManager.setActiveItem(item);
			
			/**
			 * 记载数据
			 */
			CompositeSearchContentFragment fragment = (CompositeSearchContentFragment)mFragmentList.get(index);
			fragment.loadData(false);
		}

	};
	
	public class SearchButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onSearch();
		}
	}
	
	/**
	 * Used on keyword prompt rows: the row's tag holds the keyword string, which is put into the
	 * search field and searched at once; a row without a tag is ignored.
	 */
	public static class KeyWordItemOnClickListener implements View.OnClickListener {
		
		private  CompositeSearchFragment mSearchFragment = null;
		public KeyWordItemOnClickListener(CompositeSearchFragment searchFragment){
			mSearchFragment = searchFragment;
		}
		
		@Override
		public void onClick(View v) {
			String text = (String) v.getTag();
			if (text != null) {			
				mSearchFragment.setSearchText(text);
				mSearchFragment.onSearch();
			}
		}
	}
	
	/********************************************************************************************************************
	 * Property Manager.
	 ********************************************************************************************************************/
	private int mDefaultProperty = 0;
	private TableProperty.PropertiesManager mPropertyManager = null;
	
	/**
	 * Index of the tab activated when the view is built; it only takes effect if it is set before
	 * onCreateView runs initProperties.
	 */
	public void setDefaultProperty(int defaultProperty){
		mDefaultProperty = defaultProperty;
	}
	
	private void initProperties() {
	
		mPropertyManager = new TableProperty.PropertiesManager();
		
		// One listener is shared by all four tab views; the order in which tabs are added below
		// defines the index that getProperty and the pager use.
		TableProperty.SwitchPropertysOnClickListener listener = 
				new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
		
		
		View view = mRootView.findViewById(PROPERTY_IDS[0]);
		view.setOnClickListener(listener);
		// Each tab keeps its PROPERTY_IDS entry as its layout id, which amIActive compares to tell
		// tabs apart.
		TableProperty property = new DefaultProperty(view, PROPERTY_IDS[0]);
		mPropertyManager.add(property);
		
		view = mRootView.findViewById(PROPERTY_IDS[1]);
		view.setOnClickListener(listener);
		property = new DefaultProperty(view, PROPERTY_IDS[1]);
		mPropertyManager.add(property);
		
		view = mRootView.findViewById(PROPERTY_IDS[2]);
		view.setOnClickListener(listener);
		property = new DefaultProperty(view, PROPERTY_IDS[2]);
		mPropertyManager.add(property);
		
		view = mRootView.findViewById(PROPERTY_IDS[3]);
		view.setOnClickListener(listener);
		property = new DefaultProperty(view, PROPERTY_IDS[3]);
		mPropertyManager.add(property);
	
		// initViewPager has already run, so mViewPager is set if this activation reaches
		// DefaultProperty.onActive; with the default of 0, tab 0 and page 0 stay in step.
		mPropertyManager.setActiveItem(mPropertyManager.getProperty(mDefaultProperty));
	
	}

	
	/**
	 * Tab that moves the pager to its own index when it is activated.
	 */
	private class DefaultProperty extends TableProperty {
	
		private boolean mIsFirstActive = true;
		public DefaultProperty(View rootView, int layoutId) {
			super(rootView, layoutId);
		}
	
		@Override
		public void onActive(boolean isActive, int index) {
	
			if (isActive == true) {
				
				
				/**
				 * 如果是首次激活，则强制切换viewpager到对应的id,主要是为了解决searchFragment的索引Id和内容索引ID不一好，例如把
				 * discoverFragment作为一个searchFragment内容的导航栏，这样，切换属性的时候，要是不做处理，对应的内容是切不过去的。
				 */
				if ((amIActive()==false) || (mIsFirstActive == true)) {
					mViewPager.setCurrentItem(index);
				}
				
			}
		}
	
		/**
		 * Compares layout ids rather than object identity; the ids differ per tab because each tab
		 * was built from a different PROPERTY_IDS entry.
		 */
		protected boolean  amIActive(){
			int activeIndex = mPropertyManager.getActiveIndex();
			TableProperty property = mPropertyManager.getProperty(activeIndex);
			return property.getLayoutId() == getLayoutId();	
		}
	}

}
