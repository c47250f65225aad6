/*
 * Base class for the app's fragments, giving each one page analytics, a lazily built Volley queue,
 * a link to a shared DataCache and a reload hook driven by a broadcast. During onCreate it
 * registers a receiver for UPDATE_UI_ACTION on the host activity, sends one page-view report and
 * builds two loading views. onResume and onPause bracket the page for Umeng, and onResume also
 * reattaches the DataCache and wires the back button. onDestroyView and onDestroy undo these links
 * in turn. The page label comes from a long instanceof chain that feeds a class-name-to-label
 * table, so adding a page means editing both chains.
 */
package com.tordevan.base.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.RequestQueue;
import com.tordevan.AccountAuthenticateFragment;
import com.tordevan.AccountBalanceSecurityFragment;
import com.tordevan.AccountSecurityFragment;
import com.tordevan.AddAddressFragment;
import com.tordevan.AddressListFragment;
import com.tordevan.BalancePasswordChangeFragment;
import com.tordevan.BalancePasswordConfirmFragment;
import com.tordevan.BalancePasswordInputFragment;
import com.tordevan.BeautyGroupMainFragment;
import com.tordevan.BindAccountFragment;
import com.tordevan.BonusPointsMallFragment;
import com.tordevan.BrandSpecialDataCache;
import com.tordevan.BrandSpecialFragment;
import com.tordevan.BrandStreetFragment;
import com.tordevan.CategoryFragment;
import com.tordevan.ChangePasswordFragment;
import com.tordevan.ChooseFilterProductFragment;
import com.tordevan.ChooseFriendsFragment;
import com.tordevan.ChooseNativeVideoFragment;
import com.tordevan.ChoosePostFragment;
import com.tordevan.ChooseReleasePostModuleFragment;
import com.tordevan.ChooseVideoFragment;
import com.tordevan.CommentDetailFragment;
import com.tordevan.CommentEditFragment;
import com.tordevan.CommentListFragment;
import com.tordevan.CompositeSearchContentFragment;
import com.tordevan.CompositeSearchFragment;
import com.tordevan.CouponSelectionFragment;
import com.tordevan.CustomServiceFragment;
import com.tordevan.DynamicCodeLoginFragment;
import com.tordevan.FooterBar;
import com.tordevan.GetPasswordBackFragment;
import com.tordevan.GetPasswordBackVerificationFragment;
import com.tordevan.GiftForNewFragment;
import com.tordevan.LiveBusinessFragment;
import com.tordevan.LiveBussinessFragmentDataCache;
import com.tordevan.LiveFragment;
import com.tordevan.LiveShowConsultFragment;
import com.tordevan.LiveShowProductDetailDataCache;
import com.tordevan.LiveShowProductDetailFragment;
import com.tordevan.LoginBindInfoFragment;
import com.tordevan.LoginBindMobileFragment;
import com.tordevan.LoginBindValidateFragment;
import com.tordevan.LoginFragment;
import com.tordevan.LogisticsDetailFragment;
import com.tordevan.MyBalanceFragment;
import com.tordevan.MyConsultationFragment;
import com.tordevan.MyCouponFragment;
import com.tordevan.MyFavouriteHomeFragment;
import com.tordevan.MyProfitFragment;
import com.tordevan.MyRedPacketFragment;
import com.tordevan.NotifyFragment;
import com.tordevan.OrderConfirmProductListFragment;
import com.tordevan.OrderDetailDataCache;
import com.tordevan.OrderDetailFragment;
import com.tordevan.OrderFillingForBonusPointsFragment;
import com.tordevan.OrderFillingFragment;
import com.tordevan.OrdersListFragment;
import com.tordevan.PaymentSuccessFragment;
import com.tordevan.video.PersonalCenterFragment;
import com.tordevan.PersonalInfoFragment;
import com.tordevan.PickProductFragment;
import com.tordevan.PostDetailCommentListFragment;
import com.tordevan.PostDetailFragment;
import com.tordevan.ProductCommentFragment;
import com.tordevan.ProductCommentListSkeletonFragment;
import com.tordevan.ProductDetailDataCache;
import com.tordevan.ProductDetailFragment;
import com.tordevan.ProductDetailOfBonusPointsFragment;
import com.tordevan.ProductListFragment;
import com.tordevan.R;
import com.tordevan.RefundApplyFragment;
import com.tordevan.RefundCompletionFragment;
import com.tordevan.RefundFillingLogisticsFragment;
import com.tordevan.RefundListFragment;
import com.tordevan.RefundSellerHandlingFragment;
import com.tordevan.RegisterFragment;
import com.tordevan.ReleasePostEditCommentFragment;
import com.tordevan.ReleasePostEditVoteFragment;
import com.tordevan.ReleasePostFragment;
import com.tordevan.ReleasePostShowVoteFragment;
import com.tordevan.ShoppingcartFragment;
import com.tordevan.StatisticsDataHelper;
import com.tordevan.SubscribeNotifyFragment;
import com.tordevan.UserInfoFragment;
import com.tordevan.UserInfoJumpFragment;
import com.tordevan.UserSuggestionFragment;
import com.tordevan.VarietyHomeFragment;
import com.tordevan.VideoDetailFragment;
import com.tordevan.WebViewFragment;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.network.PageInfoReader;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    /**
     * Action string for the app-wide "refresh your UI" broadcast. It is used both by
     * sendUpdateUIReceiver to send and by the receiver registered in onCreate to filter, so the
     * two always agree.
     */
    public static final String UPDATE_UI_ACTION = "UPDATE_UI_ACTION";

    /**
     * Created on first use by getVolleyQueue and then reused for the life of this fragment
     * instance; each fragment gets its own queue rather than one shared one.
     */
    private RequestQueue mRequestQueue = null;
    /**
     * Subclasses must assign this (directly or through setRootView) before onResume runs, because
     * setBackButtonListener searches it for the back button and does nothing while it is null.
     */
    protected View mRootView = null;
    public View getRootView() {
        return mRootView;
    }
    public void setRootView(View v) {
        mRootView = v;
    }

    /**
     * Builds the queue lazily from the host activity, so the first call must happen while the
     * fragment is attached; later calls return the same queue even after detaching.
     */
    public RequestQueue getVolleyQueue() {
        if(mRequestQueue == null) {
            mRequestQueue = PageInfoReader.createRequestQueue(getActivity());
        }
        return mRequestQueue;
    }
    /**
     * Set through setDataCache. onResume points the cache at this fragment and onDestroyView
     * clears that pointer, so the cache only refers to fragments whose views exist.
     */
    protected DataCache mDataCache = null;
    /**
     * Kept so onDestroy can unregister exactly the receiver that onCreate registered; set back to
     * null afterwards so a second onDestroy pass skips the unregister.
     */
    private BaseReceiver mBaseReceiver = null;
    /**
     * Becomes true the first time this instance receives UPDATE_UI_ACTION. Nothing in this class
     * resets it, so it stays true for the rest of the fragment's life and handleBackFromLogin then
     * never finishes the activity.
     */
    protected boolean mIsUpdateUI = false;

    //记录上一次所在页面
    private static String mPreviousPageName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered on the activity, not on the application, so it lives until
        // onDestroy unregisters it. Any UPDATE_UI_ACTION broadcast in that window calls onReload,
        // even while this fragment is paused or its view is gone.
        mBaseReceiver = new BaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_UI_ACTION);
        getActivity().registerReceiver(mBaseReceiver, filter);

        // Makes the global context track the activity of the fragment that was created most
        // recently; onResume repeats this so it then follows the fragment that was resumed last.
        GlobalInfo.getInstance().setContext(getActivity());

        // Runs once per fragment creation, not on every resume, so returning to a page from the
        // back stack sends no second StatisticsDataHelper report. Umeng, by contrast, is told on
        // every resume and pause.
        reportPageStatisticsData();

        // The two views differ only in the mode number passed to the constructor. Both are hidden
        // and dropped in onDestroy, so subclasses must not use them after that.
        mDialogLoadingDataView = new LoadingDataView(getActivity(), 1);
        mLoadingDataView = new LoadingDataView(getActivity(), 3);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(Debuger.getDebugMode()) {
        }

        // Unregistering must use the same activity the receiver was registered on in onCreate;
        // getActivity() still returns it here because onDetach comes after onDestroy.
        if(mBaseReceiver != null) {
            getActivity().unregisterReceiver(mBaseReceiver);
            mBaseReceiver = null;
        }

        // Asks the VM for a garbage collection pass, but only for fragments that ever had a root
        // view.
        if(mRootView != null) {
            System.gc();
        }

        // Hides both loading views before dropping them, so a loading view that is still showing
        // does not outlive the fragment that owns it.
        if(null != mLoadingDataView) {
            mLoadingDataView.hide();
            mLoadingDataView = null;
        }
        if(null != mDialogLoadingDataView) {
            mDialogLoadingDataView.hide();
            mDialogLoadingDataView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches before super.onDestroyView so the cache stops calling back into a fragment
        // whose views are being torn down; onResume attaches it again when the view comes back.
        if (mDataCache != null) {
            mDataCache.setFragment(null);
        }
        super.onDestroyView();
    }

    /**
     * Only stores the cache. The cache learns about this fragment at the next onResume, so a cache
     * set after resume stays unattached until the fragment resumes again.
     */
    public void setDataCache(DataCache dataCache){
        mDataCache = dataCache;
    }

    /**
     * Sends a page-view event with act "/all", path set to the page label, pre_act set to the
     * previous label and bid set to the page parameter, plus the UMENG_CHANNEL value from the
     * app's meta-data. Pages with no label send nothing and leave mPreviousPageName alone. For
     * example, opening the home page and then a product detail page sends path "home" and then
     * path "productDetail" with pre_act "home" and the current product id as bid.
     */
    private void reportPageStatisticsData() {
        ReportParam param = getStatisticalClass();
        if(!TextUtils.isEmpty(param.mName)) {
            StatisticsDataHelper.BusinessReportData updateSearchKey = new StatisticsDataHelper.BusinessReportData();
            updateSearchKey.appendParam("act", "/all")
                    .appendParam("path", param.mName)
                    .appendParam("pre_act", mPreviousPageName)
                    .appendParam("bid", param.mPageParam);
            //保存当前名称
            mPreviousPageName = param.mName;

            String UMENG_CHANNEL = GlobalInfo.getInstance().getAppMetaData(GlobalInfo.getInstance().getApplicationContext(), "UMENG_CHANNEL");
            updateSearchKey.appendParam("channel_refer",UMENG_CHANNEL);

            StatisticsDataHelper.getInstance().report(updateSearchKey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label depends only on the fragment's type, so the onPageStart here and the onPageEnd
        // in onPause always use the same name. Unlabelled fragments skip both calls.
        ReportParam param = getStatisticalClass();
        if(!TextUtils.isEmpty(param.mName)) {
            MobclickAgent.onPageStart(param.mName);
        }

        GlobalInfo.getInstance().setContext(getActivity());

        // Runs on every resume, so the back button gets a fresh FooterBar.BackMenuListener each
        // time, which replaces the earlier one; a root view swapped in before resume is picked up
        // then.
        setBackButtonListener();

        if (mDataCache != null) {
            mDataCache.setFragment(this);
        }
    }

    private void setBackButtonListener() {
        if (mRootView != null) {
            // Looks up the view by the id layout_back in this fragment's layout only. Layouts
            // without that id simply get no back handling from here.
            View view =  mRootView.findViewById(R.id.layout_back);
            if (view != null) {
                view.setOnClickListener(new FooterBar.BackMenuListener());
            }
        }
    }

    @Override
    public void onPause() {
        // Ends the Umeng page before super.onPause, which mirrors onResume, where the page is
        // started after super.onResume.
        ReportParam param = getStatisticalClass();
        if(!TextUtils.isEmpty(param.mName)) {
            MobclickAgent.onPageEnd(param.mName);
        }
        super.onPause();
    }

    /**
     * The base version never handles the back press and always returns false; subclasses override
     * this to give their own answer.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Debuger.printfLog(String.format("+++++++++++ %s::onDetach +++++++++++", getClass().getName()));
    }

    /**
     * Hook called from the receiver on the main thread whenever UPDATE_UI_ACTION arrives. It is
     * empty here, so only subclasses that override it react to a refresh.
     */
    protected void onReload()
    {

    }

    /**
     * Sends a plain system broadcast with no extras. Every BaseFragment between its onCreate and
     * onDestroy, in any activity, receives it, sets mIsUpdateUI and calls onReload.
     */
    public static void sendUpdateUIReceiver(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(UPDATE_UI_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Inner class, so it holds a reference to its fragment; this is one more reason onDestroy must
     * unregister it.
     */
    private class BaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only UPDATE_UI_ACTION, so this check passes for every intent that
            // reaches the receiver.
            if (intent.getAction().equals(UPDATE_UI_ACTION)) {
                mIsUpdateUI = true;
                onReload();
            }

        }
    }

    /**
     * 处理登录跳回原登录页面
     */
    protected void handleBackFromLogin()
    {
        // LoginFragment.isBackFromLogin is a static flag shared by the whole app. The first
        // fragment that calls this after it is set clears it, so only that one fragment acts on
        // it.
        if(LoginFragment.isBackFromLogin)
        {
            LoginFragment.isBackFromLogin = false;
            // If a UI-update broadcast reached this fragment during its life, the page stays open;
            // otherwise the host activity is finished.
            if(!mIsUpdateUI) {
                getActivity().finish();
            }
        }
    }

    //弹动加载
    protected LoadingDataView mDialogLoadingDataView;
    //遮罩加载
    protected LoadingDataView mLoadingDataView;

    /**
     * Both fields start as empty strings, so unlabelled pages send nothing rather than null, and a
     * page with no id sends an empty bid.
     */
    public static class ReportParam {
        String mName = "";
        String mPageParam = "";
    }

    /**
     * Works out the analytics label by checking this instance against the listed fragment types in
     * order, with the first match winning. If a fragment is an instance of more than one listed
     * type, the earliest branch decides its label, so order matters when branches are added or
     * moved. Types that match none of the branches get an empty label and take no part in
     * analytics here.
     */
    private ReportParam getStatisticalClass() {
        ReportParam param = new ReportParam();
        if(this instanceof VarietyHomeFragment) {
            // Most branches turn the class's full name into a label through getUnifiedTypeName, so
            // their labels come from that one table.
            param.mName = getUnifiedTypeName(VarietyHomeFragment.class.getName());
        }   else if(this instanceof BrandSpecialFragment) {
            param.mName = getUnifiedTypeName(BrandSpecialFragment.class.getName());
            // The brand id is read from the shared BrandSpecialDataCache singleton when the label
            // is built, so it reflects whatever brand that cache holds at report time.
            param.mPageParam = ""+BrandSpecialDataCache.getInstance().getBrandId();
        }   else if(this instanceof BrandStreetFragment) {
            param.mName = getUnifiedTypeName(BrandStreetFragment.class.getName());
        }   else if(this instanceof CategoryFragment) {
            param.mName = getUnifiedTypeName(CategoryFragment.class.getName());
        }   else if(this instanceof ProductListFragment) {
            param.mName = getUnifiedTypeName(ProductListFragment.class.getName());
        }   else if(this instanceof ProductDetailFragment) {
            param.mName = getUnifiedTypeName(ProductDetailFragment.class.getName());
            // The product id comes from the ProductDetailDataCache singleton, not from this
            // fragment's own arguments.
            param.mPageParam = ""+ ProductDetailDataCache.getInstance().getProductId();
        }   else if(this instanceof ShoppingcartFragment) {
            param.mName = getUnifiedTypeName(ShoppingcartFragment.class.getName());
        }   else if(this instanceof OrderConfirmProductListFragment) {
            param.mName = getUnifiedTypeName(OrderConfirmProductListFragment.class.getName());
        }   else if(this instanceof OrdersListFragment) {
            param.mName = getUnifiedTypeName(OrdersListFragment.class.getName());
        }   else if(this instanceof OrderDetailFragment) {
            param.mName = getUnifiedTypeName(OrderDetailFragment.class.getName());
            // The order number is read from OrderDetailDataCache and sent as bid; it is joined
            // with an empty string, so it is sent as text.
            param.mPageParam = ""+ OrderDetailDataCache.getInstance().getOrderNumber();
        }   else if(this instanceof PersonalCenterFragment) {
            param.mName = getUnifiedTypeName(PersonalCenterFragment.class.getName());
        }   else if(this instanceof MyCouponFragment) {
            param.mName = getUnifiedTypeName(MyCouponFragment.class.getName());
        }   else if(this instanceof MyFavouriteHomeFragment) {
            param.mName = getUnifiedTypeName(MyFavouriteHomeFragment.class.getName());
        }   else if(this instanceof BeautyGroupMainFragment) {
            param.mName = getUnifiedTypeName(BeautyGroupMainFragment.class.getName());
        }   else if(this instanceof VideoDetailFragment) {
            // These two labels are written directly instead of being looked up, and they match
            // what getUnifiedTypeName returns for the same classes.
            param.mName = "videoDetail";
        }   else if(this instanceof CommentDetailFragment) {
            param.mName = "shareOrderDetail";
        }   else if(this instanceof LiveFragment) {
            param.mName = getUnifiedTypeName(LiveFragment.class.getName());
        }   else if(this instanceof LiveBusinessFragment) {
            param.mName = getUnifiedTypeName(LiveBusinessFragment.class.getName());
            // Live business pages report the business id held by LiveBussinessFragmentDataCache as
            // their page parameter.
            param.mPageParam = "" + LiveBussinessFragmentDataCache.getInstance().getBusinessId();
        }   else if(this instanceof LiveShowProductDetailFragment) {
            param.mName = getUnifiedTypeName(LiveShowProductDetailFragment.class.getName());
            // Like the ordinary product detail page, but the id comes from the live show's own
            // cache.
            param.mPageParam = "" + LiveShowProductDetailDataCache.getInstance().getProductId();
        }   else if(this instanceof AccountAuthenticateFragment) {
            param.mName = getUnifiedTypeName(AccountAuthenticateFragment.class.getName());
        }  else if(this instanceof AccountSecurityFragment) {
            param.mName = getUnifiedTypeName(AccountSecurityFragment.class.getName());
        }  else if(this instanceof AccountBalanceSecurityFragment) {
            param.mName = getUnifiedTypeName(AccountBalanceSecurityFragment.class.getName());
        }  else if(this instanceof BalancePasswordChangeFragment) {
            param.mName = getUnifiedTypeName(BalancePasswordChangeFragment.class.getName());
        }  else if(this instanceof BalancePasswordInputFragment) {
            param.mName = getUnifiedTypeName(BalancePasswordInputFragment.class.getName());
        }  else if(this instanceof BalancePasswordConfirmFragment) {
            param.mName = getUnifiedTypeName(BalancePasswordConfirmFragment.class.getName());
        }  else if(this instanceof AddAddressFragment) {
            param.mName = getUnifiedTypeName(AddAddressFragment.class.getName());
        }  else if(this instanceof AddressListFragment) {
            param.mName = getUnifiedTypeName(AddressListFragment.class.getName());
        }  else if(this instanceof BindAccountFragment) {
            param.mName = getUnifiedTypeName(BindAccountFragment.class.getName());
        }  else if(this instanceof BonusPointsMallFragment) {
            param.mName = getUnifiedTypeName(BonusPointsMallFragment.class.getName());
        }  else if(this instanceof ProductDetailOfBonusPointsFragment) {
            param.mName = getUnifiedTypeName(ProductDetailOfBonusPointsFragment.class.getName());
        }  else if(this instanceof ChangePasswordFragment) {
            param.mName = getUnifiedTypeName(ChangePasswordFragment.class.getName());
        }   else if(this instanceof ChooseFriendsFragment) {
        // Same lookup as its neighbouring branches.
        param.mName = getUnifiedTypeName(ChooseFriendsFragment.class.getName());
       }   else if(this instanceof ChooseNativeVideoFragment) {
            param.mName = getUnifiedTypeName(ChooseNativeVideoFragment.class.getName());
        }   else if(this instanceof ChooseFilterProductFragment) {
            param.mName = getUnifiedTypeName(ChooseFilterProductFragment.class.getName());
        }   else if(this instanceof ChooseReleasePostModuleFragment) {
            param.mName = getUnifiedTypeName(ChooseReleasePostModuleFragment.class.getName());
        }   else if(this instanceof ChooseVideoFragment) {
            param.mName = getUnifiedTypeName(ChooseVideoFragment.class.getName());
        }   else if(this instanceof ChoosePostFragment) {
            param.mName = getUnifiedTypeName(ChoosePostFragment.class.getName());
        }  else if(this instanceof ReleasePostEditCommentFragment) {
            param.mName = getUnifiedTypeName(ReleasePostEditCommentFragment.class.getName());
        }  else if(this instanceof ReleasePostEditVoteFragment) {
            param.mName = getUnifiedTypeName(ReleasePostEditVoteFragment.class.getName());
        }  else if(this instanceof ReleasePostShowVoteFragment) {
            param.mName = getUnifiedTypeName(ReleasePostShowVoteFragment.class.getName());
        }  else if(this instanceof ReleasePostFragment) {
            param.mName = getUnifiedTypeName(ReleasePostFragment.class.getName());
        }  else if(this instanceof CommentEditFragment) {
            param.mName = getUnifiedTypeName(CommentEditFragment.class.getName());
        }  else if(this instanceof CommentListFragment) {
            param.mName = getUnifiedTypeName(CommentListFragment.class.getName());
        }  else if(this instanceof ProductCommentListSkeletonFragment) {
            param.mName = getUnifiedTypeName(ProductCommentListSkeletonFragment.class.getName());
        }  else if(this instanceof CompositeSearchContentFragment) {
            param.mName = getUnifiedTypeName(CompositeSearchContentFragment.class.getName());
        }  else if(this instanceof CompositeSearchFragment) {
            param.mName = getUnifiedTypeName(CompositeSearchFragment.class.getName());
        }  else if(this instanceof CouponSelectionFragment) {
            param.mName = getUnifiedTypeName(CouponSelectionFragment.class.getName());
        }  else if(this instanceof CustomServiceFragment) {
            param.mName = getUnifiedTypeName(CustomServiceFragment.class.getName());
        }  else if(this instanceof DynamicCodeLoginFragment) {
            param.mName = getUnifiedTypeName(DynamicCodeLoginFragment.class.getName());
        }  else if(this instanceof GetPasswordBackVerificationFragment) {
            param.mName = getUnifiedTypeName(GetPasswordBackVerificationFragment.class.getName());
        }  else if(this instanceof GetPasswordBackFragment) {
            param.mName = getUnifiedTypeName(GetPasswordBackFragment.class.getName());
        }  else if(this instanceof GiftForNewFragment) {
            param.mName = getUnifiedTypeName(GiftForNewFragment.class.getName());
        }  else if(this instanceof LiveShowConsultFragment) {
            param.mName = getUnifiedTypeName(LiveShowConsultFragment.class.getName());
        }  else if(this instanceof LoginFragment) {
            param.mName = getUnifiedTypeName(LoginFragment.class.getName());
        }  else if(this instanceof LoginBindInfoFragment) {
            param.mName = getUnifiedTypeName(LoginBindInfoFragment.class.getName());
        }  else if(this instanceof LoginBindMobileFragment) {
            param.mName = getUnifiedTypeName(LoginBindMobileFragment.class.getName());
        }  else if(this instanceof LoginBindValidateFragment) {
            param.mName = getUnifiedTypeName(LoginBindValidateFragment.class.getName());
        }  else if(this instanceof MyBalanceFragment) {
            param.mName = getUnifiedTypeName(MyBalanceFragment.class.getName());
        }  else if(this instanceof MyConsultationFragment) {
            param.mName = getUnifiedTypeName(MyConsultationFragment.class.getName());
        }  else if(this instanceof MyProfitFragment) {
            param.mName = getUnifiedTypeName(MyProfitFragment.class.getName());
        }  else if(this instanceof MyRedPacketFragment) {
            param.mName = getUnifiedTypeName(MyRedPacketFragment.class.getName());
        }  else if(this instanceof NotifyFragment) {
            param.mName = getUnifiedTypeName(NotifyFragment.class.getName());
        }  else if(this instanceof OrderFillingForBonusPointsFragment) {
            param.mName = getUnifiedTypeName(OrderFillingForBonusPointsFragment.class.getName());
        }  else if(this instanceof OrderFillingFragment) {
            param.mName = getUnifiedTypeName(OrderFillingFragment.class.getName());
        }  else if(this instanceof LogisticsDetailFragment) {
            param.mName = getUnifiedTypeName(LogisticsDetailFragment.class.getName());
        }  else if(this instanceof PaymentSuccessFragment) {
            param.mName = getUnifiedTypeName(PaymentSuccessFragment.class.getName());
        }  else if(this instanceof UserInfoJumpFragment) {
            param.mName = getUnifiedTypeName(UserInfoJumpFragment.class.getName());
        }  else if(this instanceof PersonalInfoFragment) {
            param.mName = getUnifiedTypeName(PersonalInfoFragment.class.getName());
        }  else if(this instanceof PickProductFragment) {
            param.mName = getUnifiedTypeName(PickProductFragment.class.getName());
        }  else if(this instanceof PostDetailCommentListFragment) {
            param.mName = getUnifiedTypeName(PostDetailCommentListFragment.class.getName());
        }  else if(this instanceof ProductCommentFragment) {
            param.mName = getUnifiedTypeName(ProductCommentFragment.class.getName());
        }  else if(this instanceof RefundApplyFragment) {
            param.mName = getUnifiedTypeName(RefundApplyFragment.class.getName());
        }  else if(this instanceof RefundCompletionFragment) {
            param.mName = getUnifiedTypeName(RefundCompletionFragment.class.getName());
        }  else if(this instanceof RefundFillingLogisticsFragment) {
            param.mName = getUnifiedTypeName(RefundFillingLogisticsFragment.class.getName());
        }  else if(this instanceof RefundListFragment) {
            param.mName = getUnifiedTypeName(RefundListFragment.class.getName());
        }  else if(this instanceof RefundSellerHandlingFragment) {
            param.mName = getUnifiedTypeName(RefundSellerHandlingFragment.class.getName());
        }  else if(this instanceof RegisterFragment) {
            param.mName = getUnifiedTypeName(RegisterFragment.class.getName());
        }  else if(this instanceof SubscribeNotifyFragment) {
            param.mName = getUnifiedTypeName(SubscribeNotifyFragment.class.getName());
        }  else if(this instanceof UserSuggestionFragment) {
            param.mName = getUnifiedTypeName(UserSuggestionFragment.class.getName());
        }  else if(this instanceof UserInfoFragment) {
            param.mName = getUnifiedTypeName(UserInfoFragment.class.getName());
        }
        // Returns a new object on every call, so each lifecycle callback builds its label and page
        // parameter from scratch.
        return param;
    }

    /**
     * Maps a fully qualified class name to its analytics label by exact string comparison
     * (compareTo equal to zero), returning an empty string for unknown names. For example, passing
     * ProductDetailFragment.class.getName() returns "productDetail". A simple name or a null
     * argument does not match, and a null argument makes compareTo throw NullPointerException. The
     * method is public and static, so other code can label a page from its class name alone.
     */
    public static String getUnifiedTypeName(String className) {
        String unifiedTypeName = "";
        // Each class name appears at most once in this chain, so the order of branches here does
        // not change the result.
        if(VarietyHomeFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "home";
        }   else if(BrandSpecialFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "brandGroup";
        }   else if(BrandStreetFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "brandStreet";
        }   else if(CategoryFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "catalog";
        }   else if(ProductListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "productList";
        }   else if(ProductDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "productDetail";
        }   else if(ShoppingcartFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "shoppingCart";
        }   else if(OrderConfirmProductListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "orderSubmit";
        }   else if(OrdersListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "orderList";
        }   else if(OrderDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "orderDetail";
        }   else if(PersonalCenterFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myHome";
        }   else if(MyCouponFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myCoupon";
        }   else if(MyFavouriteHomeFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "favorites";
        }   else if(BeautyGroupMainFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "beautifulHome";
        }   else if(VideoDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "videoDetail";
        }   else if(CommentDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "shareOrderDetail";
        }   else if(LiveFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "liveHome";
        }   else if(LiveBusinessFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "liveSellerList";
        }   else if(LiveShowProductDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "liveDetail";
        }   else if(WebViewFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "activityWeb";
        }   else if(PostDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "postDetail";
        } else if(AccountAuthenticateFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "accountAuthenticate";
        } else if(AccountSecurityFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "accountSecurity";
        } else if(AccountBalanceSecurityFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "balanceSecurity";
        } else if(BalancePasswordChangeFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "balancePwdChange";
        } else if(BalancePasswordInputFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "balancePwdInput";
        } else if(BalancePasswordConfirmFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "balancePwdConfirm";
        } else if(AddAddressFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "addAddress";
        } else if(AddressListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "addressList";
        } else if(BindAccountFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "accountBind";
        } else if(BonusPointsMallFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "pointsMallList";
        } else if(ProductDetailOfBonusPointsFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "pointsMallProduct";
        } else if(ChangePasswordFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "resetPassword";
        } else if(ChooseFriendsFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "chooseFriends";
        } else if(ChooseNativeVideoFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "chooseNativeVideo";
        } else if(ChooseFilterProductFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "chooseFilterProduct";
        } else if(ChooseReleasePostModuleFragment.class.getName().compareTo(className) == 0) {
            // The returned strings are sent as they are spelled and must match the labels the
            // analytics backend expects, so they should not be changed without a matching change
            // there.
            unifiedTypeName = "choolseReleasePostModule";
        } else if(ChooseVideoFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "chooseVideo";
        } else if(ChoosePostFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "choosePost";
        } else if(ReleasePostEditCommentFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "releasePostEditComment";
        } else if(ReleasePostEditVoteFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "releasePostEditVote";
        } else if(ReleasePostShowVoteFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "releasePostShowVote";
        } else if(ReleasePostFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "releasePost";
        } else if(CommentEditFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "commentEdit";
        } else if(CommentListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myCommentList";
        } else if(ProductCommentListSkeletonFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "productCommentList";
        } else if(CompositeSearchContentFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "beautyGroupSearchContent";
        } else if(CompositeSearchFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "beautyGroupSearch";
        } else if(CouponSelectionFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "couponSelection";
        } else if(CustomServiceFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "customService";
        } else if(DynamicCodeLoginFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "dynamicCodeLogin";
        } else if(GetPasswordBackVerificationFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "getPwdBackVerification";
        } else if(GetPasswordBackFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "getPwdBack";
        } else if(GiftForNewFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "giftForNew";
        } else if(LiveShowConsultFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "liveProductConsult";
        } else if(LoginFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "login";
        } else if(LoginBindInfoFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "loginBindInfo";
        } else if(LoginBindMobileFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "loginBindMobile";
        } else if(LoginBindValidateFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "loginBindValidate";
        } else if(MyBalanceFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myBalance";
        } else if(MyConsultationFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myConsultation";
        } else if(MyProfitFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myProfit";
        } else if(MyRedPacketFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myRedPacket";
        } else if(NotifyFragment.class.getName().compareTo(className) == 0) {
            // The labels do not always follow the class names, as here and in several other
            // branches. Reports carry the label, not the class name.
            unifiedTypeName = "notifyList";
        } else if(OrderFillingForBonusPointsFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "orderFillingForPointsMall";
        } else if(OrderFillingFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "orderFilling";
        } else if(LogisticsDetailFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "orderLogistics";
        } else if(PaymentSuccessFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "paymentSuccess";
        } else if(UserInfoJumpFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myBeautyGroupInfo";
        } else if(PersonalInfoFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "myPersonalInfo";
        } else if(PickProductFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "pickProduct";
        } else if(PostDetailCommentListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "postCommentList";
        } else if(ProductCommentFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "productComment";
        } else if(RefundApplyFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "refundApply";
        } else if(RefundCompletionFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "refundCompletion";
        } else if(RefundFillingLogisticsFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "refundFillingLogistics";
        } else if(RefundListFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "refundList";
        } else if(RefundSellerHandlingFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "refundSellerHandling";
        } else if(RegisterFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "register";
        } else if(SubscribeNotifyFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "productSubscribeNotify";
        } else if(UserSuggestionFragment.class.getName().compareTo(className) == 0) {
            unifiedTypeName = "userSuggestion";
        } else if(UserInfoFragment.class.getName().compareTo(className) == 0) {
            // Last branch; any class name not matched above leaves the label as the empty string
            // set at the start.
            unifiedTypeName = "beautyGroupUserInfo";
        }

        // An empty result tells callers such as reportPageStatisticsData and onResume to skip
        // reporting.
        return unifiedTypeName;
    }

}
