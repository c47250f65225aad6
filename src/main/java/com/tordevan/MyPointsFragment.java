/*
 * Shows the user's points total, a horizontal list of products that can be bought with points, and
 * a vertical list of tasks that earn points. onCreateView wires the product adapter to a list that
 * updateProductsData later refills in place. It then loads products with a GET request and the
 * earning tasks from PayPointsDataCache; each task becomes a row tagged with its data. Tapping a
 * row dispatches on the data's type string: sign-in posts at once, share registers a callback that
 * posts after a successful share, and the rest navigate. A successful response raises the row's
 * used count and adds the points to both mUseryPoint and UserInfo.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.tordevan.PayPointsDataCache.PayPointItemData;
import com.tordevan.video.PersonalCenterFragment.UserInfo;
import com.tordevan.base.Debuger;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MyPointsFragment extends BaseFragment {
	private TextView mTitle = null;
	private HorizontalListView mListView = null;
	private LinearLayout mLayout = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * -1 means the total is unknown, so the title shows no number; onCreate fills it from the
	 * "point" argument.
	 */
	private int mUseryPoint = -1;
	/**
	 * Parallel to earnPointType: the label at index i belongs to the type string at index i.
	 * getTypeIndex maps one to the other, so a new task type needs an entry in both arrays at the
	 * same position.
	 */
	private final int[] earnPointTypeId = new int[] {
			R.string.release_new_post,
			R.string.earn_point_essence_post,
			R.string.earn_point_like,
			R.string.earn_point_reply,
			R.string.earn_point_share,
			R.string.earn_point_sign_in
	};
	/**
	 * These strings are also the ones EarnTaskOnClickListener compares against to choose the
	 * action.
	 */
	private final String[] earnPointType = new String[]{"CREATE_POST", "ELITE", "LIKE",
			"CREATE_COMMENT", "SHARE_APP", "SIGN_IN"};
	private VarietyTypeAdapter varietyTypeAdapter = null;
	private ItemViewTypeHelper itemViewTypeHelper = null;
	private ItemViewTypeHelperManager helperManager = null;
	private List<ItemViewData> mItemViewDatas = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (null != bundle) {
			// Falls back to -1 when the key is absent.
			mUseryPoint = bundle.getInt("point", -1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_my_point, container, false);
		setRootView(v);
		initUI();
		// Both loads run on every view creation and again from onReload.
		loadProducts();
		loadEarnPointData();
		return v;
	}
	
	@Override
	protected void onReload() {
		loadProducts();
		loadEarnPointData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		handleBackFromLogin();
	}
	
	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		mTitle = (TextView)mRootView.findViewById(R.id.tv_my_points_title);
		mListView = (HorizontalListView)mRootView.findViewById(R.id.lv_points_product);
		mLayout = (LinearLayout)mRootView.findViewById(R.id.layout_earn_points);
		varietyTypeAdapter = new VarietyTypeAdapter(getActivity(), 
				getItemViewTypeHelperManager(), getItemDatas());
		mListView.setAdapter(varietyTypeAdapter);
		// The number is shown only once it is known; for example, 120 gives the my_points label
		// followed by "(120)".
		if (mUseryPoint >= 0) {
			mTitle.setText(getString(R.string.my_points) + "(" + mUseryPoint + ")");
		}
	}

	/**
	 * Created lazily. Its side effect of setting itemViewTypeHelper matters: updateProductsData
	 * passes that helper to the parser. initUI calls this before loadProducts starts.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (null == helperManager) {
			helperManager = new ItemViewTypeHelperManager();
			itemViewTypeHelper = new MyPointProductItemViewTypeHelper(getActivity(), 
					R.layout.my_point_product_item);
			helperManager.addType(itemViewTypeHelper);
		}
		return helperManager;
	}
	
	/**
	 * The adapter keeps this exact instance, so updateProductsData must mutate it rather than
	 * replace it.
	 */
	private List<ItemViewData> getItemDatas() {
		if (null == mItemViewDatas) {
			mItemViewDatas = new ArrayList<ItemViewData>();
		}
		
		return mItemViewDatas;
	}
	
	private void loadEarnPointData() {
		PayPointsDataCache.getInstance().getPayPoints(new PayPointsDataCache.LoadPayPointsDataCallback(){

			@Override
			public void loadSuccess(List<PayPointItemData> list) {
				// A null list leaves the current rows as they are; a non-null list replaces all of
				// them.
				if (null != list) {
					mLayout.removeAllViews();
					for (PayPointItemData data : list) {
						View v = createItemView(data);
						// createItemView returns null for a type it does not know, so such tasks
						// are skipped and never become clickable.
						if (null != v) {
							LinearLayout.LayoutParams layoutParams = 
									new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
											LinearLayout.LayoutParams.WRAP_CONTENT);
							// setMargins takes pixels, so rows get 5 px above and below whatever
							// the screen density.
							layoutParams.setMargins(0, 5, 0, 5);
							
							mLayout.addView(v, layoutParams);
						}
					}
				}
			}}, getActivity(), true);
	}
	
	private View createItemView(PayPointItemData data) {
		// Inflated without a parent; the caller supplies layout params when adding the row.
		View root = mLayoutInflater.inflate(R.layout.earn_points_item, null);
		// The tag is how the click listener gets the task data back from the clicked row.
		root.setTag(data);
		TextView type = (TextView)root.findViewById(R.id.tv_earn_point_type);
		TextView point = (TextView)root.findViewById(R.id.tv_earn_point_point);
		TextView count = (TextView)root.findViewById(R.id.tv_earn_point_count);
		int index = getTypeIndex(data.mType);
		if (index >= 0) {
			type.setText(earnPointTypeId[index]);
			point.setText("+ " + data.mPayPoint);
			// A limit of 0 hides the counter but keeps its space. Otherwise it reads used/limit,
			// for example "1/3".
			if (data.mNum == 0) {
				count.setVisibility(View.INVISIBLE);
			} else {
				count.setText(data.mUsedNum + "/" + data.mNum);
			}
			root.setOnClickListener(new EarnTaskOnClickListener(root));
		} else {
			root = null;
		}
		
		return root;
	}
	
	
	/**
	 * Keeps the row so the response handlers can later update that row's counter. The listener is
	 * registered on the same row, so v and rootView are the same view.
	 */
	public class EarnTaskOnClickListener implements OnClickListener {
		private View rootView = null;

		public EarnTaskOnClickListener(View rootView) {
			this.rootView=rootView;
		}
		
		@Override
		public void onClick(View v) {
			PayPointItemData data = (PayPointItemData)v.getTag();
			String type = data.mType;
			if ("CREATE_COMMENT".equals(type)) {
				replyPostOnClick();
			} else if ("CREATE_POST".equals(type)) {
				releaseNewPostOnClick();
			} else if ("ELITE".equals(type)) {
				essencePostOnClick();
			} else if ("LIKE".equals(type)) {
				likeToEarnPointOnClick();
			} else if ("SHARE_APP".equals(type)) {
				inviteFriendsOnClick(data, rootView);
			} else if ("SIGN_IN".equals(type)) {
				signInOnClick(data, rootView);
			}
		}
	}
	
	/**
	 * The outcome is handled by CheckinResponseListener, which credits the points locally.
	 */
	private void signInOnClick(PayPointItemData data, View view) {
		PostRequestHelper.postJsonInfo(
				Request.Method.POST,
				"index/addPayPoint",
				new CheckinResponseListener(data, view),
				null);
	}
	/**
	 * Shared by the sign-in and share-app requests, so both update the row and the total the same
	 * way.
	 */
	private class CheckinResponseListener implements Response.Listener<JSONObject> {
		private PayPointItemData data = null;
		private View view = null;
		public CheckinResponseListener(PayPointItemData data, View view) {
			this.data = data;
			this.view = view;
		}
		@Override
		public void onResponse(JSONObject response) {
			try {
				Debuger.printfLog(">>> CheckinResponseListener >>>");
				BaseCommDataParser baseParser = new BaseCommDataParser();
				// A nonzero parse result counts as failure and shows the server's message; nothing
				// local changes.
				if (0 != baseParser.parse(response)) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(getActivity(), 
							baseParser.getMessage());
				} else {
					// Credits only while the used count is below the limit. For example, 2/3 plays
					// the animation, becomes 3/3 and adds mPayPoint. When mNum is 0 this branch is
					// skipped.
					if (data.mUsedNum < data.mNum) {
						// The type came from a row that createItemView built only for known types,
						// so the index is not -1 here.
						int index = getTypeIndex(data.mType);
						ReleasePostFragment.showPointAnimation(
								getActivity(), 
								data.mPayPoint,
								getString(earnPointTypeId[index]));
						data.mUsedNum++;
						TextView count = (TextView) view.findViewById(R.id.tv_earn_point_count);
						count.setText(data.mUsedNum + "/" + data.mNum);
						// If the total was never passed in, it starts from UserInfo's value. For
						// example, 100 plus mPayPoint 5 gives 105, which is written back to
						// UserInfo as well.
						if (mUseryPoint < 0) {
							mUseryPoint = UserInfo.getInstance().mBonusPoints;
						}
						mUseryPoint +=  data.mPayPoint;
						UserInfo.getInstance().mBonusPoints = mUseryPoint;
						mTitle.setText(getString(R.string.my_points) + 
								"(" + mUseryPoint + ")");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void releaseNewPostOnClick() {
		UIHelper.goToReleasePost(getActivity());
	}
	private void replyPostOnClick() {
		goToBeautyGroupCategory(getActivity());
	}
	private void likeToEarnPointOnClick() {
		goToBeautyGroupCategory(getActivity());
	}
	private void essencePostOnClick() {
		goToBeautyGroupCategory(getActivity());
	}

	/**
	 * The reply, like and elite tasks all open this same screen with show type "INDEX".
	 */
	private void goToBeautyGroupCategory(Context context) {
		BeautyGroupMainFragment nextFragment = new BeautyGroupMainFragment();
		nextFragment.setDefaultShowType("INDEX");
		FragmentSwitcher.getInstance().pushFragmentInMainActivity(context, nextFragment);
	}
	
	private void inviteFriendsOnClick(PayPointItemData data, View view) {
		ShareSDKUtils.shareInviteFriends(getActivity());
		// Stored in a static field, so it replaces any earlier callback; the share screen invokes
		// it on success.
		ShareEntryModuleActivity.mCallback = new InviteFriendShareCallback(data, view);
	}
	
	private class InviteFriendShareCallback implements ShareEntryModuleActivity.ShareSuccessCallback {
		private PayPointItemData data =null;
		private View view = null;
		public InviteFriendShareCallback(PayPointItemData data, View view) {
			this.data = data;
			this.view = view;
		}
		/**
		 * Reports the share to the server and reuses CheckinResponseListener to credit the points
		 * and update the row.
		 */
		public void onSuccess() {
			PostRequestHelper.postJsonInfo(
					Request.Method.GET,
					"beauty/user/shareApp",
					new CheckinResponseListener(data, view),
					null);
		}
	}

	/**
	 * Linear search that returns the position in earnPointType. For example, "LIKE" gives 2. For
	 * an unknown type the loop leaves index at 5, so the found flag is needed to reset it to -1.
	 */
	private int getTypeIndex(String type) {
		boolean found = false;
		int index = -1;
		for (String s : earnPointType) {
			index++;
			if (s.equals(type)) {
				found = true;
				break;
			}
		}
		if (!found) {
			index = -1;
		}
		
		return index;
	}
	
	public void loadProducts () {
		// Requests the first page of 10, giving "exchange/products?from=1&pageSize=10"; Locale.US
		// keeps the digits ASCII.
		String urlParam = String.format(Locale.US, "exchange/products?from=%d&pageSize=%d",
				1,
				10);
		Debuger.printfLog(urlParam);
		PostRequestHelper.postJsonInfo(
				Request.Method.GET,
				urlParam,
				new ProductsOfBonusPointsReaderListener(),
				null);
	}
	public class ProductsOfBonusPointsReaderListener implements Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			try {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				if (0 != baseParser.parse(response)) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(getActivity(), 
							baseParser.getMessage());
				} else {
					// Only the "data" object is handed on for parsing; a missing key throws and
					// lands in the catch below.
					JSONObject jsonData = response.getJSONObject("data");
					updateProductsData(jsonData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Replaces the items already shown with the fetched page, keeping the same list instance.
	 */
	public void updateProductsData(JSONObject jsonObject) {
		List<BonusPointsMallProductItemViewTypeHelper.PointsMallProduct> pointsMallProducts = 
			BonusPointsMallFragment.parseProductsData(jsonObject, itemViewTypeHelper);
		mItemViewDatas.clear();
		mItemViewDatas.addAll(pointsMallProducts);
		// Notifying after the in-place change makes the horizontal list redraw with the new page.
		varietyTypeAdapter.notifyDataSetChanged();
	}
}
