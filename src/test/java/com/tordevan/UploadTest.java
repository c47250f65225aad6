/*
 * Checks UploadRequest.uploadImageByMultiThread, with Image supplying file paths and Result
 * recording the callbacks. The test writes two PNGs of different sizes into the cache directory
 * and uploads them. It expects a single onSuccess holding both images in input order; each must be
 * stored under the files directory's oss/<bucketName> folder with the same bytes and the width and
 * height of its source. A path to a file that does not exist must give one onFail and no success.
 */
package com.tordevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.aliupload.upload.AppUtil;
import com.tordevan.base.network.UploadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image upload: UploadRequest with the OSS stand-in stores each file and reports where. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private static class Image implements UploadRequest.IUploadImageDataProvider {
		final String mPath;

		Image(String path) {
			mPath = path;
		}

		@Override
		public String getImagePath() {
			return mPath;
		}
	}

	private static class Result implements UploadRequest.IUploadImagesCallback {
		/**
		 * Each onSuccess list is kept separately, so one report of two images can be told apart
		 * from two reports.
		 */
		final List<List<UploadRequest.UploadImage>> mSuccesses = new ArrayList<List<UploadRequest.UploadImage>>();
		int mFails;

		@Override
		public void onSuccess(List<UploadRequest.UploadImage> images) {
			mSuccesses.add(images);
		}

		@Override
		public void onFail() {
			mFails++;
		}
	}

	/**
	 * Writes a blank ARGB bitmap of the given size as a PNG (the quality argument is ignored for
	 * PNG) and returns the file.
	 */
	static File png(Activity activity, String name, int width, int height) throws Exception {
		File file = new File(activity.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void imagesAreStoredAndReportedOnceAllAreUp() throws Exception {
		// The upload under test makes no server request.
		Activity main = Starts.create("debug", Starts.NO_SERVER);
		File first = png(main, "a.png", 30, 20);
		File second = png(main, "b.png", 12, 40);

		// two images: one report, after both are stored, with where each one is
		Result result = new Result();
		new UploadRequest().uploadImageByMultiThread(Arrays.asList(new Image(first.getPath()), new Image(second.getPath())), result, "image/upload");
		Starts.run(800);
		assertEquals(0, result.mFails);
		assertEquals(1, result.mSuccesses.size());
		List<UploadRequest.UploadImage> images = result.mSuccesses.get(0);
		assertEquals(2, images.size());
		File[] sources = {first, second};
		int[][] sizes = {{30, 20}, {12, 40}};
		for (int i = 0; i < 2; i++) {
			UploadRequest.UploadImage image = images.get(i);
			// The stored path is 5 or 6 digits, a slash, 32 uppercase hex characters, and then
			// "png" with no dot before it.
			assertTrue(image.imgPath, image.imgPath.matches("\\d{5,6}/[0-9A-F]{32}png"));
			File stored = new File(main.getFilesDir(), "oss/" + AppUtil.bucketName + "/" + image.imgPath);
			assertArrayEquals(Files.readAllBytes(sources[i].toPath()), Files.readAllBytes(stored.toPath()));
			assertEquals(sizes[i][0], image.width);
			assertEquals(sizes[i][1], image.height);
		}

		// a file that is not there: a failure, no success
		Result missing = new Result();
		new UploadRequest().uploadImageByMultiThread(Arrays.asList(new Image(new File(main.getCacheDir(), "none.png").getPath())), missing, "image/upload");
		Starts.run(500);
		assertEquals(1, missing.mFails);
		assertEquals(0, missing.mSuccesses.size());
	}
}
