package com.tordevan.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Scales an image file down to fit in a box and writes it as JPEG, to another path or in place.
 */
public class CompressImage {
	private static final int JPEG_QUALITY = 80;
	private String mSrcPath;

	public CompressImage(String srcPath) {
		mSrcPath = srcPath;
	}

	/** Compresses the source file in place. */
	public int compressImage(int maxWidth, int maxHeight) {
		return compressImage(mSrcPath, maxWidth, maxHeight);
	}

	/**
	 * Writes the source image, scaled to fit in maxWidth x maxHeight (never enlarged), to
	 * outPath. Returns 0 on success, 1 when the source cannot be read or the file not written.
	 */
	public int compressImage(String outPath, int maxWidth, int maxHeight) {
		int ret = 1;
		FileOutputStream out = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mSrcPath, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return ret;
			}
			// the largest power-of-2 sample size that still leaves the image at least the box size
			int sampleSize = 1;
			while (opts.outWidth / (sampleSize * 2) >= maxWidth && opts.outHeight / (sampleSize * 2) >= maxHeight) {
				sampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(mSrcPath, opts);
			if (null == bitmap) {
				return ret;
			}
			float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
			if (scale < 1.0f) {
				int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
				int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			out = new FileOutputStream(outPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
			bitmap.recycle();
			ret = 0;
		} catch (Exception e) {
			Debuger.printfError(e.getMessage(), e);
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
		return ret;
	}
}
