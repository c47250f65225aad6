/*
 * Shows a small dialog offering camera or album as the source of a picture, in a transparent,
 * undimmed window with no title. Either choice checks for an SD card and prepares a file at a
 * timestamped path. It then starts the matching system intent through the parent fragment when
 * there is one, so the parent's onActivityResult sees these request codes, and dismisses itself.
 * Static helpers give the last generated camera path and a fixed crop output path, which the
 * caller reads back after the result. TakePhotoPathRecoder is a lazily created singleton that
 * builds these paths and keeps a list of recorded paths for later deletion.
 */
package com.tordevan;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TuSdkUtils;
import com.tordevan.base.ui.InformationBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照弹出框
 * 
 * 
 */
public class PhotoChooseDialogFragment extends DialogFragment implements
		View.OnClickListener {
	/**
	 * Request codes that the caller matches in onActivityResult.
	 */
	public static final int LOCAL_ALBUM_REQUEST = 9;
	public static final int CAMERA_CAPTURE_REQUEST = 10;

	/**
	 * Static, so it is still readable after the dialog is dismissed; each generateImagePath call
	 * overwrites it, and getImagePath returns it once the camera returns.
	 */
	private static String mCameraImagePath = null;
	/**
	 * Passed to TuSdkUtils by handleCamera and handleAlbum; it is set through setPictureCallBack
	 * before the dialog is shown.
	 */
	private TuSdkUtils.TuSdkCallBack mCallBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_photo_choose, null);
		TextView shoot = (TextView) view.findViewById(R.id.text_camera);
		TextView album = (TextView) view.findViewById(R.id.text_album);
		shoot.setOnClickListener(this);
		album.setOnClickListener(this);

		// requestFeature must run before the dialog's content is set, which DialogFragment does
		// after onCreateView.
		Window window = this.getDialog().getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_camera:
			setCameraPhoto();
			dismiss();
			break;
		case R.id.text_album:
			setLocalPhoto();
			dismiss();
			break;
		default:
			break;
		}
	}

	public void setPictureCallBack(TuSdkUtils.TuSdkCallBack callBack) {
		mCallBack = callBack;
	}

	// 处理启动相机
	private void handleCamera() {
		// Opens the TuSdk camera component and reports to mCallBack.
		TuSdkUtils tuSdkUtils = new TuSdkUtils(mCallBack);
		tuSdkUtils.showCameraComponent(getActivity());
	}

	// 处理从相册选择图片
	private void handleAlbum() {
		TuSdkUtils tuSdkUtils = new TuSdkUtils(mCallBack);
		tuSdkUtils.showEditMultipleComponent(getActivity());
	}

	/**
	 * set camera photo
	 */
	private void setCameraPhoto() {
		// The empty file is created first and passed as EXTRA_OUTPUT, so the camera writes the
		// image there. If an IOException occurs it is only logged, and the intent launches without
		// that extra.
		if (GlobalInfo.hasSdcard()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(generateImagePath());
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
			(getParentFragment() != null ? getParentFragment() : this).startActivityForResult(intent, CAMERA_CAPTURE_REQUEST);
		} else {
			InformationBox.getInstance().Toast(getActivity(),
					getString(R.string.not_sdcard_error));
		}
	}

	/**
	 * 从相册选择图片
	 */
	private void setLocalPhoto() {
		if (GlobalInfo.hasSdcard()) {
			File file = new File(generateImagePath());
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			InformationBox.getInstance().Toast(getActivity(),
					getString(R.string.not_sdcard_error));
			return;
		}
		// The album result arrives as a URI in the returned Intent's data, not as a file.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*"); // 设置文件类型
		(getParentFragment() != null ? getParentFragment() : this).startActivityForResult(intent, LOCAL_ALBUM_REQUEST);
	}

	/**
	 * get image file path
	 */
	public static String getImagePath() {
		return mCameraImagePath;
	}

	/**
	 * generate image path
	 * 
	 * @return filePath
	 */
	public static String generateImagePath() {
		// Overwrites the static path on every call, so only the most recent path can be read back.
		mCameraImagePath = TakePhotoPathRecoder.getInstance()
				.generateImagePath();
		return mCameraImagePath;
	}

	/**
	 * get output image path
	 */
	public static String getOutputPath() {
		// The name is fixed, so each crop overwrites the previous output.
		return GlobalInfo.getSdImagePath() + "output_image.jpg";
	}

	/**
	 * 图片路径记录器
	 * 
	 */
	public static class TakePhotoPathRecoder {

		// 单例对象
		private static TakePhotoPathRecoder mInstance = null;

		/**
		 * 获取单例方法
		 */
		public static TakePhotoPathRecoder getInstance() {
			// Created on first call.
			if (mInstance == null)
				mInstance = new TakePhotoPathRecoder();
			return mInstance;
		}

		// 记录图片路径列表
		private List<String> mImagePathList = new ArrayList<String>();

		/**
		 * 生成一个图片路径并返回
		 */
		public String generateImagePath() {
			// Names come from the millisecond clock; a time of 12345 gives output_image_12345.jpg
			// under the SD image path. Two calls in the same millisecond get the same name, and
			// the path is not added to the list.
			long time = System.currentTimeMillis();
			String fileName = String.format("output_image_%d.jpg", time);
			return GlobalInfo.getSdImagePath() + fileName;
		}

		/**
		 * 删除已记录的图片文件并清空列表
		 */
		public void removeImageFiles() {
			// Deletes each recorded file, then empties the list, so a second call does nothing.
			for (int i = 0; i < mImagePathList.size(); i++) {
				String filePath = mImagePathList.get(i);
				Utility.getInstance().deleteFile(filePath);
			}
			mImagePathList.clear();
		}

		/**
		 * 添加一个图片路径
		 */
		public void addImagePath(String imagePath) {
			mImagePathList.add(imagePath);
		}

		public List<String> getList() {
			return mImagePathList;
		}
	}
}
