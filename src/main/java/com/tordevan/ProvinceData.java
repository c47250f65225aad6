package com.tordevan;

import android.support.v4.app.FragmentActivity;

import com.tordevan.base.GlobalInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The area tree of the address picker: countries, provinces, their "city" lists and the cities'
 * "area" lists, each entry {id, name, ...}. It is read from the area file that AddAddressFragment
 * writes (AreaJson.txt in the disk cache) after GET "location/area".
 */
public class ProvinceData {
	private static ProvinceData mInstance = null;
	private FragmentActivity mActivity = null;
	private JSONObject mAreaJson = new JSONObject();

	private ProvinceData() {
	}

	public static ProvinceData getInstance(FragmentActivity activity) {
		if (mInstance == null) {
			mInstance = new ProvinceData();
		}
		mInstance.mActivity = activity;
		return mInstance;
	}

	private String getAreaJsonFilePath() {
		String cacheDir = GlobalInfo.getInstance().getDiskCacheDir(mActivity);
		return cacheDir + File.separator + "AreaJson.txt";
	}

	/**
	 * isCacheFile: re-read the area file just written. Otherwise the data already held is kept,
	 * and the file is read only when nothing is held yet.
	 */
	public void initProvinceData(boolean isCacheFile) {
		if (!isCacheFile && mAreaJson.length() > 0) {
			return;
		}
		try {
			File file = new File(getAreaJsonFilePath());
			if (!file.exists()) {
				return;
			}
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			mAreaJson = new JSONObject(new String(out.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Version of the held area data, 0 when none; sent so the server can answer with newer data. */
	public long getAreaVersion() {
		return mAreaJson.optLong("version", 0);
	}

	public JSONArray getProvinceArray() {
		JSONArray array = mAreaJson.optJSONArray("provinces");
		return array == null ? new JSONArray() : array;
	}

	/**
	 * The entry of the array whose "name" is the given one, or null.
	 */
	public JSONObject getAreaJsonDataFormArray(String name, JSONArray array) {
		if (array == null || name == null) {
			return null;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && name.equals(item.optString("name"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The sub list (key "city" or "area") of the named entry; empty when there is none.
	 */
	public JSONArray getSubAreaArray(String name, JSONArray array, String key) {
		JSONObject item = getAreaJsonDataFormArray(name, array);
		JSONArray sub = (item == null ? null : item.optJSONArray(key));
		return sub == null ? new JSONArray() : sub;
	}

	/**
	 * The country entry by name (e.g. "China"), or null.
	 */
	public JSONObject getCountry(String name) {
		return getAreaJsonDataFormArray(name, mAreaJson.optJSONArray("countries"));
	}
}
