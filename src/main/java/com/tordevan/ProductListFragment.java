/*
 * Builds request parameters for a shared singleton data cache, triggers product list reloads, and
 * shows the returned JSON products in a pull-to-refresh grid that switches between a one-column
 * list and a two-column grid. Three sort tabs (sales, time, price) and a filter panel each rebuild
 * the parameter string, splice in category (cid) and property (pv) filters, clear the adapter,
 * then call forceReload followed by updateUIInfo on the cache. Results return through
 * ProductListReaderListener, which finds the live fragment through the cache's fragment reference
 * and calls updateList. That reference is set in onCreateView and cleared in onDetach. The show
 * type and exchange rate are static, so they outlast any single fragment instance.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ProductsSearchFilterView;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListFragment extends BaseFragment {
    /**
     * The show-type values are also passed straight to setNumColumns, so list mode means one
     * column and grid mode means two.
     */
    private static final int SHOWTYPE_LIST = 1;
    private static final int SHOWTYPE_GRID = 2;
    /**
     * Order matters: index 0 is the sales tab, which is the initial active tab and the one
     * re-activated after a search.
     */
    private static final int[] PROPERTY_IDS = new int[] { R.id.layout_property_countOfSell,
                                                          R.id.layout_property_timeOrder,
                                                          R.id.layout_property_priceOrder };
    /**
     * Static, so the chosen layout carries over when the fragment is recreated;
     * getItemViewTypeHelper and setContentShowType read it.
     */
    private static int mShowType = SHOWTYPE_LIST; // 默认为列表显示
    /**
     * Overwritten from the response's "rate" field in extractProductInfos and copied into each
     * item as its default rate.
     */
    private static float mExchangeRate = 1.0f;

    private View mPropertyFilter;
    private ImageView mImgFilterFlag;
    private ProductsSearchFilterView mProductsSearchFilterView;
    /**
     * Holds a copy, so later edits inside the filter view do not change it. appendFilterUrlParam
     * also reads it, so the filter is kept when a sort tab rebuilds the URL.
     */
    private ProductsSearchFilterView.SelectFilterModel mCurrentSelectFilterModel = null; // 当前选择的过滤model，防止重复请求
    /**
     * Set by the search button so that CountOfSellProperty reloads even though the sales tab is
     * already active; onActive resets it after one use.
     */
    protected boolean mReloadBySearch = false; // 防止因搜索引发的两次searchByProperty

    private TableProperty.PropertiesManager mPropertyManager = null;

    private GridView mGrid = null;
    private VarietyTypeAdapter mGridAdapter = null;
    /**
     * The three helpers are created lazily in getItemViewTypeHelperManager; the two grid helpers
     * share a layout and differ only by their boolean flag.
     */
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfListTypeProductItem = null;
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfGridTypeLeftProductItem = null;
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfGridTypeProductItem = null;

    ItemViewTypeHelperManager mTypeHelperManager = null;

    private PullToRefreshGridView mPullRefreshGridView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_product_list, container, false);
        setRootView(v);

        initUI();

        // The cache must hold this fragment before the reload, because ProductListReaderListener
        // looks the fragment up through the cache and drops the data (returning 1) when it finds
        // none.
        ProductListDataCache dataCache = ProductListDataCache.getInstance();
        dataCache.initWithFragment(this);

        // 执行初始查询操作，按照销量倒序排列
        String urlParam = dataCache.getDefaultUrlParam();
        // For example, default params "a=1" become "a=1&sort=sell&order=desc", which matches the
        // sales tab being active first.
        urlParam += "&sort=sell"; // 默认为销量降序排列
        urlParam += "&order=desc";
        dataCache.setUrlParam(urlParam);
        // Every reload in this class uses the same order: set the params, forceReload, then
        // updateUIInfo with the activity.
        dataCache.forceReload();
        dataCache.updateUIInfo(getActivity());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        // Cleared so that a response arriving after detach finds no fragment and is ignored
        // instead of touching dead views.
        ProductListDataCache.getInstance().setFragment(null);
        super.onDetach();
    }

    private void initUI() {
        FooterBar.hideFooterBar(getActivity()); // 隐藏footer bar

        // 3个排序属性
        initProperties();

        // 列表显示
        initGridView();

        // 列表、网格显示切换按钮
        View view = mRootView.findViewById(R.id.layout_showType);
        view.setOnClickListener(new SwitchShowTypeOnClickListener());
        // setContentShowType reads mGridAdapter and mGrid, so it must run after initGridView.
        setContentShowType();

        // 搜索按钮
        view = mRootView.findViewById(R.id.tv_search);
        view.setOnClickListener(new SearchBottonOnClickListener());
        String text = ProductListDataCache.getInstance().getSearchText();
        // Assumes getSearchText never returns null; a previous search word is restored into the
        // input box.
        if (text.length() > 0) {
            EditText edit = (EditText) mRootView.findViewById(R.id.et_searchWord);
            edit.setText(text);
        }

        // 过滤按钮
        mPropertyFilter = mRootView.findViewById(R.id.layout_property_filter);
        mPropertyFilter.setOnClickListener(new PropertyFilterOnClickListener());
        mImgFilterFlag = (ImageView) mRootView.findViewById(R.id.img_filter_flag);

        mProductsSearchFilterView = (ProductsSearchFilterView) mRootView
                .findViewById(R.id.layout_products_filter);

        ProductListDataCache dataCache = ProductListDataCache.getInstance();
        // cid导致界面过滤条件切换
        String cid = getCidByUrl(dataCache.getUrlParam());
        // When the params carry a cid, the filter view is built for that category and the filter
        // label is shown selected with the collapsed-selected icon.
        if (TextUtils.isEmpty(cid) == false) {
            // Integer.parseInt throws NumberFormatException if the cid value is not numeric.
            mProductsSearchFilterView.init(getActivity(), Integer.parseInt(cid));
            mPropertyFilter.findViewById(R.id.textView1).setSelected(true);
            mImgFilterFlag.setImageResource(R.drawable.shouqi_xz_3x);
        }
        // If both cid and keyword are present, init runs twice and the keyword call runs last.
        String keyword = getKeywordByUrl(dataCache.getUrlParam());
        if (TextUtils.isEmpty(keyword) == false) {
            mProductsSearchFilterView.init(getActivity(), keyword);
        }
        mProductsSearchFilterView.setOnSelectFilterComplete(new SelectFilterComplete());

    }

    /**
     * Returns the text after the first "cid=" up to the next '&' or the end. For example,
     * "k=a&cid=12&sort=sell" gives "12", and "k=a&cid=12" also gives "12". It returns null when
     * there is no "cid=".
     */
    public String getCidByUrl(String url) {
        int index = url.indexOf("cid=");
        if (index < 0) {
            return null;
        } else {
            String firstString = url.substring(index);
            if (firstString.indexOf("&") < 0) {
                return firstString.substring("cid=".length());
            } else {
                return firstString.substring("cid=".length(), firstString.indexOf("&"));
            }
        }
    }

    /**
     * Same scan as getCidByUrl, but for "keyword="; the value is returned exactly as it appears in
     * the string, with no decoding.
     */
    public String getKeywordByUrl(String url) {
        int index = url.indexOf("keyword=");
        if (index < 0) {
            return null;
        } else {
            String firstString = url.substring(index);
            if (firstString.indexOf("&") < 0) {
                return firstString.substring("keyword=".length());
            } else {
                return firstString.substring("keyword=".length(), firstString.indexOf("&"));
            }
        }
    }

    /**
     * 界面过滤请求，append后再请求
     */
    private void reloadFilterProductsData(ProductsSearchFilterView.SelectFilterModel selectFilterModel) {
        // 两种情况重新请求: 1. mCurrentSelectFilterModel == null,且选择过滤不为empty
        if ((mCurrentSelectFilterModel == null && !isEmptyOfSelectFilterComplete(selectFilterModel))
                || // 2. 不等于上一次选择过滤model
                (mCurrentSelectFilterModel != null && !mCurrentSelectFilterModel
                        .equals(selectFilterModel))) {
            // Reached only for the first non-empty selection or for a selection that differs from
            // the stored one by equals. A first empty selection, or a repeat of the last one,
            // causes no request.
            removeAllData();

            // Stored before the URL is built, because appendFilterUrlParam reads
            // mCurrentSelectFilterModel rather than its argument.
            mCurrentSelectFilterModel = selectFilterModel.copy();
            ProductListDataCache dataCache = ProductListDataCache.getInstance();
            // Starts from the cache's original params instead of the current ones, then lets
            // appendFilterUrlParam splice in the cid and pv segments.
            String urlParam = dataCache.getOrginalUrlParam();
            dataCache.setUrlParam(appendFilterUrlParam(urlParam), 1);

            dataCache.forceReload();
            dataCache.updateUIInfo(getActivity());
        }
    }

    /**
     * A null model, or one whose four sub-models are all null, counts as no filter.
     */
    private boolean isEmptyOfSelectFilterComplete(ProductsSearchFilterView.SelectFilterModel selectFilterModel) {
        if (selectFilterModel == null) {
            return true;
        }
        if (selectFilterModel.efficiencyModel == null
                && selectFilterModel.brandModel == null
                && selectFilterModel.categoryModel == null
                && selectFilterModel.childCategoryModel == null) {
            return true;
        }
        return false;
    }

    /**
     * Installs a fresh empty list so old results vanish at once while the new request is pending.
     */
    protected void removeAllData() {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        mGridAdapter.setListData(data);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Expanding shows the panel and picks the expanded icon from the label's existing selected
     * state. Collapsing hides the panel and sets both the label and the icon from whether the
     * filter view's current selection is empty.
     */
    private void changeImageFilterFlagStatus(boolean isExpand) {
        if (isExpand == true) {
            mProductsSearchFilterView.setVisibility(View.VISIBLE);
            View v = mPropertyFilter.findViewById(R.id.textView1);
            if (v.isSelected() == true) {
                v.setSelected(true);
                mImgFilterFlag.setImageResource(R.drawable.zhangkai_xz_3x);
            } else {
                mImgFilterFlag.setImageResource(R.drawable.zhangkai_3x);
                v.setSelected(false);
            }
        } else {
            mProductsSearchFilterView.setVisibility(View.GONE);
            View v = mPropertyFilter.findViewById(R.id.textView1);
            ProductsSearchFilterView.SelectFilterModel selectFilterModel = mProductsSearchFilterView.getSelectFilterModel();
            if (isEmptyOfSelectFilterComplete(selectFilterModel)) {
                v.setSelected(false);
                mImgFilterFlag.setImageResource(R.drawable.shouqi_3x);
            } else {
                v.setSelected(true);
                mImgFilterFlag.setImageResource(R.drawable.shouqi_xz_3x);
            }
        }
    }

    /**
     * Returns the input unchanged when urlParam or the stored filter is null. A child category
     * takes priority over its parent category for the cid. The getCid result is spliced in as a
     * whole segment: it is appended after '&' when "cid=" is absent; otherwise the text from
     * "cid=" to the next '&' is replaced. For example, "a=1&cid=5&sort=sell" has "cid=5" swapped
     * for the new segment.
     */
    private String appendFilterUrlParam(String urlParam) {
        if (urlParam != null && mCurrentSelectFilterModel != null) {
            String link = "";
            if (mCurrentSelectFilterModel.childCategoryModel != null) {
                link = ProductsSearchFilterView.getCid(mCurrentSelectFilterModel.childCategoryModel.link);
            } else if (mCurrentSelectFilterModel.categoryModel != null) {
                link = ProductsSearchFilterView.getCid(mCurrentSelectFilterModel.categoryModel.link);
            }
            if (TextUtils.isEmpty(link) == false) {
                int orgLinkIndex = urlParam.indexOf("cid=");
                if (orgLinkIndex < 0) {
                    urlParam += "&" + link;
                } else { // 已存在
                    String orgLink = urlParam.substring(orgLinkIndex);
                    if (orgLink.indexOf("&") < 0) {
                        // String.replace swaps every occurrence of the old segment text, not only
                        // the one found by indexOf.
                        urlParam = urlParam.replace(orgLink, link);
                    } else {
                        String oldCid = orgLink.substring(0, orgLink.indexOf("&"));
                        urlParam = urlParam.replace(oldCid, link);
                    }
                }
            } else { // 删除掉过滤条件的cid
                // With no category chosen, any existing "cid=..." segment is stripped, so the
                // result keeps only the non-category filters.
                int orgLinkIndex = urlParam.indexOf("cid=");
                if (orgLinkIndex >= 0) {
                    String orgLink = urlParam.substring(orgLinkIndex);
                    if (orgLink.indexOf("&") < 0) {
                        urlParam = urlParam.replace(orgLink, "");
                    } else {
                        String oldCid = orgLink.substring(0, orgLink.indexOf("&"));
                        urlParam = urlParam.replace(oldCid, "");
                    }
                }
            }

            // Brand and efficiency values are joined with a comma even if one is empty. For
            // example, brand "b" with no efficiency gives "pv=b,".
            String searchBrandPv = "";
            String searchEfficiencyPv = "";
            if (mCurrentSelectFilterModel.brandModel != null) {
                searchBrandPv = mCurrentSelectFilterModel.brandModel.pv;
            }
            if (mCurrentSelectFilterModel.efficiencyModel != null) {
                searchEfficiencyPv = mCurrentSelectFilterModel.efficiencyModel.pv;
            }
            // Checking the concatenation tests whether either value is non-empty; when both are
            // empty, the else branch strips any existing pv segment.
            if (TextUtils.isEmpty(searchBrandPv + searchEfficiencyPv) == false) {
                int orgPVIndex = urlParam.indexOf("pv=");
                String newPvValue = "pv=" + searchBrandPv + "," + searchEfficiencyPv;
                if (orgPVIndex < 0) {
                    urlParam += "&" + newPvValue;
                } else {
                    String orgPV = urlParam.substring(orgPVIndex);
                    if (orgPV.indexOf("&") < 0) {
                        urlParam = urlParam.replace(orgPV, newPvValue);
                    } else {
                        String pvValue = orgPV.substring(0, orgPV.indexOf("&"));
                        urlParam = urlParam.replace(pvValue, newPvValue);
                    }

                }
            } else {
                int orgPVIndex = urlParam.indexOf("pv=");
                if (orgPVIndex > 0) {
                    String orgPV = urlParam.substring(orgPVIndex);
                    if (orgPV.indexOf("&") < 0) {
                        urlParam = urlParam.replace(orgPV, "");
                    } else {
                        String pvValue = orgPV.substring(0, orgPV.indexOf("&"));
                        urlParam = urlParam.replace(pvValue, "");
                    }
                }
            }
        }
        return urlParam;
    }

    // 初始化3个排列属性
    private void initProperties() {
        // A single click listener serves all three tabs and routes taps through the shared
        // manager.
        mPropertyManager = new TableProperty.PropertiesManager();
        TableProperty.SwitchPropertysOnClickListener listener = new TableProperty.SwitchPropertysOnClickListener(
                mPropertyManager);

        // 销量排列
        View view = mRootView.findViewById(PROPERTY_IDS[0]);
        view.setOnClickListener(listener);
        TableProperty property = new CountOfSellProperty(view, PROPERTY_IDS[0]);
        mPropertyManager.add(property);

        // 时间排列
        view = mRootView.findViewById(PROPERTY_IDS[1]);
        view.setOnClickListener(listener);
        property = new TimeOrderProperty(view, PROPERTY_IDS[1]);
        mPropertyManager.add(property);

        // 价格排列
        view = mRootView.findViewById(PROPERTY_IDS[2]);
        view.setOnClickListener(listener);
        property = new PriceOrderProperty(view, PROPERTY_IDS[2]);
        mPropertyManager.add(property);

        // Marks the sales tab as the initial active one, which matches the sell/desc params set in
        // onCreateView.
        mPropertyManager.setActiveItem(mPropertyManager.getProperty(0));
    }

    private class DefaultProperty extends TableProperty {
        protected JSONArray mLevel2Data = null;
        protected JSONArray mLevel1Data = null;

        public DefaultProperty(View rootView, int layoutId) {
            super(rootView, layoutId);
        }

        /**
         * Compares the layout id of the manager's active property with this one. The onActive
         * overrides use it to tell a tap on the current tab apart from a switch to a new tab.
         */
        protected boolean amIActive() {
            int activeIndex = mPropertyManager.getActiveIndex();
            TableProperty property = mPropertyManager.getProperty(activeIndex);
            return property.getLayoutId() == getLayoutId();
        }
    }

    // 销售数量
    private class CountOfSellProperty extends DefaultProperty {
        public CountOfSellProperty(View rootView, int layoutId) {
            super(rootView, layoutId);
        }

        @Override
        public void onActive(boolean isActive, int index) {
            if (isActive == true) {
                // Reloads when switching to sales, or after a search, where sales is already
                // active; clearing the flag here keeps a search to one reload.
                if (!amIActive() || mReloadBySearch) {
                    mReloadBySearch = false;
                    // Collapses the filter panel and refreshes its icon before the list is cleared
                    // and refetched.
                    changeImageFilterFlagStatus(false);
                    removeAllData();
                    ProductListDataCache dataCache = ProductListDataCache.getInstance();
                    String urlParam = dataCache.getDefaultUrlParam();
                    urlParam += "&sort=sell"; // 默认为销量降序排列
                    urlParam += "&order=desc";
                    // Sort tabs start from the default params and then reapply the stored filter,
                    // so changing the sort keeps the chosen category and properties.
                    dataCache.setUrlParam(appendFilterUrlParam(urlParam));
                    dataCache.forceReload();
                    dataCache.updateUIInfo(getActivity());
                }
            }
        }
    }

    // 新品时间/上架时间
    private class TimeOrderProperty extends DefaultProperty {
        public TimeOrderProperty(View rootView, int layoutId) {
            super(rootView, layoutId);
        }

        @Override
        public void onActive(boolean isActive, int index) {
            // Unlike the price tab, tapping the time tab again while it is active does nothing.
            if (isActive == true && (!amIActive())) {
                changeImageFilterFlagStatus(false);
                removeAllData();
                ProductListDataCache dataCache = ProductListDataCache.getInstance();
                String urlParam = dataCache.getDefaultUrlParam();
                urlParam += "&sort=time"; // 按时间降序排列
                urlParam += "&order=desc";
                dataCache.setUrlParam(appendFilterUrlParam(urlParam));
                dataCache.forceReload();
                dataCache.updateUIInfo(getActivity());
            }
        }
    }

    // 价格
    private class PriceOrderProperty extends DefaultProperty {
        private boolean mIsAscend = true; // 是否升序
        private CheckBox mPriceOrder = null;

        public PriceOrderProperty(View rootView, int layoutId) {
            super(rootView, layoutId);

            mPriceOrder = (CheckBox) rootView.findViewById(R.id.cb_priceOrder);
        }

        @Override
        public void onActive(boolean isActive, int index) {
            if (isActive == true) {
                // Tapping again toggles the direction, and switching from another tab resets it to
                // ascending. So taps give asc, then desc, then asc, and each tap reloads.
                if (amIActive()) {
                    mIsAscend = mIsAscend ? false : true;
                } else {
                    mIsAscend = true;
                }
                changeImageFilterFlagStatus(false);
                String s = mIsAscend ? "&order=asc" : "&order=desc";
                // The checkbox is checked when the order is ascending.
                mPriceOrder.setChecked(mIsAscend);
                removeAllData();
                ProductListDataCache dataCache = ProductListDataCache.getInstance();
                String urlParam = dataCache.getDefaultUrlParam();
                urlParam += "&sort=price"; // 按价格排列
                urlParam += s;
                dataCache.setUrlParam(appendFilterUrlParam(urlParam));
                dataCache.forceReload();
                dataCache.updateUIInfo(getActivity());
            }
        }
    }

    private class PropertyFilterOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The button toggles the panel: if it is open, it is closed and its selection is
            // applied; otherwise it is opened.
            if (mProductsSearchFilterView.getVisibility() == View.VISIBLE) {
                changeImageFilterFlagStatus(false);
                ProductsSearchFilterView.SelectFilterModel selectFilterModel = mProductsSearchFilterView
                        .getSelectFilterModel();
                reloadFilterProductsData(selectFilterModel);
            } else {
                changeImageFilterFlagStatus(true);
            }
        }
    }

    /**
     * Called by the filter view when a selection is confirmed; it collapses the panel and applies
     * the selection the same way the filter button does.
     */
    private class SelectFilterComplete implements ProductsSearchFilterView.OnSelectFilterComplete {

        @Override
        public void onComplete(ProductsSearchFilterView.SelectFilterModel selectFilterModel) {
            changeImageFilterFlagStatus(false);
            reloadFilterProductsData(selectFilterModel);
        }

    }

    /**
     * In list mode every row uses one helper. In grid mode even positions (0, 2, 4…) use the
     * left-column helper and odd positions use the right one, matching the two columns.
     */
    private ItemViewTypeHelperManager.ItemViewTypeHelper getItemViewTypeHelper(int position) {
        return (SHOWTYPE_LIST == mShowType) ? mViewTypeOfListTypeProductItem
                : ((position % 2 == 0) ? mViewTypeOfGridTypeLeftProductItem
                        : mViewTypeOfGridTypeProductItem);
    }

    /**
     * Reassigns the helper of every item, because the helper depends on both the mode and the
     * position. The cast requires the adapter data to hold only ProductInfoItemData.
     */
    private void setContentShowType() {
        List<ItemViewTypeHelperManager.ItemViewData> data = mGridAdapter.getListData();
        for (int i = 0; i < data.size(); i++) {
            ProductItemBaseViewTypeHelper.ProductInfoItemData item = (ProductItemBaseViewTypeHelper.ProductInfoItemData) data.get(i);
            item.mItemViewTypeHelper = getItemViewTypeHelper(i);
        }
        mGrid.setNumColumns(mShowType);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * 返回typehelperManager
     *
     * @return typehelperManager
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        // Helpers are null until this first runs; initGridView calls it before initUI reaches
        // setContentShowType.
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();
            mViewTypeOfListTypeProductItem = new ProductListItemViewTypeHelper(getActivity(), R.layout.variety_home_product_item, false);
            mTypeHelperManager.addType(mViewTypeOfListTypeProductItem);

            mViewTypeOfGridTypeLeftProductItem = new ProductListItemViewTypeHelper.ProductListItemVerticalViewTypeHelper(getActivity(), R.layout.variety_home_product_item_vertical, true);
            mTypeHelperManager.addType(mViewTypeOfGridTypeLeftProductItem);
            mViewTypeOfGridTypeProductItem = new ProductListItemViewTypeHelper.ProductListItemVerticalViewTypeHelper(getActivity(), R.layout.variety_home_product_item_vertical, false);
            mTypeHelperManager.addType(mViewTypeOfGridTypeProductItem);
        }
        return mTypeHelperManager;
    }
    
    /**
     * Advances the cache to the next page; when the response arrives, updateList sees a page index
     * above 1 and appends instead of replacing.
     */
    private void loadNextPage() { 
        ProductListDataCache.getInstance().setNextPageUrlParams();
        ProductListDataCache.getInstance().forceReload();
        ProductListDataCache.getInstance().updateUIInfo(getActivity());
    }

    private void initGridView() {
        // 注册下拉更新监听
        mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.pull_refresh_grid);
        mGrid = mPullRefreshGridView.getRefreshableView();
        
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Debuger.printfLog("================ pull to refresh ================");
                // The pull gesture loads the following page rather than refreshing the first one.
                loadNextPage(); // 刷新下一页
            }
        });

        mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(),
                getGridData());

        mGrid.setAdapter(mGridAdapter);
        // ColorDrawable(0) is fully transparent, so tapped cells get no highlight.
        mGrid.setSelector(new ColorDrawable(0)); // 禁用默认的选择效果
        mGrid.setOnItemClickListener(new ProductItemClickListener());
    }

    public class ProductItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Debuger.printfLog("ProductItemClickListener::onItemClick");
            // The position is used directly as an index into the adapter data, and the item is
            // cast to read its product id.
            ProductItemBaseViewTypeHelper.ProductInfoItemData item = (ProductItemBaseViewTypeHelper.ProductInfoItemData) mGridAdapter.getItem(position);
            gotoProductDetailFragment(getActivity(), item.mProductId);
        }
    }

    /**
     * Sets the detail cache's param and forces its reload before pushing the detail fragment into
     * a new activity.
     */
    public static void gotoProductDetailFragment(Context context, int productId) {
        // 直接访问商品详情界面
        String s = "product/" + String.format(Locale.US, "%d", productId);
        ProductDetailDataCache.getInstance().setUrlParam(productId);
        ProductDetailDataCache.getInstance().forceReload();
        FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, new ProductDetailFragment());
    }

    /**
     * Reads the product from the clicked view's tag and ignores views without one. Live-show items
     * open the live detail screen with the image URL and a single-space argument.
     */
    public static class GoProductDetailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ProductItemBaseViewTypeHelper.ProductInfoItemData productInfo = (ProductItemBaseViewTypeHelper.ProductInfoItemData) v
                    .getTag();
            if (null != productInfo) {
                if (productInfo.mIsLiveShow) {
                    ProductDetailRelateLiveShowBlockViewTypeHelper
                            .goLiveProductDetailFragment(v.getContext(), productInfo.mProductId,
                                    productInfo.mImageUrl, " ");
                } else {
                    gotoProductDetailFragment(v.getContext(), productInfo.mProductId);
                }
            }
        }
    }

    private List<ItemViewTypeHelperManager.ItemViewData> getGridData() {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        return data;
    }

    
    /**
     * Required fields (id, name, first picture URL, marketPrice, price, sell) throw when missing
     * or malformed, and the whole item then becomes null, which extractProductInfos skips. Prices
     * arrive as strings and are truncated to int, so "12.9" becomes 12.
     */
    public static ProductItemBaseViewTypeHelper.ProductInfoItemData fillProductItemData(JSONObject item) {
        ProductItemBaseViewTypeHelper.ProductInfoItemData productItem = null;
        try {
            productItem = new ProductItemBaseViewTypeHelper.ProductInfoItemData();
            Integer id = Integer.valueOf(item.getString("id"));
            if (id != null) {
                productItem.mProductId = id;
            }
            productItem.mBrief = item.getString("name");
            productItem.mImageUrl = item.getJSONArray("pictureUrlList").getString(0);
            productItem.mOriginPrice = (int) Float.valueOf(item.getString("marketPrice")).floatValue();
            productItem.mOriginPrice = productItem.mOriginPrice;
            productItem.mPrice = (int) Float.valueOf(item.getString("price")).floatValue();
            productItem.mPrice = productItem.mPrice;
            // Default rate from the last list response; it is replaced below when sellCurrency
            // carries its own exchangeRate.
            productItem.mExchangeRate = mExchangeRate;
            // 价格，包括美的，vmei, 和指定商店
            if (!item.isNull("vmeiPrice")) {
                productItem.mHKPrice = item.getInt("vmeiPrice");
            }
            // Each currency block fails on its own without dropping the item. If updatePriceInfo
            // succeeds but exchangeRate is missing, mVMeiPrice is set and the default rate stays.
            try {
                productItem.mVMeiPrice = VarietyHomeFragment.updatePriceInfo(item.getJSONObject("sellCurrency"), true); 
                productItem.mExchangeRate = (float) item.getJSONObject("sellCurrency").getDouble("exchangeRate"); 
            } catch (Exception e) { } 
            try {
                productItem.mDesignatedShopPrice = VarietyHomeFragment.updatePriceInfo(  item.getJSONObject("compareCurrency"), false);
            }catch(Exception e) { } 
            // The discount is on a ten-point scale: price 80 and market price 100 give 80 / 100 *
            // 10 = 8.0.
            productItem.mDiscount = Float.valueOf(productItem.mPrice) / Float.valueOf(productItem.mOriginPrice) * 10;
            productItem.mSellCount = item.getInt("sell"); 
            // vmeiPrice and storageNumber are optional and are checked with isNull first, so their
            // fields keep their defaults when absent.
            if (!item.isNull("storageNumber")) {
                productItem.mStockCount = item.getInt("storageNumber");
            } 
        } catch (Exception e) {
            e.printStackTrace();
            productItem = null;
        }

        return productItem;
    }

    /**
     * Sets the image domain shared by every ProductInfoItemData, reads an optional "rate", and
     * converts each product, dropping those that fail to parse.
     */
    public static List<ItemViewTypeHelperManager.ItemViewData> extractProductInfos(JSONObject jsonData, ItemViewTypeHelperPicker viewTypeHelperPicker) {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

        // A missing "domain.product.img" or "products" yields an empty list; a failure partway
        // through the loop keeps the items parsed so far.
        try {
            // 首先获取产品列表图片域名
            ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain = jsonData.getString("domain.product.img");
            JSONArray array = jsonData.getJSONArray("products");
            try {
                mExchangeRate = Float.valueOf(jsonData.getString("rate"));
            } catch (Exception e) {};
            
            Debuger.printfLog("=========== product list ===========");
            // 对于符合条件的item进行解析
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ProductItemBaseViewTypeHelper.ProductInfoItemData productItem = fillProductItemData(item);
                if (productItem != null) {
                    // The helper is picked by array index i here, but updateList then calls
                    // setContentShowType, which reassigns helpers by list position.
                    productItem.mItemViewTypeHelper = viewTypeHelperPicker.getViewTypeHelper(i);
                    data.add(productItem);
                    Debuger.printfLog(String.format("%s", productItem.mBrief));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Page 1 replaces the adapter's list. Later pages are appended to the existing list object in
     * place, and the pull-refresh indicator is ended.
     */
    private int updateList(JSONObject jsonData) {
        List<ItemViewTypeHelperManager.ItemViewData> data = extractProductInfos(jsonData, new ItemViewTypeHelperPickerOfProductList()); 
        if (ProductListDataCache.getInstance().getGetPageIndex() > 1) {
            List<ItemViewTypeHelperManager.ItemViewData> prevData = mGridAdapter.getListData(); 
            prevData.addAll(data);
            data = prevData; 
            mPullRefreshGridView.onRefreshComplete();
         }

        mGridAdapter.setListData(data);
        setContentShowType();
        return 0;
    }
    
    /**
     * Sleeps one second on a background thread, then ends the refresh indicator on the UI thread
     * in onPostExecute.
     */
    public static class GetDataTask extends AsyncTask<Void, Void, Integer> {
        private PullToRefreshGridView mPullRefreshGridView = null;
        public GetDataTask(PullToRefreshGridView gridView) {
            mPullRefreshGridView = gridView;
        } 

        @Override
        protected Integer doInBackground(Void... params) {
            // Simulates a background job.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) { 
            mPullRefreshGridView.onRefreshComplete(); 
            super.onPostExecute(result);
        }
    }


    /**
     * updateUIInfo returns 2 for an unsuccessful response after ending the refresh indicator, 0
     * after updating the list, and 1 when no fragment is attached. Exceptions from getJsonData or
     * updateList are printed, and 0 is still returned.
     */
    public static class ProductListReaderListener extends InfoReaderListener {
        public ProductListReaderListener(PageInfoReader reader, DataParser parser) {
            super(reader, parser);
        }

        @Override
        public int updateUIInfo(DataParser parser) {

            ProductListFragment fragment = (ProductListFragment) ProductListDataCache
                    .getInstance().getFragment();
            if (fragment != null) {
                // The parser is expected to be in the parsed state before the UI is updated.
                Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
                Debuger.printfLog("ProductListReaderListener::updateUIInfo");
                Debuger.printfLog(mReader.getRequestUrl());
                BaseCommDataParser commonParser = (BaseCommDataParser) parser;
                if (!commonParser.isSuccessed()) {
                    fragment.mPullRefreshGridView.onRefreshComplete();
                    return 2;
                } else {
                    JSONObject jsonObject;
                    try {
                        jsonObject = commonParser.getJsonData();
                        fragment.updateList(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            }
            // 对应的界面已不存在
            return 1;
        }
    }

    /**
     * Lets the static extractProductInfos take a position-based helper choice from its caller.
     */
    public static abstract class ItemViewTypeHelperPicker {
        public abstract ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper(int position);
    }
    
    /**
     * An inner class, so it can reach the fragment's getItemViewTypeHelper and the current show
     * type.
     */
    public class ItemViewTypeHelperPickerOfProductList extends ItemViewTypeHelperPicker {
        @Override
        public ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper(int position) {
            return getItemViewTypeHelper(position);
        }
    }

    /**
     * When the filter panel is open, back closes it and applies the selection like the filter
     * button, and the event is consumed. Otherwise it falls through to the base handling.
     */
    @Override
    public boolean onBackPressed() {
        if (mProductsSearchFilterView.getVisibility() == View.VISIBLE) {
            changeImageFilterFlagStatus(false);
            ProductsSearchFilterView.SelectFilterModel selectFilterModel = mProductsSearchFilterView.getSelectFilterModel();
            reloadFilterProductsData(selectFilterModel);
        } else {
            return super.onBackPressed();
        }
        return true;
    }

    /**
     * 切换商品显示列表/宫格
     */
    public class SwitchShowTypeOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            // Flips between the two modes. Because mShowType is static, the choice holds for later
            // instances too.
            mShowType = (SHOWTYPE_GRID == mShowType) ? SHOWTYPE_LIST : SHOWTYPE_GRID;// 切换类型
            // 重新激活当前的排列属性
            int activeIndex = mPropertyManager.getActiveIndex();
            TableProperty property = mPropertyManager.getProperty(activeIndex);
            // The price tab is skipped because its onActive flips the sort direction when it is
            // already active.
            if (!(property instanceof PriceOrderProperty)) {
                property.setActive(true, activeIndex);
            }
            // Hides the panel directly, without updating the filter icon the way
            // changeImageFilterFlagStatus does.
            mProductsSearchFilterView.setVisibility(View.GONE);
            setContentShowType();
        }
    }

    public class SearchBottonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Debuger.printfLog(">>> SearchBottonOnClickListener >>>");
            EditText edit = (EditText) mRootView.findViewById(R.id.et_searchWord);
            String text = edit.getText().toString();
            // An empty word is ignored, leaving the keyboard and the list unchanged.
            if (text.length() == 0) {
                return;
            }
            Debuger.printfLog(text);
            GlobalInfo.getInstance().hideSoftInput(getActivity()); // 隐藏输入法

            ProductListDataCache.getInstance().setSearchText(text);
            mProductsSearchFilterView.init(getActivity(), text);
            // The flag lets the sales tab's onActive reload even though that tab may already be
            // active. Activating index 0 then reruns the sales-sorted query with the stored filter
            // reapplied.
            mReloadBySearch = true;

            // 重新进行排列处理
            mPropertyManager.setActiveItem(mPropertyManager.getProperty(0));
        }
    }
}
