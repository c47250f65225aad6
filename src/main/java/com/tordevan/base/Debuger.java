package com.tordevan.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import com.tordevan.TordevanApp;

/**
 * Debug helpers. Debug mode is the debuggable flag of the application (a debug build): it opens
 * the debug menu (HomeFragment), points the requests at GlobalInfo.DomainName, and turns logs,
 * debug toasts and checks on.
 */
public class Debuger {
	private static final String TAG = "Tordevan";

	/**
	 * Reads ApplicationInfo.FLAG_DEBUGGABLE of the running application (TordevanApp, else
	 * GlobalInfo's context); false before either exists.
	 */
	public static boolean getDebugMode() {
		Context context = TordevanApp.getInstance();
		if (null == context) {
			context = GlobalInfo.getInstance().getContext();
		}
		if (null == context) {
			return false;
		}
		return getDebugMode(context);
	}

	public static boolean getDebugMode(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return (null != info) && (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public static void printfLog(String msg) {
		if (getDebugMode()) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void printfLog(String tag, String msg) {
		if (getDebugMode()) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void printfError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void printfError(String msg, Exception e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	/** A toast for debug builds only. */
	public static void Toast(Context context, String text) {
		if (getDebugMode() && null != context) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	/** Logs a failed condition with the caller's stack in debug builds; never stops the app. */
	public static void Assert(boolean condition) {
		if (!condition && getDebugMode()) {
			Log.e(TAG, "Assert failed", new Throwable("Assert failed"));
		}
	}

	/**
	 * Checks of conditions the code relies on. A failed check is logged with its stack (always,
	 * since it marks a broken state); the caller goes on.
	 */
	public static class Verifier {
		public static Verifier mInstance = null;

		public static synchronized Verifier getInstance() {
			if (null == mInstance) {
				mInstance = new Verifier();
			}
			return mInstance;
		}

		public void verify(boolean condition) {
			if (!condition) {
				Log.e(TAG, "verify failed", new Throwable("verify failed"));
			}
		}
	} //public static class Verifier {
} //public class Debuger {
