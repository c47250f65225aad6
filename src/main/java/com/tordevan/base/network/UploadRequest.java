/*
 * Uploads a batch of local images in parallel and reports back through a callback on the thread
 * that created the instance. uploadImageByMultiThread makes one UploadImage per provider in
 * mUploadImages and starts a worker per image. Each worker calls sendToAliOSS, parses its JSON
 * reply into that entry and posts a success or fail message to handler. The handler calls
 * onSuccess once no entry is still loading. postRequest is a separate multipart HTTP upload that
 * returns the response body.
 */
package com.tordevan.base.network;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.StsTokenGetter;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.aliupload.upload.AppUtil;
import com.aliupload.upload.FederationToken;
import com.aliupload.upload.FederationTokenGetter;
import com.tordevan.CommentDetailImageItemViewTypeHelper;
import com.tordevan.CookieHelper;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadRequest {

	private static final int UPLOAD_IMAGE_SUCCESS = 0x1;
	private static final int UPLOAD_IMAGE_FAIL = 0x2;

	/**
	 * Worker threads write entry fields and the handler scans them. Run one batch per instance at
	 * a time, since a new call replaces both fields under the running workers.
	 */
	private List<UploadImage> mUploadImages = null;
	private IUploadImagesCallback mUploadImagesCallback = null;

	public static class UploadImage extends CommentDetailImageItemViewTypeHelper.CommentDetailImageItem {
		public boolean isLoading;
		public Object extras;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the instance must be created on a Looper thread, and callbacks run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_IMAGE_SUCCESS:
					// 所有图片都上传完成后才回调
					boolean bHasSub = false;
					for (UploadImage subUploadImage : mUploadImages) {
						if (subUploadImage.isLoading) {
							bHasSub = true;
							break;
						}
					}

					if (!bHasSub) {
						if (null != mUploadImagesCallback)
							mUploadImagesCallback.onSuccess(mUploadImages);
						// once: every upload may be done before the first message is handled
						mUploadImagesCallback = null;
					}
					break;
				// A failed entry keeps isLoading true, so after any failure onSuccess never fires
				// for the batch. The callback isn't cleared here, so each failed image yields
				// another onFail.
				case UPLOAD_IMAGE_FAIL:
					if (null != mUploadImagesCallback)
						mUploadImagesCallback.onFail();
					break;
				default:
					break;
			}
		}
	};

	public void uploadImageByMultiThread(List<? extends IUploadImageDataProvider> images2Upload, final IUploadImagesCallback uploadImagesCallback, final String url) {
		mUploadImagesCallback = uploadImagesCallback;
		mUploadImages = new ArrayList<UploadImage>();

		// Null or empty input succeeds at once, synchronously on the caller's thread, with an
		// empty list.
		if(null == images2Upload || images2Upload.size() == 0){
			mUploadImagesCallback.onSuccess(mUploadImages);
			return;
		}

		// All entries are marked loading before any worker starts; otherwise an early finisher
		// could find a partly built list with no loading entry and report success too soon.
		for (int i = 0; i < images2Upload.size(); i++) {
			final UploadImage uploadImage = new UploadImage();
			uploadImage.isLoading = true;
			uploadImage.extras = images2Upload.get(i);
			mUploadImages.add(uploadImage);
		}

		for (int i = 0; i < images2Upload.size(); i++) {
			final IUploadImageDataProvider dataProvider = images2Upload.get(i);
			// Each provider maps to the entry at its own position, so duplicate providers get
			// separate UploadImages.
			final UploadImage uploadImage = mUploadImages.get(i);
			ThreadManager.getInstance().start(new Runnable() {
				@Override
				public void run() {
					String result = sendToAliOSS(GlobalInfo.getInstance().getDomain() + url, dataProvider.getImagePath());

					try {
						// Any parse error or missing key counts as a failure, the same as
						// "success": false.
						JSONObject jsonRes = new JSONObject(result);
						if (jsonRes.getBoolean("success")) {
							JSONObject data=jsonRes.getJSONObject("data");
							uploadImage.height = data.getInt("imgHeight");
							uploadImage.width = data.getInt("imgWidth");
							uploadImage.imgPath = data.getString("commentPicName");
							uploadImage.isLoading = false;

							Message msg = new Message();
							msg.what = UPLOAD_IMAGE_SUCCESS;
							msg.obj = uploadImage;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = UPLOAD_IMAGE_FAIL;
							msg.obj = uploadImage;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();

						Message msg = new Message();
						msg.what = UPLOAD_IMAGE_FAIL;
						msg.obj = uploadImage;
						handler.sendMessage(msg);
					}
				}
			});
		}
	}

	public interface IUploadImageDataProvider{
		String getImagePath();
	}
	public interface IUploadImagesCallback {
		void onSuccess(List<UploadImage> mUploadImages);
		void onFail();
	}

	/**
	 * Sends the file as the single multipart part "file", adding the cookie when one is set.
	 * Returns the body as a string, or null when there is no entity or anything throws; finally
	 * shuts the connection manager down on every path, after the body is read.
	 */
	public static String postRequest(String url, String image2Upload){
		Debuger.printfLog("=============UploadRequest===============");
		Debuger.printfLog(url);

		HttpClient httpClient1 = new DefaultHttpClient();
		HttpPost httpPost1 = new HttpPost(url);
		String cookie = CookieHelper.getInstance().getCookieString();
		if (!TextUtils.isEmpty(cookie)) {
			Debuger.printfLog("============== post cookie ===============");
			httpPost1.addHeader("Cookie", cookie);
		}

		try
		{
			MultipartEntity reqEntity = new MultipartEntity();
			FileBody bin = new FileBody(new File(image2Upload));
			reqEntity.addPart("file", bin);
			httpPost1.setEntity(reqEntity);
			HttpResponse httpResponse = httpClient1.execute(httpPost1);
			HttpEntity oEntity = httpResponse.getEntity();
			if (null == oEntity)
				return null;

			return inputStream2String(oEntity.getContent());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			HttpClient oHttpClient =httpClient1;
			oHttpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Uploads straight to the OSS bucket and builds a JSON reply in the server's shape, so the
	 * caller parses one format. Only FileNotFoundException and OSSException become
	 * {"success":false}.
	 */
	public static String sendToAliOSS(String url, String image2Upload){
		//获取设置token
		AppUtil.ossService.setGlobalDefaultStsTokenGetter(new StsTokenGetter() {
			@Override
			public OSSFederationToken getFederationToken() {
				FederationToken token = FederationTokenGetter.getToken(GlobalInfo.getInstance().getDomain() + "getFederationToken");

				OSSFederationToken ossToken;
				// A null token still yields a token object, with null credentials and expiration
				// 0.
				if(token == null) {
					ossToken = new OSSFederationToken(null, null, null, 0);
				} else {
					ossToken = new OSSFederationToken(token.getAccessKeyId(),
							token.getAccessKeySecret(),
							token.getSecurityToken(),
							token.getExpiration());
				}
				return ossToken;
			}
		});

		String result = "";
		OSSService ossService = OSSServiceProvider.getService();
		OSSBucket ossBucket = ossService.getOssBucket(AppUtil.bucketName);
		// 设置存储空间的访问模式，详见官方文档或OSSAccessControlList中的定义
		ossBucket.setBucketACL(AccessControlList.PUBLIC_READ);
		ossBucket.setCdnAccelerateHostId("img06.example");

		// The key is year, month, "/", then 32 uppercase hex UUID digits joined to the extension
		// with no dot, so "a/photo.jpg" gives a name ending in "jpg". With no dot, lastIndexOf is
		// -1 and the whole path becomes the suffix.
		int index = image2Upload.lastIndexOf(".");
		//拿到后缀名
		String lastName = image2Upload.substring(index + 1);
		//concat
		String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		String realPictureName = uuid + lastName;
		Time t = new Time("GMT+8");
		t.setToNow();
		// Time.month is zero-based and unpadded, so the folder is the year followed by 0 through
		// 11.
		int year = t.year;
		int month = t.month;
		String files = "" + year + "" + month;
		String upLoadPath =files +"/" +realPictureName;
		OSSFile bigfFile = ossService.getOssFile(ossBucket, upLoadPath);
		try {
			bigfFile.setUploadFilePath(image2Upload, "file");
			bigfFile.upload();
			bigfFile.getResourceURL();
			// inJustDecodeBounds reads only the image header; outHeight and outWidth are -1 if the
			// file can't be decoded.
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image2Upload,opts);
			int imgH = opts.outHeight;
			int imgW = opts.outWidth;
			result = String.format(Locale.US, "{\"success\":true,\"data\":{\"imgHeight\":%d,\"imgWidth\":%d,\"commentPicName\":\"%s\",\"success\":true}}", imgH, imgW, upLoadPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = "{\"success\":false}";
		} catch (OSSException e) {
			e.printStackTrace();
			result = "{\"success\":false}";
		}
		return result;
	}

	/**
	 * Reads one byte at a time to end of stream and decodes with the platform default charset.
	 */
	private static String inputStream2String(InputStream in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = -1;
		while((i=in.read())!=-1){
			out.write(i);
		}
		return out.toString();
	}
}
