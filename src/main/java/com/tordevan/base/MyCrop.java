package com.tordevan.base;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.soundcloud.android.crop.Crop;

/**
 * Builder over android-crop's Crop: source, then output and options, then started from a
 * fragment, whose onActivityResult gets Crop.REQUEST_CROP (6709).
 */
public class MyCrop {
	private Uri mSource;
	private Uri mOutput;
	private boolean mIsSquare = false;

	public MyCrop(Uri source) {
		mSource = source;
	}

	public MyCrop output(Uri output) {
		mOutput = output;
		return this;
	}

	public MyCrop asSquare() {
		mIsSquare = true;
		return this;
	}

	public void startForResult(Context context, Fragment fragment) {
		Crop crop = Crop.of(mSource, mOutput);
		if (mIsSquare) {
			crop.asSquare();
		}
		crop.start(context, fragment);
	}
}
