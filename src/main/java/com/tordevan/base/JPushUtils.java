/*
 * Wraps the JPush SDK for this app: SDK setup, binding the device to an alias and tags, and
 * turning pushed messages into in-app navigation. Every alias/tag call reports to one shared
 * callback, which on the 6002 result reposts the same alias and tags through a static handler 60
 * seconds later if the network is up. Push extras arrive as JSON: on receipt a local notification
 * is posted for recognised open types and its id queued, and on open the JSON and open type are
 * stored in static fields before pushEntryActivity starts MainActivity when global state is not
 * yet initialised and then calls goTargetFragment. goTargetFragment dispatches on the open type,
 * hands the target screen to FragmentSwitcher's next-fragment slot, starts MainActivity or
 * PushPopupActivity, and reports the jump to StatisticsDataHelper. Jumps to PushPopupActivity are
 * delayed 500 ms, or 3500 ms after a cold start, so MainActivity can come up first.
 */
package com.tordevan.base;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.tordevan.BeautyGroupMainFragment;
import com.tordevan.BonusPointsMallFragment;
import com.tordevan.BrandSpecialFragment;
import com.tordevan.CategoryFragment;
import com.tordevan.CommentDetailFragment;
import com.tordevan.CouponSelectionFragment;
import com.tordevan.LiveBusinessFragment;
import com.tordevan.LiveFragment;
import com.tordevan.LiveShowProductDetailFragment;
import com.tordevan.MainActivity;
import com.tordevan.MyBalanceFragment;
import com.tordevan.MyConsultationFragment;
import com.tordevan.MyCouponFragment;
import com.tordevan.MyFavouriteHomeFragment;
import com.tordevan.MyProfitFragment;
import com.tordevan.OrderDetailFragment;
import com.tordevan.OrdersListFragment;
import com.tordevan.PostDetailFragment;
import com.tordevan.ProductCommentListSkeletonFragment;
import com.tordevan.ProductDetailFragment;
import com.tordevan.ProductDetailOfBonusPointsFragment;
import com.tordevan.ProductListFragment;
import com.tordevan.PushPopupActivity;
import com.tordevan.RefundListFragment;
import com.tordevan.TordevanApp;
import com.tordevan.ShoppingcartFragment;
import com.tordevan.StatisticsDataHelper;
import com.tordevan.UserInfoFragment;
import com.tordevan.VarietyHomeFragment;
import com.tordevan.VideoDetailFragment;
import com.tordevan.WebViewFragment;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class JPushUtils {

    /**
     * Applied once, in init, through setLatestNotificationNumber; changing it changes the cap
     * handed to the SDK.
     */
    public static final int MAX_NOTIFICATION_NUM = 5; // The notification bar only displays the latest 5 notifications.

    /**
     * Tag given by initJPushData to non-debug devices that have no stored userId, so pushes can be
     * aimed at logged-out users as a group.
     */
    public static String TAG_NOT_LOGGED_IN = "unlogined";

    /**
     * 云端消息参数标识
     */
    public static String OPEN_TYPE = "openType"; // 打开方式类型
    public static String PRODUCT_ID = "productId"; // 商品id
    public static String WEB_URL = "webUrl"; // 帖子、爱体验、海淘优惠专属链接
    /**
     * The same key carries different things depending on openType: post, video and show-order ids
     * that are parsed as int, plus order numbers, business ids, product ids, brand ids and user
     * ids that stay strings.
     */
    public static String ID = "id"; // 用于跳转二级界面时所需的id
    public static String KEYWORD = "keyword"; // 搜索关键字
    public static String COMMENT_ID = "commentId"; // 评论id
    public static String CODE = "code"; // 优惠码
    /**
     * Optional; the beauty-group branch of goTargetFragment falls back to "-1" when it is absent.
     */
    public static String SUB_ID = "subId"; // 全球晒子类目id

    /**
     * what value of the delayed message that repeats an alias/tag call after the 6002 result.
     */
    private static final int MSG_SET_TAGS = 1002;

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that first loads
     * this class; the delayed retries run on that thread.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SET_TAGS:
                    Debuger.printfLog("Set alias and tags in handler.");
                    // The map is built by mTagsCallback with the keys "alias" and "tags"; both
                    // places must use the same keys and value types.
                    if (msg.obj != null) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                        String alias = (String) map.get("alias");
                        @SuppressWarnings("unchecked")
                        Set<String> tags = (Set<String>) map.get("tags");
                        Debuger.printfLog("alias:" + alias + " tags:" + tags);
                        // Uses the application context because no caller context is kept; the
                        // result goes back to mTagsCallback, so another 6002 schedules another
                        // retry, and the loop ends only on success, a different code or no
                        // network.
                        JPushInterface.setAliasAndTags(TordevanApp.getAppContext(), alias, tags, mTagsCallback);
                    }
                    break;
                default:
                    Debuger.printfLog("Unhandled msg - " + msg.what);
            }
        }
    };

    /**
     * Shared by every setAliasAndTags call in this class and by the handler's retries, so every
     * result goes through the same logging and retry rules.
     */
    private static final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Debuger.printfLog(logs);
                    break;
                // Retry happens only when a network is active; without one the request is dropped,
                // and nothing in this class schedules it again later.
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Debuger.printfLog(logs);
                    if (isConnected(TordevanApp.getAppContext())) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("alias", alias);
                        map.put("tags", tags);
                        // 1000 * 60 = 60000 ms, the 60 seconds named in the log; the message
                        // carries the alias and tags the callback received, not the ones first
                        // requested.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, map), 1000 * 60);
                    } else {
                        Debuger.printfLog("No network");
                    }
                    break;
                // Any other non-zero code is only logged and never retried.
                default:
                    logs = "Failed with errorCode = " + code;
                    Debuger.printfLog(logs);
            }
        }
    };
    /**
     * Call once before any other method here; the debug flag is set before init and the
     * notification cap after it.
     */
    public static void init(Context context) {
        JPushInterface.setDebugMode(Debuger.getDebugMode());
        JPushInterface.init(context);
        setLatestNotificationNumber(context, MAX_NOTIFICATION_NUM);
    }

    /**
     * Chooses one of three bindings: debug builds get alias "" and tag innerStaff even when a user
     * is logged in; release builds with no userId get alias "" and TAG_NOT_LOGGED_IN; release
     * builds with a userId get that id as alias and an empty tag set.
     */
    public static void initJPushData(Context context) {
        String userId = GlobalInfo.getSharePreference(context, "userId");
        if (Debuger.getDebugMode()) {// 为内部人员，设置tag:innerStaff，与外部人员有所区分

            Set<String> tags = new HashSet<String>();
            tags.add("innerStaff");
            setAliasAndTags(context, "", tags);
        } else {// 为外部人员，已登录未登录有所区分
            if (TextUtils.isEmpty((userId))) {// 未登陆，设置tag
                Set<String> tags = new HashSet<String>();
                tags.add(TAG_NOT_LOGGED_IN);
                setAliasAndTags(context, "", tags);
            } else { // 已登陆，设置当前用户的id
                setAliasAndTags(context, userId, new HashSet<String>());
            }
        }
    }

    /**
     * Limit the maximum number of displayed notifications.
     *
     * @param context
     * @param num     The latest number of notifications
     */
    public static void setLatestNotificationNumber(Context context, int num) {
        JPushInterface.setLatestNotificationNumber(context, num);
    }

    /**
     * This function should be invoked if a Fragment overrides onPause function.
     *
     * @param context
     */
    public static void onPause(Context context) {
        JPushInterface.onPause(context);
    }

    /**
     * This function should be invoked if a Fragment overrides onResume function.
     *
     * @param context
     */
    public static void onResume(Context context) {
        JPushInterface.onResume(context);
    }

    /**
     * Set the alias and tags to bind the user.
     *
     * @param context
     * @param alias   The alias of the user.
     * @param tags    The tags of the user.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        // The call returns at once; success or failure arrives later in mTagsCallback.
        Debuger.printfLog("[JPushUtils]setAliasAndTags:" + "alias - " + alias + " tags - " + tags);
        JPushInterface.setAliasAndTags(context, alias, tags, mTagsCallback);
    }

    /**
     * Check if device is connected to a network
     *
     * @param context
     * @return True if the network is available, else return false.
     */
    private static boolean isConnected(Context context) {
        // Returns false both when there is no active network (null info) and when the active one
        // is not connected.
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }


    /**
     * Written by both onNotificationReceiver and onNotificationOpen and read by goTargetFragment,
     * so navigation always uses the type from the most recent parse by either method; starts as ""
     * so equals calls never see null.
     */
    private static String mOpenType = "";
    /**
     * Set only in onNotificationOpen; goTargetFragment reads fields from it for every type that
     * needs parameters.
     */
    private static JSONObject mJsonPushDataInfo = null;
    /**
     * Set by pushEntryActivity; true means the app was already initialised, so the jump helpers
     * first return to home and wait 500 ms, while false means MainActivity was just started and
     * they wait 3500 ms.
     */
    private static boolean isInit = false;

    /**
     * Re-posts an incoming message as a local notification, but only when the extras JSON has an
     * openType that JumpUtil recognises; a missing openType makes getString throw, which is caught
     * and logged, so nothing is shown.
     */
    public static void onNotificationReceiver(Context context,
                                              Bundle bundle) {
        if (bundle != null) {
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);

            if (!TextUtils.isEmpty(extra)) {
                try {
                    JSONObject jsonObject = new JSONObject(extra);
                    mOpenType = jsonObject.getString(OPEN_TYPE);

                    if (JumpUtil.isSystemTypeExist(mOpenType)) {
                        // nextInt(1000000000) gives an id from 0 to 999,999,999; it is queued
                        // before the notification is added so the queue knows every id this method
                        // posts.
                        int notificationId = new Random().nextInt(1000000000);
                        JPushNotificationQueue.getInstance().put(context, notificationId);
                        JPushLocalNotification ln = new JPushLocalNotification();
                        ln.setBuilderId(0);
                        ln.setNotificationId(notificationId);
                        ln.setContent(message);
                        ln.setExtras(extra);
                        JPushInterface.addLocalNotification(context, ln);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles a tap on a notification: the id leaves the queue first, even when the extras are
     * empty or fail to parse; a bundle with no id yields 0, the Bundle default.
     */
    public static void onNotificationOpen(Context context, Bundle bundle) {
        if (bundle != null) {
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            JPushNotificationQueue.getInstance().remove(notificationId);
            if (!TextUtils.isEmpty(extra)) {

                try {
                    JSONObject jsonObject = new JSONObject(extra);
                    // Stored before pushEntryActivity because goTargetFragment takes no parameters
                    // and reads only these static fields.
                    mJsonPushDataInfo = jsonObject;
                    mOpenType = jsonObject.getString(OPEN_TYPE);

                    // 启动程序的入口activity
                    pushEntryActivity(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the open types in order and takes the first match; each branch records actParam and
     * the target class name for the report. If no branch matches, or a required field is empty,
     * navigation is skipped and the name stays "". A missing JSON key or a non-numeric id throws,
     * ending the method in the catch block with no report sent.
     */
    public static void goTargetFragment(Context context) {
        String actParam = "";
        String openTargetTypeName = "";
        // Clears the flag that pushEntryActivity sets to true just before starting MainActivity on
        // a cold start.
        MainActivity.setJumpTagForPush(false);
        String type = mOpenType;
        JSONObject jsonObject = mJsonPushDataInfo;
        try {
            if (type.equals(JumpUtil.TYPE_HOME)) {// 首页
                goToHome(context);
                openTargetTypeName = VarietyHomeFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_PRODUCT)) {// 商品详情
                String productId = jsonObject.getString(PRODUCT_ID);
                if (!TextUtils.isEmpty(productId)) {
                    jumpTargetFragment(context, UIHelper.getProductDetailFragment(productId));
                    actParam = productId;
                    openTargetTypeName = ProductDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_WEBVIEW)) {// 用户自定义链接
                String webUrl = jsonObject.getString(WEB_URL);
                if (!TextUtils.isEmpty(webUrl)) {
                    goToWebViewActivity(context, webUrl);
                    actParam = webUrl;
                    openTargetTypeName = WebViewFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_SHOWME)) { // 晒爆--晒单详情
                String id = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(id)) {
                    // The id must be a decimal integer for parseInt; -1 fills the slot that the
                    // comment branches below fill with the parsed commentId.
                    jumpTargetFragment(context, UIHelper.getShowmeDetailFragment(Integer.parseInt(id), -1));
                    actParam = id;
                    openTargetTypeName = CommentDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_VIDEO)) {// 晒爆--视频详情
                String id = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(id)) {
                    jumpTargetFragment(context, UIHelper.getVideoDetailFragment(Integer.parseInt(id), -1));
                    actParam = id;
                    openTargetTypeName = VideoDetailFragment.class.getName();

                }
            } else if (type.equals(JumpUtil.TYPE_LOGISTICS)) {// 物流信息
                // Unlike post and video ids, the order number is passed on as a string.
                String orderNum = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(orderNum)) {
                    jumpTargetFragment(context, UIHelper.getOrderDetailFragment(orderNum));
                    actParam = orderNum;
                    openTargetTypeName = OrderDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_LIVESHOWLIST)) {// 直播微店LiveShow列表
                String businessId = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(businessId)) {
                    jumpTargetFragment(context, UIHelper.getLiveBusinessFragment(businessId));
                    actParam = businessId;
                    openTargetTypeName = LiveBusinessFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_LIVESHOWASK)) {// 直播微店LiveShow商品问答
                String productId = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(productId)) {
                    jumpTargetFragment(context, UIHelper.getLiveProductDetailFragment(productId));
                    actParam = productId;
                    openTargetTypeName = LiveShowProductDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_POST)) {// 帖子
                String id = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(id)) {
                    jumpTargetFragment(context, UIHelper.getPostDetailFragment(Integer.parseInt(id), -1));
                    actParam = id;
                    openTargetTypeName = PostDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_SEARCH_PRODUCT)) {// 搜索结果
                String keyword = jsonObject.getString(KEYWORD);
                if (!TextUtils.isEmpty(keyword)) {
                    jumpTargetFragment(context, UIHelper.getProductListFragment(keyword));
                    actParam = keyword;
                    openTargetTypeName = ProductListFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_COMMENT_PRODUCT)) {// 商品评论
                String productId = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(productId)) {
                    jumpTargetFragment(context, UIHelper.getProductCommentListFragment(productId));
                    actParam = productId;
                    openTargetTypeName = ProductCommentListSkeletonFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_BRAND_GROUP)) {// 品牌团详情
                String brandId = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(brandId)) {
                    // This builder also needs the context, unlike the other UIHelper calls here.
                    jumpTargetFragment(context, UIHelper.getBrandGroupFragment(context, brandId));
                    actParam = brandId;
                    openTargetTypeName = BrandSpecialFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_SHOPPING_CART)) {// 购物车
                // Opens MainActivity at once, with no delay and no isInit check; actParam stays
                // "", so the report's pageParam is empty.
                goToShoppingCart(context);
                openTargetTypeName = ShoppingcartFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_COUPON_CODE)) {// 优惠码
                String code = jsonObject.getString(CODE);
                if (!TextUtils.isEmpty(code)) {
                    jumpTargetFragment(context, UIHelper.getCouponCodeFragment(code));
                    actParam = code;
                    openTargetTypeName = CouponSelectionFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_POINTS_MALL_PRODUCT)) {// 积分商城商品
                String productId = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(productId)) {
                    jumpTargetFragment(context, UIHelper.getPointsMallProductDetailFragment(productId));
                    actParam = productId;
                    openTargetTypeName = ProductDetailOfBonusPointsFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_POINTS_MALL_LIST)) {// 积分商城首页
                // Fixed screens need no JSON field, so a new fragment is built directly and
                // actParam stays "".
                jumpTargetFragment(context, new BonusPointsMallFragment());
                openTargetTypeName = BonusPointsMallFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_MY_COUPON)) {// 我的优惠券首页
                jumpTargetFragment(context, new MyCouponFragment());
                openTargetTypeName = MyCouponFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_BALANCE)) {// 我的金额首页
                jumpTargetFragment(context, new MyBalanceFragment());
                openTargetTypeName = MyBalanceFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_FAVOURITE)) {// 我的收藏首页
                jumpTargetFragment(context, new MyFavouriteHomeFragment());
                openTargetTypeName = MyFavouriteHomeFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_CONSULTATION)) {// 我的咨询首页
                jumpTargetFragment(context, new MyConsultationFragment());
                openTargetTypeName = MyConsultationFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_MY_PROFIT)) {
                jumpTargetFragment(context, new MyProfitFragment());
                openTargetTypeName = MyProfitFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_ORDER_LIST)) {// 我的全部订单首页
                jumpTargetFragment(context, new OrdersListFragment());
                openTargetTypeName = OrdersListFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_REFUND)) {// 退货退款首页
                jumpTargetFragment(context, new RefundListFragment());
                openTargetTypeName = RefundListFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_BEAUTY_GROUP_USERINFO)) {// 达人个人主页
                String userId = jsonObject.getString(ID);
                if (!TextUtils.isEmpty(userId)) {
                    jumpTargetFragment(context, UIHelper.getUserInfoFragment(userId));
                    actParam = userId;
                    openTargetTypeName = UserInfoFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_COMMENT_POST)) {// 评论帖子(到一级界面对应的评论item处)
                // Both id and COMMENT_ID are read before any check, so a push of this type needs
                // both keys; with id "42" and commentId "7" the post detail gets (42, 7).
                String id = jsonObject.getString(ID);
                String commentId = jsonObject.getString(COMMENT_ID);
                if (!TextUtils.isEmpty(id)) {
                    jumpTargetFragment(context, UIHelper.getPostDetailFragment(Integer.parseInt(id), Integer.parseInt(commentId)));
                    actParam = id;
                    openTargetTypeName = PostDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_COMMENT_SHOWME)) {// 评论晒单
                String id = jsonObject.getString(ID);
                String commentId = jsonObject.getString(COMMENT_ID);
                if (!TextUtils.isEmpty(id)) {
                    jumpTargetFragment(context, UIHelper.getShowmeDetailFragment(Integer.parseInt(id), Integer.parseInt(commentId)));
                    actParam = id;
                    openTargetTypeName = CommentDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_COMMENT_VIDEO)) {// 评论视频
                String id = jsonObject.getString(ID);
                String commentId = jsonObject.getString(COMMENT_ID);
                if (!TextUtils.isEmpty(id)) {
                    jumpTargetFragment(context, UIHelper.getVideoDetailFragment(Integer.parseInt(id), Integer.parseInt(commentId)));
                    actParam = id;
                    openTargetTypeName = VideoDetailFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_LIVESHOW)) {// 直播微店
                goToLiveShow(context);
                openTargetTypeName = LiveFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_DUTY_FREE)) {// 海淘专享优惠
                // Same handling as TYPE_WEBVIEW under a separate open type, so the report still
                // names WebViewFragment.
                String webUrl = jsonObject.getString(WEB_URL);
                if (!TextUtils.isEmpty(webUrl)) {
                    goToWebViewActivity(context, webUrl);
                    actParam = webUrl;
                    openTargetTypeName = WebViewFragment.class.getName();
                }
            } else if (type.equals(JumpUtil.TYPE_NAVIGATE)) {// 品类
                jumpTargetFragment(context, new CategoryFragment());
                openTargetTypeName = CategoryFragment.class.getName();
            } else if (type.equals(JumpUtil.TYPE_BEAUTY_GROUP)) {// 全球晒
                // Both fields are optional: isNull is true for an absent key or a JSON null,
                // leaving "-1". For extras with id "12" and no subId the fragment gets ("12",
                // "-1").
                String id = "-1", subId = "-1";
                if (!jsonObject.isNull(ID)) {
                    id = jsonObject.getString(ID);
                }
                if (!jsonObject.isNull(SUB_ID)) {
                    subId = jsonObject.getString(SUB_ID);
                }
                // Goes through MainActivity directly, like the cart and live-show cases, rather
                // than through the delayed PushPopupActivity path.
                goToBeautyGroup(context, UIHelper.getBeautyGroupCategoryFragment(id, subId));
                openTargetTypeName = BeautyGroupMainFragment.class.getName();
            }

            // The class name is mapped to the statistics type name; when that mapping comes back
            // empty, for example when no branch set a name, nothing is reported.
            String openTargetType = BaseFragment.getUnifiedTypeName(openTargetTypeName);
            if (!TextUtils.isEmpty(openTargetType)) {
                StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
                reportData.appendParam("act", "/push")
                        .appendParam("source", "notify")
                        .appendParam("openTargeType", openTargetType)
                        .appendParam("pageParam", actParam);
                StatisticsDataHelper.getInstance().report(reportData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动程序的入口activity
     *
     * @param context
     */
    private static void pushEntryActivity(Context context) {
        // A cold start gets isInit false, the MainActivity jump flag set, and a fresh
        // MainActivity; NEW_TASK is needed because the caller may be a non-activity context.
        // goTargetFragment then runs straight away, and its delayed jumps wait 3500 ms for the new
        // activity.
        if (!GlobalInfo.getInstance().isGlobalInited()) {
            isInit = false;
            MainActivity.setJumpTagForPush(true);
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            goTargetFragment(context);
        } else {
            // Already initialised: no launch here; the jump helpers bring MainActivity to home
            // themselves and wait only 500 ms.
            isInit = true;
            goTargetFragment(context);
        }
    }

    /**
     * 跳转至相关Fragment
     *
     * @param context
     * @param fragment
     */
    private static void jumpTargetFragment(final Context context, final Fragment fragment) {
        // Without isInit, MainActivity was just launched by pushEntryActivity, so home is not
        // opened again and the wait grows from 500 to 3500 ms.
        int time = 500;

        if (isInit) {
            goToHome(context);
        } else {
            time = 3500;
        }

        // A Handler made with no arguments uses the calling thread's looper, so this must be
        // called on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                // required for startActivity to succeed.
                Intent intent = new Intent(GlobalInfo.getInstance().getApplicationContext(), PushPopupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Setting the target inside the delayed runnable, rather than up front, keeps it
                // from replacing the home fragment that goToHome just put in the same
                // FragmentSwitcher slot; it must precede startActivity so PushPopupActivity finds
                // it.
                FragmentSwitcher.getInstance().setNextFragment(fragment);
                GlobalInfo.getInstance().getApplicationContext().startActivity(intent);
            }
        }, time);
    }

    /**
     * 进入购物车
     *
     * @param context
     */
    private static void goToShoppingCart(Context context) {
        // Takes its context from GlobalInfo; CLEAR_TOP brings an existing MainActivity forward and
        // drops the activities above it, and the cart is queued as the next fragment before the
        // start.
        Context mContext = GlobalInfo.getInstance().getContext();

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseFragment nextFragment = new ShoppingcartFragment();
        FragmentSwitcher.getInstance().setNextFragment(nextFragment);
        mContext.startActivity(intent);
    }

    /**
     * 进入直播微店
     *
     * @param context
     */
    private static void goToLiveShow(Context context) {
        // Same pattern as goToShoppingCart, with LiveFragment queued as the next fragment.
        Context mContext = GlobalInfo.getInstance().getContext();

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseFragment nextFragment = new LiveFragment();
        FragmentSwitcher.getInstance().setNextFragment(nextFragment);
        mContext.startActivity(intent);
    }

    /**
     * 进入首页
     *
     * @param context
     */
    private static void goToHome(Context context) {
        // Called directly for TYPE_HOME and also before every delayed jump when isInit is true, so
        // MainActivity is showing home beneath the popup.
        Context mContext = GlobalInfo.getInstance().getContext();

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseFragment nextFragment = new VarietyHomeFragment();
        FragmentSwitcher.getInstance().setNextFragment(nextFragment);
        mContext.startActivity(intent);
    }

    /**
     * 进入全球晒
     *
     * @param context
     * @param fragment
     */
    private static void goToBeautyGroup(Context context, Fragment fragment) {
        // Takes a prebuilt fragment so the caller can pass the id and subId chosen in
        // goTargetFragment.
        Context mContext = GlobalInfo.getInstance().getContext();
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FragmentSwitcher.getInstance().setNextFragment(fragment);
        mContext.startActivity(intent);
    }

    /**
     * 进入WebView页面
     *
     * @param context
     */
    private static void goToWebViewActivity(final Context context, final String webUrl) {
        // Home is opened only when initialised, but unlike jumpTargetFragment the delay below
        // stays 500 ms in both cases.
        if (isInit) {
            goToHome(context);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GlobalInfo.getInstance().getApplicationContext(), PushPopupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // PushPopupActivity or WebViewFragment has to read the URL back under this exact
                // extra key.
                intent.putExtra("com.tordevan.WebViewActivity_Url", webUrl);

                BaseFragment nextFragment = new WebViewFragment();
                FragmentSwitcher.getInstance().setNextFragment(nextFragment);
                // Starts with the context passed in, not the application context; NEW_TASK lets
                // this work when that context is not an activity.
                context.startActivity(intent);
            }
        }, 500);
    }
}
