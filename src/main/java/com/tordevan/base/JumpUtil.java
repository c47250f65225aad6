/*
 * Maps a message's jump type string, plus an optional payload and audit id, to a navigation call
 * on UIHelper, and reports which fragment class that call opens. The four-argument onJumpHandler
 * checks the type against the TYPE_ constants in a fixed if/else chain. It calls the matching
 * UIHelper method with the payload and only then records the fragment class name; the
 * three-argument form delegates with an audit id of -1. isSystemTypeExist runs a separate chain
 * over the same constants and only answers yes or no, without navigating. The two chains accept
 * overlapping but not identical sets of types, so a true answer does not guarantee that
 * onJumpHandler opens a page.
 */
package com.tordevan.base;

import android.content.Context;
import android.text.TextUtils;

import com.tordevan.BeautyGroupMainFragment;
import com.tordevan.BonusPointsMallFragment;
import com.tordevan.BrandSpecialFragment;
import com.tordevan.BrandsFragment;
import com.tordevan.CategoryFragment;
import com.tordevan.CommentDetailFragment;
import com.tordevan.CouponSelectionFragment;
import com.tordevan.LiveBusinessFragment;
import com.tordevan.LiveFragment;
import com.tordevan.LiveShowProductDetailFragment;
import com.tordevan.LoginFragment;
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
import com.tordevan.RefundListFragment;
import com.tordevan.ShoppingcartFragment;
import com.tordevan.UserInfoFragment;
import com.tordevan.VarietyHomeFragment;
import com.tordevan.VideoDetailFragment;
import com.tordevan.WebViewFragment;

/**
 * 消息中心跳转类
 *
 */
public class JumpUtil {

    /**
     * Jump type keys, compared with case-sensitive String.equals, so "Home" or "PRODUCT" match
     * nothing. These fields are static but not final, so each comparison uses whatever value the
     * field holds at call time. Several pairs, such as "product" and "productID", route to the
     * same page with the same payload.
     */
    public static String TYPE_HOME = "home";// 首页
    public static String TYPE_PRODUCT = "product";// 商品
    public static String TYPE_PRODUCT_ID = "productID";// 商品ID
    public static String TYPE_WEBVIEW = "web";// webview
    public static String TYPE_URL = "url";// webview
    public static String TYPE_SHOWME = "showme";// showme
    public static String TYPE_SHOWME_ID = "showmeID";// showmeID
    public static String TYPE_VIDEO = "video";// 视频
    public static String TYPE_VIDEO_ID = "videoID";// 视频 ID
    public static String TYPE_POST = "post";// 帖子
    public static String TYPE_POST_ID = "postID";// 帖子id
    public static String TYPE_LOGISTICS = "logistics";// 物流信息
    public static String TYPE_ORDER_NO = "orderNo";// 订单号
    public static String TYPE_LIVESHOWLIST = "liveshowlist";//直播列表页
    public static String TYPE_LIVE_BUSINESS = "liveBusiness";//直播商店
    public static String TYPE_LIVE_BUSINESS_ID = "liveBusinessID";//直播商店ID
    public static String TYPE_LIVESHOWASK = "liveshowask";//直播问题页
    public static String TYPE_LIVE_PRODUCT = "liveProduct";//直播商品页
    public static String TYPE_LIVE_PRODUCT_ID = "liveProductID";//直播商品页
    public static String TYPE_SEARCH_PRODUCT = "searchProduct";//搜索列表
    public static String TYPE_COMMENT_PRODUCT = "commentProduct";//评论列表
    public static String TYPE_BRAND_GROUP = "brandGroup";//品牌组合
    public static String TYPE_BRAND_GROUP_ID = "brandGroupID";//品牌组合
    public static String TYPE_SHOPPING_CART = "shoppingCart";//购物车
    public static String TYPE_COUPON_CODE = "couponCode";//优惠券限制   b2c_app_couponist
    public static String TYPE_POINTS_MALL_PRODUCT = "pointsMallProduct";//积分商城商品详情
    public static String TYPE_POINTS_MALL_LIST = "pointsMallList";//积分商城
    public static String TYPE_MY_COUPON = "myCoupon";//优惠券列表
    public static String TYPE_BALANCE = "balance";//余额列表
    public static String TYPE_FAVOURITE = "favourite";//收藏首页
    public static String TYPE_CONSULTATION = "consultation";//咨询列表
    public static String TYPE_MY_PROFIT = "myProfit";//我的收益首页
    public static String TYPE_ORDER_LIST = "orderList"; //订单列表(订单首页)
    public static String TYPE_REFUND = "refund";//退货列表
    public static String TYPE_BEAUTY_GROUP_USERINFO = "userInfo";//用户信息
    public static String TYPE_COMMENT_POST = "commentPost";//帖子评论详情页
    public static String TYPE_COMMENT_SHOWME = "commentShowme";//showme评论详情页
    public static String TYPE_COMMENT_VIDEO = "commentVideo";//视频评论详情页
    public static String TYPE_LIVESHOW = "liveshow";//直播入口
    public static String TYPE_DUTY_FREE = "dutyFree";//免税入口
    public static String TYPE_NAVIGATE = "navigate";//分类导航入口
    public static String TYPE_BEAUTY_GROUP = "beautyGroup";//beautygroup入口
    public static String TYPE_LOGIN_REQUEST = "login";//登录入口
    public static String TYPE_BRAND_SEARCH = "searchPanl";//品牌搜索

    /**
     * Upper-case keys, final unlike the ones above. onJumpHandler folds each one into the matching
     * lower-case group; for example, BEAUTY_LINK opens the web view exactly like "url".
     */
    public static final String TYPE_BEAUTY_PRODUCT = "BEAUTY_PRODUCT";
    public static final String TYPE_BEAUTY_LINK = "BEAUTY_LINK";
    public static final String TYPE_BEAUTY_POST = "BEAUTY_POST";
    public static final String TYPE_BEAUTY_VIDEO = "BEAUTY_VIDEO";


    /**
     * 处理系统消息点击跳转
     *
     * @return fragment的className
     */
    public static String onJumpHandler(Context context, String jumpType,
                                       String jumpResult) {
        // Delegates with auditId -1, so the floor-level comment branches receive -1 and the
        // beautyGroup branch receives the string "-1" as its third argument.
        return onJumpHandler(context, jumpType, jumpResult, -1);
    }

    /**
     * Opens the page for jumpType and returns that fragment's fully qualified class name, e.g.
     * "com.tordevan.ProductDetailFragment". Returns "" when jumpType is null or empty, when no
     * branch matches, or when the navigation step throws.
     */
    public static String onJumpHandler(Context context, String jumpType,
                                       String jumpResult, int auditId) {
        // Stays "" unless a branch both matches and its UIHelper call returns normally, so callers
        // can treat "" as "nothing opened".
        String pageName = "";

        // TextUtils.isEmpty covers both null and "", so neither reaches equals; the result is ""
        // with no navigation.
        if (!TextUtils.isEmpty(jumpType)) {
            // Wraps every branch so that a failing parse, or a runtime exception thrown from a
            // UIHelper call, is swallowed instead of reaching the caller.
            try {
                if (jumpType.equals(TYPE_HOME)) {// 首页
                    UIHelper.goToHome(context);
                    pageName = VarietyHomeFragment.class.getName();
                } else if (jumpType.equals(TYPE_PRODUCT) || jumpType.equals(TYPE_PRODUCT_ID) || jumpType.equals(TYPE_BEAUTY_PRODUCT)) {//商品详情
                    // jumpResult is passed through without any check here, so a null or empty
                    // payload is handed to UIHelper as is.
                    UIHelper.goToProductDetail(context, jumpResult);
                    pageName = ProductDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_SHOWME) || jumpType.equals(TYPE_SHOWME_ID)) {//商品评论详情 showmeID
                    UIHelper.goToShowmeDetail(context, jumpResult);
                    pageName = CommentDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_VIDEO) || jumpType.equals(TYPE_VIDEO_ID) || jumpType.equals(TYPE_BEAUTY_VIDEO)) {// 视频
                    UIHelper.goToVideoDetail(context, jumpResult);
                    pageName = VideoDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_LIVE_PRODUCT) || jumpType.equals(TYPE_LIVE_PRODUCT_ID)) {// 直播商品详情页面
                    UIHelper.goToLiveProductDetail(context, jumpResult);
                    pageName = LiveShowProductDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_LIVE_BUSINESS) || jumpType.equals(TYPE_LIVE_BUSINESS_ID)) { //liveBusiness
                    UIHelper.goToLiveBusiness(context, jumpResult);
                    pageName = LiveBusinessFragment.class.getName();
                } else if (jumpType.equals(TYPE_BRAND_GROUP) || jumpType.equals(TYPE_BRAND_GROUP_ID)) {   // 品牌组合
                    UIHelper.goToBrandGroup(context, jumpResult);
                    pageName = BrandSpecialFragment.class.getName();
                } else if (jumpType.equals(TYPE_URL) || jumpType.equals(TYPE_BEAUTY_LINK)) { // web
                    // Opens the web view with jumpResult as given. The "web" key (TYPE_WEBVIEW) is
                    // not matched anywhere in this chain, so a "web" message returns "" even
                    // though isSystemTypeExist accepts it.
                    UIHelper.goToWebViewActivity(context, jumpResult);
                    pageName = WebViewFragment.class.getName();
                } else if (jumpType.equals(TYPE_POST) || jumpType.equals(TYPE_POST_ID) || jumpType.equals(TYPE_BEAUTY_POST)) { // 帖子
                    // Integer.parseInt runs before navigation. For "postID" with "123", this opens
                    // post 123 and returns PostDetailFragment's name. "abc", "" or null instead
                    // throws NumberFormatException, which is caught below and leaves pageName as
                    // "".
                    UIHelper.goToPostDetail(context, Integer.parseInt(jumpResult));
                    pageName = PostDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_ORDER_NO)) {//订单号页面
                    // The order number is passed on as a string, so this branch has no parse step
                    // of its own.
                    UIHelper.goToOrderDetail(context, jumpResult);
                    pageName = OrderDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_SEARCH_PRODUCT)) {//搜索列表
                    UIHelper.goToProductList(context, jumpResult);
                    pageName = ProductListFragment.class.getName();
                } else if (jumpType.equals(TYPE_COMMENT_PRODUCT)) {//评论列表
                    UIHelper.goToProductCommentList(context, jumpResult);
                    pageName = ProductCommentListSkeletonFragment.class.getName();
                } else if (jumpType.equals(TYPE_SHOPPING_CART)) {//购物车
                    // This branch ignores jumpResult, as do the other branches that call UIHelper
                    // with only the context.
                    UIHelper.goToShoppingCart(context);
                    pageName = ShoppingcartFragment.class.getName();
                } else if (jumpType.equals(TYPE_COUPON_CODE)) {//优惠券限制  b2c_app_couponist
                    UIHelper.goToCouponCode(context, jumpResult);
                    pageName = CouponSelectionFragment.class.getName();
                } else if (jumpType.equals(TYPE_POINTS_MALL_PRODUCT)) {//积分商城商品详情
                    UIHelper.goToPointsMallProductDetail(context, jumpResult);
                    pageName = ProductDetailOfBonusPointsFragment.class.getName();
                } else if (jumpType.equals(TYPE_POINTS_MALL_LIST)) {//积分商城
                    UIHelper.goToPointsMallProductList(context);
                    pageName = BonusPointsMallFragment.class.getName();
                } else if (jumpType.equals(TYPE_MY_COUPON)) {//优惠券页面
                    UIHelper.goToMyCoupon(context);
                    pageName = MyCouponFragment.class.getName();
                } else if (jumpType.equals(TYPE_BALANCE)) {//我的余额页面
                    UIHelper.goToMyBalance(context);
                    pageName = MyBalanceFragment.class.getName();
                } else if (jumpType.equals(TYPE_FAVOURITE)) {//我的收藏
                    UIHelper.goToMyFavourite(context);
                    pageName = MyFavouriteHomeFragment.class.getName();
                } else if (jumpType.equals(TYPE_CONSULTATION)) {//咨询
                    UIHelper.goToMyConsultation(context);
                    pageName = MyConsultationFragment.class.getName();
                } else if (jumpType.equals(TYPE_MY_PROFIT)) {//我的收益
                    UIHelper.goToMyProfit(context);
                    pageName = MyProfitFragment.class.getName();
                } else if (jumpType.equals(TYPE_ORDER_LIST)) {//订单列表(订单首页)
                    UIHelper.goToOrderList(context);
                    pageName = OrdersListFragment.class.getName();
                } else if (jumpType.equals(TYPE_REFUND)) {//退货列表
                    UIHelper.goToRefund(context);
                    pageName = RefundListFragment.class.getName();
                } else if (jumpType.equals(TYPE_BEAUTY_GROUP_USERINFO)) {//用户信息
                    UIHelper.goToUserInfo(context, jumpResult);
                    pageName = UserInfoFragment.class.getName();
                } else if (jumpType.equals(TYPE_LIVESHOW)) {//直播
                    UIHelper.goToLiveShow(context);
                    pageName = LiveFragment.class.getName();
                } else if (jumpType.equals(TYPE_COMMENT_POST)) {//帖子评论详情页
                    // Same numeric parse as the post branch, plus auditId. Through the
                    // three-argument overload auditId is -1, e.g. ("commentPost", "42") calls
                    // goToPostDetailFloor(context, 42, -1).
                    UIHelper.goToPostDetailFloor(context, Integer.parseInt(jumpResult), auditId);
                    pageName = PostDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_COMMENT_SHOWME)) {//showme评论详情页
                    // Unlike the post and video floors, the showme floor passes jumpResult as a
                    // string, so a non-numeric value cannot fail at this step.
                    UIHelper.goToShowmeDetailFloor(context, jumpResult, auditId);
                    pageName = CommentDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_COMMENT_VIDEO)) {//视频评论详情页
                    // A non-numeric jumpResult fails the parse before goToVideoDetailFloor runs,
                    // so the result is "" rather than the video fragment name.
                    UIHelper.goToVideoDetailFloor(context, Integer.parseInt(jumpResult), auditId);
                    pageName = VideoDetailFragment.class.getName();
                } else if (jumpType.equals(TYPE_DUTY_FREE)) {//免税入口
                    // dutyFree is handed to the same goToWebViewActivity call as "url" and reports
                    // the same WebViewFragment name.
                    UIHelper.goToWebViewActivity(context, jumpResult);
                    pageName = WebViewFragment.class.getName();
                } else if (jumpType.equals(TYPE_NAVIGATE)) {//分类导航入口
                    UIHelper.goToCategoryNavigate(context);
                    pageName = CategoryFragment.class.getName();
                } else if (jumpType.equals(TYPE_LOGIN_REQUEST)) {//登录入口
                    UIHelper.goToLoginFragment(context);
                    pageName = LoginFragment.class.getName();
                } else if (jumpType.equals(TYPE_BEAUTY_GROUP)) {//beautygroup入口
                    // An empty or null jumpResult is replaced with "-1", and auditId is converted
                    // to text. For example, ("beautyGroup", null, 7) calls
                    // goToBeautyGroupCategory(context, "-1", "7"), and the three-argument overload
                    // yields ("-1", "-1").
                    UIHelper.goToBeautyGroupCategory(context, TextUtils.isEmpty(jumpResult) ? "-1" : jumpResult, String.valueOf(auditId));
                    pageName = BeautyGroupMainFragment.class.getName();
                } else if (jumpType.equals(TYPE_BRAND_SEARCH)) {//品牌搜索
                    // login and searchPanl are handled in this chain but are absent from
                    // isSystemTypeExist, which returns false for them.
                    UIHelper.goToBrandsFragment(context);
                    pageName = BrandsFragment.class.getName();
                }
            } catch (Exception e) {
                // Only the stack trace is printed and the method still returns normally. pageName
                // holds "" because every branch assigns it after its UIHelper call, and nothing
                // after the catch changes it.
                e.printStackTrace();
            }
        }
        // Class.getName gives the fully qualified name, for example
        // "com.tordevan.VideoDetailFragment" for the video, videoID, BEAUTY_VIDEO and commentVideo
        // branches.
        return pageName;
    }

    /**
     * 判断系统消息的模块类型是否存在
     */
    public static boolean isSystemTypeExist(String jumpType) {
        // Set only when jumpType equals a key in the chain below. There is no payload check and no
        // navigation, so a known type with an unparseable payload, such as "post" with "abc",
        // still returns true.
        boolean isTypeExist = false;
        // null and "" return false without any comparison.
        if (!TextUtils.isEmpty(jumpType)) {
            if (jumpType.equals(TYPE_HOME)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_PRODUCT) || jumpType.equals(TYPE_PRODUCT_ID) || jumpType.equals(TYPE_BEAUTY_PRODUCT)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_SHOWME) || jumpType.equals(TYPE_SHOWME_ID)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_VIDEO) || jumpType.equals(TYPE_VIDEO_ID) || jumpType.equals(TYPE_BEAUTY_VIDEO)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_LIVE_PRODUCT) || jumpType.equals(TYPE_LIVE_PRODUCT_ID) || jumpType.equals(TYPE_LIVESHOWASK)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_LIVE_BUSINESS) || jumpType.equals(TYPE_LIVE_BUSINESS_ID) || jumpType.equals(TYPE_LIVESHOWLIST)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_BRAND_GROUP) || jumpType.equals(TYPE_BRAND_GROUP_ID)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_URL) || jumpType.equals(TYPE_WEBVIEW) || jumpType.equals(TYPE_BEAUTY_LINK)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_POST) || jumpType.equals(TYPE_POST_ID) || jumpType.equals(TYPE_BEAUTY_POST)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_ORDER_NO) || jumpType.equals(TYPE_LOGISTICS)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_SEARCH_PRODUCT)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_COMMENT_PRODUCT)) {
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_SHOPPING_CART)) {//购物车
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_COUPON_CODE)) {//优惠券限制  b2c_app_couponist
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_POINTS_MALL_PRODUCT)) {//积分商城商品详情
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_POINTS_MALL_LIST)) {//积分商城
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_MY_COUPON)) {//优惠券页面
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_BALANCE)) {//我的余额页面
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_FAVOURITE)) {//我的收藏
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_CONSULTATION)) {//咨询
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_MY_PROFIT)) {//我的收益
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_ORDER_LIST)) {//订单列表(订单首页)
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_REFUND)) {//退货列表
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_BEAUTY_GROUP_USERINFO)) {//用户信息
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_LIVESHOW)) {//直播
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_COMMENT_POST)) {//帖子评论详情页
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_COMMENT_SHOWME)) {//showme评论详情页
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_COMMENT_VIDEO)) {//视频评论详情页
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_DUTY_FREE)) {//免税入口
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_NAVIGATE)) {//分类导航入口
                isTypeExist = true;
            } else if (jumpType.equals(TYPE_BEAUTY_GROUP)) {//beautygroup入口
                isTypeExist = true;
            }
        }
        // Stays false for any key not listed above, including login and searchPanl.
        return isTypeExist;
    }
}
