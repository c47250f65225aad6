/*
 * Keeps process-wide app state behind a lazily created singleton: server base addresses chosen by
 * debug mode, startup, init and login flags, account info, auto-login config and a context given
 * through setContext. Window size and dp/sp conversion dereference that context without a check,
 * so setContext must run before them. The first setContext also loads AppConfig from shared
 * preferences. The remaining helpers wrap SharedPreferences, in the default file or a caller-named
 * one, along with package lookups, scaling from a 640-unit design width, file writes and soft
 * keyboard control.
 */
package com.tordevan.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tordevan.TordevanApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GlobalInfo {
	public static final String NAME_OF_PREFERENCE_FILE = "preference";
	private static final String NOTIFY_UNREAD_COUNT = "notify_unread_count";
	private static final String SEARCH_HISTORY = "search_history";
	static GlobalInfo mInstance = null;
	/**
	 * Debug-mode base addresses; getDomain and getHttpsDomain return these only when Debuger
	 * reports debug mode, and fixed release addresses otherwise.
	 */
	public static String DomainName = "http://192.168.0.234:8085/";;
	public static String LoginDomainName = "https://192.168.0.234/";;
	private Context mContext = null;
	private Point mDeviceSize = null;
	/**
	 * The startup, init and login flags live only in this object and are not persisted, so each
	 * new process starts with these defaults.
	 */
	private boolean mIsStartup = true;
	private boolean mIsInited = false;
	/**
	 * Never replaced; getAccountInfo hands out this same instance for callers to read and modify.
	 */
	private AccountInfo mAccountInfo = new AccountInfo();
	/**
	 * Created and loaded on the first setContext call; getConfig returns null before that.
	 */
	private AppConfig mConfig = null;
	private boolean mIsLogined = false;
	/**
	 * Optional callback run by onAppRestart; when unset, onAppRestart does nothing.
	 */
	private GlobalInitializer mInitializer;

	public String getHttpsDomain() {
		if (!Debuger.getDebugMode()) {
			return "https://login.shop.example/";
		} else {
			return LoginDomainName;
		}
	}

	public String getDomain() {
		if (!Debuger.getDebugMode()) {
			return "http://app.shop.example/";
		} else {
			return DomainName;
		}
	}

	public static GlobalInfo getInstance() {
		if (mInstance == null) {
			mInstance = new GlobalInfo();
		}
		return mInstance;
	}

	/**
	 * Each call replaces the context, but the config is loaded only once, from the first context
	 * given.
	 */
	public void setContext(Context cont) {
		this.mContext = cont;
		if (mConfig == null) {
			mConfig = new AppConfig();
			mConfig.loadConfig(mContext);
		}
	}

	public boolean isGlobalInited() {
		return mIsInited;
	}

	public void setGlobalInitedStatus(boolean isInit) {
		mIsInited = isInit;
	}

	public void setInitializer(GlobalInitializer initializer) {
		mInitializer = initializer;
	}

	public void onAppRestart(Context appcontext) {
		if (mInitializer != null) {
			mInitializer.onInited(appcontext);
		}
	}

	/**
	 * 获取主运行环境
	 */
	public Context getContext() {
		return mContext;
	}

	public Context getApplicationContext() {
		return TordevanApp.getAppContext();
	}

	public String getAppName() {
		return "思芙美妆";
	}

	/**
	 * 判断是否处于启动状态
	 */
	public boolean getStartupState() {
		return mIsStartup;
	}

	/**
	 * 设置启动状态
	 */
	public void setStartupState(boolean startUp) {
		mIsStartup = startUp;
	}

	/**
	 * 获取临时文件路径
	 */
	public String getTempFilePath(Context context) {
		// Creates the temp folder under the app's private files directory on first use and returns
		// its absolute path.
		File file = new File(context.getFilesDir() + "/temp/");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 获取目标手机的SDK版本号
	 */
	public int getTargetPhoneSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * 获取窗口大小
	 */
	public Point loadDeviceWindowSize() {
		// Cached after the first call; later calls return the same Point without reading the
		// display metrics again.
		if (mDeviceSize != null) {
			return mDeviceSize;
		}
		DisplayMetrics dm = new DisplayMetrics();
		dm = mContext.getResources().getDisplayMetrics();

		mDeviceSize = new Point(0, 0);
		mDeviceSize.x = dm.widthPixels;
		mDeviceSize.y = dm.heightPixels;

		return mDeviceSize;
	}

	public Point loadSmallDeviceWindowSize() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = mContext.getResources().getDisplayMetrics();
		Point size = new Point(0, 0);
		size.x = dm.widthPixels;
		size.y = dm.heightPixels;
		// Halves both sides when the width exceeds 600 or the height exceeds 1000 pixels:
		// 1080x1920 becomes 540x960, while 480x800 stays unchanged.
		if (dm.widthPixels > 600 || dm.heightPixels > 1000) {
			size.x = dm.widthPixels / 2;
			size.y = dm.heightPixels / 2;
		}
		return size;
	}

	/**
	 * 适应不同尺寸的设备，640x1136为原始设计尺寸，获取适当的X坐标
	 * 
	 * @param x
	 *            640个单位中的位置
	 * @return
	 */
	public int getSuitableX(int x) {
		Point pt = loadDeviceWindowSize();
		// Scales from a 640-unit design width. On a 1080-pixel-wide screen, x = 320 gives 1080 *
		// 320 / 640 = 540, and multiplying first keeps integer division from dropping more
		// precision.
		return pt.x * x / 640;
	}

	/**
	 * 适应不同尺寸的设备，640x1136为原始设计尺寸，获取适当的Y坐标（按屏幕宽度缩放）
	 * 
	 * @param y
	 *            1136个单位中的位置
	 * @return
	 */
	public int getSuitableY(int y) {
		Point pt = loadDeviceWindowSize();
		// Also scales by width. For y = 568 on a 1080-wide screen, 1080 * 568 / 640 = 958.5, which
		// truncates to 958.
		return pt.x * y / 640;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds half up for non-negative values: 10 dp at density
		// 2.75 is 27.5, plus 0.5 gives 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 28 px at density 2.75 is about 10.18, which becomes 10.
		return (int) (pxValue / scale + 0.5f);
	}

	public int sp2px(float spValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity includes the user's font size setting, which density in dip2px does not.
		return (int) ((spValue * fontScale) + 0.5f);
	}

	public String getDiskCacheDir(Context context) {
		String cachePath = context.getCacheDir().getPath();
		return cachePath;
	}

	/**
	 * Overwrites fileName with data. Any failure is printed and swallowed, and the finally block
	 * closes the stream whether or not the write succeeded.
	 */
	public void writeFileData(String fileName, byte[] data) {
		FileOutputStream outFile = null;
		try {
			outFile = new FileOutputStream(fileName);
			outFile.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outFile != null) {
				try {
					outFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static boolean hasSdcard() {
		// Only the fully mounted state counts; a card mounted read-only returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getSdImagePath() {
		return Environment.getExternalStorageDirectory().getPath() + "/Tordevan/Image/";
	}

	public static String getSdCachePath() {
		return Environment.getExternalStorageDirectory().getPath() + "/Tordevan/Cache/";
	}

	public static class AccountInfo {
		public String mUserName;
		public String mPassword;
		public String mUserId;

		/**
		 * Copies the three field references, which is enough because the fields are immutable
		 * Strings.
		 */
		public void copy(AccountInfo acc) {
			mUserName = acc.mUserName;
			mPassword = acc.mPassword;
			mUserId = acc.mUserId;
		}
	}

	public static class AppConfig {
		public boolean mIsAutoLogin = false;

		public int loadConfig(Context context) {
			// Auto-login is on only when the stored value is exactly "true"; a missing key reads
			// as "" and turns it off.
			mIsAutoLogin = (getSharePreference(context, "autoLoginStatus").compareTo("true") == 0) ? true : false;
			return 0;
		}

		public int saveConfig() {
			return 0;
		}
	}

	public AccountInfo getAccountInfo() {
		return mAccountInfo;
	}

	public AppConfig getConfig() {
		return mConfig;
	}

	public void setLoginStatus(boolean isLogined) {
		mIsLogined = isLogined;
	}

	public boolean getLoginStatus() {
		return mIsLogined;
	}

	public void setTextStrikethru(TextView tv) {
		tv.getPaint().setFlags(tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	public static void setSharePreference(Context context, String name, String value) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Returns "" rather than null when the key is absent.
	 */
	public static String getSharePreference(Context context, String name) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		String value = preferences.getString(name, "");
		return value;
	}
	
	public void saveNotifyUnReadCount(Context context, int count) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(NOTIFY_UNREAD_COUNT, count);
		editor.commit();
	}

	public int getNotifyUnReadCount(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		int count = preferences.getInt(NOTIFY_UNREAD_COUNT, 0);
		return count;
	}

	/**
	 * Keeps the newest term first. Saving b into [a, b, c] gives [b, a, c], and a new d gives [d,
	 * a, b, c]. A term saved again is moved rather than repeated, and nothing trims the list.
	 */
	public void saveSearchHistory(Context context, String searchStr) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		
		List<String> historys = getSearchHistory(context);
		if (historys.contains(searchStr)) {
			historys.remove(searchStr);
			historys.add(0,searchStr);
		} else {
			historys.add(0,searchStr);
		}
		// The whole list is stored as one JSON array string under SEARCH_HISTORY.
		String value = JSON.toJSONString(historys);
		editor.putString(SEARCH_HISTORY, value);
		editor.commit();
	}

	public List<String> getSearchHistory(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		String value = preferences.getString(SEARCH_HISTORY, "");
		List<String> searchHistorys = new ArrayList<String>();
		// A missing entry, or one emptied by clearSearchHistory, yields a fresh empty list.
		if (TextUtils.isEmpty(value)) {
			return searchHistorys;
		} else {
			searchHistorys = JSON.parseArray(value, String.class);
			return searchHistorys;	
		}
	}
	
	public void clearSearchHistory(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Writes an empty value instead of removing the key; getSearchHistory reads that as no
		// history.
		editor.putString(SEARCH_HISTORY, "");
		editor.commit();
	}

	/**
	 * The overloads that take filename work on that named preference file instead of the default
	 * one.
	 */
	public static void setSharePreference(Context context, String filename, String name, String value) {
		SharedPreferences preferences = context.getSharedPreferences(filename, android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public static void removeSharePreference(Context context, String filename, String name) {
		SharedPreferences preferences = context.getSharedPreferences(filename, android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.remove(name);
		editor.commit();
	}

	public static void removeSharePreference(Context context, String name) {
		SharedPreferences preferences = context.getSharedPreferences(NAME_OF_PREFERENCE_FILE,
				android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.remove(name);
		editor.commit();
	}

	public static void clearSharePreference(Context context, String filename) {
		SharedPreferences preferences = context.getSharedPreferences(filename, android.content.Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Returns "" when the key is absent from the named file.
	 */
	public String getSharePreference(Context context, String filename, String name) {
		SharedPreferences preferences = context.getSharedPreferences(filename, android.content.Context.MODE_PRIVATE);
		String value = preferences.getString(name, "");
		return value;
	}

	public String getAndroidId() {
		// Without setContext there is no resolver to query, so an empty id is returned.
		if (mContext == null) {
			return "";
		}
		return Secure.getString(mContext.getContentResolver(), Secure.ANDROID_ID);
	}

	public String getSystemInfo() {
		String systemInfo = "Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK;
		return systemInfo;
	}

	public String getDeviceModel() {
		String deviceModel = Build.MODEL;
		return deviceModel;
	}

	/**
	 * Returns "" if the package lookup fails.
	 */
	public String getVersionName(Context context) {
		String versionName = "";

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Subclasses supply the work that onAppRestart runs with the given application context.
	 */
	public abstract static class GlobalInitializer {
		public abstract void onInited(Context appcontext);
	}

	public String getAppMetaData(Context ctx, String key) {
		String resultData = null;
		// Returns null for a missing context or key, for an app without meta-data, when the lookup
		// fails, or when no string is stored under key.
		if (ctx == null || TextUtils.isEmpty(key)) {
			return null;
		}
		try {
			PackageManager packageManager = ctx.getPackageManager();
			if (packageManager != null) {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(),
						PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						resultData = applicationInfo.metaData.getString(key);
					}
				}

			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return resultData;
	}

	public void showSoftInputMethod(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// toggleSoftInput flips the keyboard state, so calling this while the keyboard is shown
		// can hide it.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// A view not attached to a window has no token, and then nothing is done.
		if (view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void hideSoftInput(Activity context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when no view has focus or the focused view is not attached to a window.
		if (context.getCurrentFocus() != null && context.getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
