package com.tordevan;

import android.content.Context;

import com.tordevan.VarietyHomeLiveItemViewHelper.LiveShowItem;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One live show on the live index (LiveFragment) and on a shop's live page: the same cell as on
 * the home feed. Also parses a live show of the server and opens the product consultation.
 */
public class LiveIndexItemViewTypeHelper extends VarietyHomeLiveItemViewHelper {

	public LiveIndexItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	/**
	 * Opens the consultation (questions and answers) of a live-show product.
	 */
	public static void gotoConsultFragment(Context context, int productId, String firstImagePath, String productName) {
		LiveShowConsultDataCache dataCache = LiveShowConsultDataCache.getInstance();
		dataCache.setProductId(productId);
		dataCache.setFirstImagePath(firstImagePath);
		dataCache.setProductName(productName);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, new LiveShowConsultFragment());
	}

	/**
	 * The live shows of a reply's array (data.liveShows); the shows parseLiveShow drops are left out.
	 */
	public static List<ItemViewData> parseLiveShows(JSONArray array, String uploadDomain, String productDomain,
			ItemViewTypeHelper helper) throws Exception {
		List<ItemViewData> data = new ArrayList<ItemViewData>();
		for (int i = 0; i < array.length(); i++) {
			LiveShowItem item = parseLiveShow(array.getJSONObject(i), uploadDomain, productDomain, helper);
			if (item != null) {
				data.add(item);
			}
		}
		return data;
	}

	/**
	 * A live show as the server sends it (follow, business, liveShowProducts); up to three
	 * products fill the slots. Returns null for a show without products or with a missing field.
	 */
	public static LiveShowItem parseLiveShow(JSONObject jsonObject, String uploadDomain, String productDomain,
			ItemViewTypeHelper helper) {
		try {
			LiveShowItem item = new LiveShowItem();
			item.mItemViewTypeHelper = helper;
			item.mIsFollow = jsonObject.optBoolean("follow", false);

			JSONObject businessJson = jsonObject.getJSONObject("business");
			item.mBusinessId = businessJson.getInt("id");
			item.mBusinessName = businessJson.getString("shoppe");
			item.mBusinessFlagUrl = businessJson.getString("businessFlagUrl");
			item.mBusinessImageUrl = uploadDomain + businessJson.getString("headPicUrl");
			item.mAddress = businessJson.getString("address");

			JSONArray products = jsonObject.getJSONArray("liveShowProducts");
			if (products.length() == 0) {
				return null;
			}
			for (int i = 0; i < products.length() && i < 3; i++) {
				JSONObject product = products.getJSONObject(i);
				int id = product.getInt("productId");
				String name = product.getString("produceName");
				String image = productDomain + "/" + product.getString("firstPicture");
				String sign = product.getJSONObject("sellPrice").getString("toCurrencySign");
				int price = product.getJSONObject("sellPrice").getInt("toPrice");
				if (i == 0) {
					item.mProductIdOne = id;
					item.mProductNameOne = name;
					item.mProductImageUrlOne = image;
					item.mCurrencySignOne = sign;
					item.mProductPriceOne = price;
				} else if (i == 1) {
					item.mProductIdTwo = id;
					item.mProductNameTwo = name;
					item.mProductImageUrlTwo = image;
					item.mCurrencySignTwo = sign;
					item.mProductPriceTwo = price;
				} else {
					item.mProductIdThree = id;
					item.mProductNameThree = name;
					item.mProductImageUrlThree = image;
					item.mCurrencySignThree = sign;
					item.mProductPriceThree = price;
				}
			}
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
