/*
 * Shows the payment-success screen for the order in PaidTradeInfo and loads the data for its lower
 * half. onCreateView opens a loading dialog, binds the shared PaymentSuccessDataCache to this
 * fragment with the paid order number and forces a reload. PaymentSuccessDataReaderListener later
 * parses the server reply into PaymentSuccessResponseData, hands it back through the cache's
 * fragment, and fills up to three recommended-product slots and the share texts. The order summary
 * comes straight from PaidTradeInfo, and a payment report is sent during setup. Buttons lead to
 * the orders list, the order detail, or a share activity that also posts a share-success request.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.base.ui.WidgetController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSuccessFragment extends BaseFragment {
    /**
     * Square image size for the product slots, computed on the first getImageSize call and reused
     * after that.
     */
    private Point mImageSize;
    /**
     * The product slots in display order; updateProductsUI fills one per returned product, up to
     * three, and hides the rest.
     */
    static private final int[] PRODUCT_LAYOUT_IDS = new int[] {
        R.id.layout_recommend_product1,
        R.id.layout_recommend_product2,
        R.id.layout_recommend_product3,
    };
    /**
     * Stays null until the reader listener delivers a parsed reply. While it is null, the share
     * button does nothing and the detail button falls back to PaidTradeInfo.
     */
    private PaymentSuccessResponseData paymentSuccessResponseData = null;
    private TextView mShareRuleText;
    private TextView mShareText;
    /**
     * Read only in initUI, which runs inside onCreateView, so setShareIsFromOrderList must be
     * called before the view is created.
     */
    private boolean mIsShareByOrderList = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_success, container, false);
        setRootView(v);

        // The dialog is dismissed in PaymentSuccessDataReaderListener.updateUIInfo, on both
        // success and failure.
        InformationBox.getInstance().showLoadingDialog(getActivity());
        PaymentSuccessDataCache cache = PaymentSuccessDataCache.getInstance();
        // Registers this fragment so the listener can reach it later through cache.getFragment().
        cache.initWithFragment(this);
        // The order number is set before forceReload, so the reload is made for the order that was
        // just paid.
        cache.setOrderNumber(
                OrderFillingFragment.PaidTradeInfo.getInstance().mOrderNumber);
        cache.forceReload();
        cache.updateUIInfo(this.getActivity());
        // mShareRuleText and mShareText are assigned only in initUI, and the listener writes to
        // both of them.
        initUI();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view has to be focusable in touch mode and hold focus, or its key listener
        // receives no key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the release of the back key is handled. Returning true consumes that event,
                // so the default back behaviour does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    Intent i = new Intent(getActivity(), ModuleActivity.class);
                    // Clear the activities above the module activity
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The next fragment is queued before startActivity so that ModuleActivity
                    // opens on the orders list.
                    FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
                    startActivity(i);
                    result = true;
                }
                return  result;

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initUI() {

        OrderDetailFragment.isNeedRefreshOrder = true;

        View view = null;

        view = mRootView.findViewById(R.id.btn_paySuccess_share);
        view.setOnClickListener(new StartShareOnClickListener());

        view = mRootView.findViewById(R.id.layout_back_to_list);
        view.setOnClickListener(new GoOrderListOnClickListener());

        view = mRootView.findViewById(R.id.btn_go_detail);
        view.setOnClickListener(new GoOrderDetailOnClickListener());

        OrderFillingFragment.PaidTradeInfo tradeInfo = OrderFillingFragment.PaidTradeInfo.getInstance();
        TextView tv = (TextView) mRootView.findViewById(R.id.tv_orderNumber);
        tv.setText(tradeInfo.mOrderNumber);

        tv = (TextView) mRootView.findViewById(R.id.tv_amount);
        String text = getActivity().getString(R.string.money_symbol);
        // mAmount is in cents. For example, 1999 becomes the money_symbol string followed by
        // "19.99".
        text = String.format("%s%.2f", text, ((float)tradeInfo.mAmount / 100));
        tv.setText(text);

        tv = (TextView) mRootView.findViewById(R.id.tv_totalPackage);
        text = getActivity().getString(R.string.stock_count);
        // For example, a count of 3 becomes "3" followed by the stock_count string.
        text = String.format("%d%s", tradeInfo.mTotalPackage, text);
        tv.setText(text);

        FooterBar.hideFooterBar(getActivity());

        mShareRuleText = (TextView) mRootView.findViewById(R.id.shareRule);
        mShareText = (TextView) mRootView.findViewById(R.id.shareText);

        // When the screen is opened from the order list, the pay-success text, the amount layout
        // and textView1 are hidden.
        if (mIsShareByOrderList == true) {
            view = mRootView.findViewById(R.id.paysuccess_text);
            view.setVisibility(View.GONE);

            mRootView.findViewById(R.id.layout_amount).setVisibility(View.GONE);
            mRootView.findViewById(R.id.textView1).setVisibility(View.GONE);
        }

        // The report reads the same PaidTradeInfo values that the labels above show.
        reportPaymentData(tradeInfo.mPaymentCode, tradeInfo.mProductList);
    }

    public void setShareIsFromOrderList(boolean IsShareByOrderList) {
        mIsShareByOrderList = IsShareByOrderList;
    }

    /**
     * Builds one business report with act "/pay", the order id, the payment type and the amount in
     * cents, then adds SKUs and product ids from the product list. String.format("%s") turns a
     * null value into the text "null".
     */
    private static void reportPaymentData(String paymentType, List<ItemViewTypeHelperManager.ItemViewData> productList) {
        StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
        // pay_sum is the paid amount in cents.
        reportData.appendParam("act", "/pay")
                .appendParam("order_id", String.format("%s", OrderFillingFragment.PaidTradeInfo.getInstance().mOrderNumber))
                .appendParam("pay_type", String.format("%s", paymentType))
                .appendParam("pay_sum", String.format("%d", OrderFillingFragment.PaidTradeInfo.getInstance().mAmount));
        OrderFillingFragment.appendSkusAndProductIds(reportData, productList);

        StatisticsDataHelper.getInstance().report(reportData);
    }

    public void setPaymentSuccessResponseData(PaymentSuccessResponseData data) {
        paymentSuccessResponseData = data;
    }

    /**
     * paymentSuccessResponseData must already be set, because each filled slot reads its domain;
     * the listener sets it just before calling this. An exception in one slot is printed and
     * leaves that slot as laid out, and the loop moves on to the next slot.
     */
    public void updateProductsUI(JSONArray jsonArray) {
        int length = jsonArray.length();
        for (int i = 0; i < PRODUCT_LAYOUT_IDS.length; ++i){
            if (i < length) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONArray productImages = jsonObject.getJSONArray("pictureUrlList");
                    String imageUrl = "";
                    // With an empty picture list the URL stays empty and only the default drawable
                    // is supplied.
                    if (productImages.length() > 0) {
                        // The image URL is the reply's image domain, a slash, and the first
                        // picture path.
                        imageUrl = paymentSuccessResponseData.domain + "/" + productImages.getString(0);
                    }

                    View view = mRootView.findViewById(PRODUCT_LAYOUT_IDS[i]);
                    ImageView imageView = (ImageView)view.findViewById(R.id.img_product);
                    Point size = getImageSize();
                    WidgetController.setViewSize(imageView, size.x, size.y);
                    ImageLoaderUtils.loadImage(imageView, imageUrl, R.drawable.default_product_image_small, size);

                    TextView name = (TextView)view.findViewById(R.id.tv_product_name);
                    name.setText(jsonObject.getString("name"));

                    TextView price = (TextView)view.findViewById(R.id.tv_product_price);
                    // Price is in cents. For example, 2500 is shown as "￥25.00".
                    price.setText("￥" + String.format("%.2f", ((float)jsonObject.getLong("price")) / 100));

                    // Each slot's listener keeps its own product id for the click.
                    view.setOnClickListener(new onProductClickListener(
                            jsonObject.getInt("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Slots beyond the number of returned products are hidden.
                mRootView.findViewById(PRODUCT_LAYOUT_IDS[i]).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the window width, subtracts 13dp margins on both sides converted to pixels, and splits
     * the rest into three. For example, a width of 1080 with dip2px(26) = 78 gives 1002 / 3 = 334,
     * so each image is 334 by 334.
     */
    private Point getImageSize() {
        if (mImageSize != null) {
            return mImageSize;
        }
        Point windowSize = GlobalInfo.getInstance().loadDeviceWindowSize();
        final int LEFT_MARGIN = 13;
        final int RIGHT_MARGIN = 13;
        final int EX_MARGIN = LEFT_MARGIN + RIGHT_MARGIN;
        int value = windowSize.x - GlobalInfo.getInstance().dip2px(EX_MARGIN);
        value /= 3;
        mImageSize = new Point(value, value);
        return mImageSize;
    }

    /**
     * Stores the product id in ProductDetailDataCache before pushing ProductDetailFragment, so the
     * id is in place before the new activity opens.
     */
    private class onProductClickListener implements View.OnClickListener {
        private int productId = 0;

        public onProductClickListener(int productId) {
            this.productId = productId;
        }

        @Override
        public void onClick(View view) {
            BaseFragment curFragment = new ProductDetailFragment();
            ProductDetailDataCache.getInstance().setUrlParam(productId);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), curFragment);
        }
    }

    /**
     * Takes the same path as the back key: ModuleActivity is cleared to the top with the orders
     * list queued.
     */
    private class GoOrderListOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), ModuleActivity.class);
            // Clear the activities above the module activity
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
            startActivity(i);
        }
    }

    /**
     * Sets the order number on OrderDetailDataCache, then pushes OrderDetailFragment in a new
     * activity.
     */
    private class GoOrderDetailOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Before the share reply has arrived, the paid order's number is taken from PaidTradeInfo.
            OrderDetailDataCache cache = OrderDetailDataCache.getInstance();
            cache.setOrderNumber(paymentSuccessResponseData != null
                    ? paymentSuccessResponseData.orderNumber
                    : OrderFillingFragment.PaidTradeInfo.getInstance().mOrderNumber);
            BaseFragment curFragment = new OrderDetailFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), curFragment);
        }
    }


    /**
     * Does nothing until the reply has arrived. The share tips serve as both title and
     * friend-group text, and shareUrl is passed as both link and link prompt. The image is the
     * bundled banner bitmap, with an empty image URL.
     */
    private class StartShareOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (paymentSuccessResponseData != null) {
                sharePaySuccess(PaymentSuccessFragment.this.getActivity(),
                        paymentSuccessResponseData.mShareTips, true,
                        paymentSuccessResponseData.mShareTips,
                        paymentSuccessResponseData.mShareContent,
                        "",
                        paymentSuccessResponseData.shareUrl,
                        paymentSuccessResponseData.shareUrl,
                        "",
                        BitmapFactory.decodeResource(getResources(), R.drawable.red_envelopes_banner_send));
            }
        }
    }

    /**
     * Writes every field of the ShareData singleton before starting ShareEntryModuleActivity.
     * Right after starting it, the method posts to order/share/v3/success/ with PaidTradeInfo's
     * order number, whether or not the user goes on to share.
     */
    private void sharePaySuccess(Context context, String title, boolean isFriendGroup, String isFriendGroupText,
                                 String text, String imageUrl, String shareUrl, String promptOfLinkText, String shareAwardTextId, Bitmap ImageData) {
        Intent intent = new Intent(context, ShareEntryModuleActivity.class);
        ShareEntryModuleActivity.ShareData shareData = ShareEntryModuleActivity.ShareData.getShareData();

        shareData.mTitle = title;
        shareData.mText = text;
        shareData.mImageUrl = imageUrl;
        shareData.mImageData = ImageData;
        shareData.mUrl = shareUrl;
        shareData.mIsFriendGroup = isFriendGroup;
        shareData.mFriendGroupText = isFriendGroupText;
        shareData.mPromptOfLinkText = promptOfLinkText;
        shareData.mShareAwardText = shareAwardTextId;
        context.startActivity(intent);

        String pathInfo = "order/share/v3/success/" + OrderFillingFragment.PaidTradeInfo.getInstance().mOrderNumber;
        PostRequestHelper.postJsonInfo(0, pathInfo, new ResponseListener(), null);
    }

    /**
     * The share-success reply is only logged and has no effect on the screen.
     */
    private class ResponseListener implements Response.Listener<JSONObject> {
        public ResponseListener() {
            ;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            Debuger.printfLog(" ====JSONObject======= " + jsonObject);
        }
    }

    /**
     * Holds the parsed reply. mShareText starts as an empty string, and the other references stay
     * null until the listener sets them.
     */
    public static class PaymentSuccessResponseData {
        public String domain;
        public String orderNumber;
        public int orderTotalFee;
        public int productNum;
        public String mShareRule;
        public String mShareTips;
        public String mShareContent;
        /**
         * Filled from the shareV2RuleSecond key.
         */
        public String mShareText = "";
        public String shareUrl;
    }

    /**
     * Runs when the cache's reader has parsed the reply. It dismisses the loading dialog and
     * pushes the data into the fragment. It returns 2 when the server reports failure and 0
     * otherwise, parse exceptions included.
     */
    public static class PaymentSuccessDataReaderListener extends InfoReaderListener {

        public PaymentSuccessDataReaderListener(
                PageInfoReader pageInfoReader, DataParser dataParser) {
            super(pageInfoReader, dataParser);
        }

        @Override
        public int updateUIInfo(DataParser dataParser) {
            Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
            Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
            InformationBox.getInstance().dismissLoadingDialog();

            PaymentSuccessDataCache cache = PaymentSuccessDataCache.getInstance();
            // The cast relies on a PaymentSuccessFragment having been registered with the cache in
            // onCreateView.
            PaymentSuccessFragment fragment = (PaymentSuccessFragment)cache.getFragment();
            BaseCommDataParser baseDataParser = (BaseCommDataParser)dataParser;
            int returnValue = 0;
            // On failure the fragment receives no data, so sharing stays disabled and the product
            // slots keep their layout defaults.
            if (!baseDataParser.isSuccessed()) {
                returnValue = 2;
            } else {
                // The data reaches the fragment only after every field has been read, so a missing
                // key leaves the fragment with no data at all. A missing productInfos array or a
                // later error still leaves the data set, but the share texts are not updated.
                try {
                    PaymentSuccessResponseData data = new PaymentSuccessResponseData();
                    JSONObject jsonObject = baseDataParser.getJsonData();
                    data.domain = jsonObject.getString("domain.product.img");
                    data.orderNumber = jsonObject.getString("orderNo");
                    data.orderTotalFee = jsonObject.getInt("orderTotalFee");
                    data.productNum = jsonObject.getInt("productNum");
                    data.shareUrl = jsonObject.getString("shareUrl");

                    data.mShareRule = jsonObject.getString("shareV2RuleFirst");
                    data.mShareTips = jsonObject.getString("shareTips");
                    data.mShareContent = jsonObject.getString("content");

                    data.mShareText = jsonObject.getString("shareV2RuleSecond");

                    // This must come before updateProductsUI, which builds image URLs from
                    // data.domain.
                    fragment.setPaymentSuccessResponseData(data);
                    fragment.updateProductsUI(jsonObject.getJSONArray("productInfos"));

                    fragment.mShareRuleText.setText(data.mShareRule);
                    fragment.mShareText.setText(data.mShareText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return returnValue;
        }
    }
}
