/*
 * Builds a grid with one type helper tied to FavouriteDataCache, registers itself with that cache
 * and reloads from page 1. FavouriteReaderListener, called with the cache's results, finds the
 * fragment through the cache and replaces the grid data using extractFavouriteData. The long-press
 * listener posts an unCollect request and, on success, reloads whichever fragment the cache holds
 * at that moment. onDetach clears the cache's fragment, so later responses stop with code 1.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's favourite products (FavouriteDataCache). A tap opens the product, a long press offers
 * to remove it from the favourites (POST my/account/unCollect {productId}).
 */
public class MyFavouriteProductFragment extends BaseFragment {
	private VarietyTypeAdapter mAdapter;
	private FavouriteViewTypeHelper mViewTypeOfFavourite;

	/**
	 * Protected so a subclass can change the layout; it must still contain gv_Favourite, which is
	 * looked up below.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_my_favourite_product;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);
		setRootView(v);

		FavouriteDataCache dataCache = FavouriteDataCache.getInstance();
		ItemViewTypeHelperManager manager = new ItemViewTypeHelperManager();
		mViewTypeOfFavourite = new FavouriteViewTypeHelper(getActivity(), R.layout.favourite_grid_item, dataCache);
		manager.addType(mViewTypeOfFavourite);
		mAdapter = new VarietyTypeAdapter(getActivity(), manager, new ArrayList<ItemViewData>());
		GridView grid = (GridView) v.findViewById(R.id.gv_Favourite);
		grid.setAdapter(mAdapter);

		// Registered before the reload so the reader listener can find this fragment.
		dataCache.initWithFragment(this);
		reload();
		return v;
	}

	@Override
	protected void onReload() {
		reload();
	}

	@Override
	public void onDetach() {
		FavouriteDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	private void reload() {
		FavouriteDataCache dataCache = FavouriteDataCache.getInstance();
		// The page is reset to 1 on every reload, so only the first page is requested again.
		dataCache.setPage(1);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
	}

	private void updateFavouriteData(JSONObject jsonData) {
		mAdapter.setListData(extractFavouriteData(jsonData, mViewTypeOfFavourite));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * data: domain.product.img and favourites [products: id, name, pictureUrlList, marketPrice,
	 * price, sell]; a product missing a field is skipped. Each product gets the given helper.
	 */
	public static List<ItemViewData> extractFavouriteData(JSONObject jsonData, ItemViewTypeHelper helper) {
		List<ItemViewData> data = new ArrayList<ItemViewData>();
		try {
			// The domain is a static shared by all product rows; if it is missing, getString
			// throws and the catch returns an empty list.
			ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain = jsonData.getString("domain.product.img");
			JSONArray array = jsonData.getJSONArray("favourites");
			for (int i = 0; i < array.length(); i++) {
				// An exception inside the loop stops it, and the products already added are kept.
				ProductItemBaseViewTypeHelper.ProductInfoItemData product = ProductListFragment.fillProductItemData(array.getJSONObject(i));
				if (product != null) {
					product.mItemViewTypeHelper = helper;
					data.add(product);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public static class FavouriteReaderListener extends InfoReaderListener {
		public FavouriteReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			MyFavouriteProductFragment fragment = (MyFavouriteProductFragment) FavouriteDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commParser = (BaseCommDataParser) parser;
			if (!commParser.isSuccessed()) {
				return 2;
			}
			fragment.updateFavouriteData(commParser.getJsonData());
			return 0;
		}
	}

	/**
	 * Long press on a favourite row (its tag is the product): asks, then removes the product from
	 * the favourites and reloads the list.
	 */
	public static class FavouriteItemOnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(final View v) {
			final ProductItemBaseViewTypeHelper.ProductInfoItemData product = (ProductItemBaseViewTypeHelper.ProductInfoItemData) v.getTag();
			// A view with no product tag returns false, leaving the press unconsumed.
			if (product == null) {
				return false;
			}
			new AlertDialog.Builder(v.getContext())
					.setMessage(R.string.favourite_delete_prompt)
					.setNegativeButton(R.string.app_cancel, null)
					.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeFavourite(v, product.mProductId);
						}
					})
					.show();
			// Returning true consumes the long press, so no tap is delivered after it.
			return true;
		}

		private void removeFavourite(final View v, int productId) {
			JSONObject params = new JSONObject();
			try {
				// A failed put is only printed, and the request is still sent.
				params.put("productId", productId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			PostRequestHelper.postJsonInfo(Request.Method.POST, "my/account/unCollect", new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					BaseCommDataParser parser = new BaseCommDataParser();
					if (parser.parse(response) != 0) {
						// On failure the server's message is shown and the list is left as it is.
						InformationBox.getInstance().Toast(v.getContext(), parser.getMessage());
						return;
					}
					InformationBox.getInstance().Toast(v.getContext(), v.getContext().getString(R.string.deletefavourite_success));
					// The fragment is looked up when the response arrives; if it has detached
					// since, nothing is reloaded.
					MyFavouriteProductFragment fragment = (MyFavouriteProductFragment) FavouriteDataCache.getInstance().getFragment();
					if (fragment != null) {
						fragment.reload();
					}
				}
			}, params);
		}
	}
}
