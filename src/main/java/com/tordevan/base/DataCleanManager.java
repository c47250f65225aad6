/*
 * getTotalCacheSize adds up the bytes of every file under the internal cache directory, and also
 * the external one when external storage is mounted. It then formats the total in steps of 1024.
 * clearAllCache empties those same directories.
 */
package com.tordevan.base;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The size of the app's caches (internal and external cache directories) and their clearing.
 */
public class DataCleanManager {

	/** The total cache size, formatted (e.g. "0K", "12.50K", "3.20M"). */
	public static String getTotalCacheSize(Context context) {
		long size = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			size += getFolderSize(context.getExternalCacheDir());
		}
		return getFormatSize(size);
	}

	public static void clearAllCache(Context context) {
		deleteDir(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteDir(context.getExternalCacheDir());
		}
	}

	/** Deletes what the directory holds; the directory itself stays. */
	private static void deleteDir(File dir) {
		if (null == dir || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		// listFiles gives null on an I/O error, and the directory is then left as it is.
		if (null == children) {
			return;
		}
		for (File child : children) {
			// Subdirectories are emptied first because File.delete removes only empty directories.
			if (child.isDirectory()) {
				deleteDir(child);
			}
			child.delete();
		}
	}

	private static long getFolderSize(File file) {
		long size = 0;
		if (null == file || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		File[] children = file.listFiles();
		if (null != children) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	private static String getFormatSize(long size) {
		double kiloByte = size / 1024.0;
		// For example, 1,572,864 bytes is 1536 K, which is not under 1024, so it becomes 1.50M.
		// Anything under 1024 bytes shows as 0K.
		if (kiloByte < 1) {
			return "0K";
		}
		double megaByte = kiloByte / 1024.0;
		if (megaByte < 1) {
			return String.format("%.2fK", kiloByte);
		}
		double gigaByte = megaByte / 1024.0;
		if (gigaByte < 1) {
			return String.format("%.2fM", megaByte);
		}
		return String.format("%.2fG", gigaByte);
	}
}
