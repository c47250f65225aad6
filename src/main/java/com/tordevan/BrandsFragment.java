/*
 * Shows a brand list loaded from the category endpoint and a search panel that offers suggestions
 * as the user types. onCreateView runs initView, initListener and loadData in that order, because
 * the listeners and the response handlers use the views and adapters that initView creates. Typing
 * clears the shared mSearchSuggestDatas list, then either refills it from cached history or sends
 * a request whose listener fills it with matching history followed by server suggestions. Each way
 * of starting a search (button, keyboard search action, tapping a suggestion) saves the term to
 * history, stores it in ProductListDataCache and opens ProductListFragment in a new activity.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.ChooseFilterProductFragment.FilterBrandAdapter;
import com.tordevan.ChooseFilterProductFragment.ProductCategoryModel;
import com.tordevan.base.ACache;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.IndexableListView;
import com.tordevan.base.ui.InformationBox;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandsFragment extends BaseFragment {
    //品牌列表

    private EditText mSearchEdit;

    /**
     * mSearchView is the search panel: the title icon makes it visible and onBackPressed hides it
     * again.
     */
    private View mBrandsView,mSearchView,mStartSearch,mSearchImageView,mSelectAll;

    private IndexableListView mListView;

    //真正的搜索联想下拉框
    private ListView mSuggestList;
    //待显示历史记录的列表
    private List<SearchSuggestData> mSearchSuggestDatas;
    private SearchSuggestAdapter mSearchSuggestAdapter;

    /**
     * Cache key shared by saveSearchHistory and getCacheHistorySuggest, so both read and write the
     * same history list.
     */
    private static final String SEARCH_HISTORY_CACHE_NAME = "search_history_cache";

    private FilterBrandAdapter mFilterBrandAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brands, container, false);
        setRootView(view);
        // initView must run before initListener and loadData, since both use the fields it
        // assigns.
        initView();
        initListener();
        loadData();
        return view;
    }

    private void initView() {
        FooterBar.hideFooterBar(getActivity());
        mBrandsView = mRootView.findViewById(R.id.product_list_brand);
        mSearchView = mRootView.findViewById(R.id.product_list_search);
        mListView = (IndexableListView) mRootView.findViewById(R.id.brand_list);
        mSuggestList = (ListView) mRootView.findViewById(R.id.list_suggest);

        mSearchImageView = mRootView.findViewById(R.id.title_right_image);
        mStartSearch = mRootView.findViewById(R.id.search_button);
        mSearchEdit = (EditText) mRootView.findViewById(R.id.search_text);


        mSelectAll = mRootView.findViewById(R.id.layout_brand_select_all);
        mSelectAll.setVisibility(View.GONE);

        // The brand adapter starts empty and is filled by ProductCategoryReaderListener when the
        // category response arrives; brand taps reach ChooseBrandSelectListener.
        mFilterBrandAdapter = new FilterBrandAdapter(getActivity(),new ArrayList<ProductCategoryModel>(),this,new ChooseBrandSelectListener());
        mListView.setAdapter(mFilterBrandAdapter);

        mSearchSuggestDatas = new ArrayList<>();
        mSearchSuggestAdapter = new SearchSuggestAdapter(getActivity(),mSearchSuggestDatas);
        mSuggestList.setAdapter(mSearchSuggestAdapter);
    }

    private void initListener() {
        mSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchView.setVisibility(View.VISIBLE);
                //默认显示历史搜索
                if(mSearchSuggestDatas.size() == 0 && TextUtils.isEmpty(mSearchEdit.getText())){
                    List<SearchSuggestData> dataList = getCacheHistorySuggest(null);
                    if(dataList != null){
                        mSearchSuggestDatas.addAll(dataList);
                        mSearchSuggestAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        mStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String search = mSearchEdit.getText().toString();
                if(TextUtils.isEmpty(search)){
                    InformationBox.getInstance().Toast(getActivity(),getString(R.string.no_search_word_prompt));
                }else{
                    saveSearchHistory(search);
                    mFilterBrandAdapter.setSelect(-1);
                    ProductListDataCache.getInstance().setSearchText(search);
                    FragmentSwitcher.getInstance().pushFragmentInNewActivity(view.getContext(),
                            new ProductListFragment());
                }
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing first removes suggestions for the previous text at once, even while the
                // new request is still pending.
                mSearchSuggestDatas.clear();
                mSearchSuggestAdapter.notifyDataSetChanged();
                if(!TextUtils.isEmpty(s)){
                    // The reply arrives later through GetSearchSuggestListener, which drops it if
                    // the text has changed in the meantime.
                    getSearchSuggest(s.toString());
                }else{
                    //默认显示历史搜索
                    List<SearchSuggestData> dataList = getCacheHistorySuggest(null);
                    if(dataList != null){
                        mSearchSuggestDatas.addAll(dataList);
                        mSearchSuggestAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!TextUtils.isEmpty(mSearchEdit.getText())){
                        saveSearchHistory(mSearchEdit.getText().toString());
                        mFilterBrandAdapter.setSelect(-1);
                        ProductListDataCache.getInstance().setSearchText(mSearchEdit.getText().toString());
                        FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(),
                                new ProductListFragment());
                    }else{
                        InformationBox.getInstance().Toast(getActivity(),getString(R.string.no_search_word_prompt));
                    }
                    // Returning true consumes the search action; any other action returns false so
                    // the default editor handling still runs.
                    return true;
                }
                return false;
            }
        });

        mSuggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //搜索联想列表
                SearchSuggestData data = (SearchSuggestData) adapterView.getAdapter().getItem(i);
                saveSearchHistory(data.suggest);
                mFilterBrandAdapter.setSelect(-1);

                ProductListDataCache.getInstance().setSearchText(data.suggest);
                FragmentSwitcher.getInstance().pushFragmentInNewActivity(view.getContext(),
                        new ProductListFragment());
            }
        });
    }

    //获取搜索联想
    private void getSearchSuggest(String search){
        // Percent-encodes the keyword for the query string; URLEncoder uses form encoding, so "red
        // shoe" is sent as "red+shoe".
        String search_code = URLEncoder.encode(search);
        String strUrlApi = String.format("search/suggest?keyword=%s",search_code);
        // The listener keeps the raw keyword so it can compare it with the text box when the reply
        // arrives.
        PostRequestHelper.postJsonInfo(0, strUrlApi, new GetSearchSuggestListener(search),null);
    }

    /*
    保存历史记录*/
    private void saveSearchHistory(String search) {
        ACache aCache = ACache.get();
        List<SearchSuggestData> tempList =  aCache.getAsList(SEARCH_HISTORY_CACHE_NAME,SearchSuggestData.class);
        SearchSuggestData suggestData = new BrandsFragment.SearchSuggestData();
        // Stored as type 1 so that contains, which uses equals, matches it against saved history
        // entries. Because equals ignores case, saving "Nike" when "nike" is already stored finds
        // a match and writes nothing.
        suggestData.type = 1;
        suggestData.suggest = search;
        //不存在时才保存
        if(!tempList.contains(suggestData)){
            // New terms go to the front, so history is listed most recent first.
            tempList.add(0,suggestData);
            if(tempList.size() > 10){
                for(int i = 10;i < tempList.size();++i){
                    tempList.remove(i);
                }
            }
            aCache.put(SEARCH_HISTORY_CACHE_NAME,tempList);
        }
    }

    /*
    筛选*/
    public List<SearchSuggestData> getCacheHistorySuggest(String filter){
        List<SearchSuggestData> dataList = new ArrayList<>();
        ACache aCache = ACache.get();
        List<SearchSuggestData> tempList =  aCache.getAsList(SEARCH_HISTORY_CACHE_NAME,SearchSuggestData.class);
        // With a null or empty filter the cached list itself is returned. Otherwise a new list
        // holds the entries whose text contains the filter, case-sensitively: with history "Nike
        // Air" and "adidas", the filter "Air" gives "Nike Air", while "air" gives an empty list.
        if(!TextUtils.isEmpty(filter)){
            if(tempList != null){
                for(SearchSuggestData data:tempList){
                    if(data.suggest.contains(filter)){
                        dataList.add(data);
                    }
                }
            }
            tempList = dataList;
        }
        return tempList;
    }

    /**
     * Collects type 1 entries from the current suggestion list, in list order, stopping once 10
     * have been gathered.
     */
    private List<SearchSuggestData> getHistorySuggest(){
        List<SearchSuggestData> dataList = new ArrayList<>();
        if(mSearchSuggestDatas != null){
            for(SearchSuggestData data:mSearchSuggestDatas){
                if(data.type == 1){
                    dataList.add(data);
                    if(dataList.size() >= 10){
                        break;
                    }
                }
            }
        }
        return dataList;
    }

    private void loadData() {
        // The reply is handled by ProductCategoryReaderListener, which fills the brand adapter.
        String url = "/category";
        PostRequestHelper.postJsonInfo(0, url, new ProductCategoryReaderListener(), null,
                null, true, false, 86400,null);
    }

    /**
     * Builds one model per element of the "brands" array via
     * ChooseFilterProductFragment.parseBrand. On any exception it reports through CrashReport and
     * returns the brands parsed up to that point, possibly none.
     */
    private List<ProductCategoryModel> parseBrandsData(JSONObject jsonObject){
        List<ProductCategoryModel> mProductBrands = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("brands");
            for(int i = 0;i < jsonArray.length();++i){
                ProductCategoryModel productCategoryModel = ChooseFilterProductFragment.parseBrand(jsonArray.getJSONObject(i));
                mProductBrands.add(productCategoryModel);
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);
        }
        return mProductBrands;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open search panel and consumes the event; only when the panel is
        // hidden does the base fragment handle it.
        if(mSearchView.getVisibility() == View.VISIBLE){
            mSearchView.setVisibility(View.GONE);
            return true;
        } else{
            return super.onBackPressed();
        }
    }

    public static class SearchSuggestData implements Serializable{
        public int type;//1、历史记录，2、真正的联想
        public String suggest;

        @Override
        public boolean equals(Object obj) {
            SearchSuggestData data = (SearchSuggestData)obj;
            return data.type == this.type && data.suggest.equalsIgnoreCase(this.suggest);
        }
    }

    private class ProductCategoryReaderListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser response_obj = new BaseCommDataParser();
            // The response is used only when parse returns 0; otherwise it is ignored and the
            // brand list stays as it was.
            if(response_obj.parse(response) != 0){
                return;
            }
            try {
                JSONObject jsonObject = response.getJSONObject("data");
                List<ProductCategoryModel> productBrands = parseBrandsData(jsonObject);
                mFilterBrandAdapter.setListData(productBrands);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ChooseBrandSelectListener implements FilterBrandAdapter.BrandOnSelectListener {
        @Override
        public void onSelect(ProductCategoryModel brand) {
            // Marks the tapped brand by its id, then opens the product list using the brand's
            // link.
            mFilterBrandAdapter.setSelect(brand.id);
            CategoryFragment.gotoProductList(getActivity(),brand.link);
        }
    }

    /**
     * Renders the suggestion list passed to its constructor, reading it directly so that later
     * changes to that list show after notifyDataSetChanged.
     */
    public static class SearchSuggestAdapter extends BaseAdapter {
        private Context mContext;
        private List<SearchSuggestData> mDatas;
        private LayoutInflater mLayoutInflater;

        public SearchSuggestAdapter(Context context,List<SearchSuggestData> datas){
            mContext = context;
            mDatas = datas;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return mDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            SearchSuggestData data = mDatas.get(i);
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is offered, and its child
            // views are cached in a ViewHolder tag so findViewById runs once per row view.
            if(convertView == null){
                convertView =   mLayoutInflater.inflate(R.layout.search_suggest_list_item,null);
                holder = new ViewHolder();
                holder.mSearchText = (TextView) convertView.findViewById(R.id.text_search_key);
                holder.mSearchType = (ImageView) convertView.findViewById(R.id.img_search_suggest_type);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Type 1 rows get the history icon; every other type gets the search icon.
            if(data.type == 1){
                holder.mSearchType.setImageResource(R.drawable.lishi_32x32);
            }else{
                holder.mSearchType.setImageResource(R.drawable.lm_search);
            }
            holder.mSearchText.setText(data.suggest);
            return convertView;
        }

        class ViewHolder{
            ImageView mSearchType;
            TextView mSearchText;
        }
    }

    private class GetSearchSuggestListener implements Response.Listener<JSONObject> {
        /**
         * The text that was typed when this request was sent.
         */
        private String mKey;
        public GetSearchSuggestListener(String key) {
            mKey = key;
        }

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser response_obj = new BaseCommDataParser();
            if(response_obj.parse(response) != 0){
                // On failure the server message is shown and the list stays as onTextChanged left
                // it, already cleared.
                InformationBox.getInstance().Toast(getActivity(), response_obj.getMessage());
                return;
            }
            // Drops stale replies: if the user typed "ni" then "nik", the reply for "ni" arrives
            // with mKey "ni", which no longer matches the box, and is ignored.
            if(!mKey.equals(mSearchEdit.getText().toString())){
                return;
            }
            try {
                // Cleared again because history may have been added after the request was sent.
                // Matching history entries are listed first, then server suggestions as type 2.
                mSearchSuggestDatas.clear();
                List<SearchSuggestData> dataList = getCacheHistorySuggest(mKey);
                if(dataList != null){
                    mSearchSuggestDatas.addAll(dataList);
                }
                JSONObject jsonObject = response.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("suggests");
                for(int i = 0;i < jsonArray.length();++i){
                    SearchSuggestData searchSuggestData = new SearchSuggestData();
                    searchSuggestData.type = 2;
                    searchSuggestData.suggest = jsonArray.getString(i);
                    mSearchSuggestDatas.add(searchSuggestData);
                }
                // Notified once after every entry is added, so the list redraws a single time per
                // reply.
                mSearchSuggestAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.postCatchedException(e);
            }
        }
    }
}
