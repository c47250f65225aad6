/*
 * Static navigation helpers that build a screen fragment and hand it to the FragmentSwitcher
 * singleton, either into the main activity or into a new activity. Most screen parameters are not
 * set on the fragment: they are written into singleton data caches obtained with getInstance(),
 * and the fragment is then pushed. Each get*Fragment method does only the cache setup and
 * construction and returns the fragment without showing it; the matching goTo method adds the
 * guard and the push. String ids go through Integer.parseInt, so a non-numeric id throws
 * NumberFormatException. The goTo wrappers filter empty or null strings with TextUtils.isEmpty,
 * but the get methods do not.
 */
package com.tordevan.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.tordevan.BeautyGroupMainFragment;
import com.tordevan.BonusPointsMallFragment;
import com.tordevan.BrandSpecialDataCache;
import com.tordevan.BrandSpecialFragment;
import com.tordevan.BrandsFragment;
import com.tordevan.CategoryFragment;
import com.tordevan.ChooseVideoDataCache;
import com.tordevan.ChooseVideoFragment;
import com.tordevan.CommentDetailDataCache;
import com.tordevan.CommentDetailFragment;
import com.tordevan.CompositeSearchFragment;
import com.tordevan.LiveBusinessFragment;
import com.tordevan.LiveFragment;
import com.tordevan.LiveShowProductDetailDataCache;
import com.tordevan.LiveShowProductDetailFragment;
import com.tordevan.LoginFragment;
import com.tordevan.MyBalanceFragment;
import com.tordevan.MyConsultationFragment;
import com.tordevan.MyCouponFragment;
import com.tordevan.MyFavouriteHomeFragment;
import com.tordevan.MyProfitFragment;
import com.tordevan.OrderDetailDataCache;
import com.tordevan.OrderDetailFragment;
import com.tordevan.OrdersListFragment;
import com.tordevan.PostDetailDataCache;
import com.tordevan.PostDetailFragment;
import com.tordevan.ProductCommentListDataCache;
import com.tordevan.ProductCommentListSkeletonFragment;
import com.tordevan.ProductDetailDataCache;
import com.tordevan.ProductDetailFragment;
import com.tordevan.ProductDetailOfBonusPointsDataCache;
import com.tordevan.ProductDetailOfBonusPointsFragment;
import com.tordevan.ProductListDataCache;
import com.tordevan.ProductListFragment;
import com.tordevan.R;
import com.tordevan.RefundListFragment;
import com.tordevan.ReleasePostFragment;
import com.tordevan.ShoppingcartFragment;
import com.tordevan.UserInfoDataCache;
import com.tordevan.UserInfoFragment;
import com.tordevan.VarietyHomeFragment;
import com.tordevan.video.VideoDetailDataCache;
import com.tordevan.VideoDetailFragment;
import com.tordevan.WebViewFragment;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ModuleActivity;

/**
 * All members are static, and the class keeps no state of its own; everything it sets lives in
 * FragmentSwitcher, the data caches or the new fragment.
 */
public class UIHelper {

	// 首页
	public static void goToHome(Context context) {
		// Home and the other top-level screens (shopping cart, live show, beauty group tabs) use
		// pushFragmentInMainActivity; detail and account screens use pushFragmentInNewActivity.
		VarietyHomeFragment fragment = new VarietyHomeFragment();
		FragmentSwitcher.getInstance().pushFragmentInMainActivity(context,
				fragment);
	}

	// 打开商品详情
	public static void goToProductDetail(Context context, String pid) {
		// A null or empty pid returns without navigating or reporting anything; a non-empty but
		// non-numeric pid still reaches parseInt in getProductDetailFragment and throws.
		if (!TextUtils.isEmpty(pid)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getProductDetailFragment(pid));
		}
	}

	/**
	 * The product id is handed to ProductDetailDataCache, not to the fragment, so "123" stores
	 * 123, while "abc" or "12.5" throws before anything is pushed.
	 */
	public static Fragment getProductDetailFragment(String pid) {
		ProductDetailFragment productDetailFragment = new ProductDetailFragment();
		ProductDetailDataCache.getInstance().setUrlParam(Integer.parseInt(pid));
		return productDetailFragment;
	}

	// 打开商品详情 POST直播
	public static void goToLiveProductDetail(Context context, String pid) {
		if (!TextUtils.isEmpty(pid)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getLiveProductDetailFragment(pid));
		}
	}

	public static Fragment getLiveProductDetailFragment(String pid) {
		// Same pattern as the plain product detail, but the id goes to the live-show cache through
		// setProductId.
		LiveShowProductDetailDataCache liveShowProductDetailDataCache = LiveShowProductDetailDataCache
				.getInstance();
		liveShowProductDetailDataCache.setProductId(Integer.parseInt(pid));

		LiveShowProductDetailFragment productDetailFragment = new LiveShowProductDetailFragment();
		return productDetailFragment;
	}

	// 视频详情页
	public static void goToVideoDetail(Context context, String videoId) {
		if (!TextUtils.isEmpty(videoId)) {
			// The string id is parsed here, and -1 is passed as the comment id, meaning no comment
			// to show at the top.
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getVideoDetailFragment(Integer.parseInt(videoId), -1));
		}
	}

	public static Fragment getVideoDetailFragment(
			int videoId, int commentId) {
		// A comment id of 0 is treated like "none": getVideoDetailFragment(5, 0) passes -1 to
		// setCommentsShowTopData, exactly as getVideoDetailFragment(5, -1) would.
		if (commentId == 0) {
			commentId = -1;
		}

		VideoDetailFragment videoDetailFragment = new VideoDetailFragment();
		VideoDetailDataCache.getInstance().setUrlParam(videoId);

		videoDetailFragment.setCommentsShowTopData(commentId);
		return videoDetailFragment;
	}

	public static void goToVideoDetailFloor(Context context,
			int videoId,
			int commentId) {
		// Here the id is already an int, so 0 rather than an empty string counts as "no video".
		// The 0 to -1 mapping is repeated in getVideoDetailFragment, so both entry points pass -1
		// in that case.
		if (videoId != 0) {
			if (commentId == 0) {
				commentId = -1;
			}
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getVideoDetailFragment(videoId, commentId));
		}
	}

	// Showme 详情页
	public static void goToShowmeDetail(Context context, String showmeId) {
		if (!TextUtils.isEmpty(showmeId)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getShowmeDetailFragment(Integer.parseInt(showmeId), -1));
		}
	}

	/**
	 * The showme id is stored in CommentDetailDataCache as the comment id. Only a commentId other
	 * than -1 sets the need-position flag and the position id. Unlike the video and post helpers,
	 * 0 is not mapped to -1 here, so commentId 0 turns positioning on with id 0.
	 */
	public static Fragment getShowmeDetailFragment(int showmeId, int commentId) {
		CommentDetailFragment commentDetailFragment = new CommentDetailFragment();
		CommentDetailDataCache.getInstance().setCommentId(showmeId);
		if (commentId != -1) {
			CommentDetailDataCache.getInstance().setIsNeedPosition(true);
			CommentDetailDataCache.getInstance().setPositionCommentId(
					commentId);
		}

		return commentDetailFragment;
	}

	/**
	 * Takes the showme id as a string but the comment id as an int, passed through unchanged.
	 */
	public static void goToShowmeDetailFloor(Context context, String showmeId, int commentId) {
		if (!TextUtils.isEmpty(showmeId)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getShowmeDetailFragment(Integer.parseInt(showmeId), commentId));
		}
	}

	// 新版首页 POST进入品牌主页
	public static void goToLiveBusiness(Context context, String businessId) {
		if (!TextUtils.isEmpty(businessId)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getLiveBusinessFragment(businessId));
		}
	}

	public static Fragment getLiveBusinessFragment(String businessId) {
		// The parsed business id goes straight to the LiveBusinessFragment constructor with an
		// empty string as the second argument; no data cache is involved.
		LiveBusinessFragment fragment = new LiveBusinessFragment(
				Integer.parseInt(businessId), "");
		return fragment;
	}

	// 新版首页 打开品牌团主页
	public static void goToBrandGroup(Context context, String brandId) {
		if (!TextUtils.isEmpty(brandId)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getBrandGroupFragment(context, brandId));
		}
	}

	/**
	 * The brand id goes through BrandSpecialDataCache, but the title is always the fixed
	 * home_brand_title resource, never a per-brand name. The context is needed only to read that
	 * string.
	 */
	public static Fragment getBrandGroupFragment(Context context, String brandId) {
		BrandSpecialFragment fragment = new BrandSpecialFragment();
		BrandSpecialDataCache dataCache = BrandSpecialDataCache.getInstance();
		dataCache.setBrandId(Integer.parseInt(brandId));
		fragment.setBrandName(context.getString(R.string.home_brand_title));
		return fragment;

	}

	/**
	 * The URL reaches WebViewFragment as the "com.tordevan.WebViewActivity_Url" extra on an Intent
	 * for ModuleActivity, not through a data cache.
	 */
	public static void goToWebViewActivity(Context context, String urlData) {
		if (!TextUtils.isEmpty(urlData)) {
			String s_url = urlData;
			if (!s_url.startsWith("http://") && !s_url.startsWith("https://")) {
				s_url = "http://" + s_url;
			}
			Intent intent = new Intent(context, ModuleActivity.class);
			intent.putExtra("com.tordevan.WebViewActivity_Url", s_url);
			BaseFragment baseFragment;
			baseFragment = new WebViewFragment();
			// This overload passes the prepared Intent, so the new ModuleActivity carries the URL
			// extra, unlike the two-argument pushes elsewhere.
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					baseFragment, intent);
		}
	}

	// 打开 美尚详情
	public static void goToPostDetail(Context context, int postId) {
		// Post ids are ints, so 0 is the "absent" value and is ignored; -1 means no comment to
		// show at the top.
		if (postId != 0) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, getPostDetailFragment(postId, -1));
		}
	}

	/**
	 * The post id goes into PostDetailDataCache, while the comment id is set directly on the
	 * fragment. No 0 to -1 mapping happens here; goToPostDetailFloor does that before calling.
	 */
	public static Fragment getPostDetailFragment(int postId, int commentId) {

		PostDetailDataCache mCache = PostDetailDataCache.getInstance();
		mCache.setPostId(postId);

		PostDetailFragment postDetailFragment = new PostDetailFragment();
		postDetailFragment.setCommentsShowTopData(commentId);

		return postDetailFragment;
	}

	public static void goToPostDetailFloor(Context context, int postId, int commentId) {
		if (postId != 0) {
			// Maps 0 to -1 so that a missing comment id means no top comment, matching
			// goToVideoDetailFloor.
			if(commentId == 0){
				commentId = -1;
			}
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, getPostDetailFragment(postId, commentId));
		}
	}


	public static void goToReleasePost(Context context) {
		BaseFragment baseFragment = new ReleasePostFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				baseFragment);

	}

	public static void goToBeautyGroupSearch(Context context) {
		BaseFragment baseFragment = new CompositeSearchFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				baseFragment);
	}

	public static void goToChooseVideoFragment(Context context, String url,
			boolean showSelect) {
		// Both cache values are written before the push. There is no empty-url guard, so a null or
		// empty url is stored as given.
		ChooseVideoDataCache dataCache = ChooseVideoDataCache.getInstance();
		dataCache.setShowSelect(showSelect);
		dataCache.setUrl(url);
		BaseFragment baseFragment = new ChooseVideoFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				baseFragment);
	}

	/**
	 * Opens the chooser in select mode at the URL for the fragment's result: RESULT_OK with the
	 * picked ThirdPartyVideo in the "video" extra (null when the page could not be read).
	 */
	public static void goToChooseVideoFragment(Fragment fragment, String url, int requestCode) {
		// Select mode is forced on, unlike the Context overload where the caller chooses.
		ChooseVideoDataCache dataCache = ChooseVideoDataCache.getInstance();
		dataCache.setShowSelect(true);
		dataCache.setUrl(url);
		// The fragment is registered with setNextFragment instead of being pushed, and the Intent
		// names only ModuleActivity. This call must come before startActivityForResult so the
		// fragment is in place when that activity is created. The result is delivered to this
		// fragment's onActivityResult with requestCode.
		FragmentSwitcher.getInstance().setNextFragment(new ChooseVideoFragment());
		fragment.startActivityForResult(new Intent(fragment.getActivity(), ModuleActivity.class), requestCode);
	}

	public static void goToBeautyGroupVideo(Context context) {
		BeautyGroupMainFragment baseFragment = new BeautyGroupMainFragment();
		// The same BeautyGroupMainFragment class serves several entry points; only the default
		// show type string differs ("VIDEO" here, "SHOW_ORDER" below).
		baseFragment.setDefaultShowType("VIDEO");
		FragmentSwitcher.getInstance().pushFragmentInMainActivity(context,
				baseFragment);
	}

	public static void goToBeautyGroupShowOrder(Context context) {
		BeautyGroupMainFragment baseFragment = new BeautyGroupMainFragment();
		baseFragment.setDefaultShowType("SHOW_ORDER");
		FragmentSwitcher.getInstance().pushFragmentInMainActivity(context,
				baseFragment);
	}

	public static void goToBeautyGroupCategory(Context context, String sid,
			String pid) {
		// There is no empty check, so both sid and pid must be numeric strings or
		// getBeautyGroupCategoryFragment throws. They are passed to the fragment in that order
		// (sid first).
		FragmentSwitcher.getInstance().pushFragmentInMainActivity(context,
				getBeautyGroupCategoryFragment(sid, pid));
	}

	public static Fragment getBeautyGroupCategoryFragment(String sid, String pid) {
		BeautyGroupMainFragment baseFragment = new BeautyGroupMainFragment();
		baseFragment.setDefaultCategoryId(Integer.parseInt(sid), Integer.parseInt(pid));
		return baseFragment;
	}

	public static void goToOrderDetail(Context context, String orderNumber) {
		if (!TextUtils.isEmpty(orderNumber)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getOrderDetailFragment(orderNumber));
		}
	}

	/**
	 * The order number is stored as a string, without parsing, so any non-empty text is accepted.
	 */
	public static Fragment getOrderDetailFragment(String orderNumber) {
		OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
		OrderDetailDataCache.getInstance().setOrderNumber(orderNumber);
		return orderDetailFragment;
	}

	/**
	 * An empty key skips navigation. A valid key is forwarded with null brand id and null
	 * secondmenu.
	 */
	public static void goToProductList(Context context, String key) {
		if (!TextUtils.isEmpty(key)) {
			goToProductList(context, key, null, null);
		}
	}

	public static void goToProductList(Context context, String key,
			String brandId, String secondmenu) {
		// This overload has no guard of its own, so callers may pass an empty or null key together
		// with a brand id or secondmenu.
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				getProductListFragment(key, brandId, secondmenu));
	}

	/**
	 * Sets only the search text, using a different cache setter from the three-argument version,
	 * which sets key, brand and secondmenu together.
	 */
	public static Fragment getProductListFragment(String key) {
		ProductListFragment productListFragment = new ProductListFragment();
		ProductListDataCache.getInstance().setSearchText(key);
		return productListFragment;
	}

	public static Fragment getProductListFragment(String key, String brandId,
			String secondmenu) {
		ProductListFragment productListFragment = new ProductListFragment();
		ProductListDataCache.getInstance().setSearchParams(key, brandId,
				secondmenu);
		return productListFragment;
	}

	public static void goToProductListWithIds(Context context, String productIds) {
		if (!TextUtils.isEmpty(productIds)) {
			// The product id string is stored whole, without parsing or splitting, and the list
			// fragment reads it from ProductListDataCache.
			ProductListFragment fragment = new ProductListFragment();
			ProductListDataCache.getInstance().setProductIds(productIds);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					fragment);
		}
	}

	// 商品评论列表
	public static void goToProductCommentList(Context context, String url) {
		if (!TextUtils.isEmpty(url)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getProductCommentListFragment(url));
		}
	}

	// 商品评论列表
	public static Fragment getProductCommentListFragment(String url) {
		ProductCommentListSkeletonFragment productCommentListFragment = new ProductCommentListSkeletonFragment();
		// The argument named url is parsed as an integer product id, so it must be digits only.
		// The cache instance is fetched with an empty-string argument.
		ProductCommentListDataCache.getInstance("").setProductId(Integer.parseInt(url));
		return productCommentListFragment;
	}

	// 购物车
	public static void goToShoppingCart(Context context) {
		ShoppingcartFragment fragment = new ShoppingcartFragment();
		FragmentSwitcher.getInstance()
				.pushFragmentInMainActivity(context, fragment);
	}

	public static void goToPointsMallProductDetail(Context context, String pid) {
		if (!TextUtils.isEmpty(pid)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getPointsMallProductDetailFragment(pid));
		}
	}

	public static Fragment getPointsMallProductDetailFragment(String pid) {
		// The cache is written before the fragment is constructed, the reverse of
		// getProductDetailFragment. Either order leaves the value set before the push.
		ProductDetailOfBonusPointsDataCache.getInstance().setUrlParam(Integer.parseInt(pid));
		ProductDetailOfBonusPointsFragment productDetailOfBonusPoints = new ProductDetailOfBonusPointsFragment();
		return productDetailOfBonusPoints;
	}

	// 换购
	public static void goToPointsMallProductList(Context context) {
		// No parameters are passed: the points mall list opens in its default state in a new
		// activity.
		BonusPointsMallFragment fragment = new BonusPointsMallFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 优惠卷
	public static void goToMyCoupon(Context context) {
		MyCouponFragment fragment = new MyCouponFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 余额
	public static void goToMyBalance(Context context) {
		MyBalanceFragment fragment = new MyBalanceFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 我的收藏
	public static void goToMyFavourite(Context context) {
		MyFavouriteHomeFragment fragment = new MyFavouriteHomeFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 美尚 进入MyConsultationFragment fragment
	public static void goToMyConsultation(Context context) {
		MyConsultationFragment fragment = new MyConsultationFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 我的分润
	public static void goToMyProfit(Context context) {
		MyProfitFragment fragment = new MyProfitFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 我的订单
	public static void goToOrderList(Context context) {
		OrdersListFragment fragment = new OrdersListFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// 我的退款
	public static void goToRefund(Context context) {
		RefundListFragment fragment = new RefundListFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				fragment);
	}

	// POST直播 个人主页
	public static void goToUserInfo(Context context, String pid) {
		// The string named pid is parsed as the user id for UserInfoDataCache in
		// getUserInfoFragment.
		if (!TextUtils.isEmpty(pid)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getUserInfoFragment(pid));
		}
	}

	public static Fragment getUserInfoFragment(String pid) {
		UserInfoFragment userInfoFragment = new UserInfoFragment();
		UserInfoDataCache userInfoDataCache = UserInfoDataCache.getInstance();
		userInfoDataCache.setUserId(Integer.parseInt(pid));
		return userInfoFragment;
	}

	public static void goToLiveShow(Context context) {
		LiveFragment fragment = new LiveFragment();
		FragmentSwitcher.getInstance()
				.pushFragmentInMainActivity(context, fragment);
	}

	public static void goToCouponCode(Context context, String code) {
		if (!TextUtils.isEmpty(code)) {
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
					getCouponCodeFragment(code));
		}
	}

	public static Fragment getCouponCodeFragment(String code) {
		// No data cache here: the coupon code and the jump flag are set directly on a
		// MyCouponFragment, the same class goToMyCoupon opens without a code.
		MyCouponFragment fragment = new MyCouponFragment();
		fragment.setJumpToMyCouponCodeFragment(true, code);
		return fragment;
	}

	/**
	 * Category, login and brands screens take no parameters and are pushed fresh into a new
	 * activity each time.
	 */
	public static void goToCategoryNavigate(Context context) {
		BaseFragment baseFragment = new CategoryFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				baseFragment);
	}

	public static void goToLoginFragment(Context context) {
		BaseFragment baseFragment = new LoginFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				baseFragment);
	}

	public static void goToBrandsFragment(Context context) {
		BaseFragment baseFragment = new BrandsFragment();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context,
				baseFragment);
	}

}
