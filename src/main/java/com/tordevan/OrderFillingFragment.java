/*
 * Drives the order confirmation screen. It loads checkout data through OrderFillingDataCache and
 * lays it out in sections: address, products, presents, coupons, red packets, points, balance,
 * packing, card and payment. Each update method parses its part of the shared server JSON and
 * redraws one section, and price-affecting choices feed SummaryItemData lines into
 * mSummaryInfoHelper, which sorts and sums them in cents and refreshes the checkout bar. The
 * static response listeners reach the live fragment through the data cache, so they skip their
 * work once onDestroy has unbound it. Checkout runs checkBalancePassword, then postCommitOrder,
 * then parseCommitedOrderInfo, and finally payForOrder or the success screen.
 */
package com.tordevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.pay.demo.AlipayFacade;
import com.alipay.sdk.pay.demo.Result;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.common.numberpassword.NumberPasswordEditText;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.CommonDialogView;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.base.ui.UnscrollableListView;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.simcpuxlib.WechatPaymentFacade;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFillingFragment extends BaseFragment {

    /**
     * Comes from the server's "bonded" flag in updateDefaultAddress. It decides whether the
     * receiver needs an ID code and whether the order is posted as a BUY_NOW purchase. It is
     * separate from mIsbonded, which comes from the fragment arguments.
     */
    private boolean mBonded = false;
    /**
     * Server text from "idCodeTips", shown in the dialog when a bonded order's receiver has no ID
     * code; it stays empty if the server sends none.
     */
    private String mIdCodeTips = "";
    /**
     * The two product thumbnail slots; updateProductUI fills at most these two and shows the
     * "more" mark for any further product.
     */
    private  static final int[] IdOfImageView = { R.id.iv_productImage1, R.id.iv_productImage2 };
    private  static final boolean mIsDebugMode = false;
    /**
     * Ordered the same way getPaymentLayoutId indexes it: 0 for alipayApp, 1 for wx_pay, 2 for
     * balance and 3 for ninebill_pay.
     */
    private  static final int[] PAYMENT_LAYOUT_ID={ R.id.layout_alipay, R.id.layout_wechat_payment, R.id.layout_balance_payment,  R.id.layout_kuaiqian_payment };
    /**
     * Computed in onCreateView before any data arrives, so updatePaymentTypeUI can keep the WeChat
     * row hidden on devices that cannot pay with it.
     */
    private boolean mIsWechatSupport = false;
    /**
     * Static, so it outlives this fragment; parseCommitedOrderInfo sets it to true once the server
     * has created an order.
     */
    public static boolean mIsOrderNumberCreated = false;
    /**
     * mIsbonded, mSkuId and mbuyNum come from the arguments and are handed to the data cache as
     * load parameters; mSkuId and mbuyNum are also sent with a bonded order.
     */
    private boolean mIsbonded = false;
    private long mSkuId = 0;
    private int mbuyNum = 0;
    private TextView mPresentsTips;
    /**
     * Set to the committed order's number; while it is non-null, onResume treats a return to this
     * screen as leaving the payment.
     */
    private String mOrderNum = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no argument bundle the fields keep 0 and false, and the data cache then receives
        // those values as load parameters.
        super.onCreate(savedInstanceState); 
        Bundle bundle = getArguments();
        if (null != bundle) {
            mSkuId = bundle.getLong("skuId");
            mIsbonded = bundle.getBoolean("isBonded",false);
            mbuyNum   = bundle.getInt("buyNum",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_filling, container, false);
        setRootView(v);
        intiUI(); 

        // WeChat support is checked once here, before the data cache can deliver the payment types
        // that updatePaymentTypeUI filters with it.
        WechatPaymentFacade paymentFacade  = new WechatPaymentFacade(getActivity());
        mIsWechatSupport = paymentFacade.isPaymentSupported();
        
        // Registered on a static hook of AddressListFragment, so an address picked in the list
        // opened by AddressInfoOnClickListener comes back here and replaces mDefaultReceiver.
        AddressListFragment.upSelectAddress.setmUpdatedListener(new AddressListFragment.OnAddressUpdatedListener() {
            @Override
            public void onUpdated(AddAddressFragment.PackageReceiver reiceiver) {
                mDefaultReceiver = reiceiver;
                fillAddressUI(reiceiver);
            }
        });
        
        // The cache is bound to this fragment and given its load parameters before forceReload.
        // This lets OrderFillingReaderListener and the other static listeners find the fragment
        // when the response arrives.
        OrderFillingDataCache dataCache  = OrderFillingDataCache.getInstance();
        dataCache.initWithFragment(this);
        dataCache.setLoadingDataView(mDialogLoadingDataView);
        dataCache.setLoadUrlParam(mIsbonded, mSkuId,mbuyNum);
        dataCache.forceReload();
        dataCache.updateUIInfo(getActivity());
        
        // Cleared after the view is built, so onResume closes the activity only if a login happens
        // after this point.
        LoginFragment.isBackFromLogin = false ;
        return v;
    } 
    
    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a login screen closes this activity; the flag is cleared first so this
        // happens only once.
        if(LoginFragment.isBackFromLogin){
            LoginFragment.isBackFromLogin = false ;
            getActivity().finish();
        }
   
        // An order number means parseCommitedOrderInfo already ran and payment was started.
        // Returning here toasts the payment-cancelled text and opens the orders list in
        // ModuleActivity with FLAG_ACTIVITY_CLEAR_TOP.
        if(null != mOrderNum ){
            String text = getString(R.string.order_confirmation_payment_cancel);
            InformationBox.getInstance().Toast(GlobalInfo.getInstance().getApplicationContext(), text);
            Intent intent  = new Intent(GlobalInfo.getInstance().getApplicationContext(), ModuleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
            startActivity(intent);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach(); 
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding makes the static response listeners see null and skip their work for a
        // destroyed fragment.
        OrderFillingDataCache.getInstance().setFragment(null);
    }

    /**
     * Wires the fixed click handlers and puts every section into its empty, mostly hidden state.
     * The update methods called from updateData fill and show the sections later, so this must run
     * before the data cache delivers anything.
     */
    private void intiUI(){
        FooterBar.hideFooterBar(getActivity());
        View layout ;
        layout = mRootView.findViewById(R.id.layout_addressInfo);
        layout.setOnClickListener(new AddressInfoOnClickListener()); 

        {
            // Called with 0 to set up the checkout button once and show a zero total until the
            // summary is first computed.
            updateCheckoutBarInfo(0);
        }
        
        mLayoutOfSummary = (ViewGroup) mRootView.findViewById(R.id.layout_summary);
        mPresentsTips    = (TextView) mRootView.findViewById(R.id.tv_orders_filling_presents_tips);
        
        // Several of these hide the shared layout_extraPayment block; the coupon, red packet,
        // points and balance updates show it again when they have something to display.
        initProductUI();
        initRedpacketUI();
        initUserCouponUI();
        initBonusPoitnsUI();
        initBalanceUI();
        initPackingTypeInfoUI();
        initGreetingCardInfoUI();
        initPaymentTypeUI();
        initCommentInfoUI();
        initPresentProductUI();
        initFailureProductUI();
    }
    
    private VarietyTypeAdapter presentProductAdapter = null;
    private VarietyTypeAdapter failureProductAdapter = null;
    private UnscrollableListView presentListView = null;
    private UnscrollableListView failureListView = null;
    
    private ItemViewTypeHelperManager.ItemViewTypeHelper mPresentViewTypeHelper = null;
    private ItemViewTypeHelperManager.ItemViewTypeHelper mFailureViewTypeHelper = null;
    private ItemViewTypeHelperManager mTypeHelperManager = null;
    private void initPresentProductUI(){
        presentListView = (UnscrollableListView) mRootView.findViewById(R.id.list_present_product);
      
        // Java evaluates the arguments left to right, so getItemViewTypeHelperManager creates
        // mPresentViewTypeHelper before getPresentProductData stamps it on each selected sample.
        // The adapter starts with the empty list that call returns; updatePresentProducts later
        // hands it the selection.
        presentProductAdapter = new VarietyTypeAdapter(getActivity(),
                getItemViewTypeHelperManager(), getPresentProductData());
        presentListView.setAdapter(presentProductAdapter);
        
        // The whole presents block, which is the list's parent view, is hidden when the cart
        // selected no samples.
        if(mSelectedPresentProductData.size() <= 0){
            View layoutPresents = (View) presentListView
                    .getParent();
            layoutPresents.setVisibility(View.GONE);
        }
    }
    
    private void initFailureProductUI(){
        failureListView = (UnscrollableListView) mRootView
                .findViewById(R.id.list_failure_product);
        
        // The failure list starts empty; updateFailureProducts supplies its items or hides its
        // block.
        failureProductAdapter = new VarietyTypeAdapter(getActivity(),
                getItemViewTypeHelperManager(), getGridData());
        failureListView.setAdapter(failureProductAdapter);
        
    }
    
    /**
     * Lazily builds one manager holding both the present and the failure view types. Both adapters
     * share it, and the helper fields set here are later assigned to list items so each item picks
     * its layout.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        if (null == mTypeHelperManager) {
            mTypeHelperManager = new ItemViewTypeHelperManager();

            mPresentViewTypeHelper = new PresentProductItemViewTypeHelper(
                    getActivity(), R.layout.present_product_item);
            mTypeHelperManager.addType(mPresentViewTypeHelper);

            mFailureViewTypeHelper = new FailureProductItemViewTypeHelper(
                    getActivity(), R.layout.failure_product_item);
            mTypeHelperManager.addType(mFailureViewTypeHelper);

        }
        return mTypeHelperManager;
    }
    
    private List<ItemViewTypeHelperManager.ItemViewData> getGridData(){
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        return data;
    } 
    
    private List<ItemViewTypeHelperManager.ItemViewData> mSelectedPresentProductData = new ArrayList<ItemViewTypeHelperManager.ItemViewData>(); 
    /**
     * Copies the cart's selected samples from ShoppingcartFragment.getSampleData into
     * mSelectedPresentProductData and tags each one with the present view type. Every entry is
     * cast to SampleItem, so the sample list must hold only that type. The method returns a fresh
     * empty list rather than the selection.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> getPresentProductData(){
        mSelectedPresentProductData.clear();
        ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData sampleData = (ShoppingcartSampleBlockViewTypeHelper.AvailableSampleData) ShoppingcartFragment
                .getSampleData();
        if (null != sampleData) {
            List<ItemViewTypeHelperManager.ItemViewData> datas =  sampleData.mSampleList;
            if(null !=datas){
                for(ItemViewTypeHelperManager.ItemViewData d : datas){
                      ShoppingcartAvailableSample.SampleItem item = (ShoppingcartAvailableSample.SampleItem) d;
                      if(item.mIsSelected){
                          mSelectedPresentProductData.add(item);
                          item.mItemViewTypeHelper = mPresentViewTypeHelper;
                      }
                }
            } 
        }
        
        return new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    }
    
    /**
     * Trims the selection to the presents the server still offers. Example: selected samples with
     * skus 11, 12 and 13, and "presents.info" ids 12 and 13, leave 12 and 13. A missing "presents"
     * or "info", or an empty info array, clears the selection. A JSON error skips the rest,
     * including the adapter update.
     */
    public void updatePresentProducts(JSONObject jsonObject){
        try {
            if(jsonObject.isNull("presents")){
                mSelectedPresentProductData.clear();
            }else{
                JSONObject object = jsonObject.getJSONObject("presents");
                if(!object.isNull("info")){
                    ArrayList<Integer> skuIds = new ArrayList<Integer>();
                    JSONArray jsonArray = object.getJSONArray("info");
                     for(int i = 0 ;i < jsonArray.length();i++ ){
                        JSONObject innerOjcet = jsonArray.getJSONObject(i);
                        int  skuId = innerOjcet.getInt("id"); 
                        skuIds.add(skuId);
                     }
                     if(skuIds.size() == 0){
                         mSelectedPresentProductData.clear();  
                     }
                     
                     // Iterator.remove lets items be dropped during the walk; an item survives
                     // only if one of the server ids equals its sku.
                     for ( Iterator<ItemViewTypeHelperManager.ItemViewData> iterator = mSelectedPresentProductData.iterator(); iterator.hasNext(); ) {  
                         ShoppingcartAvailableSample.SampleItem item = (ShoppingcartAvailableSample.SampleItem) iterator.next(); 
                          boolean isDelete = true;
                          for( Integer integer: skuIds){
                              if(item.mSkuId  == integer.intValue()){
                                  isDelete = false;
                              }
                          }
                          if(isDelete){
                              iterator.remove();
                          }
                     }
                }else{
                    mSelectedPresentProductData.clear();
                }
            }
            
            // The adapter receives the same list instance that later checks mutate; an empty
            // result hides the presents block.
            presentProductAdapter.setListData(mSelectedPresentProductData);
            if(mSelectedPresentProductData.size() <= 0){
                View layoutPresents = (View) presentListView.getParent();
                layoutPresents.setVisibility(View.GONE);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private int initCommentInfoUI(){
        // The comment header only toggles the visibility of the input box; the method always
        // returns 0.
        ViewGroup layout = (ViewGroup) mRootView.findViewById(R.id.layout_comment); 
        View view   = layout.findViewById(R.id.layout_commentControler);
        View targetLayout    = layout.findViewById(R.id.et_comment);  
        view.setOnClickListener(new ShowItemsOnClickListener(targetLayout));
        return 0;
    }
    private boolean mIsCheckbarInited = false;
    /**
     * finalAmount is in cents. Example: 12345 shows the money symbol followed by 123.45. The
     * button text and listener are set only on the first call, which mIsCheckbarInited guards.
     */
    private void updateCheckoutBarInfo(int finalAmount){
        View layout = mRootView.findViewById(R.id.layout_checkout_bar);
        
        if(!mIsCheckbarInited){
            View view ;
            view = layout.findViewById(R.id.iv_selectedProductsStatus);
            view.setVisibility(View.GONE);
            Button button = (Button) layout.findViewById(R.id.btn_checkout);
            button.setText(getActivity().getString(R.string.order_confirmation_checkout));
            button.setOnClickListener(new CheckoutOnClickListener());
            mIsCheckbarInited = true;
        }
        String text ;
        text = getActivity().getString(R.string.money_symbol);
        text = String.format("%s%.2f", text, finalAmount/100.0f);
        
        TextView viewOfFinalAmount = (TextView) layout.findViewById(R.id.tv_totalPrice);
        viewOfFinalAmount.setText(text);
    }
    
    /**
     * Asks the server which selected presents still qualify after a price-affecting change,
     * sending the current coupon, red packet and points choices with them. Coupon, red packet and
     * points changes call this, and it returns at once when no presents are selected.
     */
    private void updatePresentProductData(){
        if(null == mSelectedPresentProductData || mSelectedPresentProductData.size() == 0){
            return;
        }
        
        String presents = "" ;
        for( ItemViewTypeHelperManager.ItemViewData data :mSelectedPresentProductData){
              ShoppingcartAvailableSample.SampleItem sampleItem = (ShoppingcartAvailableSample.SampleItem) data;
              // Builds a comma list with a trailing comma that is cut off below. Skus 11 and 12
              // give "11,12," and then "11,12".
              presents +=""+sampleItem.mSkuId+",";
        }
        
        if(!TextUtils.isEmpty(presents)){
            presents =  presents.substring(0,presents.length()-1);
            String couponInfos = null;
            ShoppingcartCouponBlockViewTypeHelper.CouponItemData couponItemData = getSelectedCoupon();
            
            if (null != couponItemData) {
               // The coupon goes as "id,worth": id 3 worth 500 gives "3,500". With no coupon,
               // couponInfos stays null and the key is left out.
               couponInfos = couponItemData.mId + "," + couponItemData.mWorth;
            }
            
            String bonusInfos = "";
            // Every selected red packet goes in, joined by "@@". Packets (7, 500) and (9, 1000)
            // give "7,500@@9,1000".
            for (int i = 0; i < mRedPacketList.size(); i++) {
                RedPacket redPacket = mRedPacketList.get(i);
                if (!redPacket.mIsSelected) {
                    continue;
                }
                if (bonusInfos.length() > 0) {
                    bonusInfos += "@@";
                }
                bonusInfos += redPacket.mId + "," + redPacket.mWorth;
            }
            
            // Points are sent as the total worth only when ticked; an empty string leaves
            // "payPoints" out.
            String payPoints = "";
            if(mBonusPoints.mIsSelected){
                payPoints = ""+mBonusPoints.mTotalWorth;
            }
            
            try{
                // The loading dialog shown here is dismissed in
                // AvailablePresentProductReadListener.
                InformationBox.getInstance().showLoadingDialog(getActivity());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("skuIds", presents);
                if(!TextUtils.isEmpty(couponInfos))
                   jsonObject.put("couponInfos", couponInfos);
                
                if(!TextUtils.isEmpty(bonusInfos))
                   jsonObject.put("bonusInfos", bonusInfos);
                
                if(!TextUtils.isEmpty(payPoints))
                   jsonObject.put("payPoints", payPoints);
                
               PostRequestHelper.postJsonInfo(Method.POST, "order/confirm/checkPresents", 
                       new AvailablePresentProductReadListener(), jsonObject);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        } 
    }
    
    /**
     * Inner class, so it reads this fragment's present list directly. It updates each present's
     * selected flag from "status", counts those still selected, and shows a kept-of-total tip when
     * some were dropped. Example: with 3 presents and 2 returned true, the tip is formatted with 2
     * and 3.
     */
    private class AvailablePresentProductReadListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            InformationBox.getInstance().dismissLoadingDialog();
            BaseCommDataParser dataParser = new BaseCommDataParser();
            // A parse result of 0 means the server reported success; on failure only the loading
            // dialog is closed.
            if (0 == dataParser.parse(response)) {
                try {
                    JSONObject jsonData = response.getJSONObject("data");
                    JSONArray array = jsonData.getJSONArray("presents");
                    if(array != null){
                      int presentSelectCount = 0;
                      for(int i = 0 ;i < array.length() ;i++){
                          JSONObject jsonObject = array.getJSONObject(i);
                          long skuId = jsonObject.getLong("skuId");
                          boolean isSelect = jsonObject.getBoolean("status");
                           
                          presentSelectCount +=  updatePresentSelectStatus(skuId,isSelect);
                      }
                      
                      if(mSelectedPresentProductData.size() != presentSelectCount){
                          mPresentsTips.setText(String.format(getString(R.string.orders_filling_product_tips),
                                  presentSelectCount,mSelectedPresentProductData.size()));
                          mPresentsTips.setVisibility(View.VISIBLE);
                      }else{
                          mPresentsTips.setVisibility(View.GONE);
                      }
                    }
                    
                    // Redraws the list so the rows reflect the selected flags just updated.
                    presentProductAdapter.notifyDataSetChanged();
                } catch(Exception e){
                    e.printStackTrace();
                }
            } 
        }
        
    }
    
    /**
     * Returns 1 only when a present with this sku exists and isSelect is true, otherwise 0. It
     * stops at the first match, so the caller's sum counts each server entry at most once.
     */
    public int updatePresentSelectStatus(long skuId,boolean isSelect){
        int count = 0;
        for(ItemViewTypeHelperManager.ItemViewData  d :mSelectedPresentProductData){
            ShoppingcartAvailableSample.SampleItem sampleItem = (ShoppingcartAvailableSample.SampleItem) d;
           if(sampleItem.mSkuId == skuId){
               sampleItem.mIsSelected = isSelect;
               if(isSelect)
                  count++;
               break;
           } 
        }  
        
        return count;
    }
    
    /**
     * Returns true when checkout must wait: either no payment type is chosen and a prompt is
     * shown, or balance is involved and a password dialog opens whose success path commits the
     * order. Returns false when balance is not used, which tells CheckoutOnClickListener to commit
     * right away.
     */
    public boolean checkBalancePassword(){
        boolean result = true;
        
        PaymentTypeInfo paymentType = getSelectedPaymentType();
        if (null == paymentType) {
            String text = getActivity().getString(
                    R.string.order_confirmation_payment_prompt);
            InformationBox.getInstance().showBox(getActivity(), text);
        } else {
            EditText editText = (EditText) mRootView
                    .findViewById(R.id.et_consumedBalance);
            double balanceValue = 0.0;
            try {
                balanceValue = Double.parseDouble(editText.getText().toString());
            } catch (Exception e) {
                // an unparsable amount counts as no balance
            }

            // Balance is involved when it is the payment type itself, or when the balance box is
            // ticked with a positive amount. "0.00" or unparsable text with the box ticked counts
            // as not used.
            boolean isUseBalance = paymentType.mPayCode.equals("balance")
                    || (mBalance.mIsSelected && balanceValue > 0);

            if (isUseBalance) {
                // mIsSetBalancePassword comes from "isSetPayPassword". Without a password the
                // setup flow is offered instead, and its callback commits the order.
                if (mIsSetBalancePassword) {
                    showBalancePasswordDialog(); 
                } else {
                    showNotSetBalancePasswordDialog();
                }
            }else{
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Validates the form and posts the order. Returns 2 when the address or a bonded ID code is
     * missing, 1 when no payment type is chosen, and 0 once the request is sent or building it
     * threw. CheckBalancePasswordResponseListener reads a non-zero result as no request sent and
     * closes its own loading dialog.
     */
    public int postCommitOrder(){ 
        String url ;
        url = "order";
        JSONObject jsonObject = new JSONObject();
        
        try { 
            if(mDefaultReceiver == null){
                String text ;
                if(mBonded){
                    text = getActivity().getString(R.string.orders_filling_no_address_and_pid);
                }else{
                    text = getActivity().getString(R.string.orders_filling_no_address);
                }
                 InformationBox.getInstance().showBox(getActivity(), text);
                return 2;
            }else {
                Debuger.printfLog("========mBonded============ "+mBonded+" ==mIdCode== "+mDefaultReceiver.mIdCode);
                if (mBonded) {
                    // Bonded orders need an ID code on the receiver. The dialog's OK opens
                    // AddAddressFragment for the current receiver, and its callback refreshes the
                    // address and calls postCommitOrder again.
                    if (mDefaultReceiver.mIdCode == null || "".equals(mDefaultReceiver.mIdCode)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(mIdCodeTips);
                        builder.setPositiveButton(getString(R.string.app_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        AddAddressFragment fragment = new AddAddressFragment();
                                        fragment.setOnAddressUpdatedListener(new AddressListFragment.OnAddressUpdatedListener() {
                                            @Override
                                            public void onUpdated(
                                                    AddAddressFragment.PackageReceiver reiceiver) {
                                                mDefaultReceiver = reiceiver;
                                                fillAddressUI(reiceiver);
                                                postCommitOrder();
                                            }
                                        });

                                        // The current receiver is copied into the shared
                                        // PackageReceiverInfo instance before AddAddressFragment
                                        // is pushed in a new activity.
                                        AddAddressFragment.PackageReceiver clickedReceiver = mDefaultReceiver;
                                        AddAddressFragment.PackageReceiverInfo editReceiver = AddAddressFragment.PackageReceiverInfo
                                                .getInstance();
                                        editReceiver.copy(clickedReceiver);
                                        fragment.setModifiedTag(true);
                                        fragment.setIsSpeedBuy(true);
                                        FragmentSwitcher.getInstance()
                                                .pushFragmentInNewActivity(
                                                        getActivity(), fragment);
                                    }
                                });
                        builder.show();
                        return 2;
                    }
                }
                
                jsonObject.put("addressId", mDefaultReceiver.mReceiverId);
            }
            
            PaymentTypeInfo paymentType = getSelectedPaymentType();
            // Remembered for parseCommitedOrderInfo, which passes its pay code to payForOrder.
            mSelectedPaymentType = paymentType;
            if (null == paymentType) {
                String text = getActivity().getString(R.string.order_confirmation_payment_prompt);
                InformationBox.getInstance().showBox(getActivity(), text);
                return 1;
            }
            
            // The optional parts are added only when chosen, so an unselected option leaves its
            // key out: presents, red packets, card, packing, coupon, points, balance and remark.
            jsonObject.put("payId",     paymentType.mId);
            addSampleInfo(jsonObject);
            addRedpacketInfo(jsonObject);
            
            GreetingCardInfo card = getSelectedGreetingCard();
            if (null != card) {
                jsonObject.put("cardId", card.mId);
            }
            
            PackingTypeInfo packingType = getSelectedPackingType();
            if (null != packingType) {
                jsonObject.put("packId", packingType.mId);
            }
            
            ShoppingcartCouponBlockViewTypeHelper.CouponItemData coupon = getSelectedCoupon();
            if (null != coupon) {
               jsonObject.put("userCouponId", coupon.mId);
            }
            
            if (mBonusPoints.mIsSelected) {
               jsonObject.put("integral", mBonusPoints.mTotalWorth);
            }
            
            // Double.valueOf throws on empty or non-numeric text. The catch at the end then
            // swallows it, no request is sent, and 0 is still returned.
            if (mBalance.mIsSelected) {
                EditText editText = (EditText) mRootView.findViewById(R.id.et_consumedBalance);
                double balanceValue = Double.valueOf(editText.getText().toString());
                jsonObject.put("balance", balanceValue);
            }
            
            // "bonded" is always sent. A bonded order also names the product directly as BUY_NOW,
            // using mSkuId and mbuyNum from the arguments.
            jsonObject.put("bonded",mBonded);
            if(mBonded){
              jsonObject.put("orderType","BUY_NOW");
              jsonObject.put("skuId", mSkuId); 
              jsonObject.put("buyNum", mbuyNum);
            }
            
            EditText textView = (EditText) mRootView .findViewById(R.id.et_comment); 
            String comment = textView.getText().toString();
            // The remark is sent only when the comment box holds text.
            if(comment.length() > 0){
                jsonObject.put("remark", comment);
            }
            
           Debuger.printfLog(jsonObject.toString());
           PostRequestHelper.postJsonInfo(Method.POST, url, new CommitOrderResponseListener(getActivity()), jsonObject);
        } catch(Exception e){
            e.printStackTrace();
        }
     
        return 0;
    }
    
    /**
     * Sends the sample ids (mSampleId, not sku ids) of presents still flagged selected after the
     * server check, as a "presentIds" array. With none selected the key is left out.
     */
    public  void addSampleInfo(JSONObject jsonObject){
        try{
            JSONArray array = new JSONArray();
            for (int i = 0; i < mSelectedPresentProductData.size(); i++) {
                ShoppingcartAvailableSample.SampleItem sample = (ShoppingcartAvailableSample.SampleItem) mSelectedPresentProductData.get(i);
                if (sample.mIsSelected) {
                    array.put(sample.mSampleId);
                }
            }
            
            if (array.length() > 0) {
                jsonObject.put("presentIds", array);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Red packets go as a "userBonusIds" array of ids only, unlike updatePresentProductData, which
     * sends "id,worth" pairs. No key is added when none are ticked.
     */
    public  void addRedpacketInfo(JSONObject jsonObject){
        try{
            JSONArray array = new JSONArray(); 
            
            for (int i = 0; i < mRedPacketList.size(); i++) {
                RedPacket redpacket = mRedPacketList.get(i);
                if (redpacket.mIsSelected) {
                    array.put(redpacket.mId);
                }
            }
            
            if (array.length() != 0) {
                jsonObject.put("userBonusIds", array);
            } 
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the first selected payment type or null. SelectPaymentOnClickListener keeps at most
     * one selected, and updatePaymentTypeInfo preselects the type when only one is offered.
     */
    private PaymentTypeInfo getSelectedPaymentType() {
        PaymentTypeInfo selectedPayment = null;
        PaymentTypeInfo payment;

        for (int i = 0; i < mPaymentTypeInfoList.size(); i++) {
            payment = (PaymentTypeInfo) mPaymentTypeInfoList.get(i);
            if (payment.mIsSelected) {
                selectedPayment = payment;
                break;
            }
        }
        return selectedPayment;
    }
    
    /**
     * First selected card or null; CheckGreetingCardOnClickListener clears the other cards when
     * one is picked.
     */
    private GreetingCardInfo getSelectedGreetingCard() {
        GreetingCardInfo selectedCard = null;
        GreetingCardInfo cardInfo;

        for (int i = 0; i < mGreetingCardInfoList.size(); i++) {
            cardInfo = (GreetingCardInfo) mGreetingCardInfoList.get(i);
            if (cardInfo.mIsSelected) {
                selectedCard = cardInfo;
                break;
            }
        }
        return selectedCard;
    }
    
    /**
     * First selected packing option or null; CheckPackingTypeOnClickListener clears the other
     * options when one is picked.
     */
    private PackingTypeInfo getSelectedPackingType(){
        PackingTypeInfo selectedPacking = null;
        PackingTypeInfo packingType;

        for (int i = 0; i < mPackingTypeInfoList.size(); i++) {
            packingType = (PackingTypeInfo) mPackingTypeInfoList.get(i);
            if (packingType.mIsSelected) {
                selectedPacking = packingType;
                break;
            }
        }
        return selectedPacking;
    }
    
    /**
     * Returns the first selected coupon or null; changeCouponSelectStatus leaves at most one
     * coupon selected.
     */
    private ShoppingcartCouponBlockViewTypeHelper.CouponItemData getSelectedCoupon() {
        ShoppingcartCouponBlockViewTypeHelper.CouponItemData selectedCoupon = null;
        ShoppingcartCouponBlockViewTypeHelper.CouponItemData couponInfo;

        for (int i = 0; i < mCouponList.size(); i++) {
            couponInfo = (ShoppingcartCouponBlockViewTypeHelper.CouponItemData) mCouponList
                    .get(i);
            if (couponInfo.mIsSelected) {
                selectedCoupon = couponInfo;
                break;
            }
        }
        return selectedCoupon;
    }
    
    /**
     * Static, so it keeps no fragment reference. It finds the live fragment through
     * OrderFillingDataCache and, if the fragment is gone, only dismisses the loading dialog. A
     * failed parse toasts the server message; success hands "data" to parseCommitedOrderInfo.
     */
    public static class CommitOrderResponseListener implements  Response.Listener<JSONObject>{
        private Context context;
        
        public CommitOrderResponseListener(Context context){
            this.context = context;
        }
        
        @Override
        public void onResponse(JSONObject response) {
            InformationBox.getInstance().dismissLoadingDialog();
            
            Debuger.printfLog("CommitOrderResponseListener::onResponse" );
            // 提交订单
            OrderFillingFragment fragment = (OrderFillingFragment) OrderFillingDataCache.getInstance().getFragment();
            if (fragment != null) {
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (0 != baseParser.parse(response)) {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
                } else {
                    // post成功
                    try {
                        JSONObject jsonData = response.getJSONObject("data");
                        fragment.parseCommitedOrderInfo(jsonData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }
    
    /**
     * Refreshes the cart count, then records the order in the PaidTradeInfo singleton before
     * reportOrderData, which reads the number and package count back from it. If the chosen type
     * is balance or the server reports "hasPaid", the amount becomes "balancePayFee" and the
     * success screen opens. Otherwise the external payment starts. The method always returns 0.
     */
    private int parseCommitedOrderInfo(JSONObject jsonData){
        FooterBar.ShopcartProductCountReader.getInstance().load(null);
        
        try {
             mIsOrderNumberCreated = true;
             
             int amount = jsonData.getInt("orderTotalFee");
             String orderNo = jsonData.getString("orderNo");
             
             // The value is not kept, but getString still throws if "payMethod" is missing, which
             // ends the method in the catch before any trade data is stored.
             jsonData.getString("payMethod"); 
             boolean isBalancePay = jsonData.getBoolean("hasPaid");
             PaymentTypeInfo paymentType = getSelectedPaymentType() ;
             
             PaidTradeInfo.getInstance().mAmount = amount;
             PaidTradeInfo.getInstance().mOrderNumber = orderNo;
             PaidTradeInfo.getInstance().mTotalPackage = this.mTotalPackage;
             PaidTradeInfo.getInstance().mPaymentCode = paymentType.mPayCode;
             PaidTradeInfo.getInstance().mProductList = this.mProductInfoList;
             
            reportOrderData();
            // Set before payment starts, so returning to this fragment afterwards leads to the
            // orders list through onResume.
            mOrderNum = orderNo;
             if (R.id.layout_balance_payment == getPaymentLayoutId(paymentType.mPayCode) || isBalancePay) {
                 PaidTradeInfo.getInstance().mAmount = jsonData.getInt("balancePayFee");
                 goPaymentSucceessFragment();
             } else {
                 payForOrder(getActivity(), mSelectedPaymentType.mPayCode,mProductInfoList, orderNo,
                         amount, this.mTotalPackage);
                 
             }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
    
    /**
     * Reports the order to StatisticsDataHelper with act "/order", the order number, and the
     * package count as "sales", plus the comma-joined sku and product ids.
     */
    private void reportOrderData() {
        StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
        reportData.appendParam("act", "/order")
                .appendParam("order_id", String.format("%s", PaidTradeInfo.getInstance().mOrderNumber))
                .appendParam("sales", String.format("%d",PaidTradeInfo.getInstance().mTotalPackage));
        
        appendSkusAndProductIds(reportData, mProductInfoList);
        StatisticsDataHelper.getInstance().report(reportData);
    }
    
    /**
     * Each entry must be a ShopcartProductItem. Example: items (sku 101, product 5) and (sku 102,
     * product 6) give sku_ids "101,102" and product_ids "5,6". Locale.US keeps the digits plain
     * ASCII, and a null list appends nothing.
     */
    public static void appendSkusAndProductIds(StatisticsDataHelper.BusinessReportData reportData, 
            List<ItemViewTypeHelperManager.ItemViewData> productList) {
        Debuger.Verifier.mInstance.verify(productList != null);
        if (productList != null) {
            String strSkus = new String();
            String strProductIds = new String();
            
            for (int i = 0; i < productList.size(); ++i) {
                ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = 
                        (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem)productList.get(i);
                if (strSkus.length() != 0) {
                    strSkus += ",";
                }
                strSkus += String.format(Locale.US, "%d", product.mSkuId);
                
                if (strProductIds.length() != 0) {
                    strProductIds += ",";
                }
                strProductIds += String.format(Locale.US, "%d", product.mProductId);
            }
            
            reportData.appendParam("sku_ids", strSkus).appendParam("product_ids", strProductIds);
        }
    }
    
    /**
     * Stores the trade in PaidTradeInfo, then dispatches on the layout id of the pay code. Balance
     * does nothing more, and ninebill_pay opens NineNineBillPayWebView. WeChat gets the amount in
     * cents, while every other code, unknown ones included, goes to Alipay with a yuan string.
     * Always returns 0.
     */
    public static int payForOrder(Activity activity, String paymentType,
            List<ItemViewTypeHelperManager.ItemViewData> productList, String orderNumber,
            int amount, int totalPackage) {
        Debuger.printfLog("=============== payForOrder ===============");
        Debuger.printfLog(String.format("%s amount: %d %d件", orderNumber, amount, totalPackage));
        PaidTradeInfo.getInstance().mAmount = amount;
        PaidTradeInfo.getInstance().mOrderNumber = orderNumber;
        PaidTradeInfo.getInstance().mTotalPackage = totalPackage;
        PaidTradeInfo.getInstance().mProductList = productList;
        PaidTradeInfo.getInstance().mPaymentCode = paymentType;
        String orderName = activity.getString(R.string.orders_filling_order_name);
        
        if (R.id.layout_balance_payment == getPaymentLayoutId(paymentType)) {
            return 0;
        }
        
        // This path reads productList.get(0), so the list must not be empty. The web view gets a
        // product count of 1 and that first product's id, however many items the order has.
        if (R.id.layout_kuaiqian_payment == getPaymentLayoutId(paymentType)) {
            ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product =  
                    (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem)productList.get(0);
            
            String url = GlobalInfo.getInstance().getDomain() + "pay/kuaiqian";
            Debuger.printfLog(url);
            
            Intent it = new Intent();
            it.putExtra("com.tordevan.WebViewActivity_Url", url);
            it.putExtra("OrderId", orderNumber);
            it.putExtra("orderAmount", amount);    //商品总价
            it.putExtra("productNum", 1);   //商品总量
            it.putExtra("productId", product.mProductId); //商品id
            
            it.setClass(activity, NineNineBillPayWebView.class);
            activity.startActivity(it);
            
            return 0;
        }
        
        if (R.id.layout_wechat_payment == getPaymentLayoutId(paymentType)) {

            WechatPaymentFacade paymentFacade  = new WechatPaymentFacade(activity);
            WechatPaymentFacade.WechatTradeInfo trade = new WechatPaymentFacade.WechatTradeInfo(orderName, "描述", orderNumber, amount);
            paymentFacade.pay(trade);
        } else {
            AlipayFacade alipay = new AlipayFacade(activity);
            alipay.setResultListener(new AlipayResultListener());
              
            // The Alipay trade takes yuan as a string: 12345 cents gives "123.45". The WeChat
            // trade above takes cents as an int.
            String strAmount = String.format("%.2f", amount/100.0f);
            AlipayFacade.TradeInfo trade = new AlipayFacade.TradeInfo(orderName, "描述", orderNumber,strAmount);
            alipay.pay(trade); 
        }

        return 0;
    }
    
    /**
     * Starts ModuleActivity from the application-wide context with CLEAR_TOP. The next fragment is
     * set on FragmentSwitcher before startActivity, the same order goOrderList and onResume use.
     */
    private static void goPaymentSucceessFragment(){ 
        Context context = GlobalInfo.getInstance().getContext();
        BaseFragment nextFragment = new PaymentSuccessFragment();
        Intent intent  = new Intent(context, ModuleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FragmentSwitcher.getInstance().setNextFragment(nextFragment);
        context.startActivity(intent);
    }
    
    /**
     * Tells the server that the order held in PaidTradeInfo is being paid. The order number goes
     * in the query with no body, and the reply is only logged.
     */
    public static void PostJsonNoticeServer(){
        
        PostRequestHelper.postJsonInfo(
                Method.POST,
                "order/updateToPaying?orderNo="
                        + PaidTradeInfo.getInstance().mOrderNumber,
                new ResponseListener(), null);
    }
    
    private static void goOrderList(){
        Context context = GlobalInfo.getInstance().getContext();
        Intent intent  = new Intent(context, ModuleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
        context.startActivity(intent);
    }
    
    /**
     * Only message code 1 carries an Alipay result string. Status "9000" is handled as success:
     * toast, success screen, then the server notice. "8000" toasts the processing text; every
     * other status or message code ends on the orders list.
     */
    public static class AlipayResultListener implements AlipayFacade.ResultListener {

        @Override
        public void onPayResult(Message msg) {
            Context context =  GlobalInfo.getInstance().getContext();
            switch (msg.what) {
            case 1: { 
                Result resultObj = new Result((String) msg.obj);
                String resultStatus = resultObj.resultStatus; 
                if (TextUtils.equals(resultStatus, "9000")) { 
                    String text = context.getString(R.string.orders_filling_payment_success);
                    InformationBox.getInstance().Toast(context, text);
                    goPaymentSucceessFragment();
                    PostJsonNoticeServer();
                } else if(TextUtils.equals(resultStatus, "8000")){
                    String text = context.getString(R.string.orders_filling_payment_processing);
                    InformationBox.getInstance().Toast(context, text);
                    goOrderList();
                }else{ 
                    String text = context.getString(R.string.orders_filling_payment_failure);
                    InformationBox.getInstance().Toast(context, text);
                    goOrderList(); 
                }
            }
                break;
             default: 
                 goOrderList();
                 break; 
             }
        }
        
    }
    
    public static class ResponseListener  implements  Response.Listener<JSONObject>{

        @Override
        public void onResponse(JSONObject response) {
            Debuger.printfLog(" JSONObject: " + response);
        }
        
    }

    /**
     * Process-wide holder for the last trade, created lazily on first use. parseCommitedOrderInfo
     * and payForOrder fill it; reportOrderData and PostJsonNoticeServer read it. mAmount is in
     * cents.
     */
    public static class PaidTradeInfo {
        private static PaidTradeInfo mInstance = null;
        
        public static PaidTradeInfo getInstance() {
            if (null == mInstance) {
                mInstance = new PaidTradeInfo();
            }
            return mInstance;
        }
        
        public int mAmount;      
        public String mOrderNumber;
        public int mTotalPackage;
        public String mPaymentCode;
        public List<ItemViewTypeHelperManager.ItemViewData> mProductList;
        public PaidTradeInfo() {
            
        }
    }

    /**
     * Returns -1 and shows the clickable add-address panel when there is no receiver or its id is
     * -1. Otherwise it fills the address card and shows the ID row, with mEnIdCode as its text,
     * only when mIdCode is non-empty.
     */
    private int fillAddressUI(AddAddressFragment.PackageReceiver receiver) {
        int result = 0; 
        TextView tvName;
        View layout ;
        layout = mRootView.findViewById(R.id.layout_addressInfo);
        View layoutAdd = mRootView.findViewById(R.id.layout_content);
          
        if ( receiver == null || -1 == receiver.mReceiverId) {
            receiver = new AddAddressFragment.PackageReceiver();
            layout.setVisibility(View.GONE); 
            layoutAdd.setVisibility(View.VISIBLE);  
            layoutAdd.setOnClickListener(new AddressInfoOnClickListener()); 
            result = -1;
        } else { 
            layout.setVisibility(View.VISIBLE); 
            layoutAdd.setVisibility(View.GONE); 
             
            TextView tvMobile;
            TextView tvArea, tvDetail;
            tvName = (TextView) layout.findViewById(R.id.tv_name);
            tvName.setText(receiver.mName);

            tvMobile = (TextView) layout.findViewById(R.id.tv_mobilephone);
            tvMobile.setText(receiver.mMobilePhone);
            
            tvArea = (TextView) layout.findViewById(R.id.tv_selectedArea);
            tvArea.setText(receiver.mSelectedArea);
            
            tvDetail = (TextView) layout.findViewById(R.id.tv_detail);
            tvDetail.setText(receiver.mAddressDetail);
            
            TextView tvPid;
            View layoutPid;
            tvPid = (TextView) mRootView.findViewById(R.id.tv_pid);
            layoutPid = mRootView.findViewById(R.id.layout_pid);
            if(receiver.mIdCode != null && !("").equals(receiver.mIdCode) ){
                layoutPid.setVisibility(View.VISIBLE);
                tvPid.setText(receiver.mEnIdCode);             
            }else{
                layoutPid.setVisibility(View.GONE);
            }
        }
         
        return result;
    }
    
    private AddAddressFragment.PackageReceiver mDefaultReceiver = null;
    private PaymentTypeInfo mSelectedPaymentType = null;
    private int mTotalPackage = -1;
    private boolean mIsPostageFree = false;
    
    /**
     * A missing "defaultAddress" shows the empty-address state, and a missing "bonded" counts as
     * false. Any exception, including one from the bonded flag after an address was shown, falls
     * back to the empty-address view while mDefaultReceiver keeps what was already set.
     */
    public int updateDefaultAddress(JSONObject jsonData){
        try {
            if (!jsonData.isNull("defaultAddress")) { 
                JSONObject jsonAddress = jsonData.getJSONObject("defaultAddress");
                AddAddressFragment.PackageReceiver receiver = AddressListFragment.fillReceiverAddress(jsonAddress);
                if(!jsonData.isNull("idCodeTips")){
                    mIdCodeTips = jsonData.getString("idCodeTips");
                }
                
                mDefaultReceiver = receiver; 
                fillAddressUI(receiver);
            }else{
                fillAddressUI(null);
            }
            
            if(!jsonData.isNull("bonded")){
                mBonded = jsonData.getBoolean("bonded");
               Debuger.printfLog(" =======================mBonded "+mBonded +" ======================= ");
            }else{
                mBonded = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            fillAddressUI(null);
        }
        return 0;
    }
    
    /**
     * With a saved receiver, opens the address list in selection mode preset to the current id;
     * the pick returns through the upSelectAddress hook set in onCreateView. Otherwise it opens
     * the add screen with its own callback. mBonded is forwarded to both.
     */
    public class AddressInfoOnClickListener implements View.OnClickListener {
        
         @Override
        public void onClick(View clickedView) {
             if(mDefaultReceiver != null &&( -1 != mDefaultReceiver.mReceiverId ) ){
                
                AddressListFragment nextFragment = new AddressListFragment();
                nextFragment.setSelectedMode(true);
                nextFragment.setIsSpeedBuy(mBonded);
                nextFragment.setIsOrderIn(true);
                nextFragment.setAddressId(mDefaultReceiver.mReceiverId);
                FragmentSwitcher.getInstance().pushFragmentInNewActivity(
                        clickedView.getContext(), nextFragment);
            } else {
                AddAddressFragment nextFragment = new AddAddressFragment();
                nextFragment.setIsSpeedBuy(mBonded);
                nextFragment.setOnAddressUpdatedListener(new AddressListFragment.OnAddressUpdatedListener() {
                    @Override
                     public void onUpdated(AddAddressFragment.PackageReceiver reiceiver) {
                         mDefaultReceiver = reiceiver;
                         fillAddressUI(reiceiver);
                    }
                });
                FragmentSwitcher.getInstance().pushFragmentInNewActivity(
                clickedView.getContext(), nextFragment);
            }
        }
    }

    
    /**
     * Sums quantities into mTotalPackage and shows thumbnails for the first two products only.
     * Example: three products with quantities 1, 2 and 1 give 4 packages, two images and the
     * "more" mark. Each image URL joins the static image domain set in updateProducts with the
     * item's path.
     */
    private int updateProductUI(){
        int count = 0; 
        for(int i = 0 ; i < mProductInfoList.size();i++){
            ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = 
                    (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) mProductInfoList.get(i);
            count += product.mNumber;
            ImageView viewOfImage ;
            // The bound matches the two slots in IdOfImageView.
            if(i <= 1){
                viewOfImage = (ImageView) mRootView.findViewById(IdOfImageView[i]);
                viewOfImage.setVisibility(View.VISIBLE);
                String imaegUrl = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain+ "/" + product.mImageUrl;
                loadImage(viewOfImage, imaegUrl, new Point(55, 50));
            }
        }
        
        // INVISIBLE keeps the mark's layout space when there are two products or fewer.
        int  visible = (mProductInfoList.size() > 2 ? View.VISIBLE : View.INVISIBLE );
        View view    = mRootView.findViewById(R.id.iv_more);
        view.setVisibility(visible);
        mTotalPackage = count;
        
        String text = getActivity().getString(R.string.orders_filling_total_package);
        text = String.format(text, count);
        TextView totalPackage = (TextView) mRootView.findViewById(R.id.tv_totalPackage);
        totalPackage.setText(text);
        
        return 0;
    }
    
    public static void loadImage(ImageView viewOfImage, String imageUrl, Point size) {
        ImageLoaderUtils.loadImage(viewOfImage, imageUrl, R.drawable.default_product_image_small, size);
    }
    
    private List<ItemViewTypeHelperManager.ItemViewData> mProductInfoList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    private List<ItemViewTypeHelperManager.ItemViewData> mFailureProductInfoList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    /**
     * Rebuilds mProductInfoList from "items" and records the image domain and the "postageFree"
     * flag. updateSummaryInfo reads mIsPostageFree later, so updateData calls this first. A
     * missing key ends parsing: items read so far are kept, but updateProductUI is skipped.
     */
    private int updateProducts(JSONObject jsonData){
        mProductInfoList.clear(); 
        try {
            JSONArray array = jsonData.getJSONArray("items");
            ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain = jsonData.getString("domain.product.img");
            if (!jsonData.isNull("postageFree")) {
                mIsPostageFree = jsonData.getBoolean("postageFree");
            }
            
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = 
                        ShoppingcartFragment.fillProductItemData(item);
                if (null != product) {
                    mProductInfoList.add(product);
                }
            }
            
            updateProductUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Items are tagged with the failure view type so the shared adapter draws them in that layout;
     * with no items the failure block is hidden.
     */
    private int updateFailureProducts(JSONObject jsonData) {
        mFailureProductInfoList.clear();
        try {
            if (!jsonData.isNull("disabledItems")) {
                JSONArray array = jsonData.getJSONArray("disabledItems");
                ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain = jsonData
                        .getString("domain.product.img");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product = ShoppingcartFragment
                            .fillProductItemData(item);
                    if (null != product) {
                        product.mItemViewTypeHelper = mFailureViewTypeHelper;
                        mFailureProductInfoList.add(product);
                    }
                }
            }

            if (mFailureProductInfoList.size() <= 0) {
                View layoutFailures = (View) failureListView
                        .getParent();
                layoutFailures.setVisibility(View.GONE);
            } else {
                failureProductAdapter
                        .setListData(mFailureProductInfoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    public class ShowProductListOnClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View clickedView) {
 
            OrderConfirmProductListFragment nextFragment = new OrderConfirmProductListFragment();
            // The next screen receives the live product list itself.
            nextFragment.setProductInfoList(mProductInfoList);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(
                    clickedView.getContext(), nextFragment);
         }
    } 
    
    /**
     * Thumbnails and the "more" mark start invisible until updateProductUI fills them.
     */
    private int initProductUI() {
        ImageView viewOfImage;
        for (int i = 0; i < IdOfImageView.length; i++) {
            viewOfImage = (ImageView) mRootView.findViewById(IdOfImageView[i]);
            viewOfImage.setVisibility(View.INVISIBLE);
        }

        View view = mRootView.findViewById(R.id.iv_more);
        view.setVisibility(View.INVISIBLE);

        view = mRootView.findViewById(R.id.layout_productInfo);
        view.setOnClickListener(new ShowProductListOnClickListener());
        return 0;
    }
    
    ////////////////////////////////////// 优惠券///////////////////////////////////////
    private List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> mCouponList = new ArrayList<ShoppingcartCouponBlockViewTypeHelper.CouponItemData>();
    private List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> mUnAvailableCouponList = new ArrayList<ShoppingcartCouponBlockViewTypeHelper.CouponItemData>();
    /**
     * Caches the coupon row views that changeCouponSelectStatus and updateUserConpon update.
     * Tapping the row opens CouponSelectionFragment in a new activity.
     */
    private void initUserCouponUI(){
        ViewGroup layout;
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_coupon);
        layout.setOnClickListener(new ConponSelectionOnClickListener());

        couponSelectStatus = (ImageView) mRootView
                .findViewById(R.id.iv_use_coupon_checkStatus);
        couponAvailableCount = (TextView) mRootView
                .findViewById(R.id.tv_coupon_available_count);

        couponPrice  = (TextView) mRootView
                .findViewById(R.id.tv_coupon_price);

        layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
        layout.setVisibility(View.GONE);
    }
    
    /**
     * Adds one TYPE_COUPON summary line worth minus the sum of selected worths: coupons of 500 and
     * 300 cents give -800. It replaces any earlier coupon line, refreshes the summary and rechecks
     * presents.
     */
    private void updateSummaryCouponInfo() {
        int totalValue = 0;

        for (int i = 0; i < mCouponList.size(); i++) {
            ShoppingcartCouponBlockViewTypeHelper.CouponItemData curCoupon = mCouponList
                    .get(i);
            if (curCoupon.mIsSelected) {
                totalValue += curCoupon.mWorth;
            }
        }

        SummaryItemData couponItem = new SummaryItemData(
                SummaryItemData.TYPE_COUPON);
        couponItem.mName = getActivity().getString(
                R.string.order_confirmation_coupon);
        couponItem.mValue = -totalValue;
        mSummaryInfoHelper.appendSummaryItem(couponItem, true);
        mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
        updatePresentProductData();
    }
    
    private TextView couponAvailableCount = null;
    private TextView couponPrice = null;
    private ImageView couponSelectStatus = null;
    private class ConponSelectionOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            BaseFragment nextFragment = new CouponSelectionFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(
                    clickedView.getContext(), nextFragment);
        }
    }
    
    /**
     * Toggles the coupon stored in the tapped view's tag. If selecting pushes the count past
     * mMaxCountOfUsable, the toggle is undone with a toast and the row is left unchanged. Example:
     * with a maximum of 1 and one coupon already ticked, a second tap counts 2 and is reverted.
     */
    public class CheckCouponOnClickListener implements View.OnClickListener {
        private View mLayoutOfItem = null;
        public CheckCouponOnClickListener(View layout) {
            mLayoutOfItem = layout;
        }

        @Override
        public void onClick(View v) {
            ShoppingcartCouponBlockViewTypeHelper.CouponItemData coupon = (ShoppingcartCouponBlockViewTypeHelper.CouponItemData) v.getTag();
            coupon.mIsSelected = !coupon.mIsSelected;
            if (coupon.mIsSelected
                    && getSelectedCount() > ShoppingcartCouponBlockViewTypeHelper.CouponItemData.mMaxCountOfUsable) {
                String text = v.getContext().getString(R.string.order_confirmation_exceed);
                InformationBox.getInstance().Toast(v.getContext(), text);
                coupon.mIsSelected = false;
            } else {
                setCheckedImageStatus(mLayoutOfItem, coupon.mIsSelected);
                updateSummaryCouponInfo();
            }
        }

        private int getSelectedCount() {
            int count = 0;
            for (int i = 0; i < mCouponList.size(); i++) {
                ShoppingcartCouponBlockViewTypeHelper.CouponItemData curCoupon = mCouponList.get(i);
                if (curCoupon.mIsSelected) {
                    count++;
                }
            }
            return count;
        }
    }
    
    /**
     * The matching coupon toggles and every other coupon is cleared, so at most one stays
     * selected. The check image and price label follow the matching coupon; worth 500 shows
     * "-5.00". An id with no match clears all coupons without touching the row views.
     */
    public void changeCouponSelectStatus(long selectId) {
        ShoppingcartCouponBlockViewTypeHelper.CouponItemData curCoupon;
        for (int i = 0; i < mCouponList.size(); i++) {
            curCoupon = mCouponList.get(i);
            if (curCoupon.mId == selectId) {
                if (curCoupon.mIsSelected) {
                    curCoupon.mIsSelected = false;
                    couponSelectStatus
                            .setImageResource(R.drawable.gwc_gou5);
                    couponPrice.setVisibility(View.GONE);
                } else {
                    curCoupon.mIsSelected = true;
                    couponSelectStatus
                            .setImageResource(R.drawable.gwc_gou4);
                    couponPrice.setVisibility(View.VISIBLE);
                    couponPrice.setText("-"+String.format("%.2f", curCoupon.mWorth/100.0f));
                }

            } else {
                curCoupon.mIsSelected = false;
            }
        }

        updateSummaryCouponInfo();

    }

    /**
     * The check image is forced to a 30dp square before its drawable is set.
     */
    private void setCheckedImageStatus(View layoutOfItem, boolean isSelected) {
        ImageView iv = (ImageView) layoutOfItem
                .findViewById(R.id.iv_checkedStatus);
        int resId = (isSelected ? R.drawable.shouhuodizhi_gou
                : R.drawable.gwc_gou2);

        int size = GlobalInfo.getInstance().dip2px(30.0f);
        WidgetController.setViewSize(iv, size, size);
        iv.setImageResource(resId);
    }
    
    /**
     * Shows the coupon row and the shared extra-payment block whether or not any coupons exist.
     */
    private void updateUserCouponUI() {
        ViewGroup layout = (ViewGroup) mRootView
                .findViewById(R.id.layout_coupon);
        layout.setVisibility(View.VISIBLE);

        ViewGroup extraLayout = (ViewGroup) mRootView
                .findViewById(R.id.layout_extraPayment);
        extraLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shares the product ids, price map, activity and shipping fees, and both coupon lists through
     * the CouponSelectionDataCache singleton. A missing key stops parsing, so later fields and
     * lists stay unset, but the coupon row is still shown afterwards. The count label hides when
     * no usable coupons exist.
     */
    private int updateUserConpon(JSONObject jsonData){
        CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
        mCouponList.clear();
        mUnAvailableCouponList.clear();
        
        try {
            String productIds     = jsonData.getString("productIds");
            String productPriceMap = jsonData.getString("productPriceMap");
            
            long activityFee  = jsonData.getLong("activityFee");
            long shippingFee  = jsonData.getLong("shippingFee");
            cache.setActivityFee(activityFee);
            cache.setProductIds(productIds);
            cache.setProductPriceMap(productPriceMap);
            cache.setShippingFee(shippingFee);
            
            
             JSONArray array = jsonData.getJSONArray("userCoupons");
             mCouponList.addAll(parseUserCoupon(array));
             if(mCouponList.size() == 0){
                 couponAvailableCount.setVisibility(View.GONE);
             }else{
                 couponAvailableCount.setText(String.format(getResources().getString(R.string.orders_filling_coupon_available_count),
                         mCouponList.size()));
             }
             
             JSONArray unAvailableArray = jsonData.getJSONArray("userUnAvailableCoupons");
             mUnAvailableCouponList.addAll(parseUserCoupon(unAvailableArray));
             cache.setUserCoupons(mCouponList); 
             cache.setUserUnAvailableCoupons(mUnAvailableCouponList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        updateUserCouponUI();
        return 0;
    }
    
    /**
     * Each entry is parsed in its own try, so one bad entry is skipped without ending the list.
     * The outer "id" overwrites the nested coupon's id and is the value postCommitOrder later
     * sends as userCouponId. "available" and the optional "notAvailableTips" also come from the
     * outer entry.
     */
    private  List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> parseUserCoupon(JSONArray array) {
        List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> datas = new ArrayList<ShoppingcartCouponBlockViewTypeHelper.CouponItemData>();
        for (int i = 0; i < array.length(); i++) {
            try { 
                JSONObject item = array.getJSONObject(i);
                int couponId  = item.getInt("id");
                JSONObject couponItem = item.getJSONObject("coupon");
                ShoppingcartCouponBlockViewTypeHelper.CouponItemData coupon;
                coupon = ShoppingcartFragment.fillCouponInfo(couponItem);
                if (null != coupon) {
                    if(!item.isNull("notAvailableTips")){
                        coupon.mCouponStatus = item.getString("notAvailableTips");
                    }
                    coupon.mIsAvailable = item.getBoolean("available");
                    coupon.mId = couponId;
                    datas.add(coupon);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return datas;
    }
    ///////////////////////////////////// 红包///////////////////////////////////////
    private static String getRedpacketDescription(Context context, RedPacket redPacket) {
        // Type label followed by a colon. NORMAL, WECHAT and REFUND get their own strings, and any
        // other type gets the generic one; a null type throws.
        return redPacket.mType.compareTo("NORMAL") == 0 ? context
                .getString(R.string.orders_filling_red_packet_common) + ":" : redPacket.mType
                .compareTo("WECHAT") == 0 ? context
                        .getString(R.string.orders_filling_red_packet_weixin) + ":" : 
                                    redPacket.mType.compareTo("REFUND") == 0 ? context
                                            .getString(R.string.orders_filling_red_packet_refund) + ":" :
                                            context.getString(R.string.orders_filling_red_packet_other) + ":";
    }
    
    private List<RedPacket> mRedPacketList = new ArrayList<RedPacket>();
    /**
     * Row of the red packet awaiting server confirmation; SelectRedpacketResponseListener reads
     * its tag when the reply arrives.
     */
    private View mLayoutOfCheckingItem     = null;
    private void initRedpacketUI(){
        ViewGroup layout;
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_redpacket);
        layout.setVisibility(View.GONE);

        layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
        layout.setVisibility(View.GONE);

        // The item container is looked up inside layout_extraPayment and emptied, so no stale rows
        // remain before updateRedpackUI rebuilds them.
        ViewGroup childLayout = (ViewGroup) layout
                .findViewById(R.id.layout_redpacketItems);
        childLayout.removeAllViews();
    }
    
    /**
     * Removes every red packet line, then appends one line per selected packet with overwriting
     * off, so several can coexist. Example: packets worth 500 and 1000 give two lines, -500 and
     * -1000. It then redraws and rechecks presents.
     */
    private void updateRedpacketSummaryInfo() {
        mSummaryInfoHelper.removeItemByType(SummaryItemData.TYPE_REDPACAKET);
        for (int i = 0; i < mRedPacketList.size(); i++) {
            RedPacket redPacket = mRedPacketList.get(i);
            if (redPacket.mIsSelected) {
                SummaryItemData summrayItem = new SummaryItemData(
                        SummaryItemData.TYPE_REDPACAKET);
                summrayItem.mName = redPacket.mBrief;
                summrayItem.mValue = -redPacket.mWorth;
                mSummaryInfoHelper.appendSummaryItem(summrayItem, false);
            }
        }

        mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
        updatePresentProductData();
    }
    
    /**
     * Builds a GET URL listing every selected id, including the one just set tentatively: ids 7
     * and 9 give "order/checkBonus?bonusIds=7,9". hasSelected stays true until the first id is
     * written, so only later ids get a leading comma. The summary is redrawn before the reply
     * arrives.
     */
    private void checkStatusWithServer(){
        JSONObject jsonObject = new JSONObject();
        String url ;
        url = "order/checkBonus?bonusIds=";
        
        boolean hasSelected = true;
        try {
            for (int i = 0; i < mRedPacketList.size(); i++) {
                RedPacket redPacket = mRedPacketList.get(i);
                if (redPacket.mIsSelected) {
                    if (!hasSelected) {
                        url += ",";
                    }
                    url += String.format(Locale.US, "%d", redPacket.mId);
                    hasSelected = false;
                }
            }
            mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PostRequestHelper.postJsonInfo(Method.GET, url,new SelectRedpacketResponseListener(getActivity()), jsonObject);
    }
    
    /**
     * Deselecting takes effect at once, including the check mark and summary. When selecting, the
     * flag is set first so checkStatusWithServer includes this packet, and the tapped row is
     * recorded for the reply.
     */
    public class CheckRedpacketOnClickListener implements View.OnClickListener {
        private View mLayoutOfItem = null;
        public CheckRedpacketOnClickListener(View layout) {
            mLayoutOfItem = layout;
        }
        @Override
        public void onClick(View v) {
            RedPacket redpacket = (RedPacket) v.getTag();
            if(redpacket.mIsSelected){
                redpacket.mIsSelected = (redpacket.mIsSelected ? false : true);
                setCheckedImageStatus(mLayoutOfItem, redpacket.mIsSelected);
                updateRedpacketSummaryInfo();
            }else{
               // selecting is confirmed by the server before the item is checked
               mLayoutOfCheckingItem = v;
               redpacket.mIsSelected = (redpacket.mIsSelected ? false : true);
               checkStatusWithServer();
            }
        }
    }
    
    /**
     * A server error or "success" false clears the pending packet's flag; an error also shows the
     * message and redraws the summary. Only "success" true ticks the row and adds its summary
     * line.
     */
    public static class SelectRedpacketResponseListener implements Response.Listener<JSONObject>{
        
        private Context mContext  = null;
        
        public SelectRedpacketResponseListener(Context context){
            mContext = context;
        }
        
        @Override
        public void onResponse(JSONObject response) {
            try {
                Debuger.printfLog(">>> SelectRedpacketResponseListener >>>");
                OrderFillingFragment fragment = (OrderFillingFragment) OrderFillingDataCache.getInstance().getFragment();
                
                if (fragment != null) {
                    BaseCommDataParser baseParser = new BaseCommDataParser();
                    if (0 != baseParser.parse(response)) {
                        baseParser.getErrorCode();
                        ((RedPacket)fragment.mLayoutOfCheckingItem.getTag()).mIsSelected = false;
                        
                        InformationBox.getInstance().showBox(mContext, baseParser.getMessage());
                        fragment.updateRedpacketSummaryInfo();
                    } else {
                        boolean isOk = false;
                        try {
                            JSONObject jsonData = response.getJSONObject("data");
                            isOk = jsonData.getBoolean("success");
                            if(isOk){
                                ((RedPacket)fragment.mLayoutOfCheckingItem.getTag()).mIsSelected = true;
                                fragment.setCheckedImageStatus(fragment.mLayoutOfCheckingItem, true);
                                fragment.updateRedpacketSummaryInfo();
                            }
                        } catch (Exception e) {
                             e.printStackTrace();
                        }
                        if(!isOk){
                            ((RedPacket)fragment.mLayoutOfCheckingItem.getTag()).mIsSelected = false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * With no packets nothing is shown, so the section keeps the hidden state set by
     * initRedpacketUI.
     */
    private int updateRedpackUI(){
        if (0 == mRedPacketList.size()) {
            return 0;
        }   

        ViewGroup layout;
        ViewGroup childLayout;

        layout = (ViewGroup) mRootView.findViewById(R.id.layout_redpacket);
        layout.setVisibility(View.VISIBLE);

        layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
        layout.setVisibility(View.VISIBLE);

        childLayout = (ViewGroup) mRootView
                .findViewById(R.id.layout_redpacketItems);
        childLayout.removeAllViews();

        for (int i = 0; i < mRedPacketList.size(); i++) {
            RedPacket redPacket = mRedPacketList.get(i);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layoutOfItem = inflater.inflate(
                    R.layout.order_filling_repacket, null, false);

            TextView tvName = (TextView) layoutOfItem.findViewById(R.id.tv_name);
            tvName.setText(getRedpacketDescription(getActivity(), redPacket));

            TextView tvWorth = (TextView) layoutOfItem
                    .findViewById(R.id.tv_worth);
            String text = getActivity().getString(R.string.money_symbol);
            // Worth is in cents: 1500 shows the money symbol followed by 15.00.
            tvWorth.setText(String.format("%s%.2f", text,
                    (redPacket.mWorth / 100.0f)));

            TextView tvExpireDate = (TextView) layoutOfItem
                    .findViewById(R.id.tv_expireDate);
            // Expiry is shown as year-month-day without zero padding; Calendar months start at 0,
            // hence the +1.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(redPacket.mEndTime);
            String date = String.format("%d-%d-%d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
            text = getActivity().getString(
                    R.string.orders_filling_red_packet_expire_date);

            tvExpireDate.setText(text + date);
            setCheckedImageStatus(layoutOfItem, redPacket.mIsSelected);
            layoutOfItem.setOnClickListener(new CheckRedpacketOnClickListener(layoutOfItem));
            layoutOfItem.setTag(redPacket);
            childLayout.addView(layoutOfItem);
        }

        return 0;
    }
    
    /**
     * A missing field in any packet stops parsing there and keeps the packets read before it;
     * updateRedpackUI runs either way.
     */
    private int updateRedpacket(JSONObject jsonData) {
        mRedPacketList.clear();

        try {
            JSONArray array = jsonData.getJSONArray("bonuses");

            Debuger.printfLog("==================== red packet ====================");

            for (int i = 0; i < array.length(); i++) {
                JSONObject item     = array.getJSONObject(i);
                RedPacket redPacket = new RedPacket();

                redPacket.mId = item.getLong("id");
                redPacket.mType = item.getString("type");
                redPacket.mStartTime = item.getLong("startTime");
                redPacket.mEndTime = item.getLong("endTime");
                redPacket.mWorth = item.getInt("price");
                redPacket.mBrief = item.getJSONObject("bonus").getString("name");

                mRedPacketList.add(redPacket);
                Debuger.printfLog(String.format("%s, %d", redPacket.mBrief,
                        redPacket.mWorth));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        updateRedpackUI();
        return 0;
    }
    
    //////////////////////////////////////////积分///////////////////////////////////////////
    private BonusPoints mBonusPoints = null;
    /**
     * The points block stays hidden until updateBonusPointsUI finds a non-zero total; the tick
     * row's listener is wired here once.
     */
    private int initBonusPoitnsUI(){
        ViewGroup layout;
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_bonusPoints);
        layout.setVisibility(View.GONE);
        
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
        layout.setVisibility(View.GONE);
        
        ViewGroup extraLayout = layout;
        View view = extraLayout.findViewById(R.id.layout_checkedBonuspoints);
        view.setOnClickListener(new CheckBonuspointsOnClickListener());
        return 0;
    }
    
    /**
     * Gift points show only when positive; otherwise their row's parent view is hidden. With a
     * non-zero total, the points block appears with the total, the usable points divided by 100,
     * and the raw usable value in the consume field.
     */
    private int updateBonusPointsUI(){
        if(null != mBonusPoints){
           TextView textView = (TextView) mRootView.findViewById(R.id.tv_present_bonus);
           if(null !=mBonusPoints && mBonusPoints.mGiftWorth > 0 ){
               textView.setText(""+mBonusPoints.mGiftWorth);
           }else{
               ((View) textView.getParent()).setVisibility(View.GONE);
           }
            
           if(mBonusPoints.mTotalWorth != 0){
               ViewGroup layout;
               layout = (ViewGroup) mRootView.findViewById(R.id.layout_bonusPoints);
               layout.setVisibility(View.VISIBLE);
                
               layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
               layout.setVisibility(View.VISIBLE);
                
               ViewGroup extraLayout = layout;
               TextView tvTotal = (TextView) extraLayout.findViewById(R.id.tv_totalBonuspoints);
               tvTotal.setText(String.format("%d", mBonusPoints.mTotalWorth));
               TextView tvUsable = (TextView) extraLayout.findViewById(R.id.tv_usableBonuspoints);
               tvUsable.setText(String.format("%.2f", ((float)mBonusPoints.mUsableWorth) / 100.0f));
               TextView etConsume = (TextView) extraLayout.findViewById(R.id.et_consumeBunusValue);
               etConsume.setText(String.format("%d", mBonusPoints.mUsableWorth));
           }
       } 
        return 0;
    }
    
    /**
     * A fresh BonusPoints on each load clears any earlier tick. A missing key leaves the later
     * fields at their defaults, and the UI update still runs.
     */
    private int updateBonusPoints(JSONObject jsonData){
        try { 
            mBonusPoints = new BonusPoints();
            mBonusPoints.mTotalWorth    = jsonData.getInt("maxIntegral"); 
            mBonusPoints.mUsableWorth   = jsonData.getInt("canUseIntegral");
            mBonusPoints.mExchangeRate  = jsonData.getInt("integralScale");
            mBonusPoints.mGiftWorth     = jsonData.getInt("giftIntegral"); 
        } catch (Exception e) {
            e.printStackTrace();
        } 
        updateBonusPointsUI();
        return 0;
    }
    
    /**
     * Converts usable points to cents as usable / rate * 100. Example: 500 points at rate 100 give
     * 5.0 * 100 = 500, a -500 summary line. Unticking writes a 0 line, which the summary skips.
     */
    public class CheckBonuspointsOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            mBonusPoints.mIsSelected = !mBonusPoints.mIsSelected;
            ImageView checkStatusImage = (ImageView) v.findViewById(R.id.tv_checkStatus);
            int resId;
            resId = (mBonusPoints.mIsSelected ? R.drawable.gwc_gou4
                    : R.drawable.gwc_gou5);
            checkStatusImage.setImageResource(resId);
            
            float value = mBonusPoints.mUsableWorth;
            value = value / mBonusPoints.mExchangeRate * 100.0f;
            if (!mBonusPoints.mIsSelected) {
                value = 0.0f;
            }
            
            SummaryItemData summrayItem = new SummaryItemData(SummaryItemData.TYPE_BONUSPOINTS);
            summrayItem.mName = getActivity().getString(R.string.order_confirmation_bonus_points);
            summrayItem.mValue = (int) (-value);
            mSummaryInfoHelper.appendSummaryItem(summrayItem, true);
            mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
            updatePresentProductData();
        }
         
    }
    
    
    
    ///////////////////////////////////////余额/////////////////////////////////////////////////////////
    private BalanceInfo mBalance = new BalanceInfo();
    /**
     * Set from "isSetPayPassword" and by ResetBalancePasswordCallback; it decides between the
     * password entry dialog and the password setup dialog.
     */
    private boolean mIsSetBalancePassword = false;
    public class CheckBalanceOnClickListener implements View.OnClickListener{
        
        @Override
        public void onClick(View v) {
             // updateBalanceUI recomputes the balance line from the current field text, or writes
             // 0 when unticked.
             mBalance.mIsSelected = !mBalance.mIsSelected;
             updateBalanceUI();
        }
         
    }
    
    /**
     * The watcher is attached before setConsumeBalance(0.0f), so the initial "0.00" passes through
     * it with the programmatic flag set and is ignored.
     */
    private void initBalanceUI() {
        ViewGroup layout;
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_balance);
        layout.setVisibility(View.GONE);

        layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
        layout.setVisibility(View.GONE);

        ViewGroup extraLayout = layout;
        View view = extraLayout.findViewById(R.id.layout_checkedBalance);
        view.setOnClickListener(new CheckBalanceOnClickListener());

        EditText balanceEdit = (EditText) extraLayout
                .findViewById(R.id.et_consumedBalance);

        EditChangedListener editChangedListener = new EditChangedListener();
        balanceEdit.addTextChangedListener(editChangedListener);
        setConsumeBalance(0.0f);
    }
    
    /**
     * Showing also requires a positive total balance; hiding is unconditional.
     */
    private void showBalanceLayout(boolean isShow){
        ViewGroup layout = (ViewGroup) mRootView
                .findViewById(R.id.layout_balance);
        if (isShow) {
            if(mBalance.mTotalBalance > 0)
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }
    
    public void updateBalanceCheckStatus() {
        ViewGroup layout = (ViewGroup) mRootView.findViewById(R.id.layout_balance);
        ImageView checkStatusImage = (ImageView) layout.findViewById(R.id.tv_checkStatus);

        int resId;
        resId = (mBalance.mIsSelected ? R.drawable.gwc_gou4
                : R.drawable.gwc_gou5);
        Debuger.printfLog(String.format("--------- updateBalanceCheckStatus : %s",
                mBalance.mIsSelected ? "true" : "false"));
        checkStatusImage.setImageResource(resId);
    }
    
    /**
     * Shared between setConsumeBalance and EditChangedListener. It is set before setText, so the
     * afterTextChanged call that follows consumes it and skips the recalculation.
     */
    private boolean mConsumeBalanceChangedByMe = false;
    private void setConsumeBalance(float value){
        // the text watcher ignores changes made from code
        mConsumeBalanceChangedByMe = true;
        Debuger.printfLog(">>>> setConsumeBalance");
        ViewGroup layout = (ViewGroup) mRootView
                .findViewById(R.id.layout_balance);
        EditText edit = (EditText) layout.findViewById(R.id.et_consumedBalance);
        String text = String.format("%.2f", value);
        edit.setText(text);
    }
    
    /**
     * Only afterTextChanged acts; the other callbacks are empty.
     */
    public class EditChangedListener implements TextWatcher {
        private CharSequence temp;
        private final int charMaxNum = 10;

        private int editStart; // 光标开始位置
        private int editEnd;

        public EditChangedListener() {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        /**
         * For user edits, evaluateAmount(false) refreshes the needed balance without prompts,
         * capped at the total balance. Example: 80.00 needed and 50.00 held give a cap of 5000;
         * typing 60 (6000 > 5000) toasts the cap, resets the field to "50.00" and ticks balance.
         * Negative input resets to 0. Values under 0.01 untick the box and others tick it. A cap
         * of 0 skips the limit check.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if(mConsumeBalanceChangedByMe){
                mConsumeBalanceChangedByMe = false;
            }else{
                mSummaryInfoHelper.evaluateAmount(false);
                int maxBalance = mSummaryInfoHelper.getMaxNeededBalance();
                if(maxBalance > mBalance.mTotalBalance){
                    maxBalance = mBalance.mTotalBalance;
                }
                
                float value = 0.0f;
                try {
                    if(s.length() > 0){
                        value = Float.valueOf(s.toString());
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                Debuger.printfLog(String.format("value : %f, max balance : %d ", value, maxBalance));
                if(value*100 > maxBalance && maxBalance > 0){
                    String text = getActivity().getString(R.string.order_confirmation_balance_exceed);
                    text += String.format("%.2f", maxBalance/100.0f);
                    InformationBox.getInstance().Toast(getActivity(), text);
                    
                    setConsumeBalance(maxBalance/100.0f);
                    mBalance.mIsSelected = true;
                    updateBalanceUI();
                }else{
                    if(value < 0){
                         String text = getActivity().getString(R.string.order_confirmation_balance_wrong_value);
                         setConsumeBalance(0);
                         InformationBox.getInstance().Toast(getActivity(), text);
                    }else{
                        if(Math.abs(value) < 0.01f){
                            mBalance.mIsSelected = false;
                        }else{
                            mBalance.mIsSelected = true;
                        }
                       updateBalanceUI();
                    }
                }
            }
        }
    }
    
    /**
     * Acts only when a balance exists. The field's yuan text becomes a negative cent line,
     * rounded: "12.34" gives -1234. When unticked the line is 0, which updateSummaryUI leaves out
     * of the list, and unparsable text also counts as 0.
     */
    private int updateBalanceUI(){
         if(mBalance.mTotalBalance != 0){
             ViewGroup layout;
             layout = (ViewGroup) mRootView.findViewById(R.id.layout_balance);
             layout.setVisibility(View.VISIBLE);
             layout = (ViewGroup) mRootView.findViewById(R.id.layout_extraPayment);
             layout.setVisibility(View.VISIBLE);
             
             TextView tvTotalBalance = (TextView) layout.findViewById(R.id.tv_totalBalance);
             tvTotalBalance.setText(String.format("%.2f", (((float)mBalance.mTotalBalance)/100.0) ) );
             updateBalanceCheckStatus();
             
             EditText edit = (EditText)layout.findViewById(R.id.et_consumedBalance);
             String text = edit.getText().toString();
             float value = 0.0f;
             
             try{
                 if (text.length() > 0) {
                     value = Float.valueOf(text);
                 }
             }
             catch(Exception e){
                 e.printStackTrace();
             }
             
             if(!mBalance.mIsSelected){
                 value = 0.0f;
             }
             
             SummaryItemData summrayItem = new SummaryItemData(SummaryItemData.TYPE_BALANCE);
             summrayItem.mName = getActivity().getString(R.string.order_confirmation_balance);
             summrayItem.mValue = -Math.round(value*100);
             mSummaryInfoHelper.appendSummaryItem(summrayItem, true);
             mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
         }
        return 0;
    }
    
    private int updateBalance(JSONObject jsonData){
        // Reset first so a missing "maxBalance" leaves a zero total, and updateBalanceUI then
        // shows nothing.
        mBalance.mTotalBalance = 0;
        
        try { 
            if(!jsonData.isNull("isSetPayPassword")){
                mIsSetBalancePassword = jsonData.getBoolean("isSetPayPassword");
            }
            
            mBalance.mTotalBalance = jsonData.getInt("maxBalance");
        } catch (Exception e) {
            e.printStackTrace();
        } 
         
        updateBalanceUI();
        return 0;
    }
    
    //////////////////////////////////包装方式////////////////////////////////////////
    private List<PackingTypeInfo> mPackingTypeInfoList = new ArrayList<PackingTypeInfo>();
    /**
     * The header toggles the item list. The whole block stays hidden until updatePackingTypeInfoUI
     * finds entries.
     */
    private int initPackingTypeInfoUI(){
        ViewGroup layout; 
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_packingTypes);
        layout.setVisibility(View.GONE);
        View view   = layout.findViewById(R.id.layout_packetControler);
        View targetLayout    = layout.findViewById(R.id.layout_packingTypeItems); 
        view.setOnClickListener(new ShowItemsOnClickListener(targetLayout));
        
        return 0;
    }
    
    /**
     * Each row view is stored on its info object, so updatePackingItemUI can redraw it later when
     * another option is picked.
     */
    private void updatePackingTypeInfoUI() {
        if (0 == mPackingTypeInfoList.size()) {
            return;
        }

        ViewGroup packingLayout;
        ViewGroup childLayout;

        packingLayout = (ViewGroup) mRootView
                .findViewById(R.id.layout_packingTypes);
        packingLayout.setVisibility(View.VISIBLE);

        childLayout = (ViewGroup) mRootView
                .findViewById(R.id.layout_packingTypeItems);
        childLayout.removeAllViews();

        for (int i = 0; i < mPackingTypeInfoList.size(); i++) {
            PackingTypeInfo packingInfo = mPackingTypeInfoList.get(i);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layoutOfItem = inflater.inflate(
                    R.layout.order_filling_extra_type_item, null, false);
            packingInfo.mLayoutOfItem = layoutOfItem;
            updatePackingItemUI(packingInfo);
            layoutOfItem
                    .setOnClickListener(new CheckPackingTypeOnClickListener(layoutOfItem));
            layoutOfItem.setTag(packingInfo);
            childLayout.addView(layoutOfItem);
        }
    }
    
    private void updatePackingItemUI(PackingTypeInfo packingInfo) {
        if (null != packingInfo.mLayoutOfItem) {
            View layoutOfItem = packingInfo.mLayoutOfItem;
            TextView tvName = (TextView) layoutOfItem.findViewById(R.id.tv_name);
            tvName.setText(packingInfo.mName);

            TextView tvWorth = (TextView) layoutOfItem
                    .findViewById(R.id.tv_worth);
            // The price in cents is shown in yuan: 250 gives "(￥2.50)".
            String text = String
                    .format("(￥%.2f)", (packingInfo.mPrice / 100.0f));
            tvWorth.setText(text);

            setCheckedImageStatus(layoutOfItem, packingInfo.mIsSelected);
        }
    }
    
    /**
     * Every entry is new, so selection starts cleared. A missing key ends parsing and keeps the
     * entries read before it.
     */
    private int updatePackingTypeInfo(JSONObject jsonData){
        mPackingTypeInfoList.clear();
         
        try {
             PackingTypeInfo packingInfo;
             Debuger.printfLog("==================== updatePackingTypeInfo ====================");
             JSONArray array = jsonData.getJSONArray("packs");
             for (int i = 0; i < array.length(); i++) {
                 JSONObject item = array.getJSONObject(i);
                 packingInfo = new PackingTypeInfo();
                 packingInfo.mId = item.getInt("id");
                 packingInfo.mPrice = item.getInt("packFee");
                 packingInfo.mName  = item.getString("packName");
                 
                 mPackingTypeInfoList.add(packingInfo);
                 Debuger.printfLog(packingInfo.mName);
             } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        updatePackingTypeInfoUI();
        return 0;
    }
    
    public static class PackingTypeInfo {
        public int mId = -1;
        public int mPrice;
        public String mName = null;
        public boolean mIsSelected;
        public View mLayoutOfItem = null;
    }
        
    /**
     * Toggles the tapped option and, when it becomes selected, clears all others by reference, so
     * at most one stays selected. The TYPE_PACKING_FEE line holds its price or 0 and replaces any
     * earlier packing line.
     */
    public class CheckPackingTypeOnClickListener implements View.OnClickListener {
         private View mLayoutOfItem     = null; 
         
        public CheckPackingTypeOnClickListener(View layout) {
            mLayoutOfItem = layout;
        }
        
        @Override
        public void onClick(View v) {
             PackingTypeInfo packingType = (PackingTypeInfo) v.getTag();
             packingType.mIsSelected = !packingType.mIsSelected;
             updatePackingItemUI(packingType);
             updateSummaryPackingTypeInfo(packingType);
             if(packingType.mIsSelected){
                for(int i = 0 ; i < mPackingTypeInfoList.size();i++){
                    PackingTypeInfo curType = (PackingTypeInfo)mPackingTypeInfoList.get(i);
                    if(packingType != curType ){
                        curType.mIsSelected = false;
                        updatePackingItemUI(curType);
                    }
                }
            }
        }
        
         private void updateSummaryPackingTypeInfo(PackingTypeInfo packingType) {
            int value = (packingType.mIsSelected ? packingType.mPrice : 0);
             SummaryItemData packingItem = new SummaryItemData(SummaryItemData.TYPE_PACKING_FEE);
             packingItem.mName = packingType.mName;
             packingItem.mValue = value;
             mSummaryInfoHelper.appendSummaryItem(packingItem, true);
             mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
        }
    }
    
   //////////////////////////////////贺卡信息////////////////////////////////////////
    private List<GreetingCardInfo> mGreetingCardInfoList = new ArrayList<GreetingCardInfo>();
    /**
     * Same setup as the packing block: the header toggles the card list, and the block stays
     * hidden until cards arrive.
     */
    private int initGreetingCardInfoUI(){
        ViewGroup layout; 
        layout = (ViewGroup) mRootView.findViewById(R.id.layout_greetingCard);
        layout.setVisibility(View.GONE);
        View view   = layout.findViewById(R.id.layout_greetingCardControler);
        View targetLayout    = layout.findViewById(R.id.layout_greetingCardItems); 
        view.setOnClickListener(new ShowItemsOnClickListener(targetLayout));
        
        return 0;
    }
    
    /**
     * Rows are built the same way as packing rows, each view stored on its GreetingCardInfo for
     * later redraws.
     */
    private void updateGreetingCardInfoUI() {
        if (0 == mGreetingCardInfoList.size()) {
            return;
        }

        ViewGroup cardLayout;
        ViewGroup childLayout;

        cardLayout = (ViewGroup) mRootView
                .findViewById(R.id.layout_greetingCard);
        cardLayout.setVisibility(View.VISIBLE);

        childLayout = (ViewGroup) mRootView
                .findViewById(R.id.layout_greetingCardItems);
        childLayout.removeAllViews();

        for (int i = 0; i < mGreetingCardInfoList.size(); i++) {
            GreetingCardInfo card = mGreetingCardInfoList.get(i);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layoutOfItem = inflater.inflate(
                    R.layout.order_filling_extra_type_item, null, false);
            
            card.mLayoutOfItem = layoutOfItem;
            updateGreetingCardItemUI(card);
            layoutOfItem
                    .setOnClickListener(new CheckGreetingCardOnClickListener(layoutOfItem));
            layoutOfItem.setTag(card);
            childLayout.addView(layoutOfItem);
        }
    }
    
    private void updateGreetingCardItemUI(GreetingCardInfo card) {
        if (null != card.mLayoutOfItem) {
            View layoutOfItem = card.mLayoutOfItem;
            
            TextView tvName = (TextView) layoutOfItem.findViewById(R.id.tv_name);
            tvName.setText(card.mName);

            TextView tvWorth = (TextView) layoutOfItem
                    .findViewById(R.id.tv_worth);
            // A card fee of 300 cents shows "(￥3.00)".
            String text = String
                    .format("(￥%.2f)", (card.mPrice / 100.0f));
            tvWorth.setText(text);

            setCheckedImageStatus(layoutOfItem, card.mIsSelected);
        }
    }
    
    public static class GreetingCardInfo {
        public int mId = -1;
        public int mPrice;
        public String mName = null;
        public boolean mIsSelected;
        public View mLayoutOfItem = null;
        public GreetingCardInfo() {
            
        }
    }
    
    /**
     * Selection starts cleared because each entry is new; a missing key ends parsing and keeps the
     * earlier entries.
     */
    private int updateGreetingCardInfo(JSONObject jsonData){
        mGreetingCardInfoList.clear();
        
        try {
             GreetingCardInfo cardInfo;
             Debuger.printfLog("==================== updateGreetingCardInfo ====================");
             JSONArray array = jsonData.getJSONArray("cards");
             for (int i = 0; i < array.length(); i++) {
                 JSONObject item = array.getJSONObject(i);
                 cardInfo = new GreetingCardInfo();
                 cardInfo.mId = item.getInt("id");
                 cardInfo.mPrice = item.getInt("cardFee");
                 cardInfo.mName  = item.getString("cardName");
                 
                 mGreetingCardInfoList.add(cardInfo);
                 Debuger.printfLog(cardInfo.mName);
             } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        updateGreetingCardInfoUI();
        return 0;
    }

    /**
     * Same single-select rule as packing, but the other cards are matched by mId. The
     * TYPE_CARD_FEE line holds the chosen price or 0.
     */
    public class CheckGreetingCardOnClickListener implements View.OnClickListener {
        private View mLayoutOfItem = null;
        public CheckGreetingCardOnClickListener(View layout) {
            mLayoutOfItem = layout;
        }

        @Override
        public void onClick(View v) {
            GreetingCardInfo card = (GreetingCardInfo) v.getTag();
            card.mIsSelected = !card.mIsSelected;
            updateGreetingCardItemUI(card);
            updateSummaryGreetingCardInfo(card);
            
            if (card.mIsSelected) {
                for (int i = 0; i < mGreetingCardInfoList.size(); i++) {
                    GreetingCardInfo curInfo = (GreetingCardInfo) mGreetingCardInfoList.get(i);
                    if (card.mId != curInfo.mId) {
                        curInfo.mIsSelected = false;
                        updateGreetingCardItemUI(curInfo);
                    }
                }
            }
        }

        private void updateSummaryGreetingCardInfo(GreetingCardInfo card) {
            int value = (card.mIsSelected ? card.mPrice : 0);
            SummaryItemData cardItem = new SummaryItemData(SummaryItemData.TYPE_CARD_FEE);
            cardItem.mName = card.mName;
            cardItem.mValue = value;
            mSummaryInfoHelper.appendSummaryItem(cardItem, true);
            mSummaryInfoHelper.updateSummaryUI(mLayoutOfSummary);
        }
    }
    
    ////////////////////////////////////支付方式//////////////////////////////////////////////////////////
    private List<PaymentTypeInfo> mPaymentTypeInfoList = new ArrayList<PaymentTypeInfo>();
    /**
     * mPayCode selects the layout through getPaymentLayoutId; mId is what postCommitOrder sends as
     * "payId".
     */
    public static class PaymentTypeInfo{
        public int     mId = -1;
        public String  mName;
        public String  mPayCode;
        public boolean mIsSelected = false;
    }
    
    /**
     * Maps a pay code to its layout id, or -1 for an unknown code; a null code throws.
     */
    public static int getPaymentLayoutId(String payCode){
        if(payCode.compareTo("alipayApp") == 0){
            return PAYMENT_LAYOUT_ID[0];
        }
       
        if(payCode.compareTo("wx_pay") == 0){
            return PAYMENT_LAYOUT_ID[1];
        }
       
        if(payCode.compareTo("balance") == 0){
            return PAYMENT_LAYOUT_ID[2];
        }
       
        if(payCode.compareTo("ninebill_pay") == 0){
            return PAYMENT_LAYOUT_ID[3];
        }
       
        return -1;
    } 
    
    /**
     * All four payment rows start hidden and share one listener, which tells them apart by the
     * clicked view.
     */
    private  void initPaymentTypeUI(){
        SelectPaymentOnClickListener listener = new SelectPaymentOnClickListener();
        
        View layoutView;
        for(int i = 0; i <PAYMENT_LAYOUT_ID.length;i++){
            layoutView = mRootView.findViewById(PAYMENT_LAYOUT_ID[i]);
            layoutView.setVisibility(View.GONE);
            layoutView.setOnClickListener(listener);
        } 
    }
    
    /**
     * Skips unknown codes, and WeChat on unsupported devices. When exactly one type is offered,
     * its row gets a check mark to match the preselection in updatePaymentTypeInfo.
     */
    private void updatePaymentTypeUI(){
       for(int i = 0; i < mPaymentTypeInfoList.size() ;i++){
           PaymentTypeInfo paymentType = (PaymentTypeInfo) mPaymentTypeInfoList.get(i);
           int layoutId = getPaymentLayoutId(paymentType.mPayCode);
           if(-1 == layoutId ){
               continue;
           }
           
           // 微信不支持
           if (!mIsWechatSupport && R.id.layout_wechat_payment == layoutId) {
               continue;
           }
           
           View layoutView = mRootView.findViewById(layoutId);
           TextView tv = (TextView) layoutView.findViewById(R.id.textView1);
           tv.setText(paymentType.mName);
           layoutView.setVisibility(View.VISIBLE);
           if (mPaymentTypeInfoList.size() == 1) {
               ImageView iv = (ImageView) layoutView.findViewById(R.id.iv_checkedStatus);
               iv.setImageResource(R.drawable.gwc_gou4); 
           }
       }
    }
    
    /**
     * A single offered type is selected at once, so checkout needs no tap. A missing key ends
     * parsing and keeps the entries read before it.
     */
    private int updatePaymentTypeInfo(JSONObject jsonData){
        mPaymentTypeInfoList.clear();
         
        try { 
             Debuger.printfLog("==================== updatePaymentTypeInfo ====================");
             PaymentTypeInfo  paymentType;
             JSONArray array = jsonData.getJSONArray("payments");
             
             for (int i = 0; i < array.length(); i++) {
                 JSONObject item = array.getJSONObject(i);
                 paymentType = new PaymentTypeInfo();
                 paymentType.mId = item.getInt("id");
                 paymentType.mName = item.getString("payName");
                 paymentType.mPayCode =  item.getString("payCode"); 
                 Debuger.printfLog(paymentType.mName);
                 if(array.length() == 1){
                     paymentType.mIsSelected = true;
                 }
                 
                 mPaymentTypeInfoList.add(paymentType);
             } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        updatePaymentTypeUI();
        
        return 0;
    }
    
    /**
     * Marks the type whose row is the clicked view and clears the others, redrawing each check
     * image. Choosing balance payment unticks the extra balance option. updateBalanceUI runs
     * before showBalanceLayout, so the hide overrides the VISIBLE it sets.
     */
    private class SelectPaymentOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < mPaymentTypeInfoList.size(); i++) {
                PaymentTypeInfo paymentType = mPaymentTypeInfoList.get(i);
                int layoutId = getPaymentLayoutId(paymentType.mPayCode);
                if (-1 == layoutId) {
                    continue;
                }

                View layoutView = mRootView.findViewById(layoutId);
                boolean isChecked = (layoutView == v);
                paymentType.mIsSelected = isChecked;
                int resId = (isChecked ? R.drawable.gwc_gou4 : R.drawable.gwc_gou5);
                ImageView iv = (ImageView) layoutView.findViewById(R.id.iv_checkedStatus);
                iv.setImageResource(resId);

                if (isChecked) {
                    // paying entirely by balance hides the extra balance option
                    boolean isShowBalance = (R.id.layout_balance_payment != layoutId);
                    if (!isShowBalance) {
                        mBalance.mIsSelected = false;
                    }
                    updateBalanceUI();
                    showBalanceLayout(isShowBalance);
                }
            }
        }
    }
    
    /**
     * The summary list is cleared first, so lines from an earlier load are not counted twice.
     * Products come before the summary because updateSummaryInfo reads mIsPostageFree.
     * updateSummaryInfo runs last, adding subtotal, discount and postage before redrawing. Most
     * steps catch their own errors, so one bad section does not stop the rest.
     */
    public int updateData(JSONObject jsonData) {
        try {
            Debuger.printfLog("============ OrderFillingFragment::updateData ============");
            mSummaryInfoHelper.getSummaryItemList().clear();
            updateDefaultAddress(jsonData);
            updateProducts(jsonData);
            updateFailureProducts(jsonData);
            updateRedpacket(jsonData);
            updateUserConpon(jsonData);
            updateBonusPoints(jsonData);
            updateBalance(jsonData);
            updatePackingTypeInfo(jsonData);
            updateGreetingCardInfo(jsonData);
            updatePaymentTypeInfo(jsonData);
            updatePresentProducts(jsonData);
            mSummaryInfoHelper.updateSummaryInfo(jsonData,getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return 0;
    }

    /**
     * Uses the global context as the current activity. If it is finishing, the message is toasted;
     * otherwise a non-cancelable dialog shows it. The text is the Volley message, or empty when
     * there is none.
     */
    public static class OrderFillingErrorListener extends VolleyResponseErrorListener {
        public OrderFillingErrorListener(Context context) {
            super(context);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Activity activity = (Activity) GlobalInfo.getInstance().getContext();
            String msg = error.getMessage();
            InformationBox.getInstance().dismissLoadingDialog();
            Debuger.printfError(String.format("%s, detail: %s,", "VolleyResponseErrorListener Error!!", msg));
            error.printStackTrace();

            String text = "";
            if (msg != null && msg.length() > 0) {
                text += msg;
            }

            if (activity.isFinishing()) {
                InformationBox.getInstance().Toast(GlobalInfo.getInstance().getApplicationContext(), text);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(GlobalInfo.getInstance().getAppName());
                builder.setMessage(text);
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(R.string.app_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OrderFillingFragment fragment = (OrderFillingFragment) OrderFillingDataCache
                                        .getInstance().getFragment();
                                // a bonded purchase page is closed on error
                                if (fragment != null && fragment.mIsbonded) {
                                    fragment.getActivity().finish();
                                }
                            }
                        });
                builder.show();
                Debuger.printfLog("error" + error.toString());
            }
        }
    }

    /**
     * Returns 1 when the fragment is gone, 2 when the server reported failure, and 0 after
     * updateData has run.
     */
    public static class OrderFillingReaderListener extends InfoReaderListener {
        public OrderFillingReaderListener(PageInfoReader reader, DataParser parser) {
            super(reader, parser);
        }

        @Override
        public int updateUIInfo(DataParser parser) {
            int result = 1;
            OrderFillingFragment fragment = (OrderFillingFragment) OrderFillingDataCache.getInstance().getFragment();
            if (fragment != null) {
                Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
                Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
                BaseCommDataParser commonParser = (BaseCommDataParser) parser;
                if (!commonParser.isSuccessed()) {
                    result = 2;
                } else {
                    try {
                        JSONObject jsonData = commonParser.getJsonData();
                        fragment.updateData(jsonData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result = 0;
                }
            }
            return result;
        }
    }

    private ViewGroup mLayoutOfSummary =  null;
    private SummaryInfoHelper mSummaryInfoHelper = new SummaryInfoHelper();
    /**
     * Holds the price lines in signed cents: charges positive, deductions negative.
     * mMaxNeededBalance is filled by the subclass's evaluateAmount; mFinalAmountShouldPay is
     * filled by updateSummaryUI.
     */
    public static class SummaryInfoHelperBase {
        private  List<SummaryItemData> mSummaryItemList = new ArrayList<SummaryItemData>();
        protected int mMaxNeededBalance = 0;
        protected int mFinalAmountShouldPay = 0;
        
        /**
         * Keeps one line per type: an existing line of the same type takes the new values through
         * copy; otherwise the item is added.
         */
        private  void appendSummaryItem(SummaryItemData item) {
            for (int i = 0; i < mSummaryItemList.size(); i++) {
                SummaryItemData curItem = mSummaryItemList.get(i);
                if (curItem.mType == item.mType) {
                    curItem.copy(item);
                    return;
                }
            }
            mSummaryItemList.add(item);
        }
        
        /**
         * true keeps a single line per type; false always appends, which red packets use to get
         * one line each.
         */
        public void appendSummaryItem(SummaryItemData item, boolean overridIfExist) {
            if (overridIfExist) {
                appendSummaryItem(item); 
            } else {
                mSummaryItemList.add(item);
            }
        }
        
        private  SummaryItemData findItemByType(int type) {
            SummaryItemData summaryItem = null;

            for (Iterator<SummaryItemData> iterator = mSummaryItemList.iterator(); iterator
                    .hasNext();) {
                summaryItem = (SummaryItemData) iterator.next();
                if (summaryItem.mType == type)
                    return summaryItem;
            }

            return null;
        }
        
        /**
         * Removes every line of the given type, searching again after each removal.
         */
        public void removeItemByType(int type) {
            Debuger.printfLog("==================== removeItemByType ====================");
            Debuger.printfLog(String.format("summary size : %d", mSummaryItemList.size()));
            SummaryItemData summaryItem = findItemByType(type);
            while (null != summaryItem) {
                mSummaryItemList.remove(summaryItem);
                summaryItem = findItemByType(type);
            }
            Debuger.printfLog(String.format("(after remove)summary size : %d", mSummaryItemList.size()));
        }

        public List<SummaryItemData> getSummaryItemList() {
            return mSummaryItemList;
        }
        
        public int getMaxNeededBalance() {
            return mMaxNeededBalance;
        }
        
        /**
         * Does nothing here; SummaryInfoHelper overrides it to adjust the balance line.
         */
        public int evaluateAmount(boolean showPrompt) {
            return 0;
        }
        
        /**
         * Sorts by type, lets evaluateAmount adjust the balance line, then draws and sums each
         * line. Zero lines are skipped except postage, which shows the free text when 0; points
         * show their raw value. Example: 10000, -1000 and 800 postage give 9800. A negative total
         * is clamped to 0.
         */
        public int updateSummaryUI(ViewGroup layout) {
            layout.removeAllViews();

            List<SummaryItemData> summaryItemList = getSummaryItemList();
            Collections.sort( summaryItemList, new SortComparator());
            
            SummaryItemData summaryItem;
            evaluateAmount(true);
            int finalAmountShouldPay = 0;
            for (int i = 0; i < summaryItemList.size(); i++) {
                summaryItem = (SummaryItemData) summaryItemList.get(i);
                if (0 == summaryItem.mValue
                        && summaryItem.mType != SummaryItemData.TYPE_POSTAGE) {
                    continue;
                }
                
                LayoutInflater inflater = LayoutInflater.from(layout.getContext());
                View layoutOfItem = inflater.inflate(R.layout.order_filling_summary_item, null ,false);

                TextView tvName = (TextView) layoutOfItem.findViewById(R.id.tv_name);
                tvName.setText(summaryItem.mName);

                TextView tvValue = (TextView) layoutOfItem.findViewById(R.id.tv_value);
                String moneySymbol = layout.getContext().getString(R.string.money_symbol);
                // The sign is written apart from the absolute value: -1234 gives "-", the symbol
                // and "12.34"; positive values get a space instead.
                String text = String.format("%s %s%.2f",
                        (summaryItem.mValue >= 0 ? " " : "-"),moneySymbol, Math.abs(summaryItem.mValue) / 100.0f);
                tvValue.setText(text);

                if(summaryItem.mType == SummaryItemData.TYPE_POSTAGE && summaryItem.mValue == 0){
                    text = layout.getContext().getString( R.string.orders_filling_postage_free);
                    tvValue.setText(text);
                }
                
                if(summaryItem.mType == SummaryItemData.TYPE_BONUSPOINTS){
                    tvValue.setText(String.valueOf(summaryItem.mValue));
                }
                
                finalAmountShouldPay += summaryItem.mValue;
                layout.addView(layoutOfItem);
            }
            
            if(finalAmountShouldPay < 0){
                finalAmountShouldPay = 0;
            }

            mFinalAmountShouldPay = finalAmountShouldPay;
            return 0;
        }
        
        /**
         * Ascending type order, so TYPE_AMOUNT comes first and TYPE_POSTAGE last.
         */
        public static class SortComparator implements Comparator {
            @Override
            public int compare(Object a, Object b) {
                SummaryItemData item1 = (SummaryItemData) a;
                SummaryItemData item2 = (SummaryItemData) b;
                return (item1.mType - item2.mType);
            }
        }
    }
    
    /**
     * An inner class, because evaluateAmount and updateSummaryUI call fragment methods such as
     * setConsumeBalance and updateCheckoutBarInfo.
     */
    public class SummaryInfoHelper extends SummaryInfoHelperBase {
        @Override
        public int evaluateAmount(boolean showPrompt) {
            // Sums the non-zero lines; mMaxNeededBalance is that sum without the balance line.
            // Example: 10000, coupon -2000 and balance -3000 give 5000 and 8000. When the sum goes
            // negative, the balance shrinks by the overshoot: with balance -9000 the sum is -1000,
            // the balance becomes -8000 and the field shows 80.00. If discounts alone exceed the
            // amount, the balance becomes 0 and, with showPrompt, a box names the discount lines.
            int finalAmount = 0;
            boolean isExceeded = false;
            SummaryItemData summaryItem;
            String text = "";
            SummaryItemData balance = null;
            
             List<SummaryItemData> summaryItemList = getSummaryItemList();
             for (int i = 0; i < summaryItemList.size(); i++) {
                  summaryItem = (SummaryItemData) summaryItemList.get(i);
                  if (0 != summaryItem.mValue) {
                      finalAmount += summaryItem.mValue;
                      if (SummaryItemData.TYPE_COUPON == summaryItem.mType
                              || SummaryItemData.TYPE_BONUSPOINTS == summaryItem.mType
                              || SummaryItemData.TYPE_REDPACAKET == summaryItem.mType) {
                        text += summaryItem.mName + " ";
                        isExceeded = true;
                      }
                      
                      if(SummaryItemData.TYPE_BALANCE == summaryItem.mType){
                          balance = summaryItem;
                      }
                  }
             }
              
             int valueOfBalance ; 
             if(null ==balance){
                 valueOfBalance = 0;
             }else{
                 valueOfBalance = balance.mValue;
             }
             
             mMaxNeededBalance = finalAmount - valueOfBalance;
             if(finalAmount < 0){
                 // discounts exceed the amount: reduce the consumed balance
                 if(null != balance){ 
                     balance.mValue = -(finalAmount - balance.mValue);
                     if(balance.mValue > 0){
                        balance.mValue = 0;
                     }else{
                          isExceeded = false;
                     }
                     setConsumeBalance(-balance.mValue/100.0f);
                    } 
             
                if(isExceeded && showPrompt){ 
                     text += getActivity().getString(R.string.order_confirmation_free_charge);
                     InformationBox.getInstance().showBox(getActivity(), text);
                }
             }

             return 0;
        }
        
        @Override
        public  int updateSummaryUI(ViewGroup layout){
             super.updateSummaryUI(layout);
             updateCheckoutBarInfo(mFinalAmountShouldPay);
             return 0;
        }
        
        /**
         * Adds the subtotal, the optional "save" discount as a negative line, and postage (0 when
         * mIsPostageFree), then redraws. Example: subtotal 10000, save 1000 and shipping 800 give
         * 100.00, -10.00 and 8.00. A missing "shippingFee" or "subtotal" skips all three lines,
         * but the redraw still runs.
         */
        private int updateSummaryInfo(JSONObject jsonData,Context context){
             try {
                 SummaryItemData summaryItem;
                 int shippingFee = jsonData.getInt("shippingFee");
                 int totalAmount = jsonData.getInt("subtotal");
                 
                 summaryItem = new SummaryItemData(SummaryItemData.TYPE_AMOUNT);
                 summaryItem.mName = context.getString(R.string.order_confirmation_total_amount);
                 summaryItem.mValue = totalAmount;
                  
                 appendSummaryItem(summaryItem, true);
                 
                 if(!jsonData.isNull("save")){
                    totalAmount = jsonData.getInt("save");
                    summaryItem = new SummaryItemData(SummaryItemData.TYPE_DISCOUNT);
                    summaryItem.mName = context.getString(R.string.order_confirmation_condition_discount);
                    summaryItem.mValue = -totalAmount;
                  
                    appendSummaryItem(summaryItem, true);
                 }
                 
                 summaryItem = new SummaryItemData(SummaryItemData.TYPE_POSTAGE);
                 String text = context.getString(R.string.order_confirmation_postage);
                 summaryItem.mName = text;
                 summaryItem.mValue = (mIsPostageFree ? 0 : shippingFee);
                 appendSummaryItem(summaryItem, true);
                 
             } catch (Exception e) {
                 e.printStackTrace();
                  
             }
             updateSummaryUI(mLayoutOfSummary);
             return 0;
        }
    }

    /**
     * Blocks checkout when there are no products. Otherwise it commits now only when
     * checkBalancePassword returns false, meaning balance is not involved.
     */
    public class CheckoutOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View clickedView) {
            if(mProductInfoList == null || mProductInfoList.size() == 0){
                InformationBox.getInstance().showBox(getActivity(), "没有可支付商品");
            }else{
                if(!checkBalancePassword()){
                    postCommitOrder();
                }  
            }
            
            
        }
        
    }
    
    /**
     * The type constants double as display order through SortComparator. mValue is in cents,
     * positive for charges and negative for deductions.
     */
    public static class SummaryItemData {
        public static final int TYPE_AMOUNT = 1;
        public static final int TYPE_DISCOUNT = 2;
        public static final int TYPE_COUPON = 3;
        public static final int TYPE_BONUSPOINTS = 4;
        public static final int TYPE_REDPACAKET = 5;
        public static final int TYPE_BALANCE = 6;
        public static final int TYPE_PACKING_FEE = 7;
        public static final int TYPE_CARD_FEE = 8;
        public static final int TYPE_POSTAGE = 9;
        public static final int TYPE_PAID_FEE = 10;
        public int mType;
        public String mName;
        public int mValue;

        public SummaryItemData(int type) {
            mType = type;
            mName = "";
            mValue = 0;
        }

        /**
         * The type is copied too, although appendSummaryItem only calls this for a line of the
         * same type.
         */
        public void copy(SummaryItemData other) {
            this.mType = other.mType;
            this.mName = other.mName;
            this.mValue = other.mValue;
        }
    }
    
    ////////////////////////////////////////其他///////////////////////////////////////////////////////////////////////////
    public static class BalanceInfo{
        /**
         * mTotalBalance is in cents from "maxBalance"; mIsSelected decides whether the extra
         * balance field counts toward the order.
         */
        public boolean mIsSelected = false;
        public int mTotalBalance;
        public BalanceInfo(){
            
        }
    }
    
    /**
     * mTotalWorth from "maxIntegral" is what gets sent as "integral" and "payPoints".
     * mExchangeRate is a float, so usable / rate keeps fractions.
     */
    public static class BonusPoints {
        public int mTotalWorth = 0;
        public boolean mIsSelected = false;
        public int mUsableWorth;
        public float mExchangeRate;
        public int mGiftWorth;

        public BonusPoints() {

        }
    }
    /**
     * mWorth is in cents; mEndTime is read as epoch milliseconds when the expiry date is
     * formatted.
     */
    public static class RedPacket {
        public long mId;
        public String mType;
        public String mBrief;  //描述
        public long mStartTime;
        public long mEndTime;
        public int mWorth;
        public boolean mIsSelected      = false;
        public RedPacket() {

        }
    }
    
    /**
     * Flips between GONE and VISIBLE; a target that is INVISIBLE becomes GONE.
     */
    public class ShowItemsOnClickListener implements View.OnClickListener {
        private View mTargetLayout = null;

        public ShowItemsOnClickListener(View targetLayout) {
            mTargetLayout = targetLayout;
        }

        @Override
        public void onClick(View v) {
            int visibility = (View.GONE == mTargetLayout.getVisibility() ? View.VISIBLE : View.GONE);
            mTargetLayout.setVisibility(visibility);
        }
    }
     
    /**
     * On a wrong password, the loading dialog closes and a dialog offers "forget" or "try again".
     * "Forget" leads to a contact-service choice, and "try again" reopens the password dialog. On
     * success the order is committed. The loading dialog stays up for the commit unless
     * postCommitOrder returns non-zero, meaning no request was sent.
     */
    private class CheckBalancePasswordResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser dataParser = new BaseCommDataParser();
            if(0 != dataParser.parse(response)){
                InformationBox.getInstance().dismissLoadingDialog();
                final CommonDialogView commonDialog = new CommonDialogView(
                        getActivity());
                commonDialog.setContent(
                        getString(R.string.balance_password_verify_fail));
                commonDialog.setPositiveButton(
                        getString(R.string.balance_password_forget),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                commonDialog.dismiss();
                                final CommonDialogView dialog = new CommonDialogView(
                                        getActivity());
                                dialog.setContent(
                                        getString(R.string.balance_password_get_back));
                                dialog.setPositiveButton(
                                        getString(R.string.cancel),
                                        null);
                                dialog.setNegativeButton(
                                        getString(R.string.balance_password_contact_us),
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(View arg0) {
                                                BaseFragment nextFragment = new CustomServiceFragment();
                                                FragmentSwitcher
                                                        .getInstance()
                                                        .pushFragmentInNewActivity(
                                                                getActivity(),
                                                                nextFragment);
                                            }
                                        });
                                dialog.forceShow();
                            }
                        });
                commonDialog.setNegativeButton(
                        getString(R.string.try_again),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                commonDialog.dismiss();
                                showBalancePasswordDialog();
                            }
                        });
                commonDialog.show();
            }else{
                if (0 != postCommitOrder()) {
                    InformationBox.getInstance().dismissLoadingDialog();
                }
            }
        }


    }
    
    /**
     * A dialog at 80% of screen width, centred, and not closed by outside taps. Confirm stays
     * disabled until the password input reports completion. Confirm shows the loading dialog,
     * closes this one, and posts "payPassword" to verifyOriginalPayPassword on the HTTPS domain; a
     * thrown error closes the loading dialog.
     */
    private void showBalancePasswordDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_input_balance_password, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = GlobalInfo.getInstance().loadDeviceWindowSize();
        params.width = (int)(point.x * 0.8);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        final TextView right = (TextView) view.findViewById(R.id.dialog_btn_right);
        final NumberPasswordEditText editText = (NumberPasswordEditText) view
                .findViewById(R.id.numberpassword);
        editText.setScreenWidth(params.width);
        TextView left = (TextView) view.findViewById(R.id.dialog_btn_left);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                editText.hintInputMethod();
                dialog.dismiss();
            }
        });
        editText.setmCompletePasswordInput(new NumberPasswordEditText.OnCompletePasswordInput() {

            @Override
            public void onReset() {
                right.setEnabled(false);
            }

            @Override
            public void complete(String arg0) {
                right.setEnabled(true);
            }
        });
        right.setEnabled(false);
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    InformationBox.getInstance()
                            .showLoadingDialog(getActivity());
                    dialog.dismiss();
                    JSONObject object = new JSONObject();
                    object.put("payPassword", editText.getPassword());
                    
                    String urlDomain = GlobalInfo.getInstance().getHttpsDomain();
                    PostRequestHelper.postJsonInfo(Method.POST,
                            urlDomain,
                            "/my/account/verifyOriginalPayPassword",
                            new CheckBalancePasswordResponseListener(),
                            object, null, true, null);
                } catch (Exception e) {
                    InformationBox.getInstance().dismissLoadingDialog();
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }
    
    /**
     * Sets up the password flow through static setters on BalancePasswordConfirmFragment, then
     * opens BalancePasswordInputFragment in ChangePasswordActivity. ResetBalancePasswordCallback
     * continues checkout once a password is set.
     */
    private void showNotSetBalancePasswordDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_not_set_balance_password, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = GlobalInfo.getInstance().loadDeviceWindowSize();
        params.width = (int)(point.x * 0.8);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        
        TextView right = (TextView) view.findViewById(R.id.dialog_btn_right);
        TextView left = (TextView) view.findViewById(R.id.dialog_btn_left);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                BalancePasswordConfirmFragment.setIsReset(false);
                BalancePasswordConfirmFragment
                        .setExtraIntentFlag(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                BalancePasswordConfirmFragment
                .setReturnFragment(OrderFillingFragment.this);
                BalancePasswordConfirmFragment
                        .setPasswordSetSuccessCallback(new ResetBalancePasswordCallback());
                GetPasswordBackVerificationFragment
                        .setPasswordType(2);
                BaseFragment nextFragment = new BalancePasswordInputFragment();
                FragmentSwitcher
                        .getInstance()
                        .pushFragmentInNewActivity(
                                getActivity(),
                                nextFragment,
                                ChangePasswordActivity.class);
            }
        });
        dialog.show();
    }
    
    /**
     * After a password is set, the order is committed directly, with no verification step in
     * between.
     */
    private class ResetBalancePasswordCallback implements BalancePasswordConfirmFragment.PasswordSetSuccessCallback{

        @Override
        public void onSuccess(String password) {
            mIsSetBalancePassword = true;
            postCommitOrder();
        }

    }
}
