/*
 * Lists coupons from CouponSelectionDataCache, either the usable or the unusable ones depending on
 * isAvailable, and lets the user enter a coupon code. setIsAvailable must be called before
 * onCreateView, since initUI and getGridData read the flag to choose the list and to show or hide
 * the code row. Tapping a usable coupon toggles it through OrderFillingFragment and, once it is
 * selected, closes the coupon selection activity. Submitting a code posts it with the cart's fees
 * and products; the response listener builds a coupon item and hands it to
 * CouponSelectionFragment.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowCouponsFragment extends BaseFragment
{

	private EditText couponCode;
	private TextView couponCodeCommit;
	/**
	 * Defaults to true, so a fragment created without setIsAvailable lists usable coupons.
	 */
	private boolean isAvailable = true;

	private ListView mListView = null;
	private VarietyTypeAdapter mListAdapter = null;
	private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_show_coupons, container, false);
		setRootView(v);
		initUI();
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	private void initUI()
	{
		FooterBar.hideFooterBar(getActivity());
		couponCode = (EditText) mRootView.findViewById(R.id.et_coupon_code);
		couponCodeCommit = (TextView) mRootView.findViewById(R.id.tv_coupon_code_commit);
		// The code row is the commit button's parent; it shows only for usable coupons and is
		// prefilled with the cached code if there is one. The click listener is attached either
		// way.
		if (isAvailable)
		{
			((View) couponCodeCommit.getParent()).setVisibility(View.VISIBLE);
			String code = CouponSelectionDataCache.getInstance().getCouponCode();
			if (!TextUtils.isEmpty(code))
			{
				couponCode.setText(code);
			}
		}
		else
		{
			((View) couponCodeCommit.getParent()).setVisibility(View.GONE);
		}
		couponCodeCommit.setOnClickListener(new CommitCouponCodeClickListener());

		initListView();
	}

	public void setIsAvailable(boolean isAvailable)
	{
		this.isAvailable = isAvailable;
	}

	/**
	 * Created once; it also sets mViewTypeOfContent, which getGridData stamps onto each coupon.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager()
	{
		if (mTypeHelperManager == null)
		{
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContent = new CouponSelectionItemViewTypeHelper(getActivity(), R.layout.choose_coupon_item);
			mTypeHelperManager.addType(mViewTypeOfContent);
		}

		return mTypeHelperManager;
	}

	private void initListView()
	{
		mListView = (ListView) mRootView.findViewById(R.id.list_coupon);
		// Java evaluates arguments left to right, so the manager and mViewTypeOfContent exist
		// before getGridData assigns the helper to the items.
		mListAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Taps on unusable coupons do nothing.
					if (isAvailable)
					{
						ShoppingcartCouponBlockViewTypeHelper.CouponItemData item = (ShoppingcartCouponBlockViewTypeHelper.CouponItemData) parent.getAdapter().getItem(position);
						OrderFillingDataCache dataCache = OrderFillingDataCache.getInstance();
						OrderFillingFragment fillingFragment = (OrderFillingFragment) dataCache.getFragment();
						// item.mIsSelected is read after this call, so whether the activity closes
						// depends on the state this call leaves.
						fillingFragment.changeCouponSelectStatus(item.mId);
						if (item.mIsSelected)
						{
							CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
							CouponSelectionFragment fragment = (CouponSelectionFragment) cache.getFragment();
							fragment.getActivity().finish();
						}
						mListAdapter.notifyDataSetChanged();
					}
				}

			});
	}

	/**
	 * Rebuilds the list from the cache each time; only valid after onCreateView, since the adapter
	 * is created there.
	 */
	public void notifyChange()
	{
		mListAdapter.setListData(getGridData());
		mListAdapter.notifyDataSetChanged();
	}

	private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
	{
		List<ItemViewTypeHelperManager.ItemViewData> datas = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
		if (isAvailable)
		{
			List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> itemDatas = cache.getUserCoupons();
			for (ShoppingcartCouponBlockViewTypeHelper.CouponItemData data : itemDatas)
			{
				// The cache's own objects are added, not copies, so assigning the helper changes
				// them in place; the helper makes the adapter render each one with the coupon item
				// layout.
				data.mItemViewTypeHelper = mViewTypeOfContent;
				datas.add(data);
			}
		}
		else
		{
			List<ShoppingcartCouponBlockViewTypeHelper.CouponItemData> itemDatas = cache.getUserUnAvailableCoupons();
			for (ShoppingcartCouponBlockViewTypeHelper.CouponItemData data : itemDatas)
			{
				data.mItemViewTypeHelper = mViewTypeOfContent;
				datas.add(data);
			}
		}
		return datas;
	}

	/**********************************************************************************************************/
	public class ReadCouponCodeEnchangeListener implements Response.Listener<JSONObject>
	{
		@Override
		public void onResponse(JSONObject response)
		{
			// Dismissed first, so the dialog closes on success, on a server error and on a JSON
			// error alike.
			InformationBox.getInstance().dismissLoadingDialog();
			BaseCommDataParser baseParser = new BaseCommDataParser();
			// A parse result of 0 counts as success; any other result toasts the server message.
			if (0 == baseParser.parse(response))
			{
				try
				{
					JSONObject data = response.getJSONObject("data");
					JSONObject userCoupon = data.getJSONObject("userCoupon");
					int id = userCoupon.getInt("id");
					JSONObject coupon = userCoupon.getJSONObject("coupon");
					ShoppingcartCouponBlockViewTypeHelper.CouponItemData couponItemData = ShoppingcartFragment.fillCouponInfo(coupon);
					if (couponItemData != null)
					{
						// notAvailableTips is optional; when it is absent, mCouponStatus keeps
						// whatever fillCouponInfo set.
						if (!userCoupon.isNull("notAvailableTips"))
						{
							couponItemData.mCouponStatus = userCoupon.getString("notAvailableTips");
						}
						couponItemData.mIsAvailable = userCoupon.getBoolean("available");
						couponItemData.mId = id;
						couponItemData.mItemViewTypeHelper = mViewTypeOfContent;
						// An unusable coupon is still passed on with its flag false, after the
						// toast.
						if(!couponItemData.mIsAvailable)
						{
							InformationBox.getInstance().Toast(getActivity(), getString(R.string.orders_filling_coupon_unavailable));
						}
						CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
						CouponSelectionFragment fragment = (CouponSelectionFragment) cache.getFragment();
						fragment.changeViewPagerData(couponItemData, couponItemData.mIsAvailable);
						// The input is cleared only when a coupon was built; if fillCouponInfo
						// returns null, the code stays in the box.
						couponCode.setText("");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				baseParser.getErrorCode();
				InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
			}
		}
	}

	/**********************************************************************************************************/
	private class CommitCouponCodeClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			String code = couponCode.getText().toString();
			// An empty box only shows a prompt, and no request is sent.
			if (TextUtils.isEmpty(code))
			{
				InformationBox.getInstance().Toast(getActivity(), getString(R.string.orders_filling_coupon_input_code));
			}
			else
			{
				CouponSelectionDataCache cache = CouponSelectionDataCache.getInstance();
				JSONObject jsonObject = new JSONObject();
				try
				{
					jsonObject.put("couponCode", code);
					jsonObject.put("activityFee", cache.getActivityFee());
					jsonObject.put("shippingFee", cache.getShippingFee());
					jsonObject.put("productIds", cache.getProductIds());
					jsonObject.put("productPriceMap", cache.getProductPriceMap());
					// The dialog is shown only after every field was put, so a JSONException
					// leaves no dialog open.
					InformationBox.getInstance().showLoadingDialog(getActivity());
					PostRequestHelper.postJsonInfo(1, "/user/coupon/exchange", new ReadCouponCodeEnchangeListener(),
							jsonObject);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
