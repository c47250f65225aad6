/*
 * Shows the account-info screen where the user changes the nickname and the avatar. For the
 * nickname, tapping the name row swaps the read-only text for an edit box. Save posts the edited
 * profile as JSON, and on success it overwrites the shared UserInfo singleton, refreshes the name
 * here and on the cached personal-center screen, and finishes the host activity. For the avatar, a
 * chooser dialog leads either to a camera or album pick plus a square crop, or to the TuSdk
 * callback. Either way uploadHead uploads the file on a worker thread, then a second request
 * records the returned picture name, and progress and outcome come back as messages to mHandler.
 */
package com.tordevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.CompressImage;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.MyCrop;
import com.tordevan.base.TuSdkUtils;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.UploadRequest;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.video.PersonalCenterFragment;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdkResult;

/**
 * 个人中心-账户信息
 * 
 */
public class PersonalInfoFragment extends BaseFragment implements
		TuSdkUtils.TuSdkCallBack, View.OnClickListener {
	/**
	 * Static handle set in onCreateView and cleared in onDetach; the save response skips all its
	 * work once this is null.
	 */
	public static PersonalInfoFragment mFragment = null;
	private static final int MSG_UPLOAD_IMAGE_START = 1;
	private static final int MSG_UPLOAD_IMAGE_OK = 2;
	private static final int MSG_UPLOAD_IMAGE_FAIL = 3;
	private ImageView mHeadImage;
	private LinearLayout mUserEditLayout;
	private LinearLayout mUserTextLayout;
	private EditText mUserNameEdit;
	private TextView mUserNameText;
	private ProgressDialog mProgressDialog;
	/**
	 * Working copy of the shared UserInfo; the nickname is edited here first and copied back to
	 * the singleton only after the server accepts the save.
	 */
	private PersonalCenterFragment.UserInfo mEditUserInfo = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so the upload thread and
	 * network callbacks post here and the dialog and toast work runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_IMAGE_START:
				Debuger.printfLog("uploadHeadPic=======start");
				showProgress();
				break;
			case MSG_UPLOAD_IMAGE_FAIL:
				Debuger.printfLog("uploadHeadPic=======fail");
				InformationBox.getInstance().Toast(
						getActivity(),
						GlobalInfo.getInstance().getApplicationContext().getString(R.string.account_upload_head_fail));
				// On failure the personal-center screen redraws from its own data, and the spinner
				// closes.
				PersonalCenterFragment fragment = (PersonalCenterFragment) PersonalCenterDataCache
						.getInstance().getFragment();
				fragment.updateUIInfo();
				dismissDialog();
				break;
			case MSG_UPLOAD_IMAGE_OK:
				Debuger.printfLog("uploadHeadPic=======ok");
				dismissDialog();
				// On success the spinner closes and the account profile is reloaded through
				// PersonalCenterFragment.
				PersonalCenterFragment.loadAccountProfile();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_personal_info, container,
				false);
		this.setRootView(v);
		// Published before initUI, so a save reply can find this instance from then on.
		mFragment = this;
		initUI();
		FooterBar.hideFooterBar(getActivity());
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		mFragment = null;
		super.onDetach();
	}

	/**
	 * Clones the shared user info, wires the four clickable layouts to onClick, loads the avatar,
	 * and fills both the text and the edit box with the current nickname, so edit mode starts from
	 * that name.
	 */
	private void initUI() {
		mEditUserInfo = PersonalCenterFragment.UserInfo.getInstance().clone();
		LinearLayout saveLayout = (LinearLayout) mRootView
				.findViewById(R.id.layout_save);
		LinearLayout modifyAvatarLayout = (LinearLayout) mRootView
				.findViewById(R.id.layout_modify_avatar);
		mHeadImage = (ImageView) mRootView.findViewById(R.id.image_avatar);
		LinearLayout userNameLayout = (LinearLayout) mRootView
				.findViewById(R.id.layout_userName);
		mUserTextLayout = (LinearLayout) mRootView
				.findViewById(R.id.layout_user_text);
		mUserEditLayout = (LinearLayout) mRootView
				.findViewById(R.id.layout_user_edit);
		mUserNameText = (TextView) mRootView.findViewById(R.id.text_userName);
		mUserNameEdit = (EditText) mRootView.findViewById(R.id.edit_userName);
		LinearLayout userNameCleanLayout = (LinearLayout) mRootView
				.findViewById(R.id.layout_clean_edit);
		saveLayout.setOnClickListener(this);
		modifyAvatarLayout.setOnClickListener(this);
		userNameLayout.setOnClickListener(this);
		userNameCleanLayout.setOnClickListener(this);
		this.updateAvatar();
		mUserNameText.setText(mEditUserInfo.mNickName);
		mUserNameEdit.setText(mEditUserInfo.mNickName);
	}

	/**
	 * Re-clones the shared user info before loading, so the latest headPicUrl is shown; this also
	 * replaces mEditUserInfo, dropping any nickname it held. The image is requested at 50dp by
	 * 50dp with round options built on the default avatar.
	 */
	public void updateAvatar() {
		mEditUserInfo = PersonalCenterFragment.UserInfo.getInstance().clone();
		ImageLoaderUtils.loadImage(
				mEditUserInfo.mHeadPicUrl,
				mHeadImage,
				new Point(GlobalInfo.getInstance().dip2px(50), GlobalInfo
						.getInstance().dip2px(50)),
				ImageLoaderUtils.initRoundOptions(R.drawable.pc_default_avatar));
	}

	/**
	 * Refreshes only the display text; the edit box keeps whatever was typed.
	 */
	public void updateNiceName() {
		mUserNameText.setText(mEditUserInfo.mNickName);
	}

	public PersonalCenterFragment.UserInfo getEditUserInfo() {
		return mEditUserInfo;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_save:
			// Trimmed, so a name made only of spaces counts as empty and is rejected with a toast.
			String userName = mUserNameEdit.getText().toString().trim();
			if (TextUtils.isEmpty(userName)) {
				InformationBox.getInstance().Toast(getActivity(),
						getString(R.string.nickname_is_empty));
			} else {
				// A fresh clone means the other profile fields go out as currently stored and only
				// the nickname changes.
				mEditUserInfo = PersonalCenterFragment.UserInfo.getInstance().clone();
				mEditUserInfo.mNickName = userName;
				JSONObject object = new JSONObject();
				try {
					object.put("nickname", mEditUserInfo.mNickName);
					object.put("qq", mEditUserInfo.mQQ);
					object.put("email", mEditUserInfo.mEmail);
					object.put("mobile", mEditUserInfo.mMobile);
					object.put("officePhone", mEditUserInfo.mOfficePhone);
					// homePhone and msn are always sent blank.
					object.put("homePhone", "");
					object.put("msn", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// ConfirmResponseListener handles the reply, and VolleyResponseErrorListener
				// handles network errors.
				PostRequestHelper.postJsonInfo(
						1,
						"my/account/profile",
						new ConfirmResponseListener(),
						object,
						new VolleyResponseErrorListener(getActivity()));
			}
			break;
		case R.id.layout_modify_avatar:
			PhotoChooseDialogFragment dialogFragment = new PhotoChooseDialogFragment();
			// This fragment then receives the TuSdk component result through
			// onTuSdkCommonpentResult.
			dialogFragment.setPictureCallBack(PersonalInfoFragment.this);
			dialogFragment.show(getChildFragmentManager(),
					"PictureChooseDialog");
			break;
		case R.id.layout_userName:
			// Switches only from display to edit mode, so a tap while editing does nothing. The
			// caret goes after the existing nickname.
			if (mUserTextLayout.getVisibility() == View.VISIBLE) {
				mUserTextLayout.setVisibility(View.GONE);
				mUserEditLayout.setVisibility(View.VISIBLE);
				showSoftInputMethod(getActivity());
				if (!TextUtils.isEmpty(mEditUserInfo.mNickName)) {
					mUserNameEdit.setSelection(mEditUserInfo.mNickName.length());
				}
				mUserNameEdit.requestFocus();
			}
			break;
		case R.id.layout_clean_edit:
			mUserNameEdit.setText("");
			break;
		}
	}

	/**
	 * Toggles rather than forces the soft keyboard, so calling it while the keyboard is already up
	 * hides it.
	 */
	public static void showSoftInputMethod(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onTuSdkCommonpentResult(TuSdkResult result, Error error) {
		// Uploads only results that carry an image record; a null result, or one without
		// imageSqlInfo, is ignored.
		if ((result != null) && (result.imageSqlInfo != null)) {
			final String picPath = result.imageSqlInfo.path;
			uploadHead(picPath);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch, including the crop error, requires RESULT_OK; any other result code falls
		// straight through to super.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PhotoChooseDialogFragment.LOCAL_ALBUM_REQUEST:
				// The picked album image is cropped square into the fixed output file, and the
				// crop result returns to this method.
				String outputPath = PhotoChooseDialogFragment.getOutputPath();
				Uri outputAlbumUri = Uri.fromFile(new File(outputPath));
				new MyCrop(data.getData()).output(outputAlbumUri).asSquare()
						.startForResult(getActivity(), this);
				break;
			case PhotoChooseDialogFragment.CAMERA_CAPTURE_REQUEST:
				// The camera wrote to the path generated when its intent was launched, read back
				// from the dialog's static field.
				String picPath = PhotoChooseDialogFragment.getImagePath();
				outputPath = PhotoChooseDialogFragment.getOutputPath();
				Uri picUri = Uri.fromFile(new File(picPath));
				Uri outputCameraUri = Uri.fromFile(new File(outputPath));
				new MyCrop(picUri).output(outputCameraUri).asSquare()
						.startForResult(getActivity(), this);
				break;
			// crop finished
			case 6709:
				// Uploads the fixed output path that the crop has just filled.
				outputPath = PhotoChooseDialogFragment.getOutputPath();
				uploadHead(outputPath);
				break;
			// crop error
			case 404:
				InformationBox.getInstance().Toast(getActivity(),
						Crop.getError(data).getMessage());
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the save reply. A nonzero parse result shows the server message in a box. Zero
	 * copies the edited info into the singleton, updates both screens' names and finishes the
	 * activity.
	 */
	public class ConfirmResponseListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			try {
				PersonalInfoFragment fragment = PersonalInfoFragment.mFragment;
				PersonalCenterFragment perFragment = (PersonalCenterFragment) PersonalCenterDataCache
						.getInstance().getFragment();
				if (mFragment != null) {
					BaseCommDataParser baseParser = new BaseCommDataParser();
					if (baseParser.parse(response) != 0) {
						baseParser.getErrorCode();
						InformationBox.getInstance().showBox(
								fragment.getActivity(), baseParser.getMessage());
					} else {
						String showInfo = fragment
								.getString(R.string.account_user_confirm_ok);
						InformationBox.getInstance().Toast(
								fragment.getActivity(), showInfo);
						PersonalCenterFragment.UserInfo.getInstance().copy(
								fragment.getEditUserInfo());
						fragment.updateNiceName();
						if (perFragment != null) {
							perFragment.updateNiceName();
						}
						getActivity().finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On a new thread, posts the start message, runs compressImage with 100dp for both sizes and
	 * uploads the same path. If the reply has data.success true, its commentPicName goes to
	 * my/updateHeadPic. An empty reply, success false or any exception posts MSG_UPLOAD_IMAGE_FAIL
	 * instead.
	 */
	private void uploadHead(final String filePath) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_START);
				CompressImage compress = new CompressImage(filePath);
				compress.compressImage(
						GlobalInfo.getInstance().dip2px(100),
						GlobalInfo.getInstance().dip2px(100));
				String url = GlobalInfo.getInstance().getDomain()
						+ "my/uploadHeadPic";
				try {
					String result = UploadRequest.sendToAliOSS(url, filePath);
					Debuger.printfLog(result);
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						boolean success = jsonObject.getJSONObject("data")
								.getBoolean("success");
						if (success == true) {
							String headUrl = jsonObject.getJSONObject("data")
									.getString("commentPicName");
							JSONObject object = new JSONObject();
							object.put("headPicUrl", headUrl);
							// The new picture name travels in the query string; the body argument
							// is null.
							PostRequestHelper.postJsonInfo(
									0,
									"my/updateHeadPic"
											+ "?headPicUrl=" + headUrl,
									new UpdateHeadPicReaderListener(),
									null,
									new UpdateHeadPicRequestErrorListener(
											getActivity()));
						} else {
							// 头像上传失败
							mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
						}
					} else {
						// 头像上传失败
						mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
				}
			}
		}).start();
	}

	/**
	 * One dialog is reused across uploads, and it is non-cancelable so the user waits for the
	 * outcome.
	 */
	private void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage("正在上传头像...");
		mProgressDialog.setTitle("");
		mProgressDialog.show();
	}

	private void dismissDialog() {
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Second-stage reply: a nonzero parse result toasts the server message and signals failure,
	 * and zero signals success; both outcomes go through mHandler.
	 */
	public class UpdateHeadPicReaderListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			try {
				BaseCommDataParser baseParser = new BaseCommDataParser();
				if (baseParser.parse(response) != 0) {
					baseParser.getErrorCode();
					InformationBox.getInstance().Toast(getActivity(),
							baseParser.getMessage());
					mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
				} else {
					mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_OK);
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Lets the base listener handle the Volley error, then signals failure so the spinner closes.
	 */
	private class UpdateHeadPicRequestErrorListener extends
			VolleyResponseErrorListener {

		public UpdateHeadPicRequestErrorListener(Context cont) {
			super(cont);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			mHandler.sendEmptyMessage(MSG_UPLOAD_IMAGE_FAIL);
		}
	}

}
