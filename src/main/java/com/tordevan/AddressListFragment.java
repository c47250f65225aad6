/*
 * Lists the user's delivery addresses and lets the user pick one for an order or edit one. A
 * static mCurrentFragment points at the list on screen, so the static AddressListReaderListener
 * drops replies once the fragment is gone and otherwise passes the data to updateAddressList. That
 * method turns each JSON address into a PackageReceiver row through fillReceiverAddress. The list
 * loads in onCreateView and again on each later resume, which picks up changes made in
 * AddAddressFragment. A picked address goes to both the instance listener and the static
 * upSelectAddress, and then the activity closes.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's delivery addresses (GET "address"). In selection mode (order filling) a tap picks
 * the address and reports it through upSelectAddress; otherwise a tap edits it in
 * AddAddressFragment. The add button opens AddAddressFragment for a new address.
 */
public class AddressListFragment extends BaseFragment {

	public interface OnAddressUpdatedListener {
		public void onUpdated(AddAddressFragment.PackageReceiver reiceiver);
	}

	/**
	 * Where a picked address goes: the order being filled registers its listener here.
	 */
	public static class UpSelectAddress {
		/**
		 * Holds one listener at a time: setting another replaces it, and null stops delivery.
		 */
		private OnAddressUpdatedListener mUpdatedListener = null;

		public void setmUpdatedListener(OnAddressUpdatedListener listener) {
			mUpdatedListener = listener;
		}

		public void notifyUpdated(AddAddressFragment.PackageReceiver receiver) {
			// A null receiver is dropped, so listeners are never handed null.
			if (mUpdatedListener != null && receiver != null) {
				mUpdatedListener.onUpdated(receiver);
			}
		}
	}

	/**
	 * Static and shared by every list instance, so a listener registered here outlives any single
	 * fragment.
	 */
	public static UpSelectAddress upSelectAddress = new UpSelectAddress();

	/** The list on screen, reloaded after an address is saved or deleted. */
	private static AddressListFragment mCurrentFragment = null;

	/**
	 * When true, a tap picks the address for the caller; when false, it opens the editor.
	 */
	private boolean mIsSelectedMode = false;
	private boolean mIsSpeedBuy = false;
	/**
	 * Only when this is true is the row whose id equals mAddressId marked as chosen.
	 */
	private boolean mIsOrderIn = false;
	private int mAddressId = -1;
	private OnAddressUpdatedListener mOnAddressUpdatedListener = null;

	private ListView mListView = null;
	private VarietyTypeAdapter mListAdapter = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;
	private AddressItemViewTypeHelper mViewTypeOfAddress = null;
	/**
	 * Skips the reload on the first resume, which follows the load in onCreateView, so entering
	 * the screen sends one request rather than two.
	 */
	private boolean mIsFirstResume = true;

	public void setSelectedMode(boolean isSelectedMode) {
		mIsSelectedMode = isSelectedMode;
	}

	public void setIsSpeedBuy(boolean isSpeedBuy) {
		mIsSpeedBuy = isSpeedBuy;
	}

	public void setIsOrderIn(boolean isOrderIn) {
		mIsOrderIn = isOrderIn;
	}

	/** The address currently used by the order; it is marked in the list. */
	public void setAddressId(int addressId) {
		mAddressId = addressId;
	}

	public void setOnAddressUpdatedListener(OnAddressUpdatedListener listener) {
		mOnAddressUpdatedListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_address_list, container, false);
		setRootView(v);
		mCurrentFragment = this;
		initUI();
		loadAddressList();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		handleBackFromLogin();
		if (!mIsFirstResume) {
			loadAddressList();
		}
		mIsFirstResume = false;
	}

	@Override
	public void onDetach() {
		// Clears the slot only if it still holds this fragment, so an older list that detaches
		// late cannot clear a newer one.
		if (mCurrentFragment == this) {
			mCurrentFragment = null;
		}
		super.onDetach();
	}

	private void initUI() {
		FooterBar.hideFooterBar(getActivity());
		mListView = (ListView) mRootView.findViewById(R.id.lv_address);
		mTypeHelperManager = new ItemViewTypeHelperManager();
		mViewTypeOfAddress = new AddressItemViewTypeHelper(getActivity(), R.layout.address_grid_item);
		mTypeHelperManager.addType(mViewTypeOfAddress);
		mListAdapter = new VarietyTypeAdapter(getActivity(), mTypeHelperManager, new ArrayList<ItemViewTypeHelperManager.ItemViewData>());
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are the PackageReceiver rows built by updateAddressList, so
				// this cast holds.
				AddAddressFragment.PackageReceiver receiver = (AddAddressFragment.PackageReceiver) parent.getAdapter().getItem(position);
				if (mIsSelectedMode) {
					selectAddress(receiver);
				} else {
					editAddress(view.getContext(), receiver, position);
				}
			}
		});

		mRootView.findViewById(R.id.btn_addAddress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddAddressFragment nextFragment = new AddAddressFragment();
				nextFragment.setIsSpeedBuy(mIsSpeedBuy);
				nextFragment.setOnAddressUpdatedListener(new OnAddressUpdatedListener() {
					@Override
					public void onUpdated(AddAddressFragment.PackageReceiver reiceiver) {
						// A new address added while choosing one for an order is chosen at once.
						if (mIsSelectedMode) {
							selectAddress(reiceiver);
						}
					}
				});
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), nextFragment);
			}
		});
	}

	private void selectAddress(AddAddressFragment.PackageReceiver receiver) {
		mAddressId = receiver.mReceiverId;
		if (mOnAddressUpdatedListener != null) {
			mOnAddressUpdatedListener.onUpdated(receiver);
		}
		upSelectAddress.notifyUpdated(receiver);
		if (getActivity() != null) {
			// Finishing closes the list's activity and returns to the screen that opened it.
			getActivity().finish();
		}
	}

	private void editAddress(Context context, AddAddressFragment.PackageReceiver receiver, int position) {
		// The editor takes the address from the shared PackageReceiverInfo copy rather than from
		// arguments, so the copy has to be made before the editor is pushed.
		AddAddressFragment.PackageReceiverInfo.getInstance().copy(receiver);
		AddAddressFragment nextFragment = new AddAddressFragment();
		nextFragment.setModifiedTag(true);
		nextFragment.setDeletePosition(position);
		nextFragment.setIsSpeedBuy(mIsSpeedBuy);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, nextFragment);
	}

	private void loadAddressList() {
		PostRequestHelper.postJsonInfo(Request.Method.GET, "address", new AddressListReaderListener(), null);
	}

	private void updateAddressList(JSONObject jsonData) {
		List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
		try {
			JSONArray array = jsonData.getJSONArray("addresses");
			// An entry that fails to parse comes back null and is skipped. If "addresses" is
			// missing, the exception leaves the list empty; a failure partway through keeps the
			// rows built so far.
			for (int i = 0; i < array.length(); i++) {
				AddAddressFragment.PackageReceiver receiver = fillReceiverAddress(array.getJSONObject(i));
				if (receiver != null) {
					// With mAddressId 7 and mIsOrderIn true, only the row with id 7 is marked;
					// when mIsOrderIn is false, no row is marked.
					receiver.mIsSelect = mIsOrderIn && receiver.mReceiverId == mAddressId;
					receiver.mItemViewTypeHelper = mViewTypeOfAddress;
					data.add(receiver);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mListAdapter.setListData(data);
		mListAdapter.notifyDataSetChanged();
		View empty = mRootView.findViewById(R.id.tv_empty);
		// The empty text shows whenever no row was built, including after a parse failure.
		empty.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * One address as the server sends it (the fields that AddAddressFragment posts, plus the area
	 * names). Returns null when id or consignee is missing.
	 */
	public static AddAddressFragment.PackageReceiver fillReceiverAddress(JSONObject json) {
		try {
			AddAddressFragment.PackageReceiver receiver = new AddAddressFragment.PackageReceiver();
			// getInt and getString throw when id or consignee is missing, so such an entry returns
			// null; every other field falls back to "", false or -1.
			receiver.mReceiverId = json.getInt("id");
			receiver.mName = json.getString("consignee");
			receiver.mMobilePhone = json.optString("mobile", "");
			receiver.mTelephone = json.optString("telephone", "");
			receiver.mZip = json.optString("zipCode", "");
			receiver.mAddressDetail = json.optString("location", "");
			receiver.mSelectedArea = json.optString("countrieAddress", "");
			receiver.mIsDefaultAddress = json.optBoolean("defaultAddress", false);
			receiver.mWarehouse = json.optString("warehouse", "");
			// isNull is true both for a missing key and for JSON null, and in either case mIdCode
			// keeps its default.
			if (!json.isNull("idCode")) {
				receiver.mIdCode = json.getString("idCode");
			}
			if (!json.isNull("enIdCode")) {
				receiver.mEnIdCode = json.getString("enIdCode");
			}
			AddAddressFragment.PickedArea area = receiver.mPickedArea;
			// -1 marks an area level that the server did not send.
			area.mCountryId = json.optInt("countryId", -1);
			area.mProvinceId = json.optInt("provinceId", -1);
			area.mCityId = json.optInt("cityId", -1);
			area.mAreaId = json.optInt("districtId", -1);
			area.mProvince = json.optString("province", "");
			area.mCity = json.optString("city", "");
			area.mArea = json.optString("district", "");
			return receiver;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static class AddressListReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// The static slot is read when the reply arrives, so the data goes to whichever list
			// is current then, or nowhere.
			AddressListFragment fragment = mCurrentFragment;
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			BaseCommDataParser parser = new BaseCommDataParser();
			// A nonzero parse result shows the server's message as a toast and keeps the old rows.
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(fragment.getActivity(), parser.getMessage());
				return;
			}
			try {
				fragment.updateAddressList(response.getJSONObject("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reply to POST "address/delete" from the address editor: the editor closes and the list
	 * reloads when it shows again.
	 */
	public static class DeleteAddressReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			Debuger.printfLog("DeleteAddressReaderListener::onResponse");
			BaseCommDataParser parser = new BaseCommDataParser();
			// AddAddressFragment.mFragment is the editor on screen; when it is gone, the reply is
			// dropped without a message.
			AddAddressFragment editor = AddAddressFragment.mFragment;
			Context context = editor != null ? editor.getActivity() : null;
			if (parser.parse(response) != 0) {
				if (context != null) {
					InformationBox.getInstance().Toast(context, parser.getMessage());
				}
				return;
			}
			if (context != null) {
				InformationBox.getInstance().Toast(context, context.getString(R.string.area7_address_deleted));
				// Going back closes the editor; the list then reloads in onResume, since that is
				// no longer its first resume.
				editor.getActivity().onBackPressed();
			}
		}
	}

	/**
	 * One address row: receiver, phone, area and detail, default mark and the current choice.
	 */
	public static class AddressItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
		private class ViewHolder {
			public TextView mName;
			public TextView mMobile;
			public TextView mAddress;
			public TextView mDefault;
			public ImageView mSelected;
		}

		public AddressItemViewTypeHelper(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public View createItemView() {
			View view = super.createItemView();
			ViewHolder holder = new ViewHolder();
			holder.mName = (TextView) view.findViewById(R.id.tv_name);
			holder.mMobile = (TextView) view.findViewById(R.id.tv_mobile);
			holder.mAddress = (TextView) view.findViewById(R.id.tv_address);
			holder.mDefault = (TextView) view.findViewById(R.id.tv_default);
			holder.mSelected = (ImageView) view.findViewById(R.id.iv_selected);
			// The holder is kept as the tag so updateData reaches the child views without looking
			// them up again, which assumes every view it gets came from createItemView.
			view.setTag(holder);
			return view;
		}

		@Override
		public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			AddAddressFragment.PackageReceiver receiver = (AddAddressFragment.PackageReceiver) itemData;
			holder.mName.setText(receiver.mName);
			holder.mMobile.setText(receiver.mMobilePhone);
			holder.mAddress.setText(receiver.mSelectedArea + " " + receiver.mAddressDetail);
			holder.mDefault.setVisibility(receiver.mIsDefaultAddress ? View.VISIBLE : View.GONE);
			// INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not
			// they are chosen.
			holder.mSelected.setVisibility(receiver.mIsSelect ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
