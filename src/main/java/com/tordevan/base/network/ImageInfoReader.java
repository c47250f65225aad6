package com.tordevan.base.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the in-memory cache of decoded local images, keyed by path or URL.
 */
public class ImageInfoReader {
	private static BitmapCache mBitmapCache = null;

	public static synchronized ImageLoader.ImageCache getBitmapCache() {
		if (null == mBitmapCache) {
			mBitmapCache = new BitmapCache();
		}
		return mBitmapCache;
	}

	/** An LRU cache sized to an eighth of the heap, counting bitmaps by their bytes. */
	public static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		public BitmapCache() {
			super((int) (Runtime.getRuntime().maxMemory() / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	} //public static class BitmapCache
} //public class ImageInfoReader {
