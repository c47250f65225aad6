package com.tordevan.base.network;

import android.content.Context;

/**
 * App-wide holder set up once at start (MainActivity / VideoMainActivity globalInit) with the
 * application context.
 */
public class ImageUrlCollecter {
	private static ImageUrlCollecter mInstance = null;
	private Context mContext = null;

	public static synchronized ImageUrlCollecter getInstance() {
		if (null == mInstance) {
			mInstance = new ImageUrlCollecter();
		}
		return mInstance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
	}
} //public class ImageUrlCollecter {
