/*
 * Singleton that carries the third-party account across the bind-phone screens.
 * LoginBindMobileFragment stores the chosen phone and area code here, sendBindCode reads them for
 * the code request, and LoginBindInfoFragment shows them at the end. It makes no requests, so
 * initUpdaters creates none.
 */
package com.tordevan;

import com.tordevan.base.network.DataCache;

import org.json.JSONObject;

/**
 * The third-party account (head image, nick name and the thirdPartyLogin/v2 request body) that
 * the bind-phone screens attach to a phone number.
 */
public class LoginBindMobileDataCache extends DataCache {
	private static LoginBindMobileDataCache mInstance = null;

	private String mHeadUrl = "";
	private String mNickName = "";
	/**
	 * Null until setJSONObject is called.
	 */
	private JSONObject mJSONObject = null;
	private String mMobile = "";
	private String mAreaCode = "";

	public static LoginBindMobileDataCache getInstance() {
		if (mInstance == null) {
			mInstance = new LoginBindMobileDataCache();
		}
		return mInstance;
	}

	@Override
	protected int initUpdaters() {
		// Returns without adding any updater, because this data is set by the screens rather than
		// loaded.
		return 0;
	}

	public void setHeadUrl(String headUrl) {
		mHeadUrl = headUrl;
	}

	public String getHeadUrl() {
		return mHeadUrl;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setJSONObject(JSONObject object) {
		mJSONObject = object;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}

	/**
	 * The number and area code are set in one call, so they always come from the same entry.
	 */
	public void setMobile(String mobile, String areaCode) {
		mMobile = mobile;
		mAreaCode = areaCode;
	}

	public String getMobile() {
		return mMobile;
	}

	public String getAreaCode() {
		return mAreaCode;
	}
}
