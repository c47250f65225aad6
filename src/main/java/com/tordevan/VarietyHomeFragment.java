/*
 * Runs the variety home screen: a vertical pager holding one child page, and a title bar that
 * switches between a logo and a search bar with a list below it. A tap on the search text calls
 * searchHistoryShow or searchHistoryHide; the searchHide flag and the text of mSearchText (empty
 * or the cancel label) both record which mode is on. Typing requests server suggestions that fill
 * the same list, and clearing the box by deletion puts the saved history back. Picking a row or
 * pressing the keyboard search action saves the keyword, stores it in ProductListDataCache and
 * opens ProductListFragment in a new activity. Static helpers for price parsing and for brand and
 * search-button clicks are also kept here.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.VerticalViewPager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VarietyHomeFragment extends BaseFragment implements TextWatcher{
	private VerticalViewPager mViewPager;

	/**
	 * True while the logo shows, false while the search bar and list show; onBackPressed,
	 * onTextChanged and suggestion replies all read it.
	 */
	private boolean searchHide = true;
	private ImageView mTitleLogo;
	private TextView mSearchText;
	private TextView mNoneHistoryText;
	private TextView mClearHistoryText;
	private EditText mSearchKeywordEdit;
	private ListView mSearchList;
	private SearchAdapter mSearchAdapter;
	private LinearLayout mSearchBarLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_variety_home, container, false);
		this.setRootView(v);

		// Registers this fragment with the shared cache so other code can reach it, for example
		// the header banner loader; onDetach clears it again.
		VarietyHomeDataCache dataCache = VarietyHomeDataCache.getInstance();
		dataCache.initWithFragment(VarietyHomeFragment.this);

		initUI();
		Debuger.Verifier.getInstance().verify(getActivity() instanceof MainActivity);
		return v;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onDetach(){
		// Drops the cache's reference so it does not outlive the fragment's attachment.
		VarietyHomeDataCache.getInstance().setFragment(null);
		super.onDetach();
	}
	
	private void initUI(){
		//Initialize title bar
		initTitle();
        //Initialize view pager
		mViewPager = (VerticalViewPager)mRootView.findViewById(R.id.vertical_viewpager);
		mViewPager.setOffscreenPageLimit(1);
		// A 10 dp gap between pages, converted to pixels for the current screen.
		mViewPager.setPageMargin(GlobalInfo.getInstance().dip2px(10));
		mViewPager.setPageMarginDrawable(R.color.style_background_color_gray);
		
		// The pager gets a single page; the child fragment manager is used because these pages are
		// nested inside this fragment.
		List<Fragment> fragments = new ArrayList<Fragment>();
		VarietyHomePreviousFragment previousFragment = new VarietyHomePreviousFragment();
		fragments.add(previousFragment);

		mViewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), fragments));
	}

	private void initTitle(){
		//initialize search UI components
		mSearchBarLayout = (LinearLayout)mRootView.findViewById(R.id.layout_search_bar);
		mSearchKeywordEdit = (EditText)mRootView.findViewById(R.id.et_searchWord);
		mSearchKeywordEdit.addTextChangedListener(this);

		//initialize title UI components
		mTitleLogo = (ImageView)mRootView.findViewById(R.id.image_sfmz);
		mSearchText = (TextView)mRootView.findViewById(R.id.tv_search);
		mSearchText.setOnClickListener(new MySearchButtonClickListener());
		
		//initialize history list area
		mSearchList = (ListView)mRootView.findViewById(R.id.list_search);
		mNoneHistoryText = (TextView)mRootView.findViewById(R.id.text_search_history_none);
		// The inflated footer is not attached here; historyShow adds mClearHistoryText as a list
		// footer only when there is history to clear.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.variety_home_search_footer, null);
		mClearHistoryText = (TextView)view.findViewById(R.id.text_clear_search_history);
		mClearHistoryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After clearing, searchHistoryShow runs again so the list is rebuilt from the
				// cleared history.
				GlobalInfo.getInstance().clearSearchHistory(getActivity());
				searchHistoryShow();
			}
		});

		View categoryLayout = mRootView.findViewById(R.id.layout_category);
		categoryLayout.setOnClickListener(new GoCategoryOnClickListener());

		mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Guards against taps before any adapter or data exists.
				if(mSearchAdapter==null || mSearchAdapter.getData() == null || mSearchAdapter.getCount()<=0)
					return;

				// The row may be a history entry or, while suggestions show, the typed keyword at
				// row 0; an empty string prompts instead of searching.
				String text = mSearchAdapter.getItem(position);
				if(text.length()==0){
					String prompt = v.getContext().getString(R.string.no_search_word_prompt);
					InformationBox.getInstance().Toast(v.getContext(), prompt);
				} else {
					GlobalInfo.getInstance().saveSearchHistory(getActivity(),mSearchAdapter.getItem(position));
					ProductListDataCache.getInstance().setSearchText(text);
					FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new ProductListFragment());
				}
			}
		});

		mSearchKeywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,KeyEvent keyEvent) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){		
					String text = mSearchKeywordEdit.getText().toString();
					if(text.length()==0){
						String prompt = textView.getContext().getString(R.string.no_search_word_prompt);
						InformationBox.getInstance().Toast(textView.getContext(), prompt);
					} else {
						GlobalInfo.getInstance().saveSearchHistory(getActivity(),text);
						ProductListDataCache.getInstance().setSearchText(text);
						FragmentSwitcher.getInstance().pushFragmentInNewActivity(textView.getContext(), new ProductListFragment());					
					}
				}
				// Returns true for every action id, so the editor event is consumed even when it
				// is not a search.
				return true;
			}			
		});	
	}	

	@Override
	public boolean onBackPressed(){
        // Back first closes search mode and returns false; only when search is already hidden does
        // it return true.
        boolean bHandle = true;
		if(!searchHide){
            searchHistoryHide();
            bHandle = false;
        }

        return bHandle;
	}

	/**
	 * Enters search mode; the cancel label put on mSearchText is what makes the next tap on it
	 * hide search again.
	 */
	private void searchHistoryShow(){
		searchHide = false;
		mSearchText.setText(getString(R.string.app_cancel));
		// Removes the search icon background so the text label shows instead.
		mSearchText.setBackgroundResource(0);
		mTitleLogo.setVisibility(View.GONE);
		mSearchBarLayout.setVisibility(View.VISIBLE);

		GlobalInfo.getInstance().showSoftInputMethod(getActivity());
		mSearchKeywordEdit.requestFocus();
		
		historyShow();
	}

    /**
     * Empty history shows the placeholder text; otherwise the list is filled and the clear footer
     * is added, and the footer count check stops it being added twice when the mode is toggled.
     */
    private void historyShow(){
		List<String> histories = GlobalInfo.getInstance().getSearchHistory(getActivity());
		if(histories.size()==0){
			mNoneHistoryText.setVisibility(View.VISIBLE);
			mSearchList.setVisibility(View.GONE);
		}
		else {
			mNoneHistoryText.setVisibility(View.GONE);
			mSearchList.setVisibility(View.VISIBLE);
			setSearchListShow(histories);
			if(mSearchList.getFooterViewsCount() == 0) {
				mSearchList.addFooterView(mClearHistoryText);
			}
		}
    }

	public boolean getSearchHide(){
		return searchHide;
	}
	/**
	 * Leaves search mode; clearing mSearchText makes the next tap show search again.
	 */
	private void searchHistoryHide(){
		searchHide = true;
		mSearchText.setText("");
		mSearchText.setBackgroundResource(R.drawable.icon_search);
		mTitleLogo.setVisibility(View.VISIBLE);
		mSearchBarLayout.setVisibility(View.GONE);
		mSearchList.setVisibility(View.GONE);
		mNoneHistoryText.setVisibility(View.GONE);
		// Clearing the box fires onTextChanged with empty text, but searchHide is already true, so
		// historyShow is not called; setting the flag first is what keeps the list hidden.
		mSearchKeywordEdit.setText("");

        GlobalInfo.getInstance().hideSoftInput(getActivity());
	}

	/**
	 * The adapter is created on first use and after that only has its data swapped, so history and
	 * suggestions share one adapter.
	 */
	private void setSearchListShow(List<String> histories){
		if(mSearchAdapter==null){
			mSearchAdapter = new SearchAdapter(getActivity(), histories);
			mSearchList.setAdapter(mSearchAdapter);
		} else {
			mSearchAdapter.setData(histories);
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mFragments;
		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			mFragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
		
		/**
		 * POSITION_NONE makes the pager treat every page as changed when the adapter is notified,
		 * so pages are instantiated again.
		 */
		@Override
        public int getItemPosition(Object object) {
            return FragmentPagerAdapter.POSITION_NONE;
        }
		
		@Override  
	    public Object instantiateItem(ViewGroup container, int position) {  
	        return super.instantiateItem(container, position);  
	    }  
	  
	    /**
	     * Left empty so pages that leave the offscreen range keep their fragments.
	     */
	    @Override  
	    public void destroyItem(ViewGroup container, int position, Object object) {  
	        /* 
	         * Do nothing. 实现父类这个方法，目的是防止销毁页卡。 
	         */  
	    }  
	    
	}

	private class MySearchButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Empty text means the logo mode is showing, so the tap opens search; any other text
			// is the cancel label, so the tap closes it.
			String cancelStr = mSearchText.getText().toString();
			if(TextUtils.isEmpty(cancelStr))
				searchHistoryShow();
			else
				searchHistoryHide();
		}
	}

	private class SearchAdapter extends BaseAdapter {
		private List<String> mHistories;
		private LayoutInflater mInflater;

		public SearchAdapter(Context context,List<String> histories) {
			mHistories = histories;
			mInflater = LayoutInflater.from(context);
		}

		public List<String> getData() {
			return mHistories;
		}

		/**
		 * Replaces the list reference outright, while addData appends into whichever list is
		 * current.
		 */
		public void setData(List<String> histories) {
			mHistories=histories;
			notifyDataSetChanged();
		}

		public void addData(List<String> histories){
			mHistories.addAll(histories);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mHistories.size();
		}

		public String getItem(int position) {
			return mHistories.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled: a new row is inflated only when convertView is null, and its TextView
		 * is cached in the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.variety_home_search_list_item, null);
				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.text_search_key);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mHistories.get(position));
			return convertView;
		}

		private class ViewHolder {
			private TextView name;
		}
	}

	/**
	 * Builds the suggestion list with the current keyword as row 0, so tapping the first row
	 * searches exactly what was typed. A reply for a keyword that is no longer the typed text is
	 * dropped.
	 */
	private class GetSearchSuggestListener implements Response.Listener<JSONObject> {
		/**
		 * The keyword this request was made for, compared against the box when the reply arrives.
		 */
		private final String mKeyword;

		GetSearchSuggestListener(String keyword) {
			mKeyword = keyword;
		}

		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int nRet = baseParser.parse(response);
			// A nonzero result from the parser shows the server message and leaves the list as it
			// was.
			if(nRet != 0) {
				InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
				return;
			}

			try {
				// Also dropped if search mode was closed while the request was in flight.
				if(searchHide || !mKeyword.equals(mSearchKeywordEdit.getText().toString()))
					return;
				JSONObject jsonData = response.getJSONObject("data");
				JSONArray jsonArray = jsonData.getJSONArray("suggests");

				List<String> suggests = new ArrayList<String>();
				suggests.add(0, mSearchKeywordEdit.getText().toString());
				for(int i=0; i<jsonArray.length(); i++){
					String item;
					item = jsonArray.getString(i);
					suggests.add(item);
				}

				mNoneHistoryText.setVisibility(View.GONE);
				mSearchList.setVisibility(View.VISIBLE);
				setSearchListShow(suggests);
				// Suggestions have no clear-history footer; historyShow adds it back when history
				// returns.
				if(mSearchList.getFooterViewsCount() > 0) {
					mSearchList.removeFooterView(mClearHistoryText);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getSearchSuggest(String keyword){
		final String GET_SEARCH_SUGGEST_API = "search/suggest?keyword=%s";

		// The keyword is URL-encoded into the query, so "red shoes" becomes
		// "search/suggest?keyword=red+shoes".
		String strUrlApi = String.format(GET_SEARCH_SUGGEST_API,	URLEncoder.encode(keyword));

		GetSearchSuggestListener listener = new GetSearchSuggestListener(keyword);
		// No error listener is passed, so failed requests get no handling here.
		PostRequestHelper.postJsonInfo(Request.Method.GET, strUrlApi, listener, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each non-empty change sends a new request; older replies are filtered out by
		// GetSearchSuggestListener.
		if(!TextUtils.isEmpty(s)){
			getSearchSuggest(s.toString());
		}
		else if(before > 0 && searchHide == false) {
			historyShow();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	/**
	 * Reads one price object; the area name is skipped for product detail. The object is created
	 * before any read, so a missing key returns it partly filled rather than null.
	 */
	public static ProductItemBaseViewTypeHelper.ProductPrice updatePriceInfo(JSONObject jsonPrice, boolean bProductDetail){
		ProductItemBaseViewTypeHelper.ProductPrice productPrice = null;
		try{
			productPrice=new ProductItemBaseViewTypeHelper.ProductPrice();
			productPrice.mCurrencyType=jsonPrice.getString("fromCurrency");
			if(!bProductDetail)
				productPrice.mAreaName=jsonPrice.getString("fromCurrencyAreaName");
			productPrice.mPriceName=jsonPrice.getString("label");
			productPrice.mAmount=jsonPrice.getInt("fromPrice");
			productPrice.mRMBAmount=jsonPrice.getInt("toPrice");
			
			productPrice.mMoneySymbol=jsonPrice.getString("fromCurrencySign");
			productPrice.mImageUrl=jsonPrice.getString("fromCurrencyFlagUrl");
			productPrice.mExchangeRate = (float)jsonPrice.getDouble("exchangeRate");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return productPrice;
	}
	
	public static class BrandSpecialItemOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The clicked view's tag must hold a CouponOfBrandData; views without one are ignored.
			VarietyHomeBrandItemViewTypeHelper.CouponOfBrandData item = (VarietyHomeBrandItemViewTypeHelper.CouponOfBrandData) v.getTag();
			if(item==null)
				return;
			
			BrandSpecialFragment fragment = new BrandSpecialFragment();
			fragment.setBrandName(item.mBrief);
			// The brand id goes into the shared cache before the fragment is pushed, so the new
			// page can read it.
			BrandSpecialDataCache.getInstance().setBrandId(item.mId);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), fragment);
		}
	}
	
	private class GoCategoryOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final String STRING_SEARCH_BROWSER_PATH = "http://m.store.example/web/nav/v1/nav.html";
			// Opens the category navigation page in the web view activity.
			UIHelper.goToWebViewActivity(v.getContext(), STRING_SEARCH_BROWSER_PATH);
		}
	}
	
	/**
	 * Search handler for an EditText supplied by the caller; unlike the search paths in this
	 * fragment, it does not save the keyword to history.
	 */
	public static class SearchBottonOnClickListener implements View.OnClickListener {
		private EditText mEdit=null;
		
		public SearchBottonOnClickListener(EditText edit) {
			super();
			this.mEdit=edit;
		}

		@Override
		public void onClick(View v) {
			Debuger.printfLog(">>> SearchBottonOnClickListener >>>");			
			String text = mEdit.getText().toString();
			if(text.length()==0){
				String prompt = v.getContext().getString(R.string.no_search_word_prompt);
				InformationBox.getInstance().Toast(v.getContext(), prompt);
			} else {
				Debuger.printfLog(text);
				ProductListDataCache.getInstance().setSearchText(text);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new ProductListFragment());
			}
		}
		  
	}
}
