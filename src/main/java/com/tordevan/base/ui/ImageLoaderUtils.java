/*
 * Configures the shared Universal Image Loader singleton and wraps its display calls with a few
 * ready-made option sets. init must run before any loadImage overload, since each one ends at
 * ImageLoader.getInstance() and displays through it. The size-taking overloads first pass the URL
 * through getImageUrlWithSize, which appends a width, an optional height and a fixed 90Q tail.
 * They then hand the result to the plain overloads or straight to the loader. The memory cache
 * size is scaled from the device's per-app memory class.
 */
package com.tordevan.base.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.tordevan.base.Debuger;

import java.util.Locale;

/**
 * 通用的图片加载工具
 *
 */
public class ImageLoaderUtils {
	/**
	 * Destroying an already initialized loader first lets a repeated call apply the new
	 * configuration instead of keeping the old one.
	 */
	public static void init(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited())
			imageLoader.destroy();

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Workers run at priority 3 (NORM_PRIORITY 5 minus 2), below the UI thread, with three at
		// once taking tasks in arrival order.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.threadPoolSize(3);
		// Disk cache files are named by the MD5 of the URI, so each size-suffixed URL from
		// getImageUrlWithSize is cached as a separate entry.
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		config.tasksProcessingOrder(QueueProcessingType.FIFO);
		config.memoryCacheSize(getMemoryCacheSize(context));

		if (Debuger.getDebugMode()) {
			config.writeDebugLogs();
		}

		imageLoader.init(config.build());
	}

	/**
	 * Returns bytes: 2 MB by default, otherwise one twelfth of the memory class in MB, rounded
	 * down before scaling. A 64 MB class gives 64/12 = 5, so 5 MB; any class under 12 MB gives 0.
	 */
	public static int getMemoryCacheSize(Context context) {
		int memoryCacheSize = 2 * 1024 * 1024;
		if (Build.VERSION.SDK_INT >= 5) {
			ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			int memoryClass = am.getMemoryClass();
			memoryCacheSize = (memoryClass / 12) * 1024 * 1024;
		}

		return memoryCacheSize;
	}

	/**
	 * The same icon serves for an empty URI and while loading, with no failure image. RGB_565
	 * decodes at two bytes per pixel, and ImageScaleType.NONE keeps bitmaps at full size; both
	 * caches are on and EXIF orientation is honoured.
	 */
	public static DisplayImageOptions initOptions(int defaultIcon) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultIcon)
				.showImageOnLoading(defaultIcon).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.NONE).cacheOnDisk(true).considerExifParams(true).build();

		return options;
	}

	/**
	 * Unlike the one-argument version, this shows a separate icon on failure and leaves bitmap
	 * config and scale type at the library defaults.
	 */
	public static DisplayImageOptions initOptions(int defaultIcon, int errorIcon) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultIcon)
				.showImageOnFail(errorIcon).showImageOnLoading(defaultIcon).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();

		return options;
	}

	/**
	 * Uses one icon for the empty, failed and loading states, and draws the result as a circle
	 * through CircleBitmapDisplayer.
	 */
	public static DisplayImageOptions initRoundOptions(int defaultIcon) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultIcon)
				.showImageOnFail(defaultIcon).showImageOnLoading(defaultIcon).cacheInMemory(true)
				.displayer(new CircleBitmapDisplayer()).cacheOnDisk(true).considerExifParams(true).build();

		return options;
	}

	/**
	 * Same placeholders as the round options, but the image is kept only in the memory cache and
	 * never written to disk.
	 */
	public static DisplayImageOptions initOptionsInMemory(int defaultIcon) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultIcon)
				.showImageOnFail(defaultIcon).showImageOnLoading(defaultIcon).cacheInMemory(true).cacheOnDisk(false)
				.considerExifParams(true).build();

		return options;
	}

	/**
	 * The Point only changes the URL through the size suffix; it is not used as a decode target
	 * here.
	 */
	public static void loadImage(String imageUrl, ImageView view, Point logicalSize, DisplayImageOptions options) {
		String url = getImageUrlWithSize(imageUrl, logicalSize);
		loadImage(url, view, options);
	}

	public static void loadImage(String imageUrl, ImageView view, Point logicalSize, DisplayImageOptions options,
			ImageLoadingListener listener) {
		String url = getImageUrlWithSize(imageUrl, logicalSize);
		loadImage(url, view, options, listener);
	}

	public static void loadImage(String imageUrl, ImageView view, DisplayImageOptions options) {
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(imageUrl, view, options);
	}

	public static void loadImage(String imageUrl, ImageView view, DisplayImageOptions options,
			ImageLoadingListener listener) {
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(imageUrl, view, options, listener);
	}

	/**
	 * isSplice decides whether the URL gets the size suffix, while physicalSize, when not null, is
	 * also passed as the target decode size. Options come from the one-argument initOptions, so
	 * failures show no separate error image.
	 */
	public static void loadImage(ImageView view, String imageUrl, int defaultImageId, Point physicalSize,
			boolean isSplice, ImageLoadingListener loadingListener, ImageLoadingProgressListener progressListener) {
		if (isSplice) {
			imageUrl = getImageUrlWithSize(imageUrl, physicalSize);
		}
		ImageLoader loader = ImageLoader.getInstance();
		// UIL takes the view as an ImageAware and the size as an ImageSize.
		loader.displayImage(imageUrl, new ImageViewAware(view), initOptions(defaultImageId),
				physicalSize != null ? new ImageSize(physicalSize.x, physicalSize.y) : null, loadingListener, progressListener);
	}

	public static void loadImage(ImageView view, String imageUrl, int defaultImageId, Point physicalSize,
			ImageLoadingListener loadingListener) {
		loadImage(view, imageUrl, defaultImageId, physicalSize, true, loadingListener, null);
	}

	public static void loadImage(ImageView view, String imageUrl, int defaultImageId, Point physicalSize) {
		loadImage(view, imageUrl, defaultImageId, physicalSize, true, null, null);
	}
	
	public static void loadImage(ImageView view, String imageUrl, int defaultImageId, Point physicalSize,boolean isSplice) {
		loadImage(view, imageUrl, defaultImageId, physicalSize, isSplice, null, null);
	}
	
	/**
	 * Adds the suffix only for a non-empty URL and a size with x or y nonzero; otherwise the input
	 * comes back as is, null included. "a.jpg" with (200, 100) gives "a.jpg@200w_100h_90Q", with
	 * (200, 0) gives "a.jpg@200w_90Q", and with (0, 100) gives "a.jpg@0w_100h_90Q".
	 */
	private static String getImageUrlWithSize(String imageUrl, Point physicalSize) {
		String ret = imageUrl;
		if (null != imageUrl && imageUrl.length() > 0 && null != physicalSize&&(physicalSize.x!=0||physicalSize.y!=0)) {
			String urlFormat = "%s@%dw_";
			if (physicalSize.y > 0) {
				urlFormat += "%dh_";
			}
			urlFormat += "90Q";
			ret = physicalSize.y > 0 ? String.format(Locale.US, urlFormat, imageUrl, physicalSize.x, physicalSize.y) : String
					.format(urlFormat, imageUrl, physicalSize.x);
		}
		return ret;
	}
}
