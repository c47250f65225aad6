/*
 * Shows one product's detail page as a grid of mixed blocks: big images, brief info with SKU
 * choice, comments, live show, image comments, videos, guess-you-like and a content block that
 * always comes last. The blocks are filled from several JSON responses that arrive asynchronously.
 * onCreateView builds the views, registers the fragment with ProductDetailDataCache and starts
 * loading. ProductDetailReaderListener then sends the main product JSON into updateBriefInfoData,
 * which fills the block fields and fires follow-up requests for association, video, image
 * comments, live show and discount price. Every handler writes into one block field and calls
 * updateCompositeContent, which rebuilds the adapter list in a fixed order. The static listeners
 * find the fragment through ProductDetailDataCache.getFragment(); onDetach clears that reference,
 * so responses that arrive later are dropped.
 */
package com.tordevan;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response.Listener;
import com.tordevan.BeautyGroupIndexCommentItemViewTypeHelper.BeautyGroupIndexCommentItemInfo;
import com.tordevan.BeautyGroupVideoItemViewTypeHelper.VideoItemInfo;
import com.tordevan.CommentDetailProductItemViewTypeHelper.CPSInfo;
import com.tordevan.CommentGridItemViewTypeHelper.ProductCommentItemInfo;
import com.tordevan.FooterBar.HomeMenuListener;
import com.tordevan.FooterBar.ShopcartProductCountReader;
import com.tordevan.FooterBar.ShopcartProductCountReader.ProductCountChangedListener;
import com.tordevan.ProductDetailBigImageItemViewTypeHelper.ProductDetailBigImageItemData;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper.DiscountActivityPrice;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper.GroupDiscount;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper.ProductDetailBriefItem;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper.ProductProperty;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper.PromotionActivityInfo;
import com.tordevan.ProductDetailBriefInfoItemViewTypeHelper.ServiceDeclare;
import com.tordevan.ProductDetailCommentBlockViewTypeHelper.CommentBlock;
import com.tordevan.ProductDetailContentViewTypeHelper.ProductDetailContentInfo;
import com.tordevan.ProductDetailGuessULikeBlockViewTypeHelper.GuessULikeBlockData;
import com.tordevan.ProductDetailImageCommentViewTypeHelper.RelatedImageCommentBlockItemData;
import com.tordevan.ProductDetailLiveShowProductItemViewTypeHelper.LiveShowProductItemData;
import com.tordevan.ProductDetailRelateLiveShowBlockViewTypeHelper.RelatedLiveShowBlockItemData;
import com.tordevan.ProductDetailRelateLiveShowBlockViewTypeHelper.RelatedLiveShowProductItemData;
import com.tordevan.ProductDetailVideoItemViewTypeHelper.ProductDetailVideoBlockInfo;
import com.tordevan.ProductItemBaseViewTypeHelper.ProductInfoItemData;
import com.tordevan.SkuListView.OnSkuCheckListener;
import com.tordevan.SkuPropertyHelper.CombinedSkuValue;
import com.tordevan.SkuPropertyHelper.SkuProperty;
import com.tordevan.StatisticsDataHelper.BusinessReportData;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.TipsAnimation;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.base.ui.RectAnimation;
import com.tordevan.base.ui.ShoppingAnimation;
import com.tordevan.base.ui.TextAnimation;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailFragment extends BaseFragment {

	/**
	 * Set through setCPSUserId. When it is non-null, addToShopcart adds its user id and post id to
	 * the cart request body.
	 */
	private CPSInfo			    mCPSInfo				= null;

	/**
	 * Also the start point of the fly-to-cart animation. setSellOutStatus disables it and turns it
	 * gray when the selected SKU has no stock.
	 */
	private Button mButtonOfAddingShopcart = null;
	private View mLayoutGoShopcart = null;
	private GridView mGrid = null;
	private VarietyTypeAdapter mGridAdapter = null;
	/**
	 * The one list object the grid adapter renders. updateCompositeContent rebuilds it from the
	 * block fields below, so change those fields, not this list, and then recompose.
	 */
	private List<ItemViewData> mCompositeData = new ArrayList<ItemViewData>();

	/**
	 * Each block data item carries one of these helpers in mItemViewTypeHelper, and the adapter
	 * uses it to pick the layout. All of them are created once, in getItemViewTypeHelperManager.
	 */
	private ItemViewTypeHelper mViewTypeOfContent = null;
	private ItemViewTypeHelper mViewTypeOfBriefInfo = null;
	/**
	 * Bonded variants. updateProductBrief and updateProductBigImageData swap them in when the
	 * detail JSON has "bonded" set to true.
	 */
	private ItemViewTypeHelper mViewTypeOfBondedBriefInfo = null;
	private ItemViewTypeHelper mViewTypeOfComment = null;
	private ItemViewTypeHelper mViewTypeOfULike = null;
	private ItemViewTypeHelper mViewTypeOfLiveProduct = null;
	/**
	 * Kept as the concrete type because updateCompositeContent calls setShowDividerStatus on it.
	 */
	private ProductDetailRelateLiveShowBlockViewTypeHelper mViewTypeOfRelateLiveShowBlock = null;
	private ItemViewTypeHelper mViewTypeOfImageCommentBlock = null;
	private ItemViewTypeHelper mViewTypeOfVideoBlock = null;
	private ItemViewTypeHelper mViewTypeOfBigImage = null;
	private ItemViewTypeHelper mViewTypeOfBondedBigImage = null;
	protected ItemViewTypeHelperManager mTypeHelperManager = null;
	/**
	 * Shared with HangViewOnClickListener. It holds the grid position of the content block, which
	 * updateCompositeContent sets, and the hang view it was given in initGridView.
	 */
	ProductDetailBriefInfoItemViewTypeHelper.GridOnScrollListener mGridOnScrollListener = 
				new ProductDetailBriefInfoItemViewTypeHelper.GridOnScrollListener();
	/**
	 * Registered on both brief helpers by updateSku. It acts only when the current choices resolve
	 * to a full combined SKU. Then it asks for the per-SKU discount price, swaps the big image
	 * when needed and refreshes the sold-out state.
	 */
	private OnSkuCheckListener mSkuCheckListener = new OnSkuCheckListener() {

		@Override
		public void onCheck(SkuPropertyHelper skuHelper, SkuProperty property, int selectedValue) {
			Debuger.printfLog(String.format("the sku = %s change to index: %d", 
					property.mName, property.mSelectedValueIndex));
			CombinedSkuValue skuValue = skuHelper.getSelectedSkuValue();
			if (skuValue != null) {
				getDiscountPriceBySelectedSku(skuHelper);
				setBigImageForSkuChange(skuHelper, property, selectedValue);
				updateSellOutStatus(skuValue);
			}
		}
		
	};
	
	/**
	 * Block fields. Null means the block is absent, and updateCompositeContent leaves it out.
	 * clearGridItemData nulls all of them except mBigImageData.
	 */
	private CommentBlock mCommentBlock = null;
	private ProductDetailBriefItem mBriefInfo = null;
	private ProductDetailBigImageItemData mBigImageData = null;
	private GuessULikeBlockData mGuessULikeBlockData = null;
	private ProductDetailContentInfo mDetailContentInfo = null;
	private RelatedLiveShowBlockItemData mRelateLiveShow = null;
	private ItemViewData mLiveShowProduct = null;
	/**
	 * Taken from "domain.product.img" in updateBriefInfoData. It is copied into the static
	 * image-domain fields of the big image and live show item classes before those items are
	 * built.
	 */
	private String mImageDomain = "";
	/**
	 * Taken from "domain.upload.img". It is the prefix for comment avatars and comment images, and
	 * it is also copied into the live show item class.
	 */
	private String mImageDomainOfUploaded = "";
	private RelatedImageCommentBlockItemData mImageCommentBlockInfo = null;
	private ProductDetailVideoBlockInfo mVideoBlockInfo = null;
	
	/**
	 * Used by setVisibleStatus to add up stock per property value id. mStoreNumber is the sum of
	 * mStorageNums over every status-0 SKU that uses this value.
	 */
	public static class ReferencedSkuPropertyValue extends SkuPropertyHelper.SkuProperty {
		public int mStoreNumber = 0;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            					 Bundle savedInstanceState) {
		// initUI runs before the data cache is touched. It creates the grid, the adapter and the
		// helpers, and updateCompositeContent needs all of them once responses arrive.
		View v = inflater.inflate(R.layout.fragment_product_detail, container, false);
		setRootView(v);
		initUI();
		
		ProductDetailDataCache dataCache = ProductDetailDataCache.getInstance();
		// Registers this instance so the static response listeners can reach it through
		// getFragment().
		dataCache.initWithFragment(this);
		dataCache.setLoadingDataView(mDialogLoadingDataView);

		// The coupon path is built from the cached product id: id 42 gives
		// "product/42/preferential". It is set before forceReload and updateUIInfo run.
		String conponUrlParam = String.format(Locale.US, "product/%d/preferential", dataCache.getProductId());
		dataCache.getConponInfoUpdater().setUrlParams(conponUrlParam);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		
		// Shows the last known cart count at once. reloadShopcartProductCount refreshes it after a
		// successful add.
		int count = FooterBar.ShopcartProductCountReader.getInstance().getProductCount();
		updateShopcartProductCount(count);
		return v;
    }
	
	@Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
	public void onDetach() {
		// After this, late responses find no fragment and return early instead of writing into
		// views that are gone.
		ProductDetailDataCache.getInstance().setFragment(null);
		// Keeps HangViewStatusControler from touching the old hang view after detach, since
		// initHangViewStatus returns when the root is null.
		HangViewStatusControler.getInstance().setRootOfHangView(null);
		ProductDetailBriefInfoItemViewTypeHelper viewTypeHelper = 
				(ProductDetailBriefInfoItemViewTypeHelper) mViewTypeOfBriefInfo;
		if (viewTypeHelper != null) {
			// Stops the countdown task owned by the brief helper. The null check covers a fragment
			// detached before getItemViewTypeHelperManager ran.
			viewTypeHelper.getCountDownTask().stop();
		}
		super.onDetach();
	}
	
	private void initUI () {
		// initGridView must run before initCompositeData. It creates the helper manager and the
		// adapter bound to mCompositeData, which the later steps rely on.
		FooterBar.hideFooterBar(getActivity());
		initTitle();
		initGridView();
		initCompositeData();
		initPurshaseBar();
	}
	
	public void setCPSUserId(CPSInfo cpsInfo) {
		mCPSInfo = cpsInfo;
	}
	
	private void initTitle() {
		View share = mRootView.findViewById(R.id.layout_share);
		share.setOnClickListener(new ShareOnClickListener());

		View home = mRootView.findViewById(R.id.layout_home);
		home.setOnClickListener(new HomeMenuListener((ModuleActivity)getActivity()));
	}
	
	/**
	 * Always returns 0. It only wires the add-to-cart, go-to-cart and buy-now buttons;
	 * updateBottomBar and initSubscribeBar choose later which bar is visible.
	 */
	private int initPurshaseBar() {
		View layoutOfBar = mRootView.findViewById(R.id.layout_purchase_bar);
		
		View view = layoutOfBar.findViewById(R.id.btn_addShopcart);
		view.setOnClickListener(new AddShopcartOnClickListener());
		mButtonOfAddingShopcart = (Button) view;
		
		view = layoutOfBar.findViewById(R.id.layout_goShopcart);
		view.setOnClickListener(new GoShopcartMenuListener());
		mLayoutGoShopcart = view;

		View buynowBar = mRootView.findViewById(R.id.layout_buynow_bar);
		TextView tvBuy = (TextView)buynowBar.findViewById(R.id.tv_buy_now);
		tvBuy.setOnClickListener(new BuyNowOnCLickListener());		
		return 0;
	}
	
	/**
	 * Called only from updateGroup, for a group product whose group has not started yet. It hides
	 * both purchase bars, shows the subscribe bar and starts the countdown text between startTime
	 * and endTime.
	 */
	private void initSubscribeBar(boolean hasSubscribed, long startTime, long endTime) {
		View layoutOfBar = mRootView.findViewById(R.id.layout_purchase_bar);
		layoutOfBar.setVisibility(View.GONE);
		View buyNowBar = mRootView.findViewById(R.id.layout_buynow_bar);
		buyNowBar.setVisibility(View.GONE);
		View layoutOfSubscribeBar = mRootView.findViewById(R.id.layout_subscribe_bar);
		layoutOfSubscribeBar.setVisibility(View.VISIBLE);
		
		TextView countdown = (TextView) layoutOfSubscribeBar.findViewById(R.id.text_countdown);
		updateSubscribeStatus(hasSubscribed);
		VarietyHomeBrandItemViewTypeHelper.updateTime(getActivity(), countdown, startTime, endTime, null, true);
	}
	
	/**
	 * Once the user has subscribed, the button turns green, shows the notified text and stops
	 * responding. Otherwise it stays clickable and opens the subscribe screen through
	 * GroupNotifyOnClickListener.
	 */
	public void updateSubscribeStatus(boolean hasSubscribed) {
	    View layoutOfSubscribeBar = mRootView.findViewById(R.id.layout_subscribe_bar);
	    
        Button groupNotify = (Button) layoutOfSubscribeBar.findViewById(R.id.btn_group_notify);
        if (hasSubscribed) {
            groupNotify.setBackgroundResource(R.color.text_color_green2);
            groupNotify.setText(R.string.product_detail_group_is_notify);
            groupNotify.setClickable(false);
        }
        else {
            groupNotify.setClickable(true);
            groupNotify.setOnClickListener(new GroupNotifyOnClickListener());
        }
	}
	
	/**
	 * Returns the same text view that initSubscribeBar hands to the countdown updater.
	 */
	public TextView getCountDownView() {
		View layoutOfSubscribeBar = mRootView.findViewById(R.id.layout_subscribe_bar);
		TextView countdown = (TextView) layoutOfSubscribeBar.findViewById(R.id.text_countdown);
		return countdown;
	}
	
	/**
	 * Asks the server for share content for the product id in the cache.
	 * getShareContentReaderListener handles the reply.
	 */
	public class ShareOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String urlParam = String.format(Locale.US, "product/shareUrl?productId=%d", 
					ProductDetailDataCache.getInstance().getProductId());
			PostRequestHelper.postJsonInfo(0, urlParam, 
					new getShareContentReaderListener(), null);
		}
		
	}
	
	/**
	 * Returns quietly if the fragment has been detached. A non-zero parse result shows the server
	 * message as a toast; otherwise the "data" object goes to share. Any exception, including a
	 * missing field in share, is caught and printed.
	 */
	private class getShareContentReaderListener implements Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			try {
				Debuger.printfLog("getShareContentReaderListener::onResponse");
				ProductDetailFragment fragment = 
						(ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
				if (fragment == null) {
					return;
				}
				
				BaseCommDataParser baseParser = new BaseCommDataParser();
				if (0 != baseParser.parse(response)) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(fragment.getActivity(), 
							baseParser.getMessage());
				}
				else {
					JSONObject jsonData = response.getJSONObject("data");
					share(jsonData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static so it can be called without a fragment reference. It posts {skuId, buyNum} plus the
	 * CPS userId and postId when cpsInfo is non-null, and always returns 0.
	 */
	private static int addToShopcart(long skuId, int boughCount, CPSInfo cpsInfo) {
		JSONObject BuyNowJsonObj = new JSONObject();
		try {
			BuyNowJsonObj.put("skuId", skuId);
			BuyNowJsonObj.put("buyNum", boughCount);
			
			if (cpsInfo != null) {
				BuyNowJsonObj.put("userId", cpsInfo.mUserId);
				BuyNowJsonObj.put("postId", cpsInfo.mPostId);
			}
		} catch (Exception e) {
		}
		Debuger.printfLog("=========== addToShopcart ===========");
		Debuger.printfLog(BuyNowJsonObj.toString());
		PostRequestHelper.postJsonInfo(1, "cart", 
									         new AddToShopcartReaderListener(), BuyNowJsonObj);
		
		// The "/cart" statistic is reported right after the request is queued, so it is counted
		// whether or not the server accepts the add.
		int productId = ProductDetailDataCache.getInstance().getProductId();
		BusinessReportData reportData = new BusinessReportData();
		reportData.appendParam("act", "/cart").appendParam("sku_id", skuId + "")
				.appendParam("product_id", productId + "");
		StatisticsDataHelper.getInstance().report(reportData);
		return 0;
	}

	/**
	 * Reloads the shared count. The result comes back through
	 * ProductDetailShopcartCountChangedListener, which updates the badge.
	 */
	private void reloadShopcartProductCount() {
		ShopcartProductCountReader productCountReader = ShopcartProductCountReader.getInstance();
		productCountReader.load(new ProductDetailShopcartCountChangedListener());
	}
	
	/**
	 * On success, from API 11 on, an item flies from the horizontal center of the add button
	 * toward the right edge. The count reload and the success toast wait for the animation to end.
	 * On older APIs both happen at once.
	 */
	public static class AddToShopcartReaderListener implements Listener <JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			try {
				Debuger.printfLog("AddToShopcartReaderListener::onResponse");
				ProductDetailFragment fragment = 
				    (ProductDetailFragment)ProductDetailDataCache.getInstance().getFragment();
				if (fragment == null) {
					return;
				}
				BaseCommDataParser baseParser = new BaseCommDataParser();
				if (0 != baseParser.parse(response)) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(fragment.getActivity(), 
												   			baseParser.getMessage());
				}
				else {
					Context context = (Context) fragment.getActivity();
					// android.animation.Animator exists only from API level 11, so older devices
					// take the plain toast path.
					if (Build.VERSION.SDK_INT >= 11) {
						int[] start_location = new int[2];
						fragment.mButtonOfAddingShopcart.getLocationInWindow(start_location);
						// Starts the animation at the button's horizontal center. A button at
						// x=100 that is 200 px wide starts at x=200.
						start_location[0] += fragment.mButtonOfAddingShopcart.getWidth() / 2;
						// End x is the window width minus 30dp. A 1080 px window at density 3 (90
						// px) gives 990.
						int endWidth = GlobalInfo.getInstance().loadDeviceWindowSize().x
											- GlobalInfo.getInstance().dip2px(30);
						AnimatorListener listener = new AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) { ShoppingAnimation.mIsRuning = true; }
								@Override
								public void onAnimationRepeat(Animator animation) {}
								@Override
								public void onAnimationEnd(Animator animation) { 
									fragment.reloadShopcartProductCount(); 
									InformationBox.getInstance().Toast(context, context.getString(R.string.add2cart_success));
									ShoppingAnimation.mIsRuning = false; 
								}
								@Override
								public void onAnimationCancel(Animator animation) {}
							};
						TipsAnimation shoppingAnima = new ShoppingAnimation(fragment.getActivity(), 
										start_location[0], start_location[1], endWidth, 
										100, 5, 1, true, 
										listener);
						shoppingAnima.startAnimation();
					}
					else {
						InformationBox.getInstance().Toast(context, context.getString(R.string.add2cart_success));
						fragment.reloadShopcartProductCount();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the count as a plain decimal into the tv_number badge. It is called at creation and
	 * from the count-changed listener.
	 */
	private void updateShopcartProductCount(int count) {
		View view = mRootView.findViewById(R.id.layoutOfPurchaseBar);
		TextView numberView = (TextView) view.findViewById(R.id.tv_number);
		Debuger.printfLog(String.format("%d", count));
		numberView.setText(String.format("%d", count));
	}
	
	/**
	 * Empties the composite list and nulls every block field except mBigImageData.
	 */
	private void initCompositeData() {
		mCompositeData.clear();
		clearGridItemData();
	}
	
	/**
	 * Created lazily, once. It must run before any block item gets its helper: getBriefInfo, for
	 * example, reads mViewTypeOfBriefInfo, which stays null until this runs. initGridView calls it
	 * at startup.
	 */
	protected ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if(null == mTypeHelperManager) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfBriefInfo = initBriefInfoItemHelper(mTypeHelperManager);
			mTypeHelperManager.addType(mViewTypeOfBriefInfo);
			
			mViewTypeOfBondedBriefInfo = new ProductDetailBondedBriefInfoItemViewTypeHelper(getActivity(), 
					R.layout.product_detail_bonded_brief_item);
			mTypeHelperManager.addType(mViewTypeOfBondedBriefInfo);
			
			mViewTypeOfContent = new ProductDetailContentViewTypeHelper(getActivity(), 
					R.layout.product_detail_content_block);
			mTypeHelperManager.addType(mViewTypeOfContent);
			
			mViewTypeOfComment = new ProductDetailCommentBlockViewTypeHelper(getActivity(), 
					R.layout.product_detail_comment_block);
			mTypeHelperManager.addType(mViewTypeOfComment);

			mViewTypeOfULike = new ProductDetailGuessULikeBlockViewTypeHelper(getActivity(), 
					R.layout.product_detail_ulike_block);
			mTypeHelperManager.addType(mViewTypeOfULike);
			
			mViewTypeOfLiveProduct = new ProductDetailLiveShowProductItemViewTypeHelper(getActivity(), 
					R.layout.product_detail_live_product);
			mTypeHelperManager.addType(mViewTypeOfLiveProduct);
			
			mViewTypeOfRelateLiveShowBlock = new ProductDetailRelateLiveShowBlockViewTypeHelper(getActivity(), 
					R.layout.product_detail_live_product_more);
			mTypeHelperManager.addType(mViewTypeOfRelateLiveShowBlock);

			mViewTypeOfImageCommentBlock = new ProductDetailImageCommentViewTypeHelper(getActivity(), 
					R.layout.product_detail_image_comments);
			mTypeHelperManager.addType(mViewTypeOfImageCommentBlock);
			
			mViewTypeOfVideoBlock = new ProductDetailVideoItemViewTypeHelper(getActivity(), 
					R.layout.product_detail_video);
			mTypeHelperManager.addType(mViewTypeOfVideoBlock);
			
			mViewTypeOfBigImage = initBigImageItemHelper(mTypeHelperManager);
			mTypeHelperManager.addType(mViewTypeOfBigImage);
			
			mViewTypeOfBondedBigImage = new ProductDetailBigImageItemViewTypeHelper(getActivity(), 
					R.layout.product_detail_bigimage_item, true);
			mTypeHelperManager.addType(mViewTypeOfBondedBigImage);
		}
		return mTypeHelperManager;
	}
	
	/**
	 * Hook for subclasses. By default the brief block uses the new-price helper with the regular
	 * brief layout.
	 */
	protected ItemViewTypeHelper initBriefInfoItemHelper(ItemViewTypeHelperManager helperManager) {
		return new ProductDetailBriefInfoNewPriceItemViewTypeHelper(getActivity(), 
				R.layout.product_detail_brief_item);
	}
	
	/**
	 * Hook for subclasses. The default builds the non-bonded variant (false); the bonded one in
	 * the manager is built with true.
	 */
	protected ItemViewTypeHelper initBigImageItemHelper(ItemViewTypeHelperManager helperManager) {
		return new ProductDetailBigImageItemViewTypeHelper(getActivity(), 
				R.layout.product_detail_bigimage_item, false);
	}
	
	public GridView getGridView() {
		return mGrid;
	}
	
	private void initGridView () {
		mGrid = (GridView) mRootView.findViewById(R.id.gv_productDetail);
		// The adapter receives the same list object that mCompositeData holds.
		mGridAdapter = new VarietyTypeAdapter(getActivity(),
						getItemViewTypeHelperManager(), getGridData());
		mGrid.setAdapter(mGridAdapter);
		// The hang view is a clickable bar that jumps to the content block. It is registered with
		// the status controller and handed to the scroll listener together with the content helper
		// and the adapter.
		View hangView = mRootView.findViewById(R.id.layout_hangView);
		hangView.setOnClickListener(HangViewOnClickListener.getInstance());
		HangViewStatusControler.getInstance().setRootOfHangView(hangView);
		mGridOnScrollListener.setViewTypeHelperOfIndicatorViewIn(mViewTypeOfContent);;
		mGridOnScrollListener.setGridAdapter(mGridAdapter);
		mGridOnScrollListener.setHangView(hangView);
		mGrid.setOnScrollListener(mGridOnScrollListener);
	}
	
	/**
	 * A single shared instance. It reaches the fragment through the data cache instead of holding
	 * a reference, so it works for whichever fragment is registered at the time.
	 */
	public static class HangViewOnClickListener implements OnClickListener {
		private static HangViewOnClickListener mInstance = null;
		
		public static HangViewOnClickListener getInstance() {
			if (mInstance == null) {
				mInstance = new HangViewOnClickListener();
			}
			
			return mInstance;
		}
		
		@Override
		public void onClick(View view) {
			ProductDetailFragment fragment = 
					(ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return;
			}

			// -1 means no content position has been recorded, so the click is ignored. Otherwise
			// the grid jumps to the content block's row.
			int pos = fragment.mGridOnScrollListener.getIndicatorViewPosition();
			if (-1 != pos) {
				fragment.mGrid.setSelection(pos);
			}
		}
		
		private HangViewOnClickListener() {
		}
	}
	
	/**
	 * A process-wide holder for the current hang view root. initHangViewStatus checks exactly one
	 * of the two property checkboxes inside it.
	 */
	public static class HangViewStatusControler {
		private static final int[] PROPERTY_IDS = new int[] {
				R.id.layout_property_content, 
				R.id.layout_property_service
		};
		private static HangViewStatusControler mInstance = null;
		
		private View mRootOfHangView = null;
		
		public static HangViewStatusControler getInstance() {
			if (mInstance == null) {
				mInstance = new HangViewStatusControler();
			}
			
			return mInstance;
		}
		
		public void setRootOfHangView(View rootOfHangView) {
			mRootOfHangView = rootOfHangView;
		}
		
		/**
		 * Does nothing without a root, which is the case before initGridView and after onDetach,
		 * or when the index is outside 0 to 1. Index 1 checks the service checkbox and unchecks
		 * the content one.
		 */
		public void initHangViewStatus(int indexOfCheckedProperty) {
			if (mRootOfHangView == null) {
				return ;
			}
			
			if (indexOfCheckedProperty < 0 || 
					indexOfCheckedProperty >= PROPERTY_IDS.length) {
				return;
			}
			
			for (int i = 0; i < PROPERTY_IDS.length; ++i) {
				View view = mRootOfHangView.findViewById(PROPERTY_IDS[i]);
				CheckBox cb = (CheckBox) view.findViewById(R.id.cb_item);
				cb.setChecked(indexOfCheckedProperty == i);
			}
		}
	}
					
	private void getPriceBaseOnSku() {
	}
	
	/**
	 * Clears first and then returns the live list, so the adapter and the fragment share one
	 * object.
	 */
	private List <ItemViewData> getGridData() {
		initCompositeData();
		return mCompositeData;
	}

	/**
	 * Turns each "propertyValues" entry into a ProductProperty named by property.name, with its
	 * values' names. [{property:{name:"B"},values:[{name:"x"}]}] gives one property "B" with
	 * ["x"]. Any parse error returns 1 and leaves brief.mPropertyList unchanged, dropping the
	 * entries read so far.
	 */
	private int updateBrandProperty(ProductDetailBriefItem brief, JSONObject detailJson) {
		List <ProductProperty> propertyList = new ArrayList<ProductProperty>();
		Debuger.printfLog("=========== property brand, efficiency.. ===========");
		try {
			JSONArray property = detailJson.getJSONArray("propertyValues");
			for (int m = 0; m < property.length(); ++m) {
				JSONObject item = property.getJSONObject(m);
				ProductProperty productProperty = new ProductProperty();
				productProperty.mName = item.getJSONObject("property").getString("name");
				Debuger.printfLog(String.format("%s", productProperty.mName));
				
				JSONArray propertyArray = item.getJSONArray("values");
				for (int k = 0; k < propertyArray.length(); ++k) {
					String strValue = propertyArray.getJSONObject(k).getString("name");
					productProperty.mValueList.add(strValue);
					Debuger.printfLog(String.format("%s", strValue));
				}
				
				propertyList.add(productProperty);
			}
		}
		catch (Exception e) {
			return 1;
		}
		brief.mPropertyList = propertyList;
		return 0;
	}
	
	private void getDiscountPriceBySelectedSku(final SkuPropertyHelper skuHelper) {
		// Clearing first means the brief block shows no discount price until the per-SKU response
		// arrives.
		mBriefInfo.mDiscountPrice = null;
		
		CombinedSkuValue skuValue = skuHelper.getSelectedSkuValue();
		// Only the helper passed in decides whether a request is sent. The item fields below are
		// read from mBriefInfo's own helper.
		if (skuValue == null) {
			return;
		}
		
        JSONObject BuyNowJsonObj = new JSONObject();
        try {
        	JSONObject itemObject = new JSONObject();
        	itemObject.put("productId", mBriefInfo.mProductId);
        	itemObject.put("skuId", String.format(Locale.US, "%d", mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue().mId));
        	// The price is sent in hundredths as a rounded integer string: 12.345 gives
        	// Math.round(1234.5) = 1235, sent as "1235".
        	itemObject.put("itemPrice", String.format(Locale.US, "%d", Math.round(
        			mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue().mPrice * 100)));
        	itemObject.put("buyNum", String.format(Locale.US, "%d", (int)
        			mBriefInfo.mNumber));
        
        	JSONArray array = new JSONArray();
        	array.put(itemObject);
        	
        	// "items" holds the array serialized to a string, not a nested JSON array.
        	BuyNowJsonObj.put("items", array.toString());
		} catch (Exception e) {
		}

		Debuger.printfLog("=============== select a sku ===============");
		Debuger.printfLog(BuyNowJsonObj.toString());
		// The reply is routed with DISCOUNT_BY_SKU to updateSkuDiscountPrice.
		PostRequestHelper.postJsonInfo(1, "promotion/skuDiscountWithRate", 
		        new DiscountPriceReaderListener(DiscountPriceReaderListener.DISCOUNT_BY_SKU), BuyNowJsonObj);
	}

		
	/**
	 * Sends the same per-SKU discount request as getDiscountPriceBySelectedSku, with no prior
	 * check that a combined SKU is selected.
	 */
	private void updateSkuPrice() {
		mBriefInfo.mDiscountPrice = null;
		
        JSONObject BuyNowJsonObj = new JSONObject();
        try {
        	JSONObject itemObject = new JSONObject();
        	itemObject.put("productId", mBriefInfo.mProductId);
        	itemObject.put("skuId", String.format(Locale.US, "%d", mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue().mId));
        	itemObject.put("itemPrice", String.format(Locale.US, "%d", Math.round(
        			mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue().mPrice * 100)));
        	itemObject.put("buyNum", String.format(Locale.US, "%d", (int)
        			mBriefInfo.mNumber));
        
        	JSONArray array = new JSONArray();
        	array.put(itemObject);
        	
        	BuyNowJsonObj.put("items", array.toString());
		} catch (Exception e) {
		}

		Debuger.printfLog("=============== select a sku ===============");
		Debuger.printfLog(BuyNowJsonObj.toString());
		PostRequestHelper.postJsonInfo(1, "promotion/skuDiscountWithRate", 
		        new DiscountPriceReaderListener(DiscountPriceReaderListener.DISCOUNT_BY_SKU), BuyNowJsonObj);
	}

	/**
	 * Sold out exactly when the stock is 0: stock 3 enables the add button, stock 0 disables it. A
	 * null SKU changes nothing.
	 */
	private void updateSellOutStatus(CombinedSkuValue skuValue) {
		if (skuValue != null) {
			Debuger.printfLog(String.format("skuId : %d, store number : %d", 
					skuValue.mId, skuValue.mStorageNums));
			
			setSellOutStatus(0 == skuValue.mStorageNums ? true : false);
		}			
	}
	
	/**
	 * Needs mBriefInfo and the add button to exist. It keeps the brief flag and the button's
	 * enabled state and color in step.
	 */
	private void setSellOutStatus(boolean isSellOut) {
		if (isSellOut) {
			mBriefInfo.mIsCurrentSkuSellOut = true;
			mButtonOfAddingShopcart.setEnabled(false);
			int iColor = getActivity().getResources().getColor(R.color.text_color_gray);
			mButtonOfAddingShopcart.setBackgroundColor(iColor);
		}
		else {
			mBriefInfo.mIsCurrentSkuSellOut = false;
			mButtonOfAddingShopcart.setEnabled(true);
			int iColor = getActivity().getResources().getColor(R.color.button_background_color);
			mButtonOfAddingShopcart.setBackgroundColor(iColor);
		}
	}
	
	/**
	 * The selected value's big image is used only when the changed property is the detail's
	 * effectProperty. Otherwise the override is cleared to "". With effectProperty 5, changing
	 * property 5 shows that value's image, and changing property 7 clears it.
	 */
	private void setBigImageForSkuChange(SkuPropertyHelper skuHelper, SkuProperty property, int selectedValue) {
		SkuProperty value = skuHelper.getValue(property, selectedValue);
		mBigImageData.mEffectImageUrl = value.mBigImageUrl;
		if (mBigImageData.mEffectProperty != property.mId) {
			mBigImageData.mEffectImageUrl = "";
		}
		
		// Rebinds the visible rows so the big image block picks up the new URL.
		mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Needs ProductDetailBriefItem.mImageDomain to be set already; updateProductBrief does this
	 * before calling here. Any exception silently skips the remaining steps, and the result is
	 * always 0.
	 */
	private int updateSku(ProductDetailBriefItem brief, JSONObject jsonDetail) {
		Debuger.printfLog("=========== sku .. ===========");
		try {
			ProductDetailBriefInfoItemViewTypeHelper viewTypeHelper = 
					(ProductDetailBriefInfoItemViewTypeHelper)mViewTypeOfBriefInfo;
			SkuPropertyHelper skuHelper = new SkuPropertyHelper(jsonDetail, 
					ProductDetailBriefItem.mImageDomain);
			// brief and mBriefInfo are the same object when called from updateProductBrief, since
			// both come from getBriefInfo.
			mBriefInfo.mSkuPropertyHelper = skuHelper;
			viewTypeHelper.setSkuCheckListener(mSkuCheckListener);
			((ProductDetailBriefInfoItemViewTypeHelper) mViewTypeOfBondedBriefInfo).setSkuCheckListener(mSkuCheckListener);
			
			// The default SKU comes from "defaultSku" and is handed to the helper as its default
			// value.
			JSONObject defaultSku = jsonDetail.getJSONObject("defaultSku");
			CombinedSkuValue value = skuHelper.getSkuValueFromJson(defaultSku);
			skuHelper.setDefaultSkuValue(value);
			Debuger.printfLog(String.format("the default sku price %.2f", value.mPrice));
			
			final int skuPropertyCount = skuHelper.getPropertyCount();
			final int skuValueCount = skuHelper.getValueCount(skuHelper.getProperty(0));
			// A product with one property that has one value gets that value preselected, so a
			// combined SKU resolves without any user choice.
			if (1 == skuPropertyCount && 
					1 == skuValueCount) {
				skuHelper.getProperty(0).mSelectedValueIndex = 0;
			}
			
			// Hides values with no stock and may auto-select one; the sold-out state is then taken
			// from whatever ends up selected.
			setVisibleStatus(skuHelper);
			updateSellOutStatus(skuHelper.getSelectedSkuValue());
			brief.mJsonProductDetail = jsonDetail;
		}
		catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Store numbers are only checked when there are at most two sku properties
	 * and at most one of them has more than one value.
	 */
	private static boolean isSkuShouldCheckedStoreNum(final SkuPropertyHelper skuHelper) {
		boolean result = false;
		if (skuHelper.getPropertyCount() <= 2) {
			// Three colors and one size keep howMany at 1 and return true. Three colors and two
			// sizes reach howMany 2 and return false early. Three or more properties are false
			// from the start.
			int howMany = 0;
			for (int i = 0; i < skuHelper.getPropertyCount(); ++i) {
				final int count = skuHelper.getValueCount(skuHelper.getProperty(i));
				if (count > 1) {
					++howMany;
				}
				if (howMany > 1) {
					return result;
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Linear search by id that returns null when nothing matches. setVisibleStatus uses it so each
	 * value id is counted once across SKUs.
	 */
	private static ReferencedSkuPropertyValue findReferenceValueInList(
			List<ReferencedSkuPropertyValue> valueList, int valueId) {
		ReferencedSkuPropertyValue value = null;
		for (int i = 0; i < valueList.size(); ++i) {
			value = valueList.get(i);
			if (value.mId == valueId) {
				return value;
			}
		}
		
		value = null;
		return value;
	}
	
	/**
	 * Static, so it reaches the fragment through the cache. Values of properties with a single
	 * value are summed too and count as visible. One size plus colors red (stock 0) and blue
	 * (stock 4) gives visibleCount 2, so nothing is auto-selected.
	 */
	public static void setVisibleStatus(SkuPropertyHelper skuHelper) {
		if (isSkuShouldCheckedStoreNum(skuHelper)) {
			List <ReferencedSkuPropertyValue> valueList = new ArrayList<ReferencedSkuPropertyValue>();
			
			try {
				JSONObject jsonObj = skuHelper.mJsonDetail.getJSONObject("product");
				
				JSONArray skuArray = null;
				skuArray = jsonObj.getJSONArray("skuList");
				for (int i = 0; i < skuArray.length(); ++i) {
					JSONObject skuContent = skuArray.getJSONObject(i);
					CombinedSkuValue combinedSku = skuHelper.getSkuValueFromJson(skuContent);
					// Only SKUs with status 0 feed the totals. A value that appears only in SKUs
					// with another status never enters valueList and keeps its current visibility.
					int skuStatus = skuContent.getInt("status");
					if (skuStatus == 0) {
						JSONArray valueArray = skuContent.getJSONArray("skuPropertyValues");
						for (int m = 0; m < valueArray.length(); ++m) {
							JSONObject jsonValue = valueArray.getJSONObject(m);
							int valueId = jsonValue.getInt("valueId");
							ReferencedSkuPropertyValue referenceValue = findReferenceValueInList(valueList, valueId);
							if (null == referenceValue) {
								referenceValue = new ReferencedSkuPropertyValue();
								valueList.add(referenceValue);
							}
							referenceValue.mId = jsonValue.getInt("valueId");
							referenceValue.mStoreNumber += combinedSku.mStorageNums;
						}
					}					
				}
				
				int visibleCount = 0;
				ReferencedSkuPropertyValue visiblePropertyValue = null;
				// With one property where red has stock 0 and blue has stock 4: red is hidden,
				// visibleCount is 1 and blue is selected below.
				for (int n = 0; n < valueList.size(); ++n) {
					ReferencedSkuPropertyValue referenceValue = valueList.get(n);
					if (referenceValue.mStoreNumber != 0) {
						++ visibleCount;
						visiblePropertyValue = referenceValue;
					}
					else {
						SkuProperty value = skuHelper.findPropertyValue((int)referenceValue.mId);
						value.mIsVisible = false;
					}
				}
				
				if (visibleCount == 0) {
					// When no value has stock, the first property's index is set to 0 and the
					// attached fragment, if any, is marked sold out.
					skuHelper.getProperty(0).mSelectedValueIndex = 0;	
					ProductDetailFragment fragment = (ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
					if (fragment != null) {
						fragment.setSellOutStatus(true);
					}
					
				}
				
				// select the only value that still has stock
				if (1 == visibleCount) {
					skuHelper.selectValue(visiblePropertyValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Returns 1 when "imgs" is absent or null, leaving commentImgs untouched. Each src is joined
	 * to the domain directly: "D" and "/p.jpg" give "D/p.jpg". A parse error partway through
	 * leaves commentImgs unset and still returns 0.
	 */
	private static int fillCommentImageList(String imageDomainOfUploaded, 
											ProductCommentItemInfo itemInfo, JSONObject jsonComment) {
		try {
			if (jsonComment.isNull("imgs")) {
				return 1;
			}
			
			JSONArray imgArray = jsonComment.getJSONArray("imgs");
			List<String> imgs = new ArrayList<String>();
			for (int k = 0; k < imgArray.length(); ++k) {
				JSONObject imgObj = imgArray.getJSONObject(k);
				imgs.add(imageDomainOfUploaded + imgObj.getString("src"));
			}
			
			itemInfo.commentImgs = imgs;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns null when any required field is missing, and updateComments skips that comment. An
	 * empty userHead leaves userImage unset. A non-empty one is joined with a slash: "D" and
	 * "h.jpg" give "D/h.jpg".
	 */
	public static ProductCommentItemInfo fillCommentData(String imageDomainOfUploaded, JSONObject jsonComment) {
		ProductCommentItemInfo info;
		try {
			info = new ProductCommentItemInfo();
			info.commentId = jsonComment.getInt("id");
			info.userNick = jsonComment.getString("userNick");
			String imageUrl = jsonComment.getString("userHead");
			if (imageUrl != null && imageUrl.length() > 0) {
				info.userImage = imageDomainOfUploaded + "/" + imageUrl;
			}
			info.point = jsonComment.getInt("point");
			info.commentTime = jsonComment.getString("commentTime");
			info.commentContent = jsonComment.getString("content");
			fillCommentImageList(imageDomainOfUploaded, info, jsonComment);
			Debuger.printfLog(info.commentContent);	
		}
		catch (JSONException e) {
			info = null;
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Reads mBriefInfo.mProductId, so it must follow updateProductBrief. Comments parsed before an
	 * exception still count.
	 */
	private int updateComments(List<ItemViewData> data, JSONObject jsonDetail) {
		CommentBlock commentInfo = new CommentBlock();
		try {
			commentInfo.mItemViewTypeHelper = mViewTypeOfComment;
			commentInfo.mGoodCommentRate = jsonDetail.getDouble("perfectRate");
			commentInfo.mCommentCount = jsonDetail.getInt("productCommentNum");
			commentInfo.mProductId = mBriefInfo.mProductId;
			JSONArray array = jsonDetail.getJSONArray("realProductComments");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				ProductCommentItemInfo comment = fillCommentData(mImageDomainOfUploaded, item);
				if (comment != null) {
					commentInfo.mCommentList.add(comment);
				}
			}
			
			data.add(commentInfo);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The block is kept only when at least one comment parsed. A product with a positive
		// comment count but no readable comments shows no comment block.
		if (commentInfo.mCommentList.size() != 0) {
			mCommentBlock = commentInfo;
		}
		return 0;
	}
	
	/**
	 * Created on demand with the non-bonded helper; updateProductBrief may swap in the bonded one.
	 * After clearGridItemData, the next call makes a fresh item.
	 */
	public ProductDetailBriefItem getBriefInfo() {
		if (mBriefInfo == null) {
			mBriefInfo = new ProductDetailBriefItem();
			mBriefInfo.mItemViewTypeHelper = mViewTypeOfBriefInfo;
		}
		
		return mBriefInfo;
	}
	
	/**
	 * Same lazy pattern. clearGridItemData does not reset this field, so the instance survives
	 * recomposition.
	 */
	public ProductDetailBigImageItemData getBigImageData() {
		if (mBigImageData == null) {
			mBigImageData = new ProductDetailBigImageItemData();
			mBigImageData.mItemViewTypeHelper = mViewTypeOfBigImage;
		}
		
		return mBigImageData;
	}
	
	private void clearGridItemData() {
		mBriefInfo = null;
		mGuessULikeBlockData = null;
		mRelateLiveShow = null;
		mLiveShowProduct = null;
		mVideoBlockInfo = null;
		mImageCommentBlockInfo = null;
		mCommentBlock = null;
		mDetailContentInfo = null;
	}
	
	/**
	 * Needs mGridAdapter and the related live show helper, both set up in initGridView. Responses
	 * arrive in any order, but a full rebuild in fixed order keeps the screen order the same every
	 * time.
	 */
	private void updateCompositeContent() {
		mCompositeData.clear();
		if (mBigImageData != null) {
			mCompositeData.add(mBigImageData);
		}
		
		if (mBriefInfo != null) {
			mCompositeData.add(mBriefInfo);
		}
		
		if (mCommentBlock != null) {
			mCompositeData.add(mCommentBlock);
		}
		
		if (mLiveShowProduct != null) {
			mCompositeData.add(mLiveShowProduct);
		}
		
		if (mRelateLiveShow != null) {
			mCompositeData.add(mRelateLiveShow);
		}
		// The related live show block shows its divider only when no live-show product sits
		// directly above it.
		mViewTypeOfRelateLiveShowBlock.setShowDividerStatus(mLiveShowProduct == null);
		
		if (mImageCommentBlockInfo != null) {
			mCompositeData.add(mImageCommentBlockInfo);
		}
		
		if (mVideoBlockInfo != null) {
			mCompositeData.add(mVideoBlockInfo);
		}
		
		if (mGuessULikeBlockData != null) {
			mCompositeData.add(mGuessULikeBlockData);
		}
		
		// set the content position
		mGridOnScrollListener.setIndicatorViewPosition(mCompositeData.size());
		mCompositeData.add(getContentBlock());
		mGridAdapter.setListData(mCompositeData);;
		mGridAdapter.notifyDataSetChanged();
	}
	
	
	public VarietyTypeAdapter getGridAdapter() {
		return mGridAdapter;
	}
	
	/**
	 * Created on demand and reused until clearGridItemData. updateCompositeContent always appends
	 * it, so it is present in every recomposed list.
	 */
	public ProductDetailContentInfo getContentBlock() {
		if (mDetailContentInfo == null) {
			mDetailContentInfo = new ProductDetailContentInfo();
			mDetailContentInfo.mItemViewTypeHelper = mViewTypeOfContent;
		}
		return mDetailContentInfo;
	}
	
	/**
	 * Collects productPictures[].pictureUrl as given; the domain is set separately as a static
	 * field. On any error it returns 1 and keeps the previous list.
	 */
	private int updateBigImageUrls(ProductDetailBigImageItemData bigImageItemData
																						, JSONObject jsonDetail) {
		Debuger.printfLog("========== product detail image urls ==========");
		List <String> imageUrlList = new ArrayList<String>();
		try {
			JSONArray array = jsonDetail.getJSONArray("productPictures");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				String imageUrl = item.getString("pictureUrl");
				imageUrlList.add(imageUrl);
				Debuger.printfLog(imageUrl);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		bigImageItemData.mBigImageUrlList = imageUrlList;
		return 0;
	}

	/**
	 * bonded true shows only the buy-now bar and false shows only the cart bar. An absent or null
	 * value leaves both bars as they are. initSubscribeBar, called afterwards from updateGroup,
	 * can still hide both.
	 */
	private void updateBottomBar(JSONObject jsonObject) {
	    if (!jsonObject.isNull("bonded")) {
			try {
				boolean isBonded = jsonObject.getBoolean("bonded");
				if (isBonded) {
					mRootView.findViewById(R.id.layout_buynow_bar).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.layout_purchase_bar).setVisibility(View.GONE);
				}
				else {
					mRootView.findViewById(R.id.layout_buynow_bar).setVisibility(View.GONE);
					mRootView.findViewById(R.id.layout_purchase_bar).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * isGroupProduct and existWillStartGroupProduct are required; if either is missing, everything
	 * here is skipped. hasSubscribed defaults to false.
	 */
	private void updateGroup(JSONObject jsonObject) {
		try {
		    // update information of group
		    boolean isGroupProduct = jsonObject.getBoolean("isGroupProduct");
		    boolean isWillStartGroup = jsonObject.getBoolean("existWillStartGroupProduct");
		    boolean hasSubscribed = false;
		    if (jsonObject.has("hasSubscribed")) {
		        hasSubscribed = jsonObject.getBoolean("hasSubscribed");
		    }
		    if (!jsonObject.isNull("groupBuyProduct")) {
	            JSONObject groupBuyProduct = jsonObject.getJSONObject("groupBuyProduct");
	            
	            long startTime = groupBuyProduct.getLong("startTime");
	            long endTime = groupBuyProduct.getLong("endTime");
	            if (isGroupProduct && isWillStartGroup) {
	                initSubscribeBar(hasSubscribed, startTime, endTime);
	            }
	            
	            ProductDetailBriefItem brief = getBriefInfo();
	            GroupDiscount discountInfo = brief.mGroupDiscountInfo;
	            discountInfo.mIsGroupDiscount = isGroupProduct;
	            discountInfo.mStartTime = startTime;
	            discountInfo.mEndTime = endTime;
	            // The server times are compared directly with System.currentTimeMillis. With start
	            // 1000 and end 2000, now 1500 shows the group discount and now 2000 does not,
	            // because both bounds are strict.
	            long currentTime = System.currentTimeMillis();
	            discountInfo.mShouldShow = (discountInfo.mStartTime < currentTime) && (currentTime < discountInfo.mEndTime);            
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the static image domain before any URL is read. The effect property keeps its previous
	 * value when the JSON value is null. An exception stops the later steps but still returns 0.
	 */
	private int updateProductBigImageData(JSONObject jsonObject) {
		ProductDetailBigImageItemData bigImageItemData = getBigImageData();
		ProductDetailBigImageItemData.mImageDomain = mImageDomain;
		try {
			JSONObject detailJSON = jsonObject.getJSONObject("detail");
			JSONObject productJSON = detailJSON.getJSONObject("product");
			if (!detailJSON.isNull("effectProperty")) {
				bigImageItemData.mEffectProperty = detailJSON.getInt("effectProperty");
			}
			
		    // Unlike updateBottomBar, "bonded" is required here; a missing value throws and skips
		    // the remaining fields.
		    boolean isBonded = detailJSON.getBoolean("bonded");
			if (isBonded) {
				// mBigImageData and bigImageItemData are the same object, because getBigImageData
				// has just ensured the field is set.
				mBigImageData.mItemViewTypeHelper = mViewTypeOfBondedBigImage;
				bigImageItemData.mTaxLogo = detailJSON.getString("taxLogo1");
			}
			else {
				mBigImageData.mItemViewTypeHelper = mViewTypeOfBigImage;
			}
			
			bigImageItemData.mIsInFavouriteList = jsonObject.getBoolean("collected");
			bigImageItemData.mProductId = productJSON.getInt("productId");
		
			updateBigImageUrls(bigImageItemData, detailJSON);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * The top-level rate, domain, firstPic and collected fields are required, and a failure aborts
	 * the whole brief update. Later fields are optional or are read in inner try blocks.
	 */
	private int updateProductBrief(List <ItemViewData> data, JSONObject jsonObject) {
		try {
			ProductDetailBriefItem brief = getBriefInfo();
			brief.mExchangeRate = (float) jsonObject.getDouble("rate");
			// Must come before updateSku, which builds the SKU helper with this static domain.
			ProductDetailBriefItem.mImageDomain = jsonObject.getString("domain.product.img");
			brief.mImageUrl = jsonObject.getString("firstPic");
			brief.mIsInFavouriteList = jsonObject.getBoolean("collected");
			// isGroupProduct is optional here. When it is true the discount-price flag is set;
			// this method never sets the flag back to false.
			boolean isGroupProduct = false;
			try {
			    isGroupProduct = jsonObject.getBoolean("isGroupProduct");
			} 
			catch (Exception e) {
			}
			if (isGroupProduct) {
				brief.mIsDiscountPrice = true;
			}
			JSONObject jsonDetail = jsonObject.getJSONObject("detail");
			brief.mMonthSellCount = jsonDetail.getInt("salesPerMonth");
			if (!jsonDetail.isNull("postageTips")) {
				brief.mPostageTag = jsonDetail.getString("postageTips");
			}
			
			if (!jsonDetail.isNull("rateTips")) {
				brief.mExchangedRateInfo = jsonDetail.getString("rateTips");
			}
			
			if (!jsonDetail.isNull("rateSellPrice")) {
				brief.mHKPriceDesc = jsonDetail.getString("rateSellPrice");
			}

			if (!jsonDetail.isNull("activityPriceTips")) {
				brief.mPriceTag = jsonDetail.getString("activityPriceTips");
			}
			if (!jsonDetail.isNull("bonded")) {
				brief.mIsBonded = jsonDetail.getBoolean("bonded");
				// A bonded product must also supply taxNote, warehouse, taxLogo2 and
				// serviceBanner, or the rest of the update is skipped.
				if (brief.mIsBonded) {
						brief.mTaxNote = jsonDetail.getString("taxNote");
						brief.mWarehouse = jsonDetail.getString("warehouse");
						brief.mTaxLogo = jsonDetail.getString("taxLogo2");
						brief.mServiceBanner = jsonDetail.getString("serviceBanner");
				}
			}
			if (brief.mIsBonded) {
				brief.mItemViewTypeHelper = mViewTypeOfBondedBriefInfo;
			}
			else {
				brief.mItemViewTypeHelper = mViewTypeOfBriefInfo;
			}
			
			// The comment stats and brand sit in their own try block, so a missing brand does not
			// stop the SKU and product fields.
			try {
				brief.mPerfectCommentRate = jsonDetail.getDouble("perfectRate");
				brief.mCommentCount = jsonDetail.getInt("productCommentNum");
				brief.mBrand = jsonDetail.getJSONObject("brand").getString("name");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Both handle their own errors, so the product name, counts and id below are still
			// read if SKU or property parsing fails.
			updateSku(brief, jsonDetail);
			updateBrandProperty(brief, jsonDetail);
			
			JSONObject jsonProduct = jsonDetail.getJSONObject("product");
			brief.mBrief = jsonProduct.getString("name");
			brief.mSellCount = jsonProduct.getInt("sellCount");
			brief.mProductId = jsonProduct.getInt("productId");

			// vmeiPrice is optional and read as an int. When it is null, mHKPrice keeps its
			// earlier value.
			if (!jsonProduct.isNull("vmeiPrice")) {
				brief.mHKPrice = jsonProduct.getInt("vmeiPrice");
			}
			Debuger.printfLog(String.format("product brief id = %d, name = %s", brief.mProductId, brief.mBrief));
			data.add(mBriefInfo);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Products parsed before an error are kept. The block is replaced only when at least one
	 * product was read, so an empty reply leaves any earlier block in place.
	 */
	public int updateLiveShowMoreProducts(JSONObject jsonLiveShowInfo) {
		List <ItemViewData> productList = new ArrayList<ItemViewData>();
		try {
			Debuger.printfLog("========== live-show-more ==========");
			JSONArray array = jsonLiveShowInfo.getJSONArray("relateLiveshowProducts");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				RelatedLiveShowProductItemData product = new RelatedLiveShowProductItemData();
				product.mImageUrl = item.getString("productMainPic");
				product.mBrief = item.getString("productName");
				product.mProductId = item.getInt("productId");
				productList.add(product);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (productList.size() != 0) {
			mRelateLiveShow = new RelatedLiveShowBlockItemData();
			mRelateLiveShow.mItemViewTypeHelper = mViewTypeOfRelateLiveShowBlock;
			mRelateLiveShow.mLiveShowProductList = productList;
		}
		return 0;
	}

	/**
	 * mLiveShowProduct is assigned only after every field parsed, so a single missing field keeps
	 * the previous value. The static domains are copied first so the item class builds image URLs
	 * from the current product's domains.
	 */
	public int updateLiveShowProduct(JSONObject jsonLiveShowInfo) {
		try {
			Debuger.printfLog("========== live-show-product ==========");
			JSONObject jsonProduct = jsonLiveShowInfo.getJSONObject("currentLiveshowProduct");
			LiveShowProductItemData product = new LiveShowProductItemData();
			LiveShowProductItemData.mImageDomain = mImageDomain;
			LiveShowProductItemData.mImageDomainOfUploaded = mImageDomainOfUploaded;
			product.mItemViewTypeHelper = mViewTypeOfLiveProduct;
			product.mProductId = jsonProduct.getInt("productId");
			product.mBusinessId = jsonProduct.getInt("businessId");
			product.mShoppeName = jsonProduct.getString("shoppe");
			product.mShoppeAddress = jsonProduct.getString("address");
			product.mImageOfShoppe = jsonProduct.getString("headUrl");
			product.mImageOfShoppeCountry = jsonProduct.getString("bussinessFlagUrl");
			product.mBrandName = jsonProduct.getString("brandName");
			product.mBrandCountryName = jsonProduct.getString("brandCountryName");
			product.mCountryImageOfBrand = jsonProduct.getString("brandCountryUrl");
			
			product.mStatus = jsonProduct.getString("onlineStatus");
			product.mStartTime = jsonProduct.getLong("startTime");
			product.mEndTime = jsonProduct.getLong("endTime");
			
			product.mProductImageList = new ArrayList<String>();
			JSONArray imageArray = jsonProduct.getJSONArray("productImgs");
			for (int i = 0; i < imageArray.length(); ++i) {
				String imageUrl = imageArray.getString(i);
				product.mProductImageList.add(imageUrl);
			}
			
			mLiveShowProduct = product;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * If "liveshowInfo" is missing, neither block changes and the grid is not recomposed.
	 */
	private int updateLiveShowProductInfo(JSONObject jsonObject) {
		try {
			JSONObject jsonLiveShow = jsonObject.getJSONObject("liveshowInfo");
			updateLiveShowProduct(jsonLiveShow);
			updateLiveShowMoreProducts(jsonLiveShow);
			updateCompositeContent();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * mInfoType decides which fragment method receives the parsed data.
	 */
	public static class ProductDetailReaderListener extends InfoReaderListener {
		public static int LOAD_INFO_TYPE_BRIEF = 1;
		public static int LOAD_INFO_TYPE_SERVICE_DECLARE = 2;
		public static int LOAD_INFO_TYPE_COUPON_INFO	= 3;
		public static int LOAD_INFO_TYPE_NUMBER_IN_SHOPCART = 4;
		
		private int mInfoType = LOAD_INFO_TYPE_BRIEF;
		
		public ProductDetailReaderListener(PageInfoReader reader, DataParser parser, int infoType) {
			super(reader, parser);
			mInfoType = infoType;
		}
		
		/**
		 * Returns 1 when no fragment is attached and 2 on server failure. Otherwise it returns 0,
		 * even if the handler throws.
		 */
		@Override
		public int updateUIInfo(DataParser parser) {
			ProductDetailFragment fragment = (ProductDetailFragment)
		            ProductDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			Debuger.Assert(parser.mInfoStaus == DataParser.INFO_STATUS_PARSED);
			Debuger.printfLog("ProductDetailReaderListener::updateUIInfo");
			BaseCommDataParser commonParser = (BaseCommDataParser)parser;
			if (false == commonParser.isSuccessed()) {
				return 2;
			}
			
			try {
				JSONObject jsonObject = commonParser.getJsonData();
				if (LOAD_INFO_TYPE_BRIEF == mInfoType) {
					fragment.updateBriefInfoData(jsonObject);
				}
				else if (LOAD_INFO_TYPE_SERVICE_DECLARE == mInfoType) {
					fragment.updateServiceDeclareData(jsonObject);
				}
				else if (LOAD_INFO_TYPE_COUPON_INFO == mInfoType) {
					fragment.updateCouponInfoData(jsonObject);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return 0;
		}
	}
	
	/**
	 * Order matters. The domains come before big image and brief. The brief comes before comments,
	 * which need its product id. The bottom bar comes before updateGroup so a subscribe bar can
	 * override it. After the try, the code assumes mBriefInfo and its mSkuPropertyHelper exist.
	 */
	public int updateBriefInfoData (JSONObject jsonObject) { 
		List <ItemViewData> data = new ArrayList<ItemViewData>();
		
		try {
			mImageDomain = jsonObject.getString("domain.product.img");			
			mImageDomainOfUploaded = jsonObject.getString("domain.upload.img");
			updateProductBigImageData(jsonObject);
			updateProductBrief(data, jsonObject);
			updateBottomBar(jsonObject.getJSONObject("detail"));
			updateGroup(jsonObject);
			updateComments(data, jsonObject.getJSONObject("detail"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		updateCompositeContent();
		
		// Guess-you-like products come from "product/association" for this product id;
		// GuessULikeReaderListener receives them.
		String urlParam = "product/association";
		urlParam = PostRequestHelper.appendUrlParam(urlParam, "productId", String.format(Locale.US, "%d", 
				mBriefInfo.mProductId));
		PostRequestHelper.postJsonInfo(0, urlParam, new GuessULikeReaderListener(), null);
		loadExtraData();
		
		// When a combined SKU is available, the discount is asked for that SKU. Otherwise the
		// product-wide minimum and maximum are requested.
		CombinedSkuValue skuValue = mBriefInfo.mSkuPropertyHelper.selectCertainSkuValue();
		if (skuValue != null) {
			getDiscountPriceBySelectedSku(mBriefInfo.mSkuPropertyHelper);
		}
		else {
			String urlParam1 = "promotion/productDiscountWithRate";
			urlParam1 = PostRequestHelper.appendUrlParam(urlParam1, "productId", String.format(Locale.US, "%d", 
					mBriefInfo.mProductId));
	        urlParam1 = PostRequestHelper.appendUrlParam(urlParam1, "key", "YOUR_API_KEY");
	        PostRequestHelper.postJsonInfo(0, urlParam1, new DiscountPriceReaderListener(
	            DiscountPriceReaderListener.DISCOUNT_BY_PRODUCT), null);
		}
		
		return 0;
	}
	
	/**
	 * Three independent requests keyed by the cached product id. Each reply is routed by type, and
	 * each handler recomposes the grid only when it found data.
	 */
	private void loadExtraData() {
		try {
			String videoUrl = "product/video/" + ProductDetailDataCache.getInstance().getProductId();
			PostRequestHelper.postJsonInfo(0, videoUrl, new ExtraDataRequestListener(ExtraDataRequestListener.Request_Type_Video), null);
			String imageCommentUrl = "product/showme/" + ProductDetailDataCache.getInstance().getProductId();
			PostRequestHelper.postJsonInfo(0, imageCommentUrl, new ExtraDataRequestListener(ExtraDataRequestListener.Request_Type_Image_Comment), null);
			String liveShowUrl = "product/liveshow/" + ProductDetailDataCache.getInstance().getProductId();
			PostRequestHelper.postJsonInfo(0, liveShowUrl, new ExtraDataRequestListener(ExtraDataRequestListener.Request_Type_Live_Show), null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The type set at construction picks the fragment method. A type outside 0 to 2 does nothing.
	 * Parse failures show the server message as a toast.
	 */
	public static class ExtraDataRequestListener implements Listener<JSONObject> {
		public static final int Request_Type_Video = 0;
		public static final int Request_Type_Image_Comment = 1;
		public static final int Request_Type_Live_Show = 2;
		
		private int mType = Request_Type_Video;
		public ExtraDataRequestListener(int type) {
			mType = type;
		}
		
		@Override
		public void onResponse(JSONObject response) {
			ProductDetailFragment fragment = (ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
			if (fragment != null) {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				if (0 != baseParser.parse(response)) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(fragment.getActivity(), baseParser.getMessage());
				}
				else {
					try {
						JSONObject jsonData = baseParser.getJsonData();
						if (mType == Request_Type_Video) {
							fragment.updateVideoData(jsonData);
						}
						else if (Request_Type_Image_Comment == mType) {
							fragment.updateImageCommentData(jsonData);
						}
						else if (Request_Type_Live_Show == mType) {
							fragment.updateLiveShowProductInfo(jsonData);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Needs id, userNick, content, userHead and postPicture.pictureUrl. If any is missing it
	 * returns null and the caller skips the comment. Only the one post picture is added to
	 * mImages.
	 */
	private BeautyGroupIndexCommentItemInfo fillImageCommentData(JSONObject jsonComment) {
		BeautyGroupIndexCommentItemInfo info;
		try {
			info = new BeautyGroupIndexCommentItemInfo();
			info.mCommentId = jsonComment.getInt("id");
			info.mPosterName = jsonComment.getString("userNick");
			info.mBrief = jsonComment.getString("content");
			info.mPosterPicture = jsonComment.getString("userHead");
			JSONObject jsonPicture = jsonComment.getJSONObject("postPicture");
			info.mImages.add(jsonPicture.getString("pictureUrl"));
			Debuger.printfLog(info.mPosterName);
			Debuger.printfLog(info.mBrief);
			Debuger.printfLog(info.mPosterPicture);
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}
	
	/**
	 * Sets the static upload domain, then keeps every comment that parsed. The block is replaced
	 * and the grid recomposed only for a non-empty list; otherwise the previous block stays.
	 */
	private int updateImageCommentData(JSONObject jsonData) {
		Debuger.printfLog("========== updateImageCommentData ==========");
		List <ItemViewData> commentList = new ArrayList<ItemViewData>();
		try {
			BeautyGroupIndexCommentItemInfo.mImageDomain = jsonData.getString("domain.upload.img");
			JSONArray array = jsonData.getJSONArray("showOrders");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				BeautyGroupIndexCommentItemInfo imageComment = fillImageCommentData(item);
				if (imageComment != null) {
					commentList.add(imageComment);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (commentList.size() != 0) {
			mImageCommentBlockInfo = new RelatedImageCommentBlockItemData();
			mImageCommentBlockInfo.mItemViewTypeHelper = mViewTypeOfImageCommentBlock;
			mImageCommentBlockInfo.mImageCommentList = commentList;
			updateCompositeContent();
		}
		return 0;
	}

	/**
	 * Same pattern as image comments. An item that fails to parse stops the loop, but items read
	 * before it are kept and shown.
	 */
	private int updateVideoData(JSONObject jsonData) {
		Debuger.printfLog("========== updateVideoData ==========");
		List <VideoItemInfo> videoList = new ArrayList<VideoItemInfo>();
		try {
			VideoItemInfo.mImageDomain = jsonData.getString("domain.upload.img");
			JSONArray array = jsonData.getJSONArray("videos");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				VideoItemInfo videoItem = new VideoItemInfo();
				videoItem.mId = item.getInt("postId");
				videoItem.mBrief = item.getString("title");
				videoItem.mDetail = item.getString("content");
				videoItem.mImageUrl = item.getJSONObject("postPicture").getString("pictureUrl");
				videoList.add(videoItem);
				Debuger.printfLog(videoItem.mBrief);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (videoList.size() !=  0) {
			mVideoBlockInfo = new ProductDetailVideoBlockInfo();
			mVideoBlockInfo.mItemViewTypeHelper = mViewTypeOfVideoBlock;
			mVideoBlockInfo.mVideoList = videoList;
			updateCompositeContent();
		}
		return 0;
	}

	public static class CommentHelper {
		public JSONArray mCommentJsonArray = null;
		
		public CommentHelper(JSONArray commentsArray) {
			mCommentJsonArray = commentsArray;
		}
	}
	
	/**
	 * The id arrives as a string and is parsed with Integer.valueOf. marketPrice is cut to an int,
	 * so 99.9 becomes 99. Only the first picture is used. On a failure the remaining fields keep
	 * their defaults, and the caller still adds the product.
	 */
	private int fillGuessYouLikeProductInfoData(ProductInfoItemData product, JSONObject jsonProduct) {
		try {
			String strId = jsonProduct.getString("id");
			product.mProductId = Integer.valueOf(strId);
			product.mBrief = jsonProduct.getString("name");
			product.mPrice = jsonProduct.getInt("price");
			product.mOriginPrice = (int) jsonProduct.getDouble("marketPrice");;
			Debuger.printfLog(String.format("productName: %s, price: %d", product.mBrief, product.mPrice));
			JSONArray imageArray = jsonProduct.getJSONArray("pictureUrlList");
			if (imageArray.length() != 0) {
				product.mImageUrl = imageArray.getString(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Unlike the other blocks, this one is created even when recommendProducts is empty, as long
	 * as the domain and the array are present.
	 */
	public int updateGuessULike(JSONObject jsonGuessULike) {
		List <ProductInfoItemData> productList = new ArrayList<ProductInfoItemData>();
		try {
			Debuger.printfLog("========== guess-you-like ==========");
			ProductInfoItemData.mImageDomain = jsonGuessULike.getString("domain.product.img");
			JSONArray array = jsonGuessULike.getJSONArray("recommendProducts");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				ProductInfoItemData product = new ProductInfoItemData(); 
				fillGuessYouLikeProductInfoData(product, item);
				productList.add(product);
			}
			
			mGuessULikeBlockData = new GuessULikeBlockData();
			mGuessULikeBlockData.mItemViewTypeHelper = mViewTypeOfULike;
			mGuessULikeBlockData.mProductList = productList;
			updateCompositeContent();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Parse failures are ignored without a toast, unlike the other listeners. DISCOUNT_BY_PRODUCT
	 * goes to updateDiscountPrice and DISCOUNT_BY_SKU to updateSkuDiscountPrice.
	 */
	public static class DiscountPriceReaderListener implements Listener<JSONObject> {
	    public static int DISCOUNT_BY_PRODUCT = 1;
	    public static int DISCOUNT_BY_SKU = 2;
	    
	    private int mInfoType = DISCOUNT_BY_PRODUCT;
	    
	    public DiscountPriceReaderListener(int type) {
	        mInfoType = type;
	    }
	    
		@Override
		public void onResponse(JSONObject response) {
			Debuger.printfLog(">>>> DiscountPriceReaderListener::onResponse");
			ProductDetailFragment fragment = 
					(ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return ;
			}
			
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (0 != baseParser.parse(response)) {
				baseParser.getErrorCode();
			}
			else {
				try {
					JSONObject jsonObject = response.getJSONObject("data");
				    if (DISCOUNT_BY_PRODUCT == mInfoType) {
				        fragment.updateDiscountPrice(jsonObject);
				    }
				    else if (DISCOUNT_BY_SKU == mInfoType) {
				        fragment.updateSkuDiscountPrice(jsonObject);
				    }
				}
				catch (Exception e) {
					e.printStackTrace();
				}		
			}
		}
	}
	
	/**
	 * Hands the "data" object to updateGuessULike, or toasts the server message when parsing
	 * fails.
	 */
	public static class GuessULikeReaderListener implements Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			Debuger.printfLog("GuessULikeReaderListener::onResponse");
			ProductDetailFragment fragment = 
					(ProductDetailFragment) ProductDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return ;
			}
			
			BaseCommDataParser baseParser = new BaseCommDataParser();
			if (0 != baseParser.parse(response)) {
				baseParser.getErrorCode();
				InformationBox.getInstance().Toast(fragment.getActivity(), 
						baseParser.getMessage());
			}
			else {
				try {
					JSONObject jsonObject = response.getJSONObject("data");
					fragment.updateGuessULike(jsonObject);
				}
				catch (Exception e) {
					e.printStackTrace();
				}		
			}
		}
	}
	
	/**
	 * Stores the product-wide range, for example maxPrice 3000 and minPrice 2500. An optional
	 * "discount" string is parsed to a float and mirrored onto the big image. isDiscount is
	 * required, and only a value of 1 sets the flag.
	 */
	private void updateDiscountPrice(JSONObject jsonData) {
		try {
			Debuger.printfLog("============ updateDiscountPrice ============");
			int maxPrice = jsonData.getInt("maxPrice");
			int minPrice = jsonData.getInt("minPrice");
			Debuger.printfLog(String.format("max price: %d, low price : %d", maxPrice, minPrice));
			ProductDetailBriefItem briefInfo = getBriefInfo();
			briefInfo.mDiscountPrice = new DiscountActivityPrice();
			briefInfo.mDiscountPrice.mMaxPrice = maxPrice;
			briefInfo.mDiscountPrice.mMinPrice = minPrice;
			if(!jsonData.isNull("rateSellPrice")) {
			    briefInfo.mHKPriceDesc = jsonData.getString("rateSellPrice");
			}
			if (!jsonData.isNull("discount")) {
				briefInfo.mDiscount = Float.valueOf(jsonData.getString("discount"));
				getBigImageData().mDiscount = briefInfo.mDiscount;
			}
			if (!jsonData.isNull("discountDesc")) {
				briefInfo.mDiscountPrice.mDiscountInfo = jsonData.getString("discountDesc");
			}
			
			int iDiscount = jsonData.getInt("isDiscount");
			if (1 == iDiscount) {
				briefInfo.mIsDiscountPrice = true;
			}
			updateCompositeContent();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * The single activityFee becomes both the minimum and the maximum, so the range collapses to
	 * one price. The discount flag on the brief is left as it is.
	 */
	private void updateSkuDiscountPrice(JSONObject jsonData) {
	    try {
            Debuger.printfLog("============ updateSkuDiscountPrice ============");
            int price = jsonData.getInt("activityFee");
            Debuger.printfLog(String.format("activity price: %d", price));
            ProductDetailBriefItem briefInfo = getBriefInfo();
            briefInfo.mDiscountPrice = new DiscountActivityPrice();
            briefInfo.mDiscountPrice.mMaxPrice = price;
            briefInfo.mDiscountPrice.mMinPrice = price;
            
            if(!jsonData.isNull("rateSellPrice")) {
                briefInfo.mHKPriceDesc = jsonData.getString("rateSellPrice");
            }
            
			if (!jsonData.isNull("discount")) {
				briefInfo.mDiscount = Float.valueOf(jsonData.getString("discount"));
				getBigImageData().mDiscount = briefInfo.mDiscount;
			}
            
            updateCompositeContent();
        }
        catch (Exception e) {
        }
	}
	
	/**
	 * Pairs the four layout ids with the four keys by index. Every slot is always added, with
	 * mIsExisting false unless its object has both name and content, so the list always has four
	 * entries.
	 */
	public int updateServiceDeclareData(JSONObject jsonDeclare) {
			int[] DECLARE_LAYOUT_ID = new int[] {
					R.id.layout_declare_freePostage, R.id.layout_declare_certifiedProduct,
					R.id.layout_declare_refund, R.id.layout_declare_bonusPoints
					};
			String[] DATA_KEY = new String[] {
					"my", "hw", "th", "jf"
					};
			
			List <ServiceDeclare> declareList = new ArrayList<ServiceDeclare>();
		try {
			Debuger.printfLog("============= service declare =============");
			for (int i = 0; i < DECLARE_LAYOUT_ID.length; ++i) {
				ServiceDeclare declare = new ServiceDeclare();
				declare.mLayoutId = DECLARE_LAYOUT_ID[i];
				declare.mKeyName = DATA_KEY[i];
				declare.mIsExisting = false;
				try {
					JSONObject declareItem = jsonDeclare.getJSONObject(declare.mKeyName);
					declare.mBrief = declareItem.getString("name");
					declare.mContent = declareItem.getString("content");
					Debuger.printfLog(declare.mBrief);
					Debuger.printfLog(declare.mContent);
					declare.mIsExisting = true;
				}
				catch (Exception e) {
				}
				
				declareList.add(declare);
			}
			
			getBriefInfo().mServiceDeclareList = declareList;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Recomposes even when parsing failed, so the brief block is rebound either way.
		updateCompositeContent();
		return 0;
	}
	
	/**
	 * Builds one entry per activity from label and activityName. Any failure leaves the previous
	 * list in place, but the grid is still recomposed.
	 */
	public int updateCouponInfoData(JSONObject jsonCoupon) {
		try {
			Debuger.printfLog("============= coupon info =============");
			List <PromotionActivityInfo> data = new ArrayList<PromotionActivityInfo>();
			JSONArray array = jsonCoupon.getJSONArray("activities");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				PromotionActivityInfo coupon = new PromotionActivityInfo();
				coupon.mLabel = item.getString("label");
				coupon.mBrief = item.getString("activityName");
				Debuger.printfLog(coupon.mLabel);
				Debuger.printfLog(coupon.mBrief);
				data.add(coupon);
			}
			
			getBriefInfo().mPromotionActivityList = data;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		updateCompositeContent();
		return 0;
	}
	
	/**
	 * Needs "quantity". A missing value is caught and leaves the badge unchanged.
	 */
	public int updateNumberInShopcartData(JSONObject jsonData) {
		try {
			Debuger.printfLog("==================== updateNumberInShopcartData ====================");
			int number = jsonData.getInt("quantity");
			View view = mRootView.findViewById(R.id.layoutOfPurchaseBar);
			TextView numberView = (TextView) view.findViewById(R.id.tv_number);
			Debuger.printfLog(String.format("%d", number));
			numberView.setText(String.format("%d", number));
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	/**
	 * shareUrl, the image domain and productUrl are required and throw to the caller. The award
	 * text is optional and defaults to "". The image URL is domain + "/" + productUrl, and the
	 * title is mBriefInfo.mBrief.
	 */
	private void share(JSONObject jsonObject) throws Exception {
		String shareUrl = jsonObject.getString("shareUrl");
		String imgDomain = jsonObject.getString("domain.product.img");
		String productUrl = jsonObject.getString("productUrl");
		String awardText = "";
		try {
			awardText = jsonObject.getString("yongjin");
		}
		catch (Exception e) {
		}
		String title = mBriefInfo.mBrief;
		String imageUrl = String.format("%s/%s", imgDomain, productUrl);
		String content = getResources().getString(R.string.product_share_content);
		String linkText = getActivity().getString(R.string.product_share_buy_link);
		ShareSDKUtils.shareProductDetail(getActivity(), title, imageUrl, content, shareUrl, awardText, linkText);
	}
	
	/**
	 * Opens the cart screen in the main activity, using the clicked view's context.
	 */
	public static class GoShopcartMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View clickedView) {
			FragmentSwitcher.getInstance().pushFragmentInMainActivity(clickedView.getContext(), 
					new ShoppingcartFragment());
		}
	}
	
	public class AddShopcartOnClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// With no SKU data yet, for example before the brief has loaded, only a toast is
			// shown.
			if (mBriefInfo == null || mBriefInfo.mSkuPropertyHelper == null) {
				String text = view.getContext().getString(R.string.product_detail_no_sku);
				InformationBox.getInstance().Toast(view.getContext(), text);
				return;
			}
			
			CombinedSkuValue value = mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue();
			if (value == null) {
				String text = view.getContext().getString(R.string.product_detail_select_sku);
				InformationBox.getInstance().Toast(view.getContext(), text);
				final ProductDetailBriefItem item = getBriefInfo();
				// Scrolls the grid to the brief row if it is in the list, so the user can see the
				// SKU choices.
				final int index = mCompositeData.indexOf(item);
				if (index >= 0) {
					mGrid.setSelection(index);
				}
				
				Handler handler = new Handler();
				// The runnable checks for a detached fragment and reads the grid's child positions
				// only when it runs, 500 ms later, so it measures the grid after the scroll. The
				// child index is relative to the first visible row: index 1 with first visible 0
				// gives child 1.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						int firstViewPos = mGrid.getFirstVisiblePosition();
						View layoutView = mGrid.getChildAt(index - firstViewPos);
						View target = layoutView.findViewById(R.id.layout_sku);
						int[] targetStart = new int[2];
						target.getLocationInWindow(targetStart);
						int targetWidth = target.getWidth();
						int targetHeight = target.getHeight();
						TipsAnimation animation = new TextAnimation(getActivity(),
								GlobalInfo.getInstance().loadDeviceWindowSize().x, 
										targetStart[0], targetStart[1], 
								targetWidth, targetHeight, 
								text, 1);
						RectAnimation rectAnimation = new RectAnimation(getActivity(),
																				targetStart[0], targetStart[1], 
																				targetWidth, targetHeight);
						animation.setAnimation(rectAnimation);
						animation.startAnimation();
					}
				}, 500);
				return;
			}
			// A full SKU is selected, so the item goes to the cart with the quantity held in the
			// brief item and the CPS info, if any.
			addToShopcart(value.mId, mBriefInfo.mNumber, 
					mCPSInfo);
		}
	}
	
	/**
	 * Runs the same checks as adding to the cart but reports through a dialog box instead of a
	 * toast. isBonded is always sent as true; updateBottomBar makes this bar visible only for
	 * bonded products.
	 */
	public class BuyNowOnCLickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			
			ProductDetailFragment fragment = ProductDetailFragment.this;
			if (fragment.mBriefInfo == null || fragment.mBriefInfo.mSkuPropertyHelper == null) {
				String text = v.getContext().getString(R.string.product_detail_no_sku);
				InformationBox.getInstance().showBox(v.getContext(), text);
				return;
			}
			CombinedSkuValue value = fragment.mBriefInfo.mSkuPropertyHelper.getSelectedSkuValue();
			if (value == null) {
				String text = v.getContext().getString(R.string.product_detail_select_sku);
				InformationBox.getInstance().showBox(v.getContext(), text);
				return;
			}
			
			long skuId = value.mId;
			int buyNum = fragment.mBriefInfo.mNumber;
			boolean isBonded = true;
			Bundle bundle = new Bundle();
			bundle.putLong("skuId", skuId);
			bundle.putInt("buyNum", buyNum);
			bundle.putBoolean("isBonded", isBonded);
			OrderFillingFragment fillingFragment = new OrderFillingFragment();
			fillingFragment.setArguments(bundle);
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(fragment.getActivity(),
					fillingFragment);
		}
	}
	
	/**
	 * Bridges the shared count reader to this fragment's cart badge.
	 */
	public class ProductDetailShopcartCountChangedListener implements ProductCountChangedListener {
		@Override
		public void onCountChanged(int count) {
			updateShopcartProductCount(count);
		}
	}
	
	/**
	 * Puts the product id and name into SubscribeNotifyDataCache before opening the subscribe
	 * screen in a new activity.
	 */
	public class GroupNotifyOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            SubscribeNotifyDataCache cache = SubscribeNotifyDataCache.getInstance();
            cache.setProductId(mBriefInfo.mProductId);
            cache.setProductName(mBriefInfo.mBrief);
            
            SubscribeNotifyFragment fragment = new SubscribeNotifyFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(),
                    fragment);
        }
    }
}
