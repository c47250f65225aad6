/*
 * Lets the user confirm a bonus-points exchange and place it. onCreateView wires the address row
 * and the commit button and shows the empty-address prompt. It then points the shared
 * OrderFillingForBonusPointsDataCache at this fragment and reloads; ConfirmReaderListener finds
 * the fragment again through that cache and passes the reply to updateConfirmData. mReceiver is
 * the state shared by the address-list callback, the server's default address and the commit,
 * which posts the SKU, number and address id and, on success, reopens ModuleActivity on the orders
 * list. onDetach clears the cache's fragment so replies that arrive later are dropped.
 */
package com.tordevan;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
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
import com.tordevan.base.ui.ModuleActivity;

import org.json.JSONObject;

/**
 * Confirms a bonus-points exchange: the receiver (chosen from the address list), the product with
 * its points and number, the user's points; commit posts "exchange/order" and opens the orders.
 */
public class OrderFillingForBonusPointsFragment extends BaseFragment {
	/**
	 * The chosen receiver. It stays null until the user picks one or the server sends a default
	 * address, and commit is refused while it is null.
	 */
	private AddAddressFragment.PackageReceiver mReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_order_filling_for_bonus_points, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		v.findViewById(R.id.layout_addressInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is registered on the static upSelectAddress before the list opens,
				// so the address picked there comes back through fillAddressUI and replaces
				// mReceiver.
				AddressListFragment.upSelectAddress.setmUpdatedListener(new AddressListFragment.OnAddressUpdatedListener() {
					@Override
					public void onUpdated(AddAddressFragment.PackageReceiver reiceiver) {
						fillAddressUI(reiceiver);
					}
				});
				AddressListFragment nextFragment = new AddressListFragment();
				nextFragment.setSelectedMode(true);
				nextFragment.setIsOrderIn(true);
				// Passes the current receiver's id to the list when there is one; on a first open
				// no receiver may exist yet.
				if (mReceiver != null) {
					nextFragment.setAddressId(mReceiver.mReceiverId);
				}
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(view.getContext(), nextFragment);
			}
		});
		v.findViewById(R.id.btn_commit).setOnClickListener(new CommitOnClickListener());
		// Starts in the empty state, so the add-address prompt shows until a default address or a
		// pick arrives.
		fillAddressUI(null);

		OrderFillingForBonusPointsDataCache dataCache = OrderFillingForBonusPointsDataCache.getInstance();
		// The fragment must be set on the cache before the reload, because ConfirmReaderListener
		// reaches the screen only through getFragment().
		dataCache.initWithFragment(this);
		dataCache.setSkuId(dataCache.getSkuId());
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		handleBackFromLogin();
	}

	@Override
	public void onDetach() {
		// With the cache's fragment cleared, ConfirmReaderListener returns 1 for a reply that
		// arrives after this screen has gone.
		OrderFillingForBonusPointsDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	/**
	 * Stores receiver as mReceiver and shows it. Null shows the add-address prompt with an empty
	 * phone and address. Otherwise the address line joins the area and the detail with one space.
	 */
	private void fillAddressUI(AddAddressFragment.PackageReceiver receiver) {
		mReceiver = receiver;
		TextView name = (TextView) mRootView.findViewById(R.id.tv_consignee);
		TextView mobile = (TextView) mRootView.findViewById(R.id.tv_mobile);
		TextView address = (TextView) mRootView.findViewById(R.id.tv_address);
		if (receiver == null) {
			name.setText(getString(R.string.area7_address_add_prompt));
			mobile.setText("");
			address.setText("");
		} else {
			name.setText(receiver.mName);
			mobile.setText(receiver.mMobilePhone);
			address.setText(receiver.mSelectedArea + " " + receiver.mAddressDetail);
		}
	}

	/**
	 * data: "domain.product.img", product {productName, productImgUrl, skuDesc, payPoints},
	 * buyNum, totalPoints, userPoints and an optional defaultAddress.
	 */
	private void updateConfirmData(JSONObject jsonData) throws Exception {
		// getString and getJSONObject throw when a key is missing. The exception leaves the rest
		// of the screen unfilled and is caught and logged in ConfirmReaderListener; buyNum falls
		// back to 1 and the point totals fall back to 0.
		String domain = jsonData.getString("domain.product.img");
		JSONObject product = jsonData.getJSONObject("product");
		((TextView) mRootView.findViewById(R.id.tv_brief)).setText(product.getString("productName"));
		((TextView) mRootView.findViewById(R.id.tv_skuDesc)).setText(product.optString("skuDesc", ""));
		((TextView) mRootView.findViewById(R.id.tv_points)).setText(
				String.format(getString(R.string.area7_bonus_points_value), product.getInt("payPoints")));
		((TextView) mRootView.findViewById(R.id.tv_count)).setText(String.format("x %d", jsonData.optInt("buyNum", 1)));
		((TextView) mRootView.findViewById(R.id.tv_totalPoints)).setText(
				String.format(getString(R.string.area7_bonus_points_value), jsonData.optInt("totalPoints")));
		((TextView) mRootView.findViewById(R.id.tv_userPoints)).setText(
				String.format(getString(R.string.area7_bonus_points_value), jsonData.optInt("userPoints")));

		// The image URL is the domain, a slash and the product's image path. The 70 dp size goes
		// through dip2px, and the image loads with the small default product picture as the
		// placeholder.
		ImageView image = (ImageView) mRootView.findViewById(R.id.iv_image);
		int size = GlobalInfo.getInstance().dip2px(70);
		ImageLoaderUtils.loadImage(image, domain + "/" + product.getString("productImgUrl"),
				R.drawable.default_product_image_small, new Point(size, size));

		// The server's default address is taken only while no receiver is set, so a reload after
		// the user has picked an address keeps that pick.
		if (!jsonData.isNull("defaultAddress") && mReceiver == null) {
			fillAddressUI(AddressListFragment.fillReceiverAddress(jsonData.getJSONObject("defaultAddress")));
		}
	}

	/**
	 * Builds the exchange order from the cached SKU id and number and the chosen receiver.
	 */
	private class CommitOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mReceiver == null) {
				InformationBox.getInstance().showBox(getActivity(), getString(R.string.orders_filling_no_address));
				return;
			}
			OrderFillingForBonusPointsDataCache dataCache = OrderFillingForBonusPointsDataCache.getInstance();
			// JSONObject.put can throw JSONException, which is only logged. In that case no
			// request is sent and the loading dialog is never shown.
			try {
				JSONObject params = new JSONObject();
				params.put("skuId", dataCache.getSkuId());
				params.put("buyNum", dataCache.getBuyNum());
				params.put("addressId", mReceiver.mReceiverId);
				InformationBox.getInstance().showLoadingDialog(getActivity());
				PostRequestHelper.postJsonInfo(Request.Method.POST, "exchange/order", new CommitResponseListener(), params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the reply to exchange/order.
	 */
	private class CommitResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// The dialog is dismissed first, even when the fragment has been detached meanwhile.
			InformationBox.getInstance().dismissLoadingDialog();
			if (getActivity() == null) {
				return;
			}
			BaseCommDataParser parser = new BaseCommDataParser();
			// A non-zero parse result is a failure. Its server message is shown, and the user
			// stays on this screen.
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
				return;
			}
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.area7_bonus_points_exchanged));
			Intent intent = new Intent(getActivity(), ModuleActivity.class);
			// CLEAR_TOP, together with the next fragment set on FragmentSwitcher, brings
			// ModuleActivity back showing the orders list; this activity then finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Reader listener of the cache's confirm request. It returns 1 when no screen is attached and
	 * 2 when the server reports failure. Otherwise it returns 0 after filling the screen, even if
	 * the filling threw.
	 */
	public static class ConfirmReaderListener extends InfoReaderListener {
		public ConfirmReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			OrderFillingForBonusPointsFragment fragment = (OrderFillingForBonusPointsFragment) OrderFillingForBonusPointsDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commonParser = (BaseCommDataParser) parser;
			if (!commonParser.isSuccessed()) {
				return 2;
			}
			try {
				fragment.updateConfirmData(commonParser.getJsonData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
}
