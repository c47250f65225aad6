/*
 * Shows the user's orders in a pull-to-refresh, single-column grid that five tabs filter, and
 * handles the actions on each order row. onCreateView registers the fragment with the
 * OrdersListDataCache singleton, then builds the grid and the tabs. Activating a tab clears the
 * grid, gives the cache that tab's filter parameters and page 1, forces a reload and starts the
 * request. OrdersListReaderListener then reaches the fragment through the cache and calls
 * updateOrderListData, which turns the JSON into order rows and either replaces the grid or, after
 * a pull-to-refresh, appends to it. Most static listeners find the live fragment through the same
 * cache and stop early once onDetach has cleared it. Delete, cancel and repay requests post to the
 * server and, on success, reload the active tab or start payment.
 */
package com.tordevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersListFragment extends BaseFragment
{

    /**
     * Layout ids of the five tab views, in the order initProperties binds them to the All, Paid,
     * Unpaid, Delivered and Comment properties; index 0 is the default tab.
     */
    public static final int[] PROPERTY_IDS = new int[] { R.id.layout_property_all, R.id.layout_property_paid,
            R.id.layout_property_unpaid, R.id.layout_property_delivered, R.id.layout_property_comment, };

    /**
     * True from onCreateView until the first onResume, so the resume that follows creation does
     * not start a second load; later resumes see it false and reload the active tab.
     */
    private boolean mIsInit = false;;
    /**
     * Holds the five tab properties. Its active index chooses the filter on screen, and onReload,
     * onResume and the delete and cancel response listeners re-activate that entry to refetch.
     */
    private TableProperty.PropertiesManager mPropertyManager = null;
    /**
     * Tab activated when the view is created; it must be changed before onCreateView to have any
     * effect.
     */
    private int mDefaultPropertyOfLayoutId = PROPERTY_IDS[0];
    private GridView mGridView = null;
    private VarietyTypeAdapter mGridAdapter = null;

    /**
     * Row type for ordinary orders. It and the split type below are created lazily in
     * getItemViewTypeHelperManager, so both stay null until initGridView has run.
     */
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfOrderItem = null;

    /**
     * Row type for split orders, whose products updatePackageProducts groups by package.
     */
    ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfSplitOrderItem = null;

    ItemViewTypeHelperManager mTypeHelperManager = null;

    /**
     * Set by pull-to-refresh so that the next successful updateOrderListData appends the page
     * instead of replacing the grid; reset right after the append.
     */
    private boolean mIsLoadDataByPullRefresh = false;

    private PullToRefreshGridView mPullRefreshGridView = null;

    /**
     * Payment types from the latest response's "payments" array. GoCheckoutOnClickListener looks
     * up a payment id here by pay code when the user picks a different payment.
     */
    private List<OrderFillingFragment.PaymentTypeInfo> mPaymentTypeInfoList = new ArrayList<>();

    /**
     * Receives the parsed order page and forwards it to whichever fragment the cache currently
     * holds, so it does not keep a fragment of its own.
     */
    public static class OrdersListReaderListener extends InfoReaderListener
    {

        public OrdersListReaderListener(PageInfoReader reader, DataParser parser)
        {
            super(reader, parser);
        }

        /**
         * Returns 1 when no fragment is registered, 2 when the server reports failure, and 0 once
         * a successful response has been passed on. The code that updateOrderListData returns is
         * ignored, so a page that fails to parse still yields 0.
         */
        @Override
        public int updateUIInfo(DataParser parser)
        {
            int _ret_code = 1;
            OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
            OrdersListFragment fragment = (OrdersListFragment) dataCache.getFragment();
            if (fragment != null)
            {
                // Stops the refresh indicator before anything else, so it ends whether the
                // response succeeds, fails or fails to parse.
                fragment.mPullRefreshGridView.onRefreshComplete();

                boolean _can_update = (parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
                // Checks that the parser has reached INFO_STATUS_PARSED before its data is read.
                Debuger.Assert(_can_update);
                Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");

                BaseCommDataParser commonParser = (BaseCommDataParser) parser;
                if (commonParser.isSuccessed())
                {
                    try
                    {
                        JSONObject jsonObject = commonParser.getJsonData();
                        fragment.updateOrderListData(jsonObject);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    _ret_code = 0;
                } else
                {
                    _ret_code = 2;
                }
            }

            return _ret_code;
        }

    }

    /**
     * The fragment must be registered in the cache before initUI, because initProperties and the
     * tab properties call dataCache.getFragment().getActivity() to start the first load. mIsInit
     * is set last so that the next onResume skips its reload.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_orders_list, container, false);
        setRootView(v);

        OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
        dataCache.initWithFragment(this);

        initUI();

        mIsInit = true;
        return v;
    }

    /**
     * Flags the active tab for a forced reload and re-activates it, so its onActive clears the
     * grid and refetches with the tab's filter even though that tab is already selected. The cast
     * holds because every property added in initProperties extends DefaultProperty.
     */
    @Override
    protected void onReload()
    {
        DefaultProperty item = (DefaultProperty) mPropertyManager.getProperty(mPropertyManager.getActiveIndex());
        item.setForceReloadOnActive(true);
        mPropertyManager.setActiveItem(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * The first resume after onCreateView only resets flags. A later resume after returning from
     * login finishes the host activity when the inherited mIsUpdateUI is false; any other later
     * resume reloads the active tab.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!mIsInit)
        {
            if (LoginFragment.isBackFromLogin)
            {
                // Cleared right away so that the login return is handled once.
                LoginFragment.isBackFromLogin = false;
                if (!mIsUpdateUI)
                {
                    getActivity().finish();
                }
            } else
            {
                DefaultProperty item = (DefaultProperty) mPropertyManager.getProperty(mPropertyManager.getActiveIndex());
                item.setForceReloadOnActive(true);
                mPropertyManager.setActiveItem(item);
            }
        } else
        {
            // Clearing isBackFromLogin here keeps a flag left over from an earlier login from
            // finishing the activity on a later resume.
            mIsInit = false;
            LoginFragment.isBackFromLogin = false;
        }
    }

    /**
     * With the cache's fragment cleared, the reader listener and most static listeners return
     * without touching views for responses that arrive after detachment.
     */
    @Override
    public void onDetach()
    {
        OrdersListDataCache.getInstance().setFragment(null);
        super.onDetach();
    }

    /**
     * The grid and its adapter are built before the tabs, because an activated tab's onActive
     * clears the adapter through removeAllData.
     */
    private void initUI()
    {
        initGridView();
        initProperties();
    }

    /**
     * Binds each of the five tab views to its property, all sharing one click listener that
     * switches the manager's active tab, then activates the tab chosen by
     * mDefaultPropertyOfLayoutId.
     */
    private void initProperties()
    {
        TableProperty property;
        mPropertyManager = new TableProperty.PropertiesManager();
        TableProperty.SwitchPropertysOnClickListener listener = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);

        View view = mRootView.findViewById(PROPERTY_IDS[0]);
        view.setOnClickListener(listener);
        property = new DefaultProperty(view, PROPERTY_IDS[0]);
        mPropertyManager.add(property);

        view = mRootView.findViewById(PROPERTY_IDS[1]);
        view.setOnClickListener(listener);
        property = new PaidProperty(view, PROPERTY_IDS[1]);
        mPropertyManager.add(property);

        view = mRootView.findViewById(PROPERTY_IDS[2]);
        view.setOnClickListener(listener);
        property = new UnPaidProperty(view, PROPERTY_IDS[2]);
        mPropertyManager.add(property);

        view = mRootView.findViewById(PROPERTY_IDS[3]);
        view.setOnClickListener(listener);
        property = new DeliveredProperty(view, PROPERTY_IDS[3]);
        mPropertyManager.add(property);

        view = mRootView.findViewById(PROPERTY_IDS[4]);
        view.setOnClickListener(listener);
        property = new CommentProperty(view, PROPERTY_IDS[4]);
        mPropertyManager.add(property);

        property = mPropertyManager.getPropertyByLayoutId(mDefaultPropertyOfLayoutId);
        mPropertyManager.setActiveItem(property);

        // When the default is the All tab, the first page is requested here directly with empty
        // parameters and page 1; other default tabs get no request from this block.
        if (mDefaultPropertyOfLayoutId == PROPERTY_IDS[0])
        {

            OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
            dataCache.setUrlParam("", 1);
            dataCache.forceReload();
            dataCache.updateUIInfo(dataCache.getFragment().getActivity());
        }
    }

    /**
     * Expects one of PROPERTY_IDS. The value is read only in initProperties, so it must be set
     * before the view is created.
     */
    public void setDefaultPropertyOfLayoutId(int defaultPropertyOfLayoutId)
    {
        mDefaultPropertyOfLayoutId = defaultPropertyOfLayoutId;
    }

    /**
     * Installs a new empty list rather than clearing the current one, then refreshes the grid so
     * it shows no rows while the next request runs.
     */
    protected void removeAllData()
    {
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        mGridAdapter.setListData(data);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the manager and both row types once, on first call; later calls return the same
     * instances, so the row-type fields keep their identity for the rows that reference them.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager()
    {
        if (mTypeHelperManager == null)
        {

            mTypeHelperManager = new ItemViewTypeHelperManager();

            mViewTypeOfOrderItem = new OrdersListViewTypeHelper(getActivity(), R.layout.orders_grid_item);
            mTypeHelperManager.addType(mViewTypeOfOrderItem);

            mViewTypeOfSplitOrderItem = new OrdersListViewSplitTypeHelper(getActivity(), R.layout.orders_split_grid_item);
            mTypeHelperManager.addType(mViewTypeOfSplitOrderItem);

        }
        return mTypeHelperManager;
    }

    /**
     * Looks up the pull-to-refresh wrapper, takes its inner GridView, sets the pull listener and
     * installs the adapter with an initially empty row list.
     */
    private void initGridView()
    {

        mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gv_productDetail);
        mGridView = mPullRefreshGridView.getRefreshableView();

        // 上拉加载
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Debuger.printfLog("================ pull to refresh ================");

                // Set before the request so that updateOrderListData appends this page to the rows
                // already shown.
                mIsLoadDataByPullRefresh = true;

                OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
                // Asks the cache for the next page's parameters, then forces and starts the
                // request just as a tab switch does.
                dataCache.setNextPageUrlParam();
                dataCache.forceReload();
                dataCache.updateUIInfo(getActivity());
            }
        });

        // A selector of color 0 is transparent, so pressed rows get no highlight; with one column
        // the grid lays out like a vertical list.
        mGridView.setSelector(new ColorDrawable(0));
        mGridView.setNumColumns(1);

        List<ItemViewTypeHelperManager.ItemViewData> data = getGridData();
        mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), data);
        mGridView.setAdapter(mGridAdapter);
    }

    /**
     * With itemcount at 0 the loop never runs, so the grid starts with no rows until the first
     * response arrives.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
    {

        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        int itemcount = 0;
        for (int i = 0; i < itemcount; i++)
        {
            OrdersListViewTypeHelper.OrderInfoData order = new OrdersListViewTypeHelper.OrderInfoData();
            order.mItemViewTypeHelper = mViewTypeOfOrderItem;
            data.add(order);
        }

        return data;
    }

    /**
     * Maps one "orderItems" JSON object to a product row. Keys read with getX must be present and
     * of the right type, or the exception makes the method return null, which updateOrderListData
     * skips. Keys guarded by isNull keep the item's defaults when they are absent or null.
     */
    public static ShoppingcartGridItemViewTypeHelper.ShopcartProductItem fillProductItemData(JSONObject item)
    {
        ShoppingcartGridItemViewTypeHelper.ShopcartProductItem item1 = null;
        try
        {
            item1 = new ShoppingcartGridItemViewTypeHelper.ShopcartProductItem();
            item1.mProductId = item.getInt("productId");
            item1.mIdInCart = item.getInt("id");
            item1.mImageUrl = item.getString("productImgUrl");
            if (!item.isNull("comment"))
            {
                item1.mIsComment = item.getBoolean("comment");
            }
            item1.mBrief = item.getString("productName");
            item1.mNumber = item.getInt("buyNum");
            item1.mProperties = item.getString("skuDesc");
            item1.mPrice = item.getInt("finalUnitPrice");

            item1.mAfterSaleStatus = item.getString("afterSaleStatus");
            // Any status other than exactly "AS_ENABLE" marks the product as in after-sale
            // processing: "AS_ENABLE" gives false, any other string gives true.
            item1.mOnAfterSaleProcessing = !item1.mAfterSaleStatus.equals("AS_ENABLE");

            // backOrder is optional. If it fails to parse, fillBackOrderData returns null and the
            // product is still built, with mBackOrder null.
            if (!item.isNull("backOrder"))
            {
                JSONObject backOderJson = item.getJSONObject("backOrder");
                item1.mBackOrder = fillBackOrderData(backOderJson);
            }

            item1.mOriginPrice = item.getInt("unitPrice");
            item1.mSkuId = item.getInt("skuId");
            item1.mIsLiveShow = item.getBoolean("liveShow");

            Debuger.printfLog(String.format("%s, selected status = %s", item1.mBrief, item1.mIsSelected ? "true"
                    : "false"));
            if (!item.isNull("canComment")){
                item1.mCanComment = item.getBoolean("canComment");
            }
            if (!item.isNull("canRebuy")){
                item1.mCanRebuy = item.getBoolean("canRebuy");
            }
            if (!item.isNull("refundOnly")){
                item1.mRefundOnly = item.getBoolean("refundOnly");
            }
            if (!item.isNull("canRefund")){
                item1.mCanRefund = item.getBoolean("canRefund");
            }
            if (!item.isNull("refunding")){
                item1.mRefunding = item.getBoolean("refunding");
            }
            if (!item.isNull("commented")){
                item1.mCommented = item.getBoolean("commented");
            }
            if (!item.isNull("skuDesc")){
                item1.mSkuDesc = item.getString("skuDesc");
            }
            if (!item.isNull("packageNo")){
                item1.mPackageNo = item.getInt("packageNo");
            }

            // When present, the product carries the order's user-facing status text.
            if (!item.isNull("orderStatusForUser"))
            {
                item1.mOrderStatus = item.getString("orderStatusForUser");
            }

            return item1;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a product's return-order record: the history list, return and order numbers, return
     * address and the back type. Any missing required key is caught and the method returns null.
     */
    public static ShoppingcartGridItemViewTypeHelper.ProductBackOrder fillBackOrderData(JSONObject jsonObj)
    {
        try
        {
            ShoppingcartGridItemViewTypeHelper.ProductBackOrder order = new ShoppingcartGridItemViewTypeHelper.ProductBackOrder();
            // org.json's getJSONArray throws for a missing or non-array key, so a missing
            // "backOrderHistories" ends in the catch and a null result.
            JSONArray jsonArray = jsonObj.getJSONArray("backOrderHistories");
            List<ShoppingcartGridItemViewTypeHelper.BackOrderHistory> backOrderHistories = new ArrayList<ShoppingcartGridItemViewTypeHelper.BackOrderHistory>();
            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    ShoppingcartGridItemViewTypeHelper.BackOrderHistory backOrderHistory = new ShoppingcartGridItemViewTypeHelper.BackOrderHistory();
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    backOrderHistory.mProcessResult = obj.getString("processResult");
                    backOrderHistory.mAfterSaleStatus = obj.getString("afterSaleStatus");
                    backOrderHistory.mBackOrderNo = obj.getString("backOrderNo");
                    backOrderHistories.add(backOrderHistory);
                }
            }

            order.backOrderHistories = backOrderHistories;
            order.mBackOrderNo = jsonObj.getString("backOrderNo");
            order.mOrderNo = jsonObj.getString("orderNo");
            order.mBackAddress = jsonObj.getString("backAddress");

            JSONArray array = jsonObj.getJSONArray("backOrderItems");
            if (array != null)
            {
                // Only the first return item's backType is read. An empty "backOrderItems" array
                // makes get(0) throw, so the whole record becomes null.
                JSONObject obj = (JSONObject) array.get(0);
                order.mBackType = obj.getString("backType");
            }
            return order;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses one order page into grid rows. Any exception returns 1 before the adapter is touched,
     * so the rows already shown stay in place; on success the adapter is updated and 0 is
     * returned.
     */
    private int updateOrderListData(JSONObject jsonData)
    {
        Debuger.printfLog("=================== updateOrderListData ===================");
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        try
        {
            boolean hasNext = jsonData.getBoolean("hasNext");
            // Pulling is enabled only while the server reports more pages, so the last page cannot
            // trigger another next-page request.
            mPullRefreshGridView.setPullToRefreshEnabled(hasNext);

            JSONArray Array = jsonData.getJSONArray("payments");
            // Cleared before refilling, so the list holds only the latest response's payments; if
            // parsing throws partway, it keeps the entries added before the failure.
            mPaymentTypeInfoList.clear();
            for (int i = 0; i < Array.length(); ++i)
            {
                JSONObject item = Array.getJSONObject(i);
                OrderFillingFragment.PaymentTypeInfo paymentType = new OrderFillingFragment.PaymentTypeInfo();
                paymentType.mId = item.getInt("id");
                paymentType.mName = item.getString("payName");
                paymentType.mPayCode = item.getString("payCode");
                Debuger.printfLog(paymentType.mName);
                mPaymentTypeInfoList.add(paymentType);
            }

            // A static field shared by every product row, overwritten on each response.
            ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain = jsonData.getString("domain.product.img");

            JSONArray array = jsonData.getJSONArray("orders");
            // Each order needs its address, shipping, payment and feeWrapper objects and every key
            // read with getX; a single missing key aborts the whole page.
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                OrdersListViewTypeHelper.OrderInfoData order = new OrdersListViewTypeHelper.OrderInfoData();
                order.mId = item.getInt("id");
                order.mOrderNumber = item.getString("orderNo");
                order.mStatusText = item.getString("orderStatusForUser");
                order.mStatus = item.getString("orderStatus");
                order.mPayStatus = item.getString("payStatus");
                order.mShippingStatus = item.getString("shippingStatus");
                order.mLogisticsNumber = item.getString("logisticsNo");
                order.mCanConfirm = item.getBoolean("canFinished");

                JSONObject jsonAddress = item.getJSONObject("address");
                order.mAddressId = jsonAddress.getInt("id");

                JSONObject jsonShipping = item.getJSONObject("shipping");
                order.mShippingCode = jsonShipping.getString("shippingCode");

                JSONObject jsonPayment = item.getJSONObject("payment");
                order.mPayCode = jsonPayment.getString("payCode");

                JSONObject jsonFee = item.getJSONObject("feeWrapper");
                order.mAmount = jsonFee.getInt("payFee");
                order.mCreateTime = item.getLong("orderTime");
                order.mIsCanShare = item.getBoolean("showShareButton");

                Debuger.printfLog(String.format("%s, statusText: %s, %s", order.mOrderNumber, order.mStatusText,
                        order.mStatus));

                Debuger.printfLog("=================== product list ===================");
                JSONArray productArray = item.getJSONArray("orderItems");
                // Sums buyNum over the products that parsed: two items with buyNum 2 and 3 give 5.
                // Items that fillProductItemData returned as null are neither counted nor listed.
                int totalPackage = 0;
                for (int m = 0; m < productArray.length(); m++)
                {
                    JSONObject productItem = productArray.getJSONObject(m);
                    ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = fillProductItemData(productItem);
                    if (product != null)
                    {
                        totalPackage += product.mNumber;
                        order.mProductList.add(product);
                    }
                }
                // The payments this order accepts; GoCheckoutOnClickListener offers exactly these
                // in its picker.
                JSONArray mArray = item.getJSONArray("supportPayments");
                for(int k = 0; k < mArray.length(); ++k) {
                    JSONObject objitem = mArray.getJSONObject(k);
                    OrderFillingFragment.PaymentTypeInfo paymentType = new OrderFillingFragment.PaymentTypeInfo();
                    paymentType.mId = objitem.getInt("id");
                    paymentType.mName = objitem.getString("payName");
                    paymentType.mPayCode = objitem.getString("payCode");
                    order.mPaymentTypeInfoList2.add(paymentType);
                }
                // Ordinary row type by default; replaced by the split row type below when the
                // order is split.
                order.mItemViewTypeHelper = mViewTypeOfOrderItem;

                // An absent or null "splitOrder" leaves mSplitOrder at its default.
                if (!item.isNull("splitOrder"))
                {
                    order.mSplitOrder = item.getBoolean("splitOrder");
                }
                // Grouping has to run after the product loop, because updatePackageProducts reads
                // the finished mProductList.
                if (order.mSplitOrder)
                {
                    OrdersListFragment.updatePackageProducts(order);
                    order.mItemViewTypeHelper = mViewTypeOfSplitOrderItem;
                }

                order.mTotalPackage = totalPackage;
                data.add(order);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return 1;
        }

        List<ItemViewTypeHelperManager.ItemViewData> listData = mGridAdapter.getListData();
        // On a pull-to-refresh the new rows are added to the adapter's own list in place;
        // otherwise the new list replaces it, as after a tab switch.
        if (mIsLoadDataByPullRefresh)
        {
            listData.addAll(data);
            mIsLoadDataByPullRefresh = false;
        } else
        {
            listData = data;
        }

        mGridAdapter.setListData(listData);
        mGridAdapter.notifyDataSetChanged();

        return 0;
    }
    /**
     * Groups an order's products by package number, keyed by the number as a string. For packageNo
     * values 1, 2, 1 on products a, b, c it gives "1" → [a, c] and "2" → [b]. Products keep their
     * list order within a group, but HashMap leaves the order of groups undefined. It does nothing
     * when mSplitOrder is false, and the cast expects every entry to be a ShopcartProductItem,
     * which is all updateOrderListData adds.
     */
    public static void updatePackageProducts(OrdersListViewTypeHelper.OrderInfoData order){
        if (order.mSplitOrder) {
            Map<String,List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>> map = new HashMap<String, List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>>();

            if (order.mProductList!=null) {
                for(ItemViewTypeHelperManager.ItemViewData viewData : order.mProductList) {
                    ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) viewData;
                    if (map.get(""+product.mPackageNo)==null) {
                        List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> items = new ArrayList<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>();
                        items.add(product);
                        map.put(""+product.mPackageNo,items);
                    } else {
                        List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem> items = map.get(""+product.mPackageNo);
                        items.add(product);
                    }
                }
            }
            order.mSplitOrderGroup = map;
        }
    }

    /**
     * Handles failed order-list requests: it stops the refresh indicator, then answers error code
     * 1404 with a toast and passes every other code to the base listener.
     */
    public static class ShopcartResponseErrorListener extends VolleyResponseErrorListener
    {

        public ShopcartResponseErrorListener(Context cont)
        {
            super(cont);
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Uses the application context held by GlobalInfo rather than the one passed to the
            // constructor.
            Context context = GlobalInfo.getInstance().getContext();
            OrdersListFragment listFragment = (OrdersListFragment) OrdersListDataCache.getInstance().getFragment();
            // No fragment means the screen is detached, so nothing is shown.
            if (listFragment == null)
            {
                return;
            }
            listFragment.mPullRefreshGridView.onRefreshComplete();

            error.getMessage();
            // For 1404, an empty grid gets the no-data message and a non-empty one the
            // no-more-data message, as after pulling past the last page.
            if (1404 == mErrorCode)
            {
                String text;
                if (listFragment.mGridAdapter.getCount() == 0)
                {
                    text = context.getString(R.string.orders_list_no_data);
                } else
                {
                    text = context.getString(R.string.orders_list_no_more_data);
                }
                InformationBox.getInstance().Toast(context, text);
            } else
            {
                super.onErrorResponse(error);
            }
        }

    }

    /**
     * Handles the rePay response. When data.success is true it starts payment with the newly
     * chosen pay code; when false it shows a failure toast; a response without data.success is
     * only logged.
     */
    public static class OrderChangeResponseListener implements Response.Listener<JSONObject>
    {
        private Activity context;
        private String payCode;
        private List<ItemViewTypeHelperManager.ItemViewData> productList = null;
        private String orderNumber;
        private int totalAmount;
        private int totalPackage;

        public OrderChangeResponseListener(Activity context, String payCode, List<ItemViewTypeHelperManager.ItemViewData> productList,
                String orderNumber, int totalAmount, int totalPackage)
        {
            this.context = context;
            this.payCode = payCode;
            this.productList = productList;
            this.orderNumber = orderNumber;
            this.totalAmount = totalAmount;
            this.totalPackage = totalPackage;
        }

        @Override
        public void onResponse(JSONObject response)
        {
            Debuger.printfLog(" JSONObject " + response);
            try
            {
                if (response.getJSONObject("data").getBoolean("success"))
                {
                    OrderFillingFragment.payForOrder(context, payCode, productList, orderNumber, totalAmount, totalPackage);
                } else
                {
                    String text = context.getString(R.string.orders_list_changePaymentFailure);
                    InformationBox.getInstance().Toast(context, text);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Offers a payment picker for an order that still needs paying. The click is ignored when the
     * tag holds no order, no fragment is registered, or isOrderNeedPaid is false.
     */
    public static class GoCheckoutOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            Debuger.printfLog("================ CheckoutOnClickListener ================");
            final OrdersListViewTypeHelper.OrderInfoData order = (OrdersListViewTypeHelper.OrderInfoData) v.getTag();
            if (order == null)
            {
                return;
            }

            final OrdersListFragment fragment = (OrdersListFragment) OrdersListDataCache.getInstance().getFragment();
            if (fragment == null)
            {
                return;
            }
            if (!OrdersListViewTypeHelper.isOrderNeedPaid(order))
            {
                return;
            }

            Debuger.printfLog(order.mStatus);

            final Context con = v.getContext();
            // Parallel arrays: index i of paycodes and of items describe the same supported
            // payment, so the dialog's "which" index selects from both.
            int count = order.mPaymentTypeInfoList2.size();
            final String[] paycodes = new String[count];
            String[] items = new String[count];
            for(int i = 0; i < count; ++i) {
                paycodes[i] = order.mPaymentTypeInfoList2.get(i).mPayCode;
                items[i] = order.mPaymentTypeInfoList2.get(i).mName;
            }
            // With no supported payments no dialog is shown, and the click does nothing.
            if (count > 0) {
                new AlertDialog.Builder(con).setTitle(con.getString(R.string.order_confirmation_payment_prompt))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the order's current payment pays at once, with no server
                                // call.
                                if(order.mPayCode.equals(paycodes[which])) {
                                    OrderFillingFragment.payForOrder(fragment.getActivity(), paycodes[which], order.mProductList, order.mOrderNumber, order.mAmount, order.mTotalPackage);
                                }
                                else {
                                    // look up the payment id of the chosen pay code, then switch the order's payment
                                    int payId = -1;
                                    // The id comes from the latest page's "payments" list; with
                                    // duplicate pay codes the last match wins, and with no match
                                    // payId stays -1 and nothing is sent.
                                    for(int i = 0; i < fragment.mPaymentTypeInfoList.size(); ++i) {
                                        if(paycodes[which].equals(fragment.mPaymentTypeInfoList.get(i).mPayCode)) {
                                            payId = fragment.mPaymentTypeInfoList.get(i).mId;
                                        }
                                    }
                                    if(payId != -1) {
                                        // The order number and payment id go in the query string
                                        // with a null body; payment starts only after
                                        // OrderChangeResponseListener sees success.
                                        PostRequestHelper.postJsonInfo(0,"order/rePay?orderNo="+order.mOrderNumber+"&payId="+payId , new OrderChangeResponseListener(fragment.getActivity(), paycodes[which], order.mProductList, order.mOrderNumber, order.mAmount, order.mTotalPackage), null);
                                    }
                                }
                            }
                        }).setNegativeButton(con.getString(R.string.order_confirmation_package_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

        }

    }

    /**
     * Opens the clicked order's detail screen in a new activity. It requires the view's tag to
     * hold the order.
     */
    public static class GoOrderDetailOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View clickedView)
        {
            OrdersListViewTypeHelper.OrderInfoData order = (OrdersListViewTypeHelper.OrderInfoData) clickedView.getTag();
            // Stored before the push, so that the new OrderDetailFragment can read the order
            // number from the shared cache.
            OrderDetailDataCache.getInstance().setOrderNumber(order.mOrderNumber);

            BaseFragment nextFragment = new OrderDetailFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(clickedView.getContext(), nextFragment);
        }

    }

    /**
     * Opens the product comment screen in a new activity; nothing from the clicked row is passed
     * along.
     */
    public static class ProductCommentOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View clickedView)
        {
            BaseFragment nextFragment = new ProductCommentFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(clickedView.getContext(), nextFragment);
        }

    }

    /**
     * Deletes an order after confirmation, but only an order for which isOrderNeedPaid is false;
     * for an order still awaiting payment the click does nothing.
     */
    public static class DeleteOrderOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            Debuger.printfLog("================ DeleteOrderOnClickListener ================");

            final OrdersListViewTypeHelper.OrderInfoData order = (OrdersListViewTypeHelper.OrderInfoData) v.getTag();
            if (order == null)
            {
                return;
            }

            final OrdersListFragment fragment = (OrdersListFragment) OrdersListDataCache.getInstance().getFragment();
            if (fragment == null)
            {
                return;
            }

            if (!OrdersListViewTypeHelper.isOrderNeedPaid(order))
            {
                final Context con = v.getContext();
                // setCancelable(false) means the dialog closes only through OK or Cancel.
                new AlertDialog.Builder(con).setTitle(con.getString(R.string.orders_list_delete))
                        .setMessage(con.getString(R.string.orders_list_delete_tips)).setCancelable(false)
                        .setPositiveButton(con.getString(R.string.app_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                JSONObject object = new JSONObject();
                                try
                                {
                                    object.put("orderNo", order.mOrderNumber);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                // The body carries just the order number; the response listener
                                // gets the fragment's tab manager so that it can reload the active
                                // tab on success.
                                PostRequestHelper.postJsonInfo(1,
                                        "order/delete", new DeleteOrderResponseListener(fragment.mPropertyManager, con),
                                        object);
                            }
                        }).setNegativeButton(con.getString(R.string.app_cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }

    }

    /**
     * On failure it shows a toast; a response without data.success throws JSONException, which is
     * only logged.
     */
    public static class DeleteOrderResponseListener implements Response.Listener<JSONObject>
    {
        private TableProperty.PropertiesManager mPropertyManager;
        private Context context;

        public DeleteOrderResponseListener(TableProperty.PropertiesManager mPropertyManager, Context context)
        {
            this.mPropertyManager = mPropertyManager;
            this.context = context;
        }

        @Override
        public void onResponse(JSONObject response)
        {
            Debuger.printfLog(" JSONObject " + response);
            try
            {
                // On success the active tab is force-reloaded while the fragment is attached, so
                // the deleted order disappears.
                if (response.getJSONObject("data").getBoolean("success"))
                {
                    if (OrdersListDataCache.getInstance().getFragment() == null)
                    {
                        return;
                    }
                    DefaultProperty item = (DefaultProperty) mPropertyManager.getProperty(mPropertyManager
                            .getActiveIndex());
                    item.setForceReloadOnActive(true);
                    mPropertyManager.setActiveItem(item);
                } else
                {
                    String text = context.getString(R.string.orders_list_delete_failure);
                    InformationBox.getInstance().Toast(context, text);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Cancels an order after confirmation, only when isOrderNeedPaid is true, the opposite
     * condition from deletion.
     */
    public static class CancelOrderOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            Debuger.printfLog("================ CancelOrderOnClickListener ================");

            final OrdersListViewTypeHelper.OrderInfoData order = (OrdersListViewTypeHelper.OrderInfoData) v.getTag();
            if (order == null)
            {
                return;
            }

            final OrdersListFragment fragment = (OrdersListFragment) OrdersListDataCache.getInstance().getFragment();
            if (fragment == null)
            {
                return;
            }

            if (OrdersListViewTypeHelper.isOrderNeedPaid(order))
            {
                final Context con = v.getContext();
                new AlertDialog.Builder(con).setTitle(con.getString(R.string.orders_list_cancel))
                        .setMessage(con.getString(R.string.orders_list_cancel_tips)).setCancelable(false)
                        .setPositiveButton(con.getString(R.string.app_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                JSONObject object = new JSONObject();
                                try
                                {
                                    object.put("orderNo", order.mOrderNumber);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                // Same request shape as deletion, posted to "order/cancel" with
                                // the order number in the body.
                                PostRequestHelper.postJsonInfo(1,
                                        "order/cancel", new CancelOrderResponseListener(fragment.mPropertyManager, con),
                                        object);
                            }
                        }).setNegativeButton(con.getString(R.string.app_cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();

            }
        }

    }

    /**
     * Checks the response with BaseCommDataParser first: a non-zero parse result shows the
     * server's message, and only a zero result goes on to test data.success. A false success shows
     * nothing.
     */
    public static class CancelOrderResponseListener implements Response.Listener<JSONObject>
    {
        private TableProperty.PropertiesManager mPropertyManager;
        private Context context;

        public CancelOrderResponseListener(TableProperty.PropertiesManager mPropertyManager, Context context)
        {
            this.mPropertyManager = mPropertyManager;
            this.context = context;
        }

        @Override
        public void onResponse(JSONObject response)
        {
            Debuger.printfLog(" JSONObject " + response);
            try
            {
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (baseParser.parse(response) != 0)
                {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(context, baseParser.getMessage());
                } else
                {
                    if (response.getJSONObject("data").getBoolean("success"))
                    {
                        // A successful cancel force-reloads the active tab so the order's new
                        // state is shown, unless the fragment has been detached.
                        if (OrdersListDataCache.getInstance().getFragment() == null)
                        {
                            return;
                        }
                        DefaultProperty item = (DefaultProperty) mPropertyManager.getProperty(mPropertyManager
                                .getActiveIndex());
                        item.setForceReloadOnActive(true);
                        mPropertyManager.setActiveItem(item);
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Base tab for the All filter: when activated it clears the grid and requests page 1 with
     * empty filter parameters. Each subclass overrides onActive and differs only in the parameter
     * string.
     */
    private class DefaultProperty extends TableProperty
    {
        /**
         * Not read by any code shown here.
         */
        protected JSONArray mLevel2Data = null;
        /**
         * Makes the next activation fetch even when this tab is already the active one; onActive
         * resets it, so a single set forces a single reload.
         */
        protected boolean mForceReloadOnActive = false;

        public DefaultProperty(View rootView, int layoutId)
        {
            super(rootView, layoutId);
        }

        public void setForceReloadOnActive(boolean isForceReload)
        {
            mForceReloadOnActive = isForceReload;
        }

        @Override
        public void onActive(boolean isActive, int index)
        {
            // Fetches when amIActive says another tab is the active one, or when a reload was
            // forced; otherwise activating does nothing.
            if (isActive && (!amIActive() || mForceReloadOnActive))
            {
                mForceReloadOnActive = false;
                OrdersListFragment.this.removeAllData();

                OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
                String urlParam = "";
                dataCache.setUrlParam(urlParam, 1);
                dataCache.forceReload();
                // Relies on the fragment still being registered in the cache, since getFragment()
                // supplies the activity.
                dataCache.updateUIInfo(dataCache.getFragment().getActivity());
            }
        }

        /**
         * Compares layout ids rather than object identity to decide whether the manager's active
         * entry is this tab.
         */
        protected boolean amIActive()
        {
            int activeIndex = OrdersListFragment.this.mPropertyManager.getActiveIndex();
            TableProperty property = OrdersListFragment.this.mPropertyManager.getProperty(activeIndex);
            return property.getLayoutId() == this.getLayoutId();
        }
    }

    /**
     * Tab whose request adds showOrders=true.
     */
    private class CommentProperty extends DefaultProperty
    {
        public CommentProperty(View rootView, int layoutId)
        {
            super(rootView, layoutId);
        }

        @Override
        public void onActive(boolean isActive, int index)
        {
            if (isActive && (!amIActive() || mForceReloadOnActive))
            {
                mForceReloadOnActive = false;
                OrdersListFragment.this.removeAllData();

                OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
                String urlParam = "";
                // Concatenating the boolean gives the text "&showOrders=true".
                urlParam += "&showOrders=" + true;

                dataCache.setUrlParam(urlParam, 1);
                dataCache.forceReload();
                dataCache.updateUIInfo(dataCache.getFragment().getActivity());
            }
        }
    }

    /**
     * Tab that requests orders with shippingStatus SS_SHIPPED.
     */
    private class DeliveredProperty extends DefaultProperty
    {
        public DeliveredProperty(View rootView, int layoutId)
        {
            super(rootView, layoutId);
        }

        @Override
        public void onActive(boolean isActive, int index)
        {
            if (isActive && (!amIActive() || mForceReloadOnActive))
            {
                mForceReloadOnActive = false;
                OrdersListFragment.this.removeAllData();


                OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
                String urlParam = "";
                urlParam += "&shippingStatus=SS_SHIPPED";
                dataCache.setUrlParam(urlParam, 1);
                dataCache.forceReload();
                dataCache.updateUIInfo(dataCache.getFragment().getActivity());
            }
        }
    }

    /**
     * Tab that requests orders with payStatus PS_UNPAID.
     */
    private class UnPaidProperty extends DefaultProperty
    {
        public UnPaidProperty(View rootView, int layoutId)
        {
            super(rootView, layoutId);
        }

        @Override
        public void onActive(boolean isActive, int index)
        {
            if (isActive && (!amIActive() || mForceReloadOnActive))
            {
                mForceReloadOnActive = false;
                OrdersListFragment.this.removeAllData();


                OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
                String urlParam = "";
                urlParam += "&payStatus=PS_UNPAID";
                dataCache.setUrlParam(urlParam, 1);
                dataCache.forceReload();
                dataCache.updateUIInfo(dataCache.getFragment().getActivity());
            }
        }
    }

    /**
     * Tab that requests paid orders not yet shipped, combining both filters.
     */
    private class PaidProperty extends DefaultProperty
    {
        public PaidProperty(View rootView, int layoutId)
        {
            super(rootView, layoutId);
        }

        @Override
        public void onActive(boolean isActive, int index)
        {
            if (isActive && (!amIActive() || mForceReloadOnActive))
            {
                mForceReloadOnActive = false;
                OrdersListFragment.this.removeAllData();


                OrdersListDataCache dataCache = OrdersListDataCache.getInstance();
                String urlParam = "";
                urlParam += "&shippingStatus=SS_UNSHIPPED";
                // The two pieces give "&shippingStatus=SS_UNSHIPPED&payStatus=PS_PAYED".
                urlParam += "&payStatus=PS_PAYED";
                dataCache.setUrlParam(urlParam, 1);
                dataCache.forceReload();
                dataCache.updateUIInfo(dataCache.getFragment().getActivity());
            }
        }
    }
}
