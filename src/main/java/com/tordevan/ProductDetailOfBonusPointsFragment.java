/*
 * Shows a bonus-points product's detail in a GridView with two rows, a brief row and a content
 * row. onCreateView builds the grid with placeholder rows, binds itself to the singleton
 * ProductDetailOfBonusPointsDataCache and forces a reload. The response reaches
 * ProductDetailReaderListener, which fetches this fragment from the cache and calls
 * updateBriefData. That method parses the JSON into a new ProductBriefInfo, replaces the grid data
 * and sets up SKU handling, whose listener keeps the sold-out flag in mBriefInfo in step with the
 * user's SKU choice.
 */
package com.tordevan;

import android.os.Bundle;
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
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailOfBonusPointsFragment extends BaseFragment {

    /**
     * Replaced by the parsed brief in updateBriefData; sold-out updates write to whichever object
     * is held here at the time.
     */
    private ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo mBriefInfo = new ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo();
    private GridView mGrid = null;
    private VarietyTypeAdapter mGridAdapter = null;
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfBriefInfo = null;
    ItemViewTypeHelperManager mTypeHelperManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bonus_points_product_detail, container, false);
        setRootView(v);

        // Runs before the data cache is set up, so mGridAdapter and the type helpers used by
        // updateBriefData already exist when a response is handled.
        initUI();

        // data
        ProductDetailOfBonusPointsDataCache dataCache = ProductDetailOfBonusPointsDataCache.getInstance();
        dataCache.initWithFragment(this);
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
        // Unlinks the singleton cache from this fragment so the cache does not keep a reference to
        // a detached fragment.
        ProductDetailOfBonusPointsDataCache.getInstance().setFragment(null);
        super.onDetach();
    }

    private void initUI() {
        FooterBar.hideFooterBar(getActivity());
        initGridView();
    }

    /**
     * Creates the manager and both helpers on the first call; getGridData reads the helper fields,
     * so this must run before it.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if(mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();
            // brief info
            mViewTypeOfBriefInfo = new ProductDetailBriefOfBonusPointsItemViewTypeHelper(getActivity(), R.layout.product_detail_brief_item_of_bonus_points);
            mTypeHelperManager.addType(mViewTypeOfBriefInfo);
            // content
            mViewTypeOfContent = new ProductDetailContentOfBonusPointsItemViewTypeHelper(getActivity(), R.layout.product_detail_content_item_bonus_points);
            mTypeHelperManager.addType(mViewTypeOfContent);
        }
        return mTypeHelperManager;
    }

    private void initGridView() {
        mGrid = (GridView) mRootView.findViewById(R.id.gv_productDetail);
        // Java evaluates arguments left to right, so getItemViewTypeHelperManager() creates the
        // helpers before getGridData() reads them; swapping the two would give rows with null
        // helpers.
        mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
        mGrid.setAdapter(mGridAdapter);
    }

    /**
     * Placeholder rows shown until a response arrives: an empty brief followed by the content row,
     * each tied to its helper.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> getGridData() {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        // brief info
        ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo map = new ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo();
        map.mItemViewTypeHelper = mViewTypeOfBriefInfo;
        data.add(map);

        // content
        TestImageListItemViewHelper.ProductItemInfo productItem = new TestImageListItemViewHelper.ProductItemInfo();
        productItem.mItemViewTypeHelper = mViewTypeOfContent;
        data.add(productItem);

        return data;
    }

    public ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo getBriefInfo() {
        return mBriefInfo;
    }

    /**
     * Any missing or mistyped required key sends control to the catch, which skips the rest and
     * leaves the grid with its previous rows.
     */
    public void updateBriefData(JSONObject jsonObject) {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        try {
            // brief info
            ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo briefInfo = new ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo();
            briefInfo.mItemViewTypeHelper = mViewTypeOfBriefInfo;
            // Stored statically, so every ProductBriefInfo and the SKU helper use the latest
            // domain.
            ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo.mImageDomain = jsonObject.getString("domain.product.img");
            briefInfo.mPayPoints = jsonObject.getInt("payPoints");
            JSONObject product = jsonObject.getJSONObject("product");
            briefInfo.mProductId = product.getInt("productId");
            briefInfo.mBrief = product.getString("name");

            // 2.1 updateBigImageUrls
            updateBigImageUrls(briefInfo, jsonObject, ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo.mImageDomain);

            // save brief info, current the only one Brief, so save it directly
            // (before the sku update, which writes the sell out status into it)
            mBriefInfo = briefInfo;

            // 2.2 update sku
            updateSku(briefInfo, jsonObject);

            data.add(briefInfo);

            // content
            TestImageListItemViewHelper.ProductItemInfo productItem = new TestImageListItemViewHelper.ProductItemInfo();
            productItem.mItemViewTypeHelper = mViewTypeOfContent;
            data.add(productItem);

            // Replaces both rows at once, keeping the brief row before the content row.
            mGridAdapter.setListData(data);
            mGridAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // parse data error
        }
    }

    /**
     * Joins each pictureUrl to the domain, so domain "d" and "a.jpg" give "d/a.jpg". On any parse
     * failure it returns 1 without touching briefInfo; otherwise it stores the list and returns 0.
     */
    private int updateBigImageUrls(ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo briefInfo, JSONObject jsonObject, String imageDomain) {
        Debuger.printfLog("========== product detail image urls ==========");
        List<String> imageUrlsList = new ArrayList<String>();
        try {
            JSONArray productPictures = jsonObject.getJSONArray("productPictures");
            for(int i = 0; i < productPictures.length(); ++i) {
                JSONObject picture = productPictures.getJSONObject(i);
                String url = imageDomain + "/" + picture.getString("pictureUrl");
                imageUrlsList.add(url);

                Debuger.printfLog(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        briefInfo.mBigImageUrlList = imageUrlsList;
        return 0;
    }

    /**
     * Always returns 0; failures inside are only printed, and briefInfo may then be left without a
     * SKU helper.
     */
    private int updateSku(ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo briefInfo, JSONObject jsonObject) {
        Debuger.printfLog("=========== sku .. ===========");

        try {
            ProductDetailBriefOfBonusPointsItemViewTypeHelper viewTypeHelper = (ProductDetailBriefOfBonusPointsItemViewTypeHelper)mViewTypeOfBriefInfo;

            SkuPropertyHelper skuHelper = new SkuPropertyHelper(jsonObject, ProductDetailBriefOfBonusPointsItemViewTypeHelper.ProductBriefInfo.mImageDomain);

            briefInfo.mSkuPropertyHelper = skuHelper;
            // set sku change listener
            viewTypeHelper.setSkuCheckListener(mSkuCheckListener);
            // defaultSku
            JSONObject defaultSku = jsonObject.getJSONObject("defaultSku");
            SkuPropertyHelper.CombinedSkuValue value = skuHelper.getSkuValueFromJson(defaultSku);
            skuHelper.setDefaultSkuValue(value);
            Debuger.printfLog(String.format("the default sku price %.2f", value.mPrice));

            // set checked
            int propertyCount = skuHelper.getPropertyCount();
            // With no properties, the default SKU decides the sold-out status; otherwise the
            // currently selected SKU decides it.
            if(propertyCount > 0) {
                int valueCount = skuHelper.getValueCount(skuHelper.getProperty(0));
                // When there is exactly one property with exactly one value, that value is
                // preselected, leaving the user nothing to choose.
                if(1 == (propertyCount) && 1 == valueCount) {
                    // only one sku value, so set select it
                    skuHelper.getProperty(0).mSelectedValueIndex = 0;
                }
                // set visible status
                ProductDetailFragment.setVisibleStatus(skuHelper);
                // update sell out status
                updateSellOutStatus(skuHelper.getSelectedSkuValue());
            } else {
                // set default sku status
                updateSellOutStatus(skuHelper.getDefaultSkuValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Fired on each SKU choice; a null combined value is skipped, so the previous sold-out flag
     * stays.
     */
    private SkuListView.OnSkuCheckListener mSkuCheckListener = new SkuListView.OnSkuCheckListener() {
        @Override
        public void onCheck(SkuPropertyHelper skuHelper, SkuPropertyHelper.SkuProperty skuProperty, int selectedValueIndex) {
            Debuger.printfLog(String.format("the sku = %s change to index: %d", skuProperty.mName, skuProperty.mSelectedValueIndex));

            SkuPropertyHelper.CombinedSkuValue selSku = skuHelper.getSelectedSkuValue();
            if(selSku != null) {
                updateSellOutStatus(selSku);
            }
        }
    };

    /**
     * A stock count of exactly 0 marks the current SKU sold out, and any other count clears the
     * flag. The grid is then redrawn so the brief row reflects the change; null input changes
     * nothing.
     */
    private void updateSellOutStatus(SkuPropertyHelper.CombinedSkuValue selSku) {
        if(selSku != null) {
            // update sell out status
            if(selSku.mStorageNums == 0) {
                mBriefInfo.mIsCurrentSkuSellOut = true;
            } else {
                mBriefInfo.mIsCurrentSkuSellOut = false;
            }
            mGridAdapter.notifyDataSetChanged();
        }
    }

    // test code
    public class ScrollTest implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Debuger.printfLog("scroll....");

            ProductDetailGridView gv = (ProductDetailGridView)mRootView.findViewById(R.id.gv_productDetail);
            gv.getScroller();
        }
    }

    /**
     * Turns a parsed response into UI updates; the type chosen at construction decides how the
     * data is used, and only LOAD_INFO_TYPE_BRIEF passes it on, to updateBriefData.
     */
    public static class ProductDetailReaderListener extends InfoReaderListener {
        public static int LOAD_INFO_TYPE_BRIEF = 1;
        public static int LOAD_INFO_TYPE_INFO = 2;
        private int mInfoType = LOAD_INFO_TYPE_BRIEF;

        public ProductDetailReaderListener(PageInfoReader loader, DataParser parser, int type) {
            super(loader, parser);
            mInfoType = type;
        }

        @Override
        public int updateUIInfo(DataParser dataParser) {
            int ret = 0;
            Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
            Debuger.printfLog("ProductDetailReaderListener::updateUIInfo");

            BaseCommDataParser baseParser = (BaseCommDataParser)dataParser;
            // Returns 2 when the parser reports failure and 0 otherwise, including when handling
            // the data throws.
            if(!baseParser.isSuccessed()) {
                ret = 2;
            } else {
                // The fragment is taken from the singleton cache rather than held by the listener,
                // so it is whichever fragment last bound itself there.
                ProductDetailOfBonusPointsFragment fragment = (ProductDetailOfBonusPointsFragment)ProductDetailOfBonusPointsDataCache.getInstance().getFragment();
                try {
                    JSONObject jsonObject = baseParser.getJsonData();
                    if(mInfoType == LOAD_INFO_TYPE_BRIEF) {
                        fragment.updateBriefData(jsonObject);
                    } else if(mInfoType == LOAD_INFO_TYPE_INFO) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }
    }
}
