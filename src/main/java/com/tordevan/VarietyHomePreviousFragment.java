/*
 * Shows a scrolling home grid built from the JSON returned by the "index/v2" GET request, which is
 * sent when the view is created and again on each pull from the top. Each update method turns one
 * JSON section into item objects, and each item points at the helper that renders its row type.
 * updateCompositeContent then puts them into one ordered list for a multi-type adapter. After each
 * successful index load, a paged product request starts; its pages are added under a block title,
 * and pulling from the bottom fetches the next page. A static reference to the live instance lets
 * the static error listener stop the refresh spinner.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.BeautyGroupIndexCommentItemViewTypeHelper.BeautyGroupIndexCommentItemInfo;
import com.tordevan.BeautyGroupVideoItemViewTypeHelper.VideoItemInfo;
import com.tordevan.VarietyHomeBrandItemViewTypeHelper.CouponOfBrandData;
import com.tordevan.VarietyHomeCategoryFragment.CategoryBarBlockData;
import com.tordevan.VarietyHomeCategoryFragment.CategoryItemData;
import com.tordevan.VarietyHomeHeadItemViewTypeHelper.BannerImage;
import com.tordevan.VarietyHomeHeadItemViewTypeHelper.HeadItemInfo;
import com.tordevan.VarietyHomeHeadMenuBar.HeadNewMenuBarItem;
import com.tordevan.VarietyHomeLiveItemViewHelper.LiveShowItem;
import com.tordevan.VarietyHomeNavigationItemViewHelper.NavigationData;
import com.tordevan.VarietyHomeSectionTitleItemViewHelper.SectionTitleItem;
import com.tordevan.VarietyHomeVideoItemViewHelper.VideoData;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is itself the Volley listener for the index request, so onResponse at the bottom
 * handles both the first load and every pull-from-top reload.
 */
public class VarietyHomePreviousFragment extends BaseFragment implements Response.Listener<JSONObject> {

    /**
     * Passed as the category type to every product page request; it matches the category id 0
     * given to the synthetic "all" entry in updateCategoryData.
     */
    private static final int CATEGORY_TYPE_ALL = 0;

    // current instance, used by the static error listener
    private static VarietyHomePreviousFragment mThisFragment = null;

    /**
     * The pull-to-refresh wrapper; its pull direction decides whether a refresh reloads the index
     * or asks for the next product page.
     */
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;

    /**
     * Each section field stays null until its parser fully succeeds. A parse that throws, or that
     * finds an empty list, leaves the previous value in place, so a reload with a broken section
     * keeps showing the older one.
     */
    private HeadItemInfo mHeadItemInfo = null;
    private NavigationData mNavigationData = null;

    private SectionTitleItem mLiveTitle = null;
    private List<ItemViewData> mLiveData = null;

    private SectionTitleItem mVideoTitle = null;
    private VideoData mVideoData = null;

    private SectionTitleItem mBrandCouponTitle = null;
    private List<ItemViewData> mBrandCouponData = null;

    private SectionTitleItem mShowOrderTitle = null;
    private List<ItemViewData> mShowOrderData = null;

    private List<ItemViewData> mCategoryProductData = null;

    /**
     * Paging state for category products: true makes the next product response replace the list,
     * false makes it append.
     */
    private boolean mIsLoadNew = true;
    /**
     * Counts product pages received so far; it is also the page index sent with the next
     * bottom-pull request.
     */
    private int mCurPage = 0;

    private VarietyHomeHeadItemViewTypeHelper mViewTypeOfNewHead;
    private VarietyHomeNavigationItemViewHelper mViewTypeOfNavigation;
    private VarietyHomeLiveItemViewHelper mViewTypeOfLive;
    private VarietyHomeSectionTitleItemViewHelper mViewTypeOfSectionTitle;
    private BeautyGroupIndexCommentItemViewTypeHelper mViewTypeOfComment;
    private VarietyHomeBrandItemViewTypeHelper mViewTypeOfBrand;
    private VarietyHomeVideoItemViewHelper mViewTypeOfVideo;
    private VarietyHomeWebViewItemViewHelper mViewTypeOfWeb;
    private VarietyTypeAdapter mAdapter = null;
    private ItemViewTypeHelper mViewTypeOfProductItem = null;
    private ItemViewTypeHelperManager mTypeHelperManager = null;
    private ItemViewTypeHelper mViewTypeOfBlockTitle = null;
    /**
     * One list object, cleared and refilled on every rebuild and handed to the adapter each time.
     */
    private List<ItemViewData> mCompositeData = new ArrayList<>();

    /**
     * Null until the first successful index load, so a bottom pull before that only stops the
     * spinner.
     */
    private VarietyHomeCategoryItemFragment.VarietyHomeCategoryProductRequset mCategoryProductRequest = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root view has to be stored by setRootView before initUI, because initUI finds its
        // widgets through mRootView.
        View v = inflater.inflate(R.layout.fragment_variety_previous, container,
                false);

        setRootView(v);

        // Published before any request is sent, so an early error callback in the static error
        // listener can already reach this instance.
        mThisFragment = this;

        VarietyHomePreviousDataCache.getInstance().initWithFragment(this);

        initUI();

        if (null != mPullRefreshGridView) {
            // Shows the top spinner for the first load; onResponse hides it through
            // refreshComplete.
            mPullRefreshGridView.setTopRefreshing();
        }

        // The first index load uses false as the last argument, while a pull from the top uses
        // true.
        PostRequestHelper.postJsonInfo(Request.Method.GET, "index/v2",
                this, null, false);

        return v;
    }

    @Override
    public void onDetach() {
        // Cleared so the static error listener does nothing once the fragment is detached; the
        // data cache also drops its reference.
        mThisFragment = null;
        VarietyHomePreviousDataCache.getInstance().setFragment(null);
        if (null != mViewTypeOfBrand) {
            // The brand helper owns a running countdown task, which is stopped here so it doesn't
            // keep ticking after detach.
            mViewTypeOfBrand.getCountDownTask().stop();
        }
        super.onDetach();
    }

    private void initUI() {
        mPullRefreshGridView = (PullToRefreshGridView) mRootView
                .findViewById(R.id.list_pre);

        mPullRefreshGridView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // A pull from the top reloads the whole index. Its response resets paging
                        // through loadCategoryGroupProduct, so the product list starts again.
                        if (mPullRefreshGridView.hasPullFromTop()) {
                            PostRequestHelper.postJsonInfo(Request.Method.GET, "index/v2",
                                    VarietyHomePreviousFragment.this, null, true);
                        } else {
                            if (null == mCategoryProductRequest) {
                                // No product request exists yet because no index load has
                                // succeeded, so there is nothing to page; the spinner is closed at
                                // once.
                                onRefreshComplete();
                                return;
                            }
                            // Switching to append mode makes updateCategoryProductsData add the
                            // next page and step mCurPage. For example, after the first page
                            // mCurPage is 1, so this call asks for page 1, and its response moves
                            // mCurPage to 2.
                            mIsLoadNew = false;
                            mCategoryProductRequest.loadData(mCurPage, CATEGORY_TYPE_ALL, true);
                        }
                    }
                });

        // Must run before the adapter is built, because getItemViewTypeHelperManager hands
        // getGridView() to the product countdown task.
        mGridView = mPullRefreshGridView.getRefreshableView();

        // Creating the helper manager here sets every view type helper field before the index
        // request's response can arrive, and the update methods copy those fields into each item
        // they build.
        mAdapter = new VarietyTypeAdapter(getActivity(),
                getItemViewTypeHelperManager(), new ArrayList<ItemViewData>());
        mGridView.setAdapter(mAdapter);
    }

    public GridView getGridView() {
        return mGridView;
    }

    /**
     * Closes the spinner only while it is showing, so calling it after an error or an already
     * finished refresh has no effect.
     */
    private void onRefreshComplete() {
        if (mPullRefreshGridView != null && mPullRefreshGridView.isRefreshing()) {
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * Built once and cached. Each helper is also kept in its own field, so parsed items can point
     * at the exact instance the manager knows.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();

            mViewTypeOfNewHead = new VarietyHomeHeadItemViewTypeHelper(getActivity(),
                    R.layout.variety_home_new_head);
            mTypeHelperManager.addType(mViewTypeOfNewHead);

            mViewTypeOfNavigation = new VarietyHomeNavigationItemViewHelper(getActivity(),
                    R.layout.variety_home_navigation);
            mTypeHelperManager.addType(mViewTypeOfNavigation);

            mViewTypeOfLive = new VarietyHomeLiveItemViewHelper(getActivity(),
                    R.layout.variety_home_live);
            mTypeHelperManager.addType(mViewTypeOfLive);

            mViewTypeOfSectionTitle = new VarietyHomeSectionTitleItemViewHelper(getActivity(),
                    R.layout.variety_home_section_title);
            mTypeHelperManager.addType(mViewTypeOfSectionTitle);

            mViewTypeOfComment = new BeautyGroupIndexCommentItemViewTypeHelper(getActivity(),
                    R.layout.beauty_group_index_comment, false);
            mTypeHelperManager.addType(mViewTypeOfComment);

            mViewTypeOfBrand = new VarietyHomeBrandItemViewTypeHelper(getActivity(),
                    R.layout.variety_home_brand);
            mTypeHelperManager.addType(mViewTypeOfBrand);

            mViewTypeOfVideo = new VarietyHomeVideoItemViewHelper(getActivity(),
                    R.layout.variety_home_video);
            mTypeHelperManager.addType(mViewTypeOfVideo);

            mViewTypeOfWeb = new VarietyHomeWebViewItemViewHelper(getActivity(),
                    R.layout.variety_home_webview);
            mTypeHelperManager.addType(mViewTypeOfWeb);

            mViewTypeOfBlockTitle = new BrandSpecialBlockTitleItemViewTypeHelper(getActivity(),
                    R.layout.brand_special_block_title_item, true);
            mTypeHelperManager.addType(mViewTypeOfBlockTitle);

            mViewTypeOfProductItem = new VarietyHomeProductItemViewTypeHelper(getActivity(),
                    R.layout.variety_home_product_item_new_price, this);
            mTypeHelperManager.addType(mViewTypeOfProductItem);
            ((VarietyHomeProductItemViewTypeHelper) mViewTypeOfProductItem).getCountDownTask()
                    .setGridView(getGridView());
        }

        return mTypeHelperManager;
    }

    /**
     * Rebuilds the grid contents in a fixed order: head, navigation, web row, live, video, brand,
     * show order, then products under a block title. Null sections are skipped. For example, with
     * only head data and two products, the list becomes head, block title, product, product.
     */
    private void updateCompositeContent() {
        mCompositeData.clear();

        if (null != mHeadItemInfo) {
            mCompositeData.add(mHeadItemInfo);
        }

        if (null != mNavigationData) {
            mCompositeData.add(mNavigationData);
        }

        // The web row carries no data besides its helper. It appears only while the static
        // FREETAXURL holds non-empty text, and updateNavigationData sets that text, which then
        // persists across instances.
        if(!"".equals(VarietyHomeWebViewItemViewHelper.FREETAXURL)){
            ItemViewData webData = new ItemViewData();
            webData.mItemViewTypeHelper = mViewTypeOfWeb;
            mCompositeData.add(webData);
        }

        if (null != mLiveTitle) {
            mCompositeData.add(mLiveTitle);
        }

        if (null != mLiveData) {
            mCompositeData.addAll(mLiveData);
        }

        if (null != mVideoTitle) {
            mCompositeData.add(mVideoTitle);
        }

        if (null != mVideoData) {
            mCompositeData.add(mVideoData);
        }

        if (null != mBrandCouponTitle) {
            mCompositeData.add(mBrandCouponTitle);
        }

        if (null != mBrandCouponData) {
            mCompositeData.addAll(mBrandCouponData);
        }

        if (null != mShowOrderTitle) {
            mCompositeData.add(mShowOrderTitle);
        }

        if (null != mShowOrderData) {
            mCompositeData.addAll(mShowOrderData);
        }

        // A new block title is made on each rebuild. It appears as soon as the product list
        // exists, even if the latest page added nothing.
        if (null != mCategoryProductData) {
            BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo blockTitle = new BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo();

            blockTitle.mItemViewTypeHelper = mViewTypeOfBlockTitle;

            mCompositeData.add(blockTitle);

            mCompositeData.addAll(mCategoryProductData);
        }

        // The adapter is given the same list object every time, followed by a full data change
        // notice.
        mAdapter.setListData(mCompositeData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same guard as onRefreshComplete: the spinner is closed only while it is showing.
     */
    private void refreshComplete() {
        if (mPullRefreshGridView != null && mPullRefreshGridView.isRefreshing()) {
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * Each section parser has its own try block, so one bad section doesn't stop the others. The
     * grid is rebuilt once at the end. Category data takes no part in the rebuild; it only goes
     * out as a broadcast.
     */
    private void updateVarietyPreviousData(JSONObject jsonData) {
        updateHeadData(jsonData);
        updateNavigationData(jsonData);
        updateLiveData(jsonData);
        updateVideoData(jsonData);
        updateBrandActivityData(jsonData);
        updateShowOrderData(jsonData);
        updateCategoryData(jsonData);

        updateCompositeContent();
    }

    private void updateHeadData(JSONObject jsonData) {
        HeadItemInfo data = new HeadItemInfo();
        data.mItemViewTypeHelper = mViewTypeOfNewHead;

        try {
            // The image domain is a static shared by all banners and is set before any banner is
            // read; a missing key aborts the whole head update.
            BannerImage.mImageDomain = jsonData.getString("domain.product.img");
            data.mAdvertisedImageList.clear();

            // A "bannersV2" array takes priority; the older "banners" array is read only when
            // "bannersV2" is absent or null.
            if (jsonData.isNull("bannersV2")) {
                if (!jsonData.isNull("banners")) {
                    JSONArray imgAryData = jsonData.getJSONArray("banners");
                    for (int i = 0; i < imgAryData.length(); i++) {
                        JSONObject item = imgAryData.getJSONObject(i);
                        BannerImage image = new BannerImage();
                        image.mImageUrl = item.getString("imgURL");
                        image.mLink = item.getString("link");
                        image.mProductId = item.getInt("productId");
                        // A non-zero productId turns the banner into a product link whose link
                        // text becomes the id. For example, productId 42 gives mType "product" and
                        // mLink "42"; productId 0 keeps the given link with mType "url".
                        if (image.mProductId != 0) { // product
                            image.mType = "product";
                            image.mLink = String.valueOf(image.mProductId);
                        } else { // url
                            image.mType = "url";
                        }
                        data.mAdvertisedImageList.add(image);
                    }
                }
            } else {
                JSONArray imgAryData = jsonData.getJSONArray("bannersV2");
                for (int i = 0; i < imgAryData.length(); i++) {
                    JSONObject item = imgAryData.getJSONObject(i);
                    BannerImage image = new BannerImage();
                    image.mImageUrl = item.getString("imgURL");
                    image.mType = item.getString("systemType");
                    image.mLink = item.getString("link");
                    // V2 banners are kept only when JumpUtil recognises their systemType; unknown
                    // types are dropped without a message.
                    if (JumpUtil.isSystemTypeExist(image.mType)) {
                        data.mAdvertisedImageList.add(image);
                    }
                }
            }

            data.mMenuList = new ArrayList<ItemViewData>();
            if (!jsonData.isNull("topMenus")) {
                JSONArray menubars = jsonData.getJSONArray("topMenus");
                for (int i = 0; i < menubars.length(); i++) {
                    // Only the first 8 menus are kept; the loop still walks the full array but
                    // skips the rest.
                    if (i < 8) {
                        JSONObject item = menubars.getJSONObject(i);
                        HeadNewMenuBarItem menuItem = new HeadNewMenuBarItem();
                        menuItem.mTitle = item.getString("title");
                        menuItem.mImage = item.getString("img");
                        menuItem.mCid = item.getInt("cid");
                        if (!item.isNull("type")) {
                            String type = "NATIVE";
                            // The url is read only when "type" is present and differs from
                            // "NATIVE" under the case-sensitive compareTo; native entries keep no
                            // link.
                            if (type.compareTo(item.getString("type")) != 0) {
                                menuItem.mUrlLink = item.getString("url");
                            }
                        }
                        data.mMenuList.add(menuItem);
                    }
                }
            }
            // Assigned only after every banner and menu has parsed, so any missing key keeps the
            // previous head.
            mHeadItemInfo = data;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateNavigationData(JSONObject jsonData) {
        NavigationData data = new NavigationData();
        data.mItemViewTypeHelper = mViewTypeOfNavigation;

        try {
            // All seven sub-objects below are required; if any is missing, getJSONObject throws
            // and the old navigation data stays.
            JSONObject navigationJson = jsonData.getJSONObject("navigationSection")
                    .getJSONObject("navigation");

            JSONObject signJson = navigationJson.getJSONObject("sign");
            JSONObject everydayJson = navigationJson.getJSONObject("everyday");
            JSONObject navigateJson = navigationJson.getJSONObject("navigate");
            JSONObject freeTryJson = navigationJson.getJSONObject("freeTry");
            JSONObject customServiceJson = navigationJson.getJSONObject("customService");
            JSONObject liveJson = navigationJson.getJSONObject("live");
            // freeTax
            JSONObject taxFree = navigationJson.getJSONObject("taxFree");

            data.mSign.mBackgroundImg = signJson.getString("backgroundImg");
            data.mCourse.mBackgroundImg = everydayJson.getString("backgroundImg");
            data.mCourse.mUrl = everydayJson.getString("url");
            data.mNavigate.mBackgroundImg = navigateJson.getString("backgroundImg");
            data.mShowOrder.mBackgroundImg = freeTryJson.getString("backgroundImg");
            data.mShowOrder.mUrl = freeTryJson.getString("url");
            data.mCustomService.mBackgroundImg = customServiceJson.getString("backgroundImg");

            // Compares against the four-letter text "null". If the tax-free url is anything else,
            // the live slot shows the tax-free url and image; otherwise it shows only the live
            // background image, with no url.
            String tmp = taxFree.getString("url");//"url":"null"
            if (!"null".equals(tmp)) {
                data.mLive.mUrl = taxFree.getString("url");
                data.mLive.mBackgroundImg = taxFree.getString("backgroundImg");
            } else {
                data.mLive.mBackgroundImg = liveJson.getString("backgroundImg");
            }
            // FREETAXURL is overwritten only when "freeTaxUrl" is present. If the key is absent,
            // or an earlier read in this method threw, the previous static value keeps deciding
            // whether the web row appears.
            if (!jsonData.isNull("freeTaxUrl")) {
                VarietyHomeWebViewItemViewHelper.FREETAXURL = jsonData.getString("freeTaxUrl");
            }

            mNavigationData = data;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLiveData(JSONObject jsonData) {
        List<ItemViewData> data = new ArrayList<ItemViewData>();

        try {
            // Both domains are read first; if either is missing, the whole live section stays as
            // it was.
            String uploadDomain = jsonData.getString("domain.upload.img");
            String productDomain = jsonData.getString("domain.product.img");

            JSONObject liveShowsSectionJson = jsonData.getJSONObject("liveShowsSection");

            // Each section title gets a different second argument: 1 here, 2 for video, 3 for show
            // orders and 4 for brands.
            SectionTitleItem titleItem = new SectionTitleItem(
                    liveShowsSectionJson.getString("title"),
                    1);
            titleItem.mItemViewTypeHelper = mViewTypeOfSectionTitle;

            JSONArray liveShowsArray = liveShowsSectionJson.getJSONArray("liveShows");
            for (int i = 0; i < liveShowsArray.length(); i++) {
                JSONObject jsonObject = liveShowsArray.getJSONObject(i);

                LiveShowItem item = new LiveShowItem();
                item.mItemViewTypeHelper = mViewTypeOfLive;

                item.mIsFollow = jsonObject.getBoolean("follow");

                JSONObject businessJson = jsonObject.getJSONObject("business");
                item.mBusinessId = businessJson.getInt("id");
                item.mBusinessName = businessJson.getString("shoppe");
                item.mBusinessFlagUrl = businessJson.getString("businessFlagUrl");
                // The upload domain is joined directly to headPicUrl, while the product image URLs
                // below put a "/" between domain and path.
                item.mBusinessImageUrl = uploadDomain + businessJson.getString("headPicUrl");
                item.mAddress = businessJson.getString("address");

                JSONArray productArray = jsonObject.getJSONArray("liveShowProducts");
                // Up to three products are copied into the One, Two and Three fields; later
                // products are ignored. A show with no products is still added, with only its
                // business fields set. Each branch adds the item exactly once.
                if (productArray.length() > 0) {
                    JSONObject productOneJson = productArray.getJSONObject(0);
                    item.mProductIdOne = productOneJson.getInt("productId");
                    item.mProductNameOne = productOneJson.getString("produceName");
                    item.mProductImageUrlOne = productDomain + "/"
                            + productOneJson.getString("firstPicture");
                    item.mCurrencySignOne = productOneJson.getJSONObject("sellPrice")
                            .getString("toCurrencySign");
                    item.mProductPriceOne = productOneJson.getJSONObject("sellPrice")
                            .getInt("toPrice");

                    if (productArray.length() > 1) {
                        JSONObject productTwoJson = productArray.getJSONObject(1);
                        item.mProductIdTwo = productTwoJson.getInt("productId");
                        item.mProductNameTwo = productTwoJson.getString("produceName");
                        item.mProductImageUrlTwo = productDomain + "/"
                                + productTwoJson.getString("firstPicture");
                        item.mCurrencySignTwo = productTwoJson.getJSONObject("sellPrice").
                                getString("toCurrencySign");
                        item.mProductPriceTwo = productTwoJson.getJSONObject("sellPrice").
                                getInt("toPrice");

                        if (productArray.length() > 2) {
                            JSONObject productThreeJson = productArray.getJSONObject(2);
                            item.mProductIdThree = productThreeJson.getInt("productId");
                            item.mProductNameThree = productThreeJson.getString("produceName");
                            item.mProductImageUrlThree = productDomain + "/"
                                    + productThreeJson.getString("firstPicture");
                            item.mCurrencySignThree = productThreeJson.getJSONObject("sellPrice").
                                    getString("toCurrencySign");
                            item.mProductPriceThree = productThreeJson.getJSONObject("sellPrice").
                                    getInt("toPrice");

                            data.add(item);
                        } else {
                            data.add(item);
                        }
                    } else {
                        data.add(item);
                    }
                }
            }
            // The list and title are replaced only when at least one show was parsed; an empty
            // array keeps the previous section.
            if (data.size() > 0) {
                mLiveData = data;
                mLiveTitle = titleItem;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateVideoData(JSONObject jsonData) {
        VideoData data = new VideoData();
        data.mItemViewTypeHelper = mViewTypeOfVideo;

        try {
            String uploadDomain = jsonData.getString("domain.upload.img");

            JSONObject videosSectionJson = jsonData.getJSONObject("videosSection");

            SectionTitleItem titleItem = new SectionTitleItem(
                    videosSectionJson.getString("title"),
                    2);
            titleItem.mItemViewTypeHelper = mViewTypeOfSectionTitle;

            JSONArray videosArray = videosSectionJson.getJSONArray("videos");

            // The section is filled only when at least four videos arrive, and then exactly the
            // first four are used. With three videos the list stays empty and the earlier video
            // data is kept.
            if (videosArray.length() >= 4) {
                for (int i = 0; i < 4; i++) {
                    JSONObject videoJson = videosArray.getJSONObject(i);

                    VideoItemInfo itemInfo = new VideoItemInfo();
                    itemInfo.mDetail = videoJson.getJSONObject("feed").getString("detail");
                    // Uses the first image of each feed; a feed with an empty "imgs" array throws
                    // and leaves the whole video section unchanged.
                    itemInfo.mImageUrl = uploadDomain + "/" +
                            videoJson.getJSONObject("feed").getJSONArray("imgs")
                                    .getJSONObject(0).getString("src");
                    itemInfo.mId = videoJson.getInt("hostId");

                    data.mVideoItemInfos.add(itemInfo);
                }
            }
            if (data.mVideoItemInfos.size() > 0) {
                mVideoData = data;
                mVideoTitle = titleItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateBrandActivityData(JSONObject jsonData) {
        List<ItemViewData> data = new ArrayList<ItemViewData>();
        try {
            Debuger.printfLog("=========== update brand coupon ===========");
            // The brand image domain is a static and is set before the section is read, so it
            // updates even if the brand list later fails to parse.
            VarietyHomeBrandItemViewTypeHelper.CouponOfBrandData.mImageDomain = jsonData
                    .getString("domain.product.img");

            JSONObject brandGroupsSectionJson = jsonData.getJSONObject("brandGroupsSection");

            SectionTitleItem titleItem = new SectionTitleItem(brandGroupsSectionJson.
                    getString("title"), 4);

            titleItem.mItemViewTypeHelper = mViewTypeOfSectionTitle;

            JSONArray array = brandGroupsSectionJson.getJSONArray("brandGroups");

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                CouponOfBrandData brand = new CouponOfBrandData();
                brand.mId = item.getInt("brandGroupId");
                brand.mItemViewTypeHelper = mViewTypeOfBrand;
                brand.mBrandLogo = item.getString("brandPicUrl");
                brand.mImage = item.getString("picUrl");
                brand.mBrief = item.getString("shortName");
                brand.mDiscount = item.getString("discount");
                // Start and end times are read as longs and copied as they are for the brand row's
                // countdown.
                brand.mStartTime = item.getLong("startTime");
                brand.mEndTime = item.getLong("endTime");
                data.add(brand);
            }
            // An empty "brandGroups" array keeps the previous title and brand list.
            if (data.size() > 0) {
                mBrandCouponTitle = titleItem;
                mBrandCouponData = data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateShowOrderData(JSONObject jsonData) {
        List<ItemViewData> data = new ArrayList<ItemViewData>();

        try {
            JSONObject showOrdersSectionJson = jsonData.getJSONObject("showOrdersSection");

            SectionTitleItem titleItem = new SectionTitleItem(
                    showOrdersSectionJson.getString("title"),
                    3);
            titleItem.mItemViewTypeHelper = mViewTypeOfSectionTitle;

            JSONArray showOrdersArray = showOrdersSectionJson.getJSONArray("showOrders");
            for (int i = 0; i < showOrdersArray.length(); i++) {
                JSONObject jsonItem = showOrdersArray.getJSONObject(i);

                BeautyGroupIndexCommentItemInfo commentItem = new BeautyGroupIndexCommentItemInfo();
                commentItem.mItemViewTypeHelper = mViewTypeOfComment;

                commentItem.mCommentId = jsonItem.getInt("hostId");

                JSONObject jsonFeed = jsonItem.getJSONObject("feed");
                commentItem.mBrief = jsonFeed.getString("content");

                commentItem.mPosterName = jsonFeed.getString("userNick");

                commentItem.mPosterPicture = jsonFeed.getString("userHead");
                // "browse" feeds the visited count and "like" feeds the replied count.
                commentItem.mVisitedNumber = jsonItem.getInt("browse");
                commentItem.mRepliedNumber = jsonItem.getInt("like");

                String UploadImgBaseUrl = jsonData.getString("domain.upload.img");
                // The same static image domain is assigned again for every comment; the value does
                // not change within one response.
                BeautyGroupIndexCommentItemInfo.mImageDomain = UploadImgBaseUrl;

                JSONArray jsonImageArray = jsonFeed.getJSONArray("imgs");
                // Images are capped at three: none for an empty array, all of them for one or two,
                // and the first three otherwise. For example, five images give the first three.
                if (jsonImageArray.length() < 3 && jsonImageArray.length() > 0) {
                    for (int j = 0; j < jsonImageArray.length(); j++) {
                        JSONObject json = jsonImageArray.getJSONObject(j);
                        String imageUrl = json.getString("src");
                        // image
                        commentItem.mImages.add(imageUrl);
                    }
                } else if (jsonImageArray.length() >= 3) {
                    for (int k = 0; k < 3; k++) {
                        JSONObject json = jsonImageArray.getJSONObject(k);
                        String imageUrl = json.getString("src");
                        // image
                        commentItem.mImages.add(imageUrl);
                    }
                }
                data.add(commentItem);
            }

            // As in the other sections, no comments means the previous show order section stays.
            if (data.size() > 0) {
                mShowOrderTitle = titleItem;
                mShowOrderData = data;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCategoryData(JSONObject jsonData) {
        final CategoryBarBlockData data = new CategoryBarBlockData();

        data.mCategoryItemList.clear();

        try {
            // first
            CategoryItemData categoryItem = new CategoryItemData();
            categoryItem.mCategoryId = 0;
            categoryItem.mIsSelected = true;
            categoryItem.mWechatPic = "icon0";
            categoryItem.mTitle = getString(R.string.orders_show_all);
            data.mCategoryItemList.add(categoryItem);

            JSONArray array = jsonData.getJSONArray("menus");

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);

                CategoryItemData categoryItem1 = new CategoryItemData();
                categoryItem1.mCategoryId = item.getInt("categoryId");
                categoryItem1.mWechatPic = item.getString("wechatPic");
                categoryItem1.mTitle = item.getString("title");
                data.mCategoryItemList.add(categoryItem1);
            }
            // The category list goes out as a broadcast with action "action_category_data" after
            // 500 ms, instead of being shown in this grid. If "menus" fails to parse, no broadcast
            // is sent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("categories", data);
                    intent.setAction("action_category_data");
                    // The activity is checked when the delayed task runs, because the fragment may
                    // have been detached during the delay.
                    Context activity = getActivity();
                    if (null != activity) {
                        activity.sendBroadcast(intent);
                    }
                }
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on every index response, successful or not, so each pull-from-top also runs the
     * version check; it is skipped for one channel value.
     */
    private void checkNewVersion() {
        String channel = GlobalInfo.getInstance().
                getAppMetaData(GlobalInfo.getInstance().getApplicationContext(), "UMENG_CHANNEL");
        if (!(channel.equals("baidu"))) {
            NewVersionDetecter.getInstance().check(false, VarietyHomeDataCache.getInstance());
        }
    }

    /**
     * Asks the server whether the user is logged in; the listener keeps the given context for a
     * later auto-login.
     */
    public static void autoLogin(Context cxt) {
        PostRequestHelper.postJsonInfo(Request.Method.GET, "/user/isLogin",
                new LoginStatusResponseListener(cxt), null);
    }

    /**
     * A new request object is made on every successful index load and starts again from the first
     * page, replacing the list. Always returns 0.
     */
    private int loadCategoryGroupProduct() {
        // Fresh success and error listeners come with each new request object, and the old request
        // is dropped.
        mCategoryProductRequest = new VarietyHomeCategoryItemFragment.VarietyHomeCategoryProductRequset(mViewTypeOfProductItem, new
                ProductUnderCategoryReaderListener(), new VarietyHomeCategoryResponseErrorListener());
        // With mIsLoadNew true, the first response clears the old products instead of appending to
        // them, which is what a pull from the top needs.
        mIsLoadNew = true;
        mCurPage = 0;
        mCategoryProductRequest.loadData(mCurPage, CATEGORY_TYPE_ALL, false);
        return 0;
    }

    /**
     * An inner class, so it reads and changes this fragment's paging fields directly.
     */
    private class ProductUnderCategoryReaderListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The spinner is closed before parsing, so a server error or a bad body still ends
                // the refresh.
                onRefreshComplete();
                BaseCommDataParser baseParser = new BaseCommDataParser();
                // A non-zero parse result is shown to the user as the parser's message, and the
                // product list is left unchanged.
                if (baseParser.parse(response) != 0) {
                    InformationBox.getInstance().Toast(getActivity(),
                            baseParser.getMessage());
                } else {
                    JSONObject jsonData = response.getJSONObject("data");
                    updateCategoryProductsData(jsonData);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parsing is handed to the request object, which fills the local list; this method only does
     * the page bookkeeping. For example, a new load clears the list and sets page 1, and two later
     * bottom pulls leave it at page 3.
     */
    private int updateCategoryProductsData(JSONObject jsonData) {
        List<ItemViewData> data = new ArrayList<ItemViewData>();

        mCategoryProductRequest.updateCategoryProductsData(jsonData, data);

        // Created on the first product response, which from then on makes updateCompositeContent
        // show the block title even if no products came back.
        if (null == mCategoryProductData) {
            mCategoryProductData = new ArrayList<ItemViewData>();
        }

        if (mIsLoadNew) {
            mCategoryProductData.clear();
            mCurPage = 1;
        } else {
            mCurPage += 1;
        }

        mCategoryProductData.addAll(data);

        updateCompositeContent();

        return 0;
    }

    /**
     * A static class with no link to any fragment, so it reaches the current one through the
     * static mThisFragment and does nothing after onDetach clears it.
     */
    public static class VarietyHomeCategoryResponseErrorListener extends VolleyResponseErrorListener {

        public VarietyHomeCategoryResponseErrorListener (){
            super(null);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            if (null != mThisFragment) {
                mThisFragment.onRefreshComplete();
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // The version check and closing the spinner happen before the response code is checked, so
        // they run on failures too.
        checkNewVersion();
        refreshComplete();
        BaseCommDataParser baseParser = new BaseCommDataParser();
        // A non-zero parse result only shows a toast; the sections, product paging and follow-up
        // requests are skipped.
        if (baseParser.parse(response) != 0) {
            InformationBox.getInstance().Toast(getActivity(),
                    baseParser.getMessage());
        } else {
            try {
                JSONObject jsonData = response.getJSONObject("data");
                updateVarietyPreviousData(jsonData);

                // Product paging restarts only after the sections have been parsed, so the block
                // title and products go below fresh section data.
                loadCategoryGroupProduct();
                // The follow-up requests (unread count, login status, cart count, statistics) run
                // again on every successful index load. An exception anywhere in this block stops
                // the steps after it.
                PostRequestHelper.postJsonInfo(Request.Method.GET, "notify/unreadCount",
                        new NotifyFragment.NotifyUnReadCountReaderListener(), null);

                autoLogin(getActivity());
                FooterBar.ShopcartProductCountReader.getInstance().load(null);
                StatisticsDataHelper.BusinessReportData reportData =
                        new StatisticsDataHelper.BusinessReportData();
                reportData.appendParam("act", "/home");
                StatisticsDataHelper.getInstance().report(reportData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A static listener that depends only on the context it was given, so autoLogin can use it
     * without a fragment.
     */
    public static class LoginStatusResponseListener implements Response.Listener<JSONObject> {
        private Context cxt;

        public LoginStatusResponseListener(Context context) {
            cxt = context;
        }

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser baseParser = new BaseCommDataParser();
            try {
                int code = response.getInt("apiCode");
                // Any apiCode other than 1200 starts an automatic login with the saved context and
                // returns.
                if (!(1200 == code)) {
                    LoginFragment.LoginStatusManager.getInstance().autoLogin(cxt, 0);
                    return;
                }
            } catch (Exception e) {}

            GlobalInfo.getInstance();
            // Reads the stored userId from shared preferences and passes it to the login success
            // handler.
            String userId = GlobalInfo.getSharePreference(GlobalInfo.getInstance().
                    getApplicationContext(), "userId");
            LoginFragment.onLoginSuccess(userId);
        }
    }
}
