/*
 * Runs a product picker with three tabs: products tied to a user, favourites, and a filtered
 * server search. Each tab has its own pull-to-load list, page counter and hasNext flag. One
 * category request fills three dropdown filter panels. Picking an entry sets mLink,
 * searchEfficacyKeyword or brandKeyword, resets the search page to 1 and starts a new search.
 * Network callbacks reach the live fragment through the ChooseFilterProductDataCache singleton and
 * pass JSON to the update methods, which replace or append rows depending on the shared
 * isLoadRequest flag. Tapped products go into currentSelectProducts, matched by product id across
 * all lists, and setResult hands them to the registered callback before finishing the activity.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.StringMatcher;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.IndexableListView;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * In select mode (the isSelect argument, true by default) a tap toggles a product up to
 * maxSelectCount. Otherwise a tap opens the product detail and the search tab and completion bar
 * are hidden.
 */
public class ChooseFilterProductFragment extends BaseFragment {
    private PullToRefreshListView favoriteListView;
    private PullToRefreshListView searchListView;
    private PullToRefreshListView myProductListView;
    private TextView myFavoriteTextView;
    private TextView findProductView;
    private TextView myProductTextView;
    private View searchView;
    private TextView commitSearch;
    private EditText searchInput;
    private ImageView searchImageView;

    private TextView completeBtn;

    private View maskFrameView;
    private View tips;
    private View chooseProduct;
    private View brandView;
    private View typeView;
    private View priceView;
    private View showTypeView;
    private View showPriceView;
    private View showBrandVIew;
    private View brandSelectAll;
    private ImageView imgBrandSelectAll;

    private TextView typeTextView;
    private TextView priceTextView;
    private TextView brandTextView;

    private ListView typeLeftListVIew;
    private ListView typeRightListView;
    private GridView efficacyListView;
    private IndexableListView brandListView;
    /**
     * Comes from the isSelect argument. False hides the search tab, the search icon and the
     * completion bar, and turns a row tap into opening the product detail.
     */
    private boolean isSelectType = true;

    private List<ProductCategoryModel> mProductCategories;
    private List<ProductCategoryModel> mProductEfficacy;
    private List<ProductCategoryModel> mProductBrands;

    private ProductCategoryModel currentSelectCategory;
    /**
     * -1 means no user was passed in. Categories are requested only in that case, and the
     * favourites URL adds a userId parameter only when it is not -1.
     */
    private int userId = -1;
    /**
     * Link of the chosen subcategory. When set, it replaces "/products" as the search base and is
     * joined with "&page=", so it is expected to already carry its own query string. Picking the
     * "all" entry on the left sets it back to null.
     */
    private String mLink = null;

    /**
     * Name of the chosen brand, used as search text. Select-all sets it to null, which
     * TextUtils.isEmpty treats the same as the empty start value.
     */
    private String brandKeyword = "";
    private String searchKeyword = null;
    private String searchEfficacyKeyword = null;
    /**
     * Next page to request for each list. Each starts at 1 and grows by one only when a response
     * brings at least one row; a new query sets it back to 1.
     */
    private int currentSearchPage = 1;
    private int currentFavorPage = 1;
    private int currentMyProductsPage = 1;
    /**
     * Set from the server's hasNext. Once false, pulling is switched off for that list; only the
     * search list turns it back on, when a new query starts.
     */
    private boolean favoriteHasNext = true;
    private boolean myProductHasNext = true;
    private boolean searchHasNext = true;

    /**
     * Upper bound on currentSelectProducts in select mode. It is 0 when the bundle lacks
     * max_count, and then every attempt to add a product shows the limit dialog.
     */
    private int maxSelectCount;
    /**
     * Chosen products kept across all three tabs and matched by mProductId, so the same product
     * shown in two lists counts once.
     */
    private List<ProductItemBaseViewTypeHelper.ProductInfoItemData> currentSelectProducts = new ArrayList<>();
    /**
     * Shared by all three lists. It is true while a pull-to-load is in flight, so the reply's rows
     * are appended. New queries set it to false so rows replace the list. Each update method and
     * the error listener reset it when they finish.
     */
    private boolean isLoadRequest = false;

    private ReleasePostFragment.ChooseReleasePostDataCallback productsCallback;

    private VarietyTypeAdapter mFavoriteAdapter = null;
    private VarietyTypeAdapter mSearchAdapter = null;
    private VarietyTypeAdapter mMyProductsAdapter = null;
    /**
     * The single row type used by all three product lists. It is created by
     * getItemViewTypeHelperManager and read when favourites are extracted and by
     * ItemViewTypeHelperPickerOfPickProduct.
     */
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfListTypeProductItem = null;
    ItemViewTypeHelperManager mTypeHelperManager = null;

    private TypeLeftAdapter typeLeftAdapter = null;
    private TypeRightAdapter typeRightAdapter = null;

    private FilterEfficacyAdapter filterEfficacyAdapter = null;
    private FilterBrandAdapter filterBrandAdapter = null;

    /**
     * Reads the arguments once. Without a bundle the field defaults stay as they are: limit 0,
     * select mode on, userId -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            maxSelectCount = bundle.getInt("max_count");
            isSelectType = bundle.getBoolean("isSelect", true);
            userId = bundle.getInt("userId", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI has to run before any request is sent, because the response handlers write into
        // the adapters and views it creates. The loading dialog shown here is dismissed by the
        // response listeners.
        View v = inflater.inflate(R.layout.fragment_choose_product, container, false);
        setRootView(v);
        initUI();
        InformationBox.getInstance().showLoadingDialog(getActivity());
        // Filter data (categories, brands, efficacy) is fetched only when no user id was given, so
        // in the user's own view the filter panels stay empty.
        if (userId == -1) {
            requestCategoryData();
        }
        // Registers this fragment in the singleton cache. Every response listener in this class
        // later calls getFragment on the same instance to reach it, and drops the reply when that
        // returns null.
        ChooseFilterProductDataCache dateCache = ChooseFilterProductDataCache.getInstance();
        dateCache.forceReload();
        dateCache.setUserId(userId);
        dateCache.initWithFragment(this);
        dateCache.updateUIInfo(getActivity());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The root view must be focusable in touch mode and hold focus, or OnKeyDownListener never
     * receives the back key. Doing this on every resume restores focus after the view lost it.
     */
    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new OnKeyDownListener());
    }

    @Override
    public void onDetach() {
        CategoryDataCache.getInstance().setFragment(null);
        super.onDetach();
    }

    /**
     * Looks up every view first, then wires the lists and adapters, then the click handlers, and
     * finally closes all filter dropdowns.
     */
    private void initUI() {
        FooterBar.hideFooterBar(getActivity());
        favoriteListView = (PullToRefreshListView) mRootView.findViewById(R.id.pinnedListView);
        searchListView = (PullToRefreshListView) mRootView.findViewById(R.id.post_addlist);
        myProductListView = (PullToRefreshListView) mRootView.findViewById(R.id.my_product_pinnedListView);

        typeLeftListVIew = (ListView) mRootView.findViewById(R.id.type_list_left);
        typeRightListView = (ListView) mRootView.findViewById(R.id.type_list_right);
        efficacyListView = (GridView) mRootView.findViewById(R.id.efficacy_list);

        brandListView = (IndexableListView) mRootView.findViewById(R.id.brand_list);

        myFavoriteTextView = (TextView) mRootView.findViewById(R.id.title_center_text);
        findProductView = (TextView) mRootView.findViewById(R.id.title_right_text);
        myProductTextView = (TextView) mRootView.findViewById(R.id.title_left_text);
        typeTextView = (TextView) mRootView.findViewById(R.id.tab_type);
        priceTextView = (TextView) mRootView.findViewById(R.id.tab_price);
        brandTextView = (TextView) mRootView.findViewById(R.id.tab_brand);

        brandSelectAll = mRootView.findViewById(R.id.layout_brand_select_all);
        imgBrandSelectAll = (ImageView) mRootView.findViewById(R.id.img_brand_select_all);

        commitSearch = (TextView) mRootView.findViewById(R.id.search_button);

        completeBtn = (TextView) mRootView.findViewById(R.id.choose_product_button);

        searchImageView = (ImageView) mRootView.findViewById(R.id.title_right_image);
        searchInput = (EditText) mRootView.findViewById(R.id.search_text);
        tips = mRootView.findViewById(R.id.layout_empty_content);
        searchView = mRootView.findViewById(R.id.search_layout);
        chooseProduct = mRootView.findViewById(R.id.choose_layout);
        maskFrameView = mRootView.findViewById(R.id.mask_frame);
        typeView = mRootView.findViewById(R.id.tab_type_layout);
        priceView = mRootView.findViewById(R.id.tab_efficacy_layout);
        brandView = mRootView.findViewById(R.id.tab_brand_layout);
        showTypeView = mRootView.findViewById(R.id.product_list_type);
        showPriceView = mRootView.findViewById(R.id.product_list_price);
        showBrandVIew = mRootView.findViewById(R.id.product_list_brand);

        initListView();
        initView();
        // A freshly made View is never one of the three tabs and is not selected. Passing it makes
        // changeViewSelectStatus uncheck every tab and hide every dropdown; the same idiom closes
        // the panels throughout the class.
        changeViewSelectStatus(new View(getActivity()));
    }

    private void initView() {
        // The my-products tab starts selected. One ViewClickListener class serves every clickable
        // view and dispatches on the view id.
        myProductTextView.setSelected(true);
        myFavoriteTextView.setSelected(false);
        findProductView.setSelected(false);
        myProductTextView.setOnClickListener(new ViewClickListener());
        myFavoriteTextView.setOnClickListener(new ViewClickListener());
        findProductView.setOnClickListener(new ViewClickListener());

        typeView.setOnClickListener(new ViewClickListener());
        priceView.setOnClickListener(new ViewClickListener());
        brandView.setOnClickListener(new ViewClickListener());
        brandSelectAll.setOnClickListener(new ViewClickListener());

        searchImageView.setOnClickListener(new ViewClickListener());
        commitSearch.setOnClickListener(new ViewClickListener());
        maskFrameView.setOnClickListener(new ViewClickListener());
        completeBtn.setOnClickListener(new ViewClickListener());
        // Any editor action, including the Enter key, starts a search and consumes the event, so
        // the keyboard's own action does not also run.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                startSearch();
                return true;
            }
        });
        // Outside select mode only the my-products and favourites tabs remain. The favourites tab
        // takes the right-hand tab background, and the completion bar (the button's parent) is
        // hidden.
        if (!isSelectType) {
            findProductView.setVisibility(View.GONE);
            myFavoriteTextView.setBackgroundResource(R.drawable.title_tab_right_bg);
            searchImageView.setVisibility(View.GONE);
            ((View) completeBtn.getParent()).setVisibility(View.GONE);
        }
    }

    private void initListView() {
        // Always requests the next favourites page. Pulling needs no hasNext check here because
        // updateFavouriteData switches the pull off once the server says there is nothing more.
        favoriteListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadRequest = true;
                requestFavorData();
            }
        });
        searchListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadRequest = true;
                requestProductSearchData(false);
            }
        });
        // Unlike the other two lists, this one checks the flag itself. When there is nothing more,
        // it only stops the refresh animation.
        myProductListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (myProductHasNext) {
                    isLoadRequest = true;
                    requestBuyProductsData();
                } else {
                    myProductListView.onRefreshComplete();
                }
            }
        });

        // Position 0 is the "all" entry that updateData inserts. Picking it drops mLink and
        // searches everything, and performClick on the selected type tab toggles it, which closes
        // its panel. Other positions only swap the right-hand subcategory list; no search runs
        // until a subcategory is picked.
        typeLeftListVIew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    typeTextView.setText(getString(R.string.category_category));
                    mLink = null;
                    typeView.performClick();
                    currentSearchPage = 1;
                    isLoadRequest = false;
                    requestProductSearchData(true);
                } else {
                    // Positions match mProductCategories because typeLeftAdapter was filled from
                    // that same list in the same order.
                    ProductCategoryModel model = mProductCategories.get(position);
                    currentSelectCategory = model;
                    typeLeftAdapter.setSelect(currentSelectCategory.id);
                    typeRightAdapter.setListData(model.subChildren);
                }
            }
        });

        // Efficacy entries come from mProductEfficacy with an "all" entry of id -1 at the front.
        // Choosing it clears the efficacy keyword and restores the default tab label.
        efficacyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductCategoryModel model = filterEfficacyAdapter.getListData().get(position);
                if (model.id == -1) {
                    searchEfficacyKeyword = null;
                    priceTextView.setText(getString(R.string.category_efficiency));
                } else {
                    searchEfficacyKeyword = model.name;
                    priceTextView.setText(model.name);
                }
                showPriceView.setVisibility(View.GONE);
                currentSearchPage = 1;
                filterEfficacyAdapter.setSelect(model.id);
                isLoadRequest = false;
                changeViewSelectStatus(new View(getActivity()));
                requestProductSearchData(true);
            }
        });

        // A subcategory pick sets the search base to its link, shows its name on the type tab,
        // closes the panels and runs a fresh search from page 1.
        typeRightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentSelectCategory == null) {
                    return;
                }
                // The position indexes currentSelectCategory.subChildren because typeRightAdapter
                // was last filled from exactly that list.
                List<ProductCategoryModel> models = currentSelectCategory.subChildren;
                ProductCategoryModel model = models.get(position);
                typeRightAdapter.setSelect(model.id);
                mLink = model.link;
                typeTextView.setText(model.name);
                showTypeView.setVisibility(View.GONE);
                currentSearchPage = 1;
                isLoadRequest = false;
                changeViewSelectStatus(new View(getActivity()));
                requestProductSearchData(true);
            }
        });

        // Each product list gets its own empty adapter, but all share one type helper manager.
        // Each click listener keeps its own adapter, so a tap resolves the row from the list that
        // was tapped.
        mFavoriteAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
        favoriteListView.getRefreshableView().setAdapter(mFavoriteAdapter);
        favoriteListView.getRefreshableView().setOnItemClickListener(new ChooseProductItemClickListener(mFavoriteAdapter));

        mSearchAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
        searchListView.getRefreshableView().setAdapter(mSearchAdapter);
        searchListView.getRefreshableView().setOnItemClickListener(new ChooseProductItemClickListener(mSearchAdapter));

        mMyProductsAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
        myProductListView.getRefreshableView().setAdapter(mMyProductsAdapter);
        myProductListView.getRefreshableView().setOnItemClickListener(new ChooseProductItemClickListener(mMyProductsAdapter));

        // The filter adapters start with empty lists; updateData fills them once the category
        // request returns.
        filterEfficacyAdapter = new FilterEfficacyAdapter(getActivity(), getProductCategoryData());
        efficacyListView.setAdapter(filterEfficacyAdapter);

        typeLeftAdapter = new TypeLeftAdapter(getActivity(), getProductCategoryData());
        typeRightAdapter = new TypeRightAdapter(getActivity(), getProductCategoryData());

        typeLeftListVIew.setAdapter(typeLeftAdapter);
        typeRightListView.setAdapter(typeRightAdapter);

        // The brand adapter is built on an empty list, so the changeData call in its constructor
        // adds nothing.
        filterBrandAdapter = new FilterBrandAdapter(getActivity(), getProductCategoryData(), this, new ChooseBrandSelectListener());
        brandListView.setAdapter(filterBrandAdapter);
    }

    /**
     * Returns a new empty list on every call, so no two adapters share a backing list.
     */
    private List<ProductCategoryModel> getProductCategoryData() {
        List<ProductCategoryModel> categoryModels = new ArrayList<>();
        return categoryModels;
    }

    private List<ItemViewTypeHelperManager.ItemViewData> getGridData() {
        List<ItemViewTypeHelperManager.ItemViewData> datas = new ArrayList<>();
        return datas;
    }

    /**
     * Lazy and idempotent. The first call creates the one manager and also sets
     * mViewTypeOfListTypeProductItem. That field must exist before any product data is extracted,
     * which initListView guarantees by calling this three times during setup.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();
            mViewTypeOfListTypeProductItem = new ReleasePostChooseProductItemViewTypeHelper(getActivity(),
                    R.layout.release_post_choose_product_item, true);
            mTypeHelperManager.addType(mViewTypeOfListTypeProductItem);
        }
        return mTypeHelperManager;
    }

    /**
     * Treats the typed text as a new query: page 1, replace rather than append. An empty input
     * clears the typed keyword, since later checks use TextUtils.isEmpty.
     */
    private void startSearch() {
        String searchText = searchInput.getText().toString();
        searchKeyword = searchText;
        isLoadRequest = false;
        currentSearchPage = 1;
        searchView.setVisibility(View.GONE);
        Utility.hiddInputMethod(searchView);
        // A search started from another tab switches the view to the search tab, so the results
        // are visible.
        if (chooseProduct.getVisibility() == View.GONE) {
            chooseProduct.setVisibility(View.VISIBLE);
            favoriteListView.setVisibility(View.GONE);
            myProductListView.setVisibility(View.GONE);
            myFavoriteTextView.setSelected(false);
            findProductView.setSelected(true);
            myProductTextView.setSelected(false);
        }
        changeViewSelectStatus(new View(getActivity()));
        requestProductSearchData(true);
    }

    /**
     * Toggles one filter tab and closes the other two. For example, with the type panel open,
     * tapping the type tab again reads selectStatus true and hides it; tapping the brand tab opens
     * brand and hides type. Each tab layout must contain a CheckBox with id cb_item.
     */
    private void changeViewSelectStatus(View view) {
        View[] views = {typeView, priceView, brandView};
        View[] showView = {showTypeView, showPriceView, showBrandVIew};
        boolean selectStatus = view.isSelected();
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            CheckBox box = (CheckBox) v.findViewById(R.id.cb_item);
            if (v == view) {
                if (selectStatus) {
                    showView[i].setVisibility(View.GONE);
                } else {
                    showView[i].setVisibility(View.VISIBLE);
                }
                view.setSelected(!selectStatus);
                box.setChecked(!selectStatus);
            } else {
                box.setChecked(false);
                v.setSelected(false);
                showView[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets mIsSelected on each row to whether its mProductId is in currentSelectProducts. Every
     * row object must be a ProductInfoItemData. A null list is ignored, and the cost is rows times
     * selected products.
     */
    public void changeProductSelectStatus(List<ItemViewTypeHelperManager.ItemViewData> datas) {
        if (datas != null) {
            for (ItemViewTypeHelperManager.ItemViewData viewData : datas) {
                ProductItemBaseViewTypeHelper.ProductInfoItemData productInfoItemData = (ProductItemBaseViewTypeHelper.ProductInfoItemData) viewData;
                productInfoItemData.mIsSelected = false;
                for (ItemViewTypeHelperManager.ItemViewData selectProduct : currentSelectProducts) {
                    ProductItemBaseViewTypeHelper.ProductInfoItemData selectItemData = (ProductItemBaseViewTypeHelper.ProductInfoItemData) selectProduct;
                    if (productInfoItemData.mProductId == selectItemData.mProductId) {
                        productInfoItemData.mIsSelected = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the search URL from the current base, page and the joined keywords. The reply goes to
     * ProductSearchDataReaderListener, or to ReadProductResponseErrorListener on a network error.
     */
    private void requestProductSearchData(boolean showDialog) {
        String url;
        if (!TextUtils.isEmpty(mLink)) {
            url = mLink;
            url += "&page=" + currentSearchPage;
        } else {
            url = "/products";
            url += "?page=" + currentSearchPage;
        }

        // The keyword parts are joined with spaces in the order brand, typed text, efficacy,
        // skipping empty ones. For brand "X", text "cream" and no efficacy, searchText is "X
        // cream".
        String searchText = null;
        if (!TextUtils.isEmpty(brandKeyword)) {
            searchText = brandKeyword;
            if (!TextUtils.isEmpty(searchKeyword)) {
                searchText += " " + searchKeyword;
            }
        } else if (!TextUtils.isEmpty(searchKeyword)) {
            searchText = searchKeyword;
        }
        if (!TextUtils.isEmpty(searchEfficacyKeyword)) {
            if (TextUtils.isEmpty(searchText)) {
                searchText = searchEfficacyKeyword;
            } else {
                searchText += " " + searchEfficacyKeyword;
            }
        }
        // URLEncoder encodes spaces as "+", so "X cream" is sent as keyword=X+cream. UTF-8 is a
        // standard charset, so the catch branch only logs.
        if (!TextUtils.isEmpty(searchText)) {
            try {
                url += "&keyword=" + URLEncoder.encode(searchText, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (showDialog) {
            InformationBox.getInstance().showLoadingDialog(getActivity());
        }
        // A new query (not a pull-to-load) assumes more pages exist and re-enables pulling that an
        // earlier last page had switched off.
        if (!isLoadRequest) {
            searchHasNext = true;
            searchListView.setPullToRefreshEnabled(true);
        }

        // The same parts joined with commas instead of spaces, e.g. "X,cream". They are stored in
        // ReleasePostFragment.SearchSpannableKeyword; switching tabs sets that back to null.
        String spannable = "";
        if (!TextUtils.isEmpty(brandKeyword)) {
            spannable = brandKeyword;
        }
        if (!TextUtils.isEmpty(searchKeyword)) {
            if (TextUtils.isEmpty(spannable)) {
                spannable = searchKeyword;
            } else {
                spannable += "," + searchKeyword;
            }
        }
        if (!TextUtils.isEmpty(searchEfficacyKeyword)) {
            if (TextUtils.isEmpty(spannable)) {
                spannable = searchEfficacyKeyword;
            } else {
                spannable += "," + searchEfficacyKeyword;
            }
        }
        ReleasePostFragment.SearchSpannableKeyword.setKeyword(spannable);
        PostRequestHelper.postJsonInfo(Method.GET, url, new ProductSearchDataReaderListener(), null, new ReadProductResponseErrorListener(
                getActivity()));
    }

    /**
     * No error listener is passed, so this request has only the success path below.
     */
    private void requestCategoryData() {
        String url = "/category";
        PostRequestHelper.postJsonInfo(Method.GET, url, new ProductCategoryReaderListener(), null);
    }

    /**
     * Static, so it holds no reference to the fragment and looks it up through the cache when the
     * reply arrives. Only a 0 result from BaseCommDataParser counts as success, and any failure
     * while reading "data" or filling the filters is logged and dropped.
     */
    public static class ProductCategoryReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            ChooseFilterProductFragment fragment = (ChooseFilterProductFragment) ChooseFilterProductDataCache.getInstance().getFragment();
            if (fragment != null) {
                BaseCommDataParser commonParser = new BaseCommDataParser();
                if (commonParser.parse(response) == 0) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        fragment.updateData(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replaces or appends the search list. isLoadRequest true means a pull-to-load, so results are
     * appended; false means a new query, so results replace the list and scroll back to the top.
     * hasNext false turns off pulling for this list. A new query turns it back on.
     */
    public void updateSearchResult(JSONObject jsonData) {
        List<ItemViewTypeHelperManager.ItemViewData> data = ProductListFragment.extractProductInfos(jsonData, new ItemViewTypeHelperPickerOfPickProduct());
        // An absent or null hasNext leaves the previous flag unchanged.
        if (!jsonData.isNull("hasNext")) {
            try {
                searchHasNext = jsonData.getBoolean("hasNext");
                if (!searchHasNext) {
                    searchListView.setPullToRefreshEnabled(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rows already chosen in any tab are marked before they are shown.
        changeProductSelectStatus(data);
        // An empty page from a pull-to-load only shows a toast and keeps the list. An empty page
        // from a new query replaces the list with nothing, which shows the tips empty view.
        if (data.size() == 0) {
            if (isLoadRequest) {
                String text = getActivity().getString(R.string.no_more_data);
                InformationBox.getInstance().Toast(getActivity(), text);
            } else {
                mSearchAdapter.setListData(data);
            }
        } else {
            // The page advances only when rows came back. For example, page 1 with 20 rows sets
            // currentSearchPage to 2 for the next pull.
            currentSearchPage++;
            if (isLoadRequest) {
                mSearchAdapter.addListData(data);
            } else {
                mSearchAdapter.setListData(data);
            }
        }
        searchListView.setEmptyView(tips);
        mSearchAdapter.notifyDataSetChanged();
        if (!isLoadRequest) {
            searchListView.getRefreshableView().setSelection(0);
        }
        isLoadRequest = false;
    }

    /**
     * An inner class, so it stops this fragment's search refresh and the loading dialog before
     * looking at the reply; neither stays spinning on any outcome. A non-zero code shows the
     * server's message as a toast.
     */
    public class ProductSearchDataReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            searchListView.onRefreshComplete();
            InformationBox.getInstance().dismissLoadingDialog();
            ChooseFilterProductFragment fragment = (ChooseFilterProductFragment) ChooseFilterProductDataCache.getInstance().getFragment();
            if (fragment != null) {
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (baseParser.parse(response) != 0) {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
                } else {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        fragment.updateSearchResult(jsonObject);
                    } catch (Exception e) {
                        // updateSearchResult did not reach its own reset, so the load-more flag is
                        // cleared here.
                        isLoadRequest = false;
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Ignores a product whose id is already present, so picking the same product from a second tab
     * adds nothing.
     */
    private void addSelectProduct(ProductItemBaseViewTypeHelper.ProductInfoItemData data) {
        for (ProductItemBaseViewTypeHelper.ProductInfoItemData itemData : currentSelectProducts) {
            if (itemData.mProductId == data.mProductId) {
                return;
            }
        }
        currentSelectProducts.add(data);
    }

    /**
     * Removes the stored entry with the same id, which may be a different object from a different
     * list. The break matters: removing inside a for-each and then continuing would throw
     * ConcurrentModificationException.
     */
    private void removeSelectProduct(ProductItemBaseViewTypeHelper.ProductInfoItemData data) {
        for (ProductItemBaseViewTypeHelper.ProductInfoItemData itemData : currentSelectProducts) {
            if (itemData.mProductId == data.mProductId) {
                currentSelectProducts.remove(itemData);
                break;
            }
        }
    }

    /**
     * Shows the selection count on the completion button, e.g. two selections give the complete
     * text followed by "(2)". With none, the plain text is shown.
     */
    private void updateButtonText() {
        int size = currentSelectProducts.size();
        if (size > 0) {
            completeBtn.setText(getString(R.string.complete) + "(" + size + ")");
        } else {
            completeBtn.setText(getString(R.string.complete));
        }
    }

    /**
     * Rebuilds the three filter lists from the "brands", "categories" and "efficacyList" arrays,
     * all read with parseBrand. One try covers all three, so a missing or broken array stops
     * parsing there and leaves the later lists empty.
     */
    public void updateData(JSONObject jsonObject) {
        String keyBrands = "brands";
        String keyCategory = "categories";
        String key = "efficacyList";

        mProductBrands = new ArrayList<>();
        mProductCategories = new ArrayList<>();
        mProductEfficacy = new ArrayList<>();
        try {
            JSONArray brandArray = jsonObject.getJSONArray(keyBrands);
            for (int i = 0; i < brandArray.length(); i++) {
                ProductCategoryModel model = parseBrand(brandArray.getJSONObject(i));
                mProductBrands.add(model);
            }
            JSONArray categoryArray = jsonObject.getJSONArray(keyCategory);
            for (int i = 0; i < categoryArray.length(); i++) {
                ProductCategoryModel model = parseBrand(categoryArray.getJSONObject(i));
                mProductCategories.add(model);
            }

            JSONArray efficacyArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < efficacyArray.length(); i++) {
                ProductCategoryModel model = parseBrand(efficacyArray.getJSONObject(i));
                mProductEfficacy.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Two separate "all" entries with id -1, one for categories and one for efficacy. The
        // click handlers recognise that id.
        ProductCategoryModel model = new ProductCategoryModel();
        model.name = getString(R.string.all);
        model.id = -1;

        ProductCategoryModel efficacyModel = new ProductCategoryModel();
        efficacyModel.name = getString(R.string.all);
        efficacyModel.id = -1;

        mProductCategories.add(0, model);

        typeLeftAdapter.setListData(mProductCategories);
        // Index 1 is the first server category after the inserted "all" entry, so this expects at
        // least one category in the reply. It becomes the highlighted left entry and fills the
        // right-hand list.
        currentSelectCategory = mProductCategories.get(1);

        typeLeftAdapter.setSelect(currentSelectCategory.id);

        typeRightAdapter.setListData(currentSelectCategory.subChildren);
        // Brands get no "all" entry here; clearing the brand filter uses the separate select-all
        // view instead.
        filterBrandAdapter.setListData(mProductBrands);

        mProductEfficacy.add(0, efficacyModel);
        filterEfficacyAdapter.setListData(mProductEfficacy);
    }

    /**
     * Requests 20 favourites per page. The reply goes to the static
     * ChooseProductFavouriteReaderListener, which has no error path for a failed network call.
     */
    public void requestFavorData() {
        String url = "my/account/favourites?pageSize=20&page=" + currentFavorPage;
        if (userId != -1) {
            url += "&userId=" + userId;
        }
        PostRequestHelper.postJsonInfo(Method.GET, url, new ChooseProductFavouriteReaderListener(getActivity()), null);
    }

    /**
     * Same replace-or-append rules as updateSearchResult, but a new query does not scroll back to
     * the top. Rows are built with mViewTypeOfListTypeProductItem, so getItemViewTypeHelperManager
     * must already have run.
     */
    public void updateFavouriteData(JSONObject jsonData) {
        favoriteListView.onRefreshComplete();
        List<ItemViewTypeHelperManager.ItemViewData> data = MyFavouriteProductFragment.extractFavouriteData(jsonData, mViewTypeOfListTypeProductItem);
        if (!jsonData.isNull("hasNext")) {
            try {
                favoriteHasNext = jsonData.getBoolean("hasNext");
                if (!favoriteHasNext) {
                    favoriteListView.setPullToRefreshEnabled(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        changeProductSelectStatus(data);

        favoriteListView.setEmptyView(tips);
        if (data.size() == 0) {
            if (isLoadRequest) {
                String text = getActivity().getString(R.string.no_more_data);
                InformationBox.getInstance().Toast(getActivity(), text);
            } else {
                mFavoriteAdapter.setListData(data);
            }
        } else {
            currentFavorPage++;
            if (isLoadRequest) {
                mFavoriteAdapter.addListData(data);
            } else {
                mFavoriteAdapter.setListData(data);
            }
        }
        isLoadRequest = false;
        mFavoriteAdapter.notifyDataSetChanged();
    }

    /**
     * Static and holds only a Context for toasts, so a late reply does not keep the fragment
     * alive. It reaches the fragment through the cache.
     */
    public static class ChooseProductFavouriteReaderListener implements Response.Listener<JSONObject> {
        private Context mContext;

        public ChooseProductFavouriteReaderListener(Context context) {
            mContext = context;
        }

        @Override
        public void onResponse(JSONObject response) {
            InformationBox.getInstance().dismissLoadingDialog();
            BaseCommDataParser dataParser = new BaseCommDataParser();
            int errcode = dataParser.parse(response);
            // A non-zero parse result shows a generic failure toast, and the fragment's refresh
            // animation is not stopped in that branch.
            if (errcode != 0) {
                InformationBox.getInstance().Toast(mContext, mContext.getString(R.string.request_data_fail));
            } else {
                ChooseFilterProductDataCache cache = ChooseFilterProductDataCache.getInstance();
                ChooseFilterProductFragment fragment = (ChooseFilterProductFragment) cache.getFragment();
                if (fragment == null) {
                    return;
                }
                try {
                    JSONObject jsonData = response.getJSONObject("data");
                    fragment.updateFavouriteData(jsonData);
                } catch (Exception e) {
                    // If reading or applying the data throws, the pull animation is still ended so
                    // the list does not stay in its refreshing state.
                    fragment.favoriteListView.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pushes the user id and the next page into the singleton cache and has it reload. The read
     * listener at the end of this class passes the result to parseBuyProductsData.
     */
    public void requestBuyProductsData() {
        ChooseFilterProductDataCache cache = ChooseFilterProductDataCache.getInstance();
        cache.setUserId(userId);
        cache.setPageNo(currentMyProductsPage);
        cache.forceReload();
        cache.updateUIInfo(getActivity());
    }

    /**
     * Same replace-or-append and page rules as the search list, applied to the my-products list.
     */
    public void parseBuyProductsData(JSONObject jsonData) {
        myProductListView.onRefreshComplete();
        if (!jsonData.isNull("hasNext")) {
            try {
                myProductHasNext = jsonData.getBoolean("hasNext");
                if (!myProductHasNext) {
                    myProductListView.setPullToRefreshEnabled(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<ItemViewTypeHelperManager.ItemViewData> data = ProductListFragment.extractProductInfos(jsonData, new ItemViewTypeHelperPickerOfPickProduct());
        changeProductSelectStatus(data);
        myProductListView.setEmptyView(tips);
        if (data.size() == 0) {
            if (isLoadRequest) {
                String text = getActivity().getString(R.string.no_more_data);
                InformationBox.getInstance().Toast(getActivity(), text);
            } else {
                mMyProductsAdapter.setListData(data);
            }
        } else {
            currentMyProductsPage++;
            if (isLoadRequest) {
                mMyProductsAdapter.addListData(data);
            } else {
                mMyProductsAdapter.setListData(data);
            }
        }
        isLoadRequest = false;
        mMyProductsAdapter.notifyDataSetChanged();
    }

    /**
     * On a network error it stops both the favourites and the search refresh animations, whichever
     * list asked, and clears the load-more flag after the base class has handled the error.
     */
    private class ReadProductResponseErrorListener extends VolleyResponseErrorListener {

        public ReadProductResponseErrorListener(Context cont) {
            super(cont);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            favoriteListView.onRefreshComplete();
            searchListView.onRefreshComplete();
            isLoadRequest = false;
        }
    }

    /**
     * Builds one model for a brand, category or efficacy entry. "content" is itself a JSON string
     * and is parsed a second time; its "img" and "link" are optional, and a missing isDefault
     * stays false. A JSONException at this level makes the method return null instead of a partly
     * filled model.
     */
    public static ProductCategoryModel parseBrand(JSONObject jsonObject) {
        ProductCategoryModel model = new ProductCategoryModel();
        try {
            model.id = jsonObject.getInt("id");
            model.description = jsonObject.getString("description");
            model.name = jsonObject.getString("name");
            model.menuId = jsonObject.getInt("menuId");
            JSONObject contentJson = new JSONObject(jsonObject.getString("content"));
            if (!contentJson.isNull("img")) {
                List<ProductCategoryImageModel> list = new ArrayList<>();
                JSONArray imgArray = contentJson.getJSONArray("img");
                for (int i = 0; i < imgArray.length(); i++) {
                    JSONObject object = imgArray.getJSONObject(i);
                    ProductCategoryImageModel imageModel = new ProductCategoryImageModel();
                    if (!object.isNull("isDefault")) {
                        imageModel.isDefault = object.getBoolean("isDefault");
                    }
                    imageModel.src = object.getString("src");
                    list.add(imageModel);
                }
                model.img = list;
            }
            if (!contentJson.isNull("link")) {
                model.link = contentJson.getString("link");
            }
            // Children are parsed by the same method. Each child's firstChar is set to the
            // parent's full name, which FilterBrandAdapter uses for its sticky headers and index.
            if (!jsonObject.isNull("subChildren")) {
                List<ProductCategoryModel> childs = new ArrayList<>();
                JSONArray array = jsonObject.getJSONArray("subChildren");
                for (int i = 0; i < array.length(); i++) {
                    ProductCategoryModel categoryModel = parseBrand(array.getJSONObject(i));
                    categoryModel.firstChar = model.name;
                    childs.add(categoryModel);
                }
                model.subChildren = childs;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

    /**
     * Single-select list of top-level categories. The highlight is kept by model id, not position,
     * so it stays on the right row after the list is reloaded.
     */
    private class TypeLeftAdapter extends BaseAdapter {
        private Map<Integer, Boolean> selectStatusMap = new HashMap<>();
        private LayoutInflater inflater;
        private List<ProductCategoryModel> categoryModels;

        public TypeLeftAdapter(Context context, List<ProductCategoryModel> models) {
            inflater = LayoutInflater.from(context);
            categoryModels = models;
        }

        @Override
        public int getCount() {
            return categoryModels.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clearing first keeps at most one id marked.
         */
        public void setSelect(int id) {
            selectStatusMap.clear();
            selectStatusMap.put(id, true);
            notifyDataSetChanged();
        }

        /**
         * Fills the list the adapter was built with instead of keeping the caller's list. models
         * must not be null.
         */
        public void setListData(List<ProductCategoryModel> models) {
            if (categoryModels == null) {
                categoryModels = new ArrayList<>();
            }
            categoryModels.clear();
            categoryModels.addAll(models);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoler holder;
            if (convertView == null) {
                holder = new ViewHoler();
                convertView = inflater.inflate(R.layout.choose_product_list_type_left_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.title);
                holder.rightDivider = convertView.findViewById(R.id.right_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHoler) convertView.getTag();
            }
            ProductCategoryModel model = categoryModels.get(position);
            holder.textView.setText(model.name);
            // The null check comes first because unboxing a missing Boolean would throw. The
            // selected row gets a white background, a visible right divider and the selected
            // state; the rest are transparent.
            if (selectStatusMap.get(model.id) != null && selectStatusMap.get(model.id)) {
                holder.rightDivider.setVisibility(View.VISIBLE);
                holder.textView.setBackgroundColor(0xFFFFFFFF);
                holder.textView.setSelected(true);
            } else {
                holder.rightDivider.setVisibility(View.GONE);
                holder.textView.setBackgroundColor(0x00000000);
                holder.textView.setSelected(false);
            }
            return convertView;
        }

        class ViewHoler {
            public TextView textView;
            public View rightDivider;
        }
    }

    /**
     * Shows the subcategories of the left-hand selection, with a single highlight by id.
     */
    private class TypeRightAdapter extends BaseAdapter {
        private Map<Integer, Boolean> selectStatusMap = new HashMap<>();
        private LayoutInflater inflater;
        private List<ProductCategoryModel> categoryModels;

        public TypeRightAdapter(Context context, List<ProductCategoryModel> models) {
            inflater = LayoutInflater.from(context);
            categoryModels = models;
        }

        @Override
        public int getCount() {
            return categoryModels.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryModels.get(position);
        }

        /**
         * Accepts null and then shows an empty list, which happens when a category had no
         * subChildren key.
         */
        public void setListData(List<ProductCategoryModel> models) {
            if (categoryModels == null) {
                categoryModels = new ArrayList<>();
            }
            categoryModels.clear();
            if (models != null) {
                categoryModels.addAll(models);
            }
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelect(int id) {
            selectStatusMap.clear();
            selectStatusMap.put(id, true);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoler holder;
            if (convertView == null) {
                holder = new ViewHoler();
                convertView = inflater.inflate(R.layout.choose_product_list_type_right_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.title);
                holder.selectBg = convertView.findViewById(R.id.select_bg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHoler) convertView.getTag();
            }
            ProductCategoryModel model = categoryModels.get(position);
            holder.textView.setText(model.name);
            if (selectStatusMap.get(model.id) != null && selectStatusMap.get(model.id)) {
                holder.selectBg.setVisibility(View.VISIBLE);
            } else {
                holder.selectBg.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHoler {
            public TextView textView;
            public View selectBg;
        }
    }

    /**
     * Grid of efficacy options with a single highlight by id. getListData exposes the live list so
     * the click handler can map a position to its model.
     */
    private class FilterEfficacyAdapter extends BaseAdapter {
        private Map<Integer, Boolean> selectStatusMap = new HashMap<>();
        private LayoutInflater inflater;
        private List<ProductCategoryModel> priceModels;

        public FilterEfficacyAdapter(Context context, List<ProductCategoryModel> models) {
            inflater = LayoutInflater.from(context);
            priceModels = models;
        }

        @Override
        public int getCount() {
            return priceModels.size();
        }

        @Override
        public Object getItem(int position) {
            return priceModels.get(position);
        }

        public void setListData(List<ProductCategoryModel> models) {
            if (priceModels == null) {
                priceModels = new ArrayList<>();
            }
            priceModels.clear();
            priceModels.addAll(models);
            notifyDataSetChanged();
        }

        public List<ProductCategoryModel> getListData() {
            return priceModels;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelect(int id) {
            selectStatusMap.clear();
            selectStatusMap.put(id, true);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoler holder;
            if (convertView == null) {
                holder = new ViewHoler();
                convertView = inflater.inflate(R.layout.choose_product_list_price_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.title);
                holder.selectBg = convertView.findViewById(R.id.select_bg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHoler) convertView.getTag();
            }
            ProductCategoryModel model = priceModels.get(position);
            holder.textView.setText(model.name);
            if (selectStatusMap.get(model.id) != null && selectStatusMap.get(model.id)) {
                holder.selectBg.setVisibility(View.VISIBLE);
            } else {
                holder.selectBg.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHoler {
            public TextView textView;
            public View selectBg;
        }
    }

    /**
     * Brand list with sticky group headers and a side index. The "hot brand" group is shown as
     * rows of up to three icon cells; every other group gives one text row per brand.
     */
    public static class FilterBrandAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
        private static final int ICON_LAYOUT = 0;
        private static final int TEXT_LAYOUT = 1;
        private static final int TYPE_MAX_COUNT = TEXT_LAYOUT + 1;
        private Context mContext;
        private LayoutInflater inflater;
        /**
         * Labels for the side index: one leading character, then A to Z, then '#'. getSections
         * splits it into one-character strings, and getPositionForSection looks labels up by
         * index.
         */
        private String mSections = "\u70edABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        /**
         * Mixed list of BrandDataCache rows and ProductCategoryModel rows. viewTypeMap records
         * which one sits at each position.
         */
        private List data;
        private Point size = null;
        private BaseFragment currentFragment = null;
        /**
         * One map covers icon cells and text rows alike, so a single brand id is highlighted
         * across both layouts.
         */
        private Map<Integer, Boolean> selectStatusMap = new HashMap<>();
        private Map<Integer, Integer> viewTypeMap = new HashMap<>();

        private BrandOnSelectListener brandOnSelectListener;

        public FilterBrandAdapter(Context context, List<ProductCategoryModel> data, BaseFragment fragment, BrandOnSelectListener brandOnSelectListener) {
            this.data = data;
            changeData(data);
            mContext = context;
            inflater = LayoutInflater.from(context);
            currentFragment = fragment;
            this.brandOnSelectListener = brandOnSelectListener;
        }

        /**
         * Walks from the requested section down towards 0 and returns the first row whose header
         * starts with a matching label, or 0 if none matches. For example, asking for "C" tries C,
         * then B, then A, and finally section 0, which is compared against the digits 0 to 9.
         */
        @Override
        public int getPositionForSection(int section) {
            for (int i = section; i >= 0; i--) {
                for (int itemIndex = 0; itemIndex < getCount(); itemIndex++) {
                    char first = ' ';
                    if (getItem(itemIndex) instanceof BrandDataCache) {
                        first = ((BrandDataCache) getItem(itemIndex)).left.firstChar.charAt(0);
                    } else if (getItem(itemIndex) instanceof ProductCategoryModel) {
                        first = ((ProductCategoryModel) getItem(itemIndex)).firstChar.charAt(0);
                    }
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(first), String.valueOf(k)))
                                return itemIndex;
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(first), String.valueOf(mSections.charAt(i))))
                            return itemIndex;
                    }
                }
            }
            return 0;
        }

        /**
         * Always reports section 0; only section-to-row lookups carry real data.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Records the type at the index just appended. After setListData clears data, positions
         * restart at 0 and overwrite the earlier entries.
         */
        private void addItem(Object obj, int type) {
            data.add(obj);
            viewTypeMap.put(data.size() - 1, type);
        }

        /**
         * Unboxes the stored type, so every position must have been added through addItem.
         */
        @Override
        public int getItemViewType(int position) {
            return viewTypeMap.get(position);
        }

        @Override
        //返回所有的layout的数量
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Select-all passes -1, which clears every highlight unless a brand actually has that id.
         */
        public void setSelect(int id) {
            selectStatusMap.clear();
            selectStatusMap.put(id, true);
            notifyDataSetChanged();
        }

        public void setListData(List<ProductCategoryModel> models) {
            if (data == null) {
                data = new ArrayList<>();
            }
            data.clear();
            changeData(models);
            notifyDataSetChanged();
        }


        /**
         * Two view types let the list recycle icon rows and text rows separately, so a convertView
         * always matches the layout being bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            if (type == ICON_LAYOUT) {
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.choose_product_list_brand_right_list_icons, null);
                    holder.leftIcon = (ImageView) convertView.findViewById(R.id.left_icon);
                    holder.leftText = (TextView) convertView.findViewById(R.id.left_title);
                    holder.rightIcon = (ImageView) convertView.findViewById(R.id.right_icon);
                    holder.rightText = (TextView) convertView.findViewById(R.id.right_title);
                    holder.brandLeft = convertView.findViewById(R.id.brand_left);
                    holder.brandRight = convertView.findViewById(R.id.brand_right);

                    holder.centerIcon = (ImageView) convertView.findViewById(R.id.center_icon);
                    holder.centerText = (TextView) convertView.findViewById(R.id.center_title);
                    holder.brandCenter = convertView.findViewById(R.id.brand_center);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final BrandDataCache cache = (BrandDataCache) data.get(position);
                if (cache.left != null) {
                    List<ProductCategoryImageModel> list = cache.left.img;
                    if (list != null && list.size() > 0) {
                        ImageLoaderUtils.loadImage(holder.leftIcon, list.get(0).src, R.drawable.default_product_image_small, getSize());
                    } else {
                        holder.leftIcon.setImageResource(R.drawable.default_product_image_small);
                    }
                    holder.leftText.setText(cache.left.name);
                    if (selectStatusMap.get(cache.left.id) != null && selectStatusMap.get(cache.left.id)) {
                        holder.brandLeft.setBackgroundResource(R.drawable.brand_icon_bg_focus);
                    } else {
                        holder.brandLeft.setBackgroundResource(R.drawable.brand_icon_bg);
                    }
                }

                // A missing right or center brand hides its cell as INVISIBLE rather than GONE, so
                // the remaining cells keep their positions and widths.
                if (cache.right != null) {
                    holder.brandRight.setVisibility(View.VISIBLE);
                    List<ProductCategoryImageModel> list = cache.right.img;
                    if (list != null && list.size() > 0) {
                        ImageLoaderUtils.loadImage(holder.rightIcon, list.get(0).src, R.drawable.default_product_image_small, getSize());
                    } else {
                        holder.rightIcon.setImageResource(R.drawable.default_product_image_small);
                    }
                    holder.rightText.setText(cache.right.name);
                    if (selectStatusMap.get(cache.right.id) != null && selectStatusMap.get(cache.right.id)) {
                        holder.brandRight.setBackgroundResource(R.drawable.brand_icon_bg_focus);
                    } else {
                        holder.brandRight.setBackgroundResource(R.drawable.brand_icon_bg);

                    }
                } else {
                    holder.brandRight.setVisibility(View.INVISIBLE);
                }

                if (cache.center != null) {
                    holder.brandCenter.setVisibility(View.VISIBLE);
                    List<ProductCategoryImageModel> list = cache.center.img;
                    if (list != null && list.size() > 0) {
                        ImageLoaderUtils.loadImage(holder.centerIcon, list.get(0).src, R.drawable.default_product_image_small, getSize());
                    } else {
                        holder.centerIcon.setImageResource(R.drawable.default_product_image_small);
                    }
                    holder.centerText.setText(cache.center.name);
                    if (selectStatusMap.get(cache.center.id) != null && selectStatusMap.get(cache.center.id)) {
                        holder.brandCenter.setBackgroundResource(R.drawable.brand_icon_bg_focus);
                    } else {
                        holder.brandCenter.setBackgroundResource(R.drawable.brand_icon_bg);

                    }
                } else {
                    holder.brandCenter.setVisibility(View.INVISIBLE);
                }
                // Listeners are set again on every bind, replacing those from the row this
                // recycled view showed before, so a tap always reports this row's brand.
                holder.brandLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brandOnSelectListener != null) {
                            brandOnSelectListener.onSelect(cache.left);
                        }
                    }
                });
                holder.brandRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brandOnSelectListener != null) {
                            brandOnSelectListener.onSelect(cache.right);
                        }
                    }
                });
                holder.brandCenter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brandOnSelectListener != null) {
                            brandOnSelectListener.onSelect(cache.center);
                        }
                    }
                });
            } else {
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.choose_product_list_brand_text_item, null);
                    holder.leftText = (TextView) convertView.findViewById(R.id.title);
                    holder.selectBg = convertView.findViewById(R.id.select_bg);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Text rows put the click on the title itself and show the select_bg marker when
                // the brand's id is highlighted.
                final ProductCategoryModel model = (ProductCategoryModel) data.get(position);
                holder.leftText.setText(model.name);
                holder.leftText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brandOnSelectListener != null) {
                            brandOnSelectListener.onSelect(model);
                        }
                    }
                });
                if (selectStatusMap.get(model.id) != null && selectStatusMap.get(model.id)) {
                    holder.selectBg.setVisibility(View.VISIBLE);
                } else {
                    holder.selectBg.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView leftIcon;
            public ImageView rightIcon;
            public ImageView centerIcon;
            public TextView leftText;
            public TextView rightText;
            public TextView centerText;
            public View brandLeft;
            public View brandRight;
            public View brandCenter;
            public View selectBg;
        }

        /**
         * Computed once from 75 by 34 dp and reused as the target size for every icon load.
         */
        private Point getSize() {
            if (size == null) {
                int width = GlobalInfo.getInstance().dip2px(75f);
                int height = GlobalInfo.getInstance().dip2px(34f);
                size = new Point(width, height);
            }
            return size;
        }

        /**
         * Groups the hot-brand children into rows of three: indices 0, 1 and 2 become left, center
         * and right. A last child at index 0 or 1 of a group of three closes a shorter row. Five
         * children a to e give rows [a,b,c] and [d,e]; four give [a,b,c] and [d]. Each group's
         * child list must not be null.
         */
        private void changeData(List<ProductCategoryModel> models) {
            for (int i = 0; i < models.size(); i++) {
                List<ProductCategoryModel> childs = models.get(i).subChildren;
                // The group is recognised by comparing its name with the category_hot_brand
                // string, which needs mContext. The constructor's call runs on an empty list, so
                // this line first runs through setListData, after mContext is set.
                if (models.get(i).name.equals(mContext.getString(R.string.category_hot_brand))) {
                    ProductCategoryModel left = null;
                    ProductCategoryModel center = null;
                    for (int index = 0; index < childs.size(); index++) {
                        ProductCategoryModel s = childs.get(index);
                        if (index % 3 == 0) {
                            if (index == childs.size() - 1) {
                                BrandDataCache dataCache = new BrandDataCache();
                                dataCache.left = s;
                                addItem(dataCache, ICON_LAYOUT);
                            } else {
                                left = s;
                            }

                        } else if (index % 3 == 1) {
                            if (index == childs.size() - 1) {
                                BrandDataCache dataCache = new BrandDataCache();
                                dataCache.left = left;
                                dataCache.center = s;
                                addItem(dataCache, ICON_LAYOUT);
                            } else {
                                center = s;
                            }

                        } else {
                            BrandDataCache dataCache = new BrandDataCache();
                            dataCache.left = left;
                            dataCache.center = center;
                            dataCache.right = s;
                            addItem(dataCache, ICON_LAYOUT);
                        }
                    }
                } else {
                    for (int j = 0; j < childs.size(); j++) {
                        addItem(childs.get(j), TEXT_LAYOUT);
                    }
                }
            }
        }

        /**
         * Inflates a fresh header on every call. The text is the group name that parseBrand copied
         * into each child's firstChar.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.choose_product_list_brand_right_list_title, parent, false);
            TextView text = (TextView) view.findViewById(R.id.title);
            String headerChar;
            if (data.get(position) instanceof BrandDataCache) {
                headerChar = ((BrandDataCache) data.get(position)).left.firstChar;
            } else {
                headerChar = ((ProductCategoryModel) data.get(position)).firstChar;
            }
            text.setText(headerChar);
            return view;
        }

        /**
         * Uses the first character of the group name as the header id, so neighbouring rows from
         * one group share a header. Groups whose names start with the same character also get the
         * same id.
         */
        @Override
        public long getHeaderId(int position) {
            String headerChar;
            if (data.get(position) instanceof BrandDataCache) {
                headerChar = ((BrandDataCache) data.get(position)).left.firstChar;
            } else {
                headerChar = ((ProductCategoryModel) data.get(position)).firstChar;
            }
            return headerChar.charAt(0);
        }

        /**
         * One icon row. Slots are filled left, center, right, and shorter final rows leave the
         * later slots null.
         */
        public class BrandDataCache {
            public ProductCategoryModel left;
            public ProductCategoryModel center;
            public ProductCategoryModel right;
        }

        public interface BrandOnSelectListener {
            void onSelect(ProductCategoryModel model);
        }

    }

    /**
     * The callback is null unless setChooseProductCallback was called; the activity finishes in
     * either case.
     */
    public void setResult() {
        if (productsCallback != null) {
            productsCallback.selectDatas(currentSelectProducts);
        }
        getActivity().finish();
    }

    /**
     * In select mode a tap toggles the row and keeps currentSelectProducts and the button count in
     * step; otherwise it opens the product's detail.
     */
    private class ChooseProductItemClickListener implements AdapterView.OnItemClickListener {
        private VarietyTypeAdapter adapter;

        public ChooseProductItemClickListener(VarietyTypeAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProductItemBaseViewTypeHelper.ProductInfoItemData itemInfo = (ProductItemBaseViewTypeHelper.ProductInfoItemData) adapter
                    .getListData().get(position);
            if (isSelectType) {
                // Only adding is capped. With maxSelectCount 3 and three products chosen, tapping
                // a new row shows the limit dialog, while tapping a chosen row still deselects it.
                if (itemInfo != null && !itemInfo.mIsSelected && currentSelectProducts.size() >= maxSelectCount) {
                    ReleasePostFragment.showMaxSelectCountDialog(getActivity(), maxSelectCount);
                } else {
                    itemInfo.mIsSelected = !itemInfo.mIsSelected;
                    adapter.notifyDataSetChanged();
                    if (itemInfo.mIsSelected) {
                        addSelectProduct(itemInfo);
                    } else {
                        removeSelectProduct(itemInfo);
                    }
                    // Re-marks the whole visible list from the selection, so any other row with
                    // the same product id matches the toggled one.
                    changeProductSelectStatus(adapter.getListData());
                    updateButtonText();
                }
            } else {
                UIHelper.goToProductDetail(getActivity(), "" + itemInfo.mProductId);
            }
        }
    }

    public void setChooseProductCallback(ReleasePostFragment.ChooseReleasePostDataCallback callback) {
        productsCallback = callback;
    }

    /**
     * Dispatches every tab, panel and button click by view id.
     */
    private class ViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.choose_product_button) {
                setResult();
            } else if (viewId == R.id.title_left_text) {
                chooseProduct.setVisibility(View.GONE);
                favoriteListView.setVisibility(View.GONE);
                myProductListView.setVisibility(View.VISIBLE);
                myFavoriteTextView.setSelected(false);
                findProductView.setSelected(false);
                myProductTextView.setSelected(true);

                ReleasePostFragment.SearchSpannableKeyword.setKeyword(null);

                if (mMyProductsAdapter == null || mMyProductsAdapter.getListData().size() == 0) {
                    requestBuyProductsData();
                } else {
                    changeProductSelectStatus(mMyProductsAdapter.getListData());
                    mMyProductsAdapter.notifyDataSetChanged();
                }
            } else if (viewId == R.id.title_right_text) {
                chooseProduct.setVisibility(View.VISIBLE);
                favoriteListView.setVisibility(View.GONE);
                myProductListView.setVisibility(View.GONE);
                myFavoriteTextView.setSelected(false);
                findProductView.setSelected(true);
                myProductTextView.setSelected(false);

                ReleasePostFragment.SearchSpannableKeyword.setKeyword(null);
                if (mSearchAdapter == null || mSearchAdapter.getListData().size() == 0) {
                    InformationBox.getInstance().showLoadingDialog(getActivity());
                    requestProductSearchData(true);
                } else {
                    changeProductSelectStatus(mSearchAdapter.getListData());
                    mSearchAdapter.notifyDataSetChanged();
                }
            } else if (viewId == R.id.title_center_text) {
                ReleasePostFragment.SearchSpannableKeyword.setKeyword(null);
                chooseProduct.setVisibility(View.GONE);
                favoriteListView.setVisibility(View.VISIBLE);
                myProductListView.setVisibility(View.GONE);
                myFavoriteTextView.setSelected(true);
                findProductView.setSelected(false);
                myProductTextView.setSelected(false);
                if (mFavoriteAdapter.getListData().size() == 0) {
                    InformationBox.getInstance().showLoadingDialog(getActivity());
                    requestFavorData();
                } else {
                    changeProductSelectStatus(mFavoriteAdapter.getListData());
                    mFavoriteAdapter.notifyDataSetChanged();
                }
            } else if (viewId == R.id.tab_type_layout) {
                changeViewSelectStatus(typeView);
            } else if (viewId == R.id.tab_efficacy_layout) {
                changeViewSelectStatus(priceView);
            } else if (viewId == R.id.tab_brand_layout) {
                changeViewSelectStatus(brandView);
            } else if (viewId == R.id.layout_brand_select_all) {
                brandKeyword = null;
                currentSearchPage = 1;
                isLoadRequest = false;
                brandTextView.setText(getString(R.string.category_brand));
                changeViewSelectStatus(new View(getActivity()));
                filterBrandAdapter.setSelect(-1);
                showBrandVIew.setVisibility(View.GONE);

                brandSelectAll.setSelected(true);
                imgBrandSelectAll.setImageResource(R.drawable.quanxuan_selected);
                requestProductSearchData(true);
            } else if (viewId == R.id.title_right_image) {
                searchView.setVisibility(View.VISIBLE);
            } else if (viewId == R.id.mask_frame) {
                searchView.setVisibility(View.GONE);
                Utility.hiddInputMethod(searchView);
            } else if (viewId == R.id.search_button) {
                startSearch();
            }
        }
    }

    /**
     * The brand's name becomes the brand keyword and is combined with the typed and efficacy
     * words. Choosing a brand unmarks select-all and runs a fresh search from page 1.
     */
    private class ChooseBrandSelectListener implements FilterBrandAdapter.BrandOnSelectListener {

        @Override
        public void onSelect(ProductCategoryModel model) {
            filterBrandAdapter.setSelect(model.id);
            brandTextView.setText(model.name);
            showBrandVIew.setVisibility(View.GONE);

            brandSelectAll.setSelected(false);
            imgBrandSelectAll.setImageResource(R.drawable.quanxuan);
            brandKeyword = model.name;
            currentSearchPage = 1;
            isLoadRequest = false;
            changeViewSelectStatus(new View(getActivity()));
            requestProductSearchData(true);
        }
    }

    /**
     * Back is handled on key release, in order: it first closes the search overlay. Outside the
     * search tab it is passed on. With a filter dropdown open it closes the dropdowns. Anything
     * else is passed on to the default back handling.
     */
    private class OnKeyDownListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (searchView.getVisibility() == View.VISIBLE) {
                        searchView.setVisibility(View.GONE);
                        return true;
                    }
                    if (chooseProduct.getVisibility() == View.GONE) {
                        return false;
                    }
                    if (showTypeView.getVisibility() == View.VISIBLE || showPriceView.getVisibility() == View.VISIBLE
                            || showBrandVIew.getVisibility() == View.VISIBLE) {
                        changeViewSelectStatus(new View(getActivity()));
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * One entry of a brand, category or efficacy list. id -1 marks the locally added "all"
     * entries. For children, firstChar holds the parent's full name rather than a single
     * character.
     */
    public static class ProductCategoryModel {
        public String description;
        public String name;
        public int id;
        public int menuId;
        public List<ProductCategoryImageModel> img;
        public String link;
        public List<ProductCategoryModel> subChildren;
        public String firstChar;
    }

    public static class ProductCategoryImageModel {
        public boolean isDefault;
        public String src;
    }

    public static class FilterEfficacyModel {
        public int id;
        public String showContent;
        public String highPrice;
        public String lowPrice;
    }

    /**
     * Returns the same helper for every position, so all product rows share one layout. It reads
     * mViewTypeOfListTypeProductItem, which getItemViewTypeHelperManager must have set first.
     */
    public class ItemViewTypeHelperPickerOfPickProduct extends ProductListFragment.ItemViewTypeHelperPicker {
        @Override
        public ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper(int position) {
            return mViewTypeOfListTypeProductItem;
        }
    }

    /**
     * Dismisses the loading dialog first, then returns 1 when the fragment is gone, 2 when the
     * parser reports failure, and 0 after handing the JSON to parseBuyProductsData.
     */
    public static class ChooseProductBuyProductsReadListener extends InfoReaderListener {
        public ChooseProductBuyProductsReadListener(PageInfoReader reader, DataParser parser) {
            super(reader, parser);
        }

        @Override
        public int updateUIInfo(DataParser parser) {
            int ret = 0;
            InformationBox.getInstance().dismissLoadingDialog();
            ChooseFilterProductDataCache dataCache = ChooseFilterProductDataCache.getInstance();
            ChooseFilterProductFragment fragment = (ChooseFilterProductFragment) dataCache.getFragment();
            if (fragment == null) {
                ret = 1;
                return ret;
            }
            BaseCommDataParser commonParser = (BaseCommDataParser) parser;
            if (!commonParser.isSuccessed()) {
                ret = 2;
            } else {
                fragment.parseBuyProductsData(commonParser.getJsonData());
            }
            return ret;
        }
    }
}
