/*
 * Opens TuSdk image components (album followed by a multi-step editor, camera, avatar editor) and
 * hands each outcome to one TuSdkCallBack. The album path is chained: the album delegate calls
 * openEditMultiple, which reads the componentHelper field. That field must be set before the album
 * is shown. Each entry method returns silently on a null activity, and each forwarding step checks
 * for a null callback, so outcomes are simply dropped when none was supplied.
 */
package com.tordevan.base;

import android.app.Activity;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.impl.components.TuEditMultipleComponentOption;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;
import org.lasque.tusdk.impl.components.base.TuSdkHelperComponent;
import org.lasque.tusdk.impl.components.camera.TuCameraFragment;
import org.lasque.tusdk.impl.components.camera.TuCameraOption;
import org.lasque.tusdk.impl.components.edit.TuEditCuterOption;
import org.lasque.tusdk.impl.components.edit.TuEditMultipleOption;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutOption;
import org.lasque.tusdk.impl.components.filter.TuEditAdjustOption;
import org.lasque.tusdk.impl.components.filter.TuEditApertureOption;
import org.lasque.tusdk.impl.components.filter.TuEditFilterOption;
import org.lasque.tusdk.impl.components.filter.TuEditSharpnessOption;
import org.lasque.tusdk.impl.components.filter.TuEditSkinOption;
import org.lasque.tusdk.impl.components.filter.TuEditVignetteOption;
import org.lasque.tusdk.impl.components.sticker.TuEditStickerOption;

public class TuSdkUtils {

	/**
	 * May be null; every forwarding site checks it before calling.
	 */
	private TuSdkCallBack mCallBack = null;

	public TuSdkUtils(TuSdkCallBack mCallBack) {
		super();
		this.mCallBack = mCallBack;
	}

	/**
	 * Only the most recent activity is kept here, because showEditMultipleComponent and
	 * showCameraComponent each overwrite it with a new helper.
	 */
	private TuSdkHelperComponent componentHelper;

	/**
	 * 调用相册
	 * 
	 * @param activity
	 *            参数
	 */
	public void showEditMultipleComponent(Activity activity) {
		if (activity == null)
			return;
		// Assigned before the album opens because openEditMultiple uses componentHelper.activity()
		// when no lastFragment comes back.
		componentHelper = new TuSdkHelperComponent(activity);
		// 获得从相册中选图组件
		TuSdk.albumCommponent(activity,
				new TuSdkComponent.TuSdkComponentDelegate() {
					// Does not report to mCallBack itself; control passes on to the editor, whose
					// delegate does.
					@Override
					public void onComponentFinished(TuSdkResult result,
							Error error, TuFragment lastFragment) {
						// 选图完成后打开图片编辑组件
						openEditMultiple(result, error, lastFragment);
					}
				}).showComponent();
	}

	private void openEditMultiple(TuSdkResult result, Error error,
			TuFragment lastFragment) {
		// A cancelled or failed pick (null result or any error) ends here, so mCallBack is never
		// told.
		if (result == null || error != null)
			return;

		// 创建图片编辑组件
		TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate() {
			@Override
			public void onComponentFinished(TuSdkResult result, Error error,
					TuFragment lastFragment) {
				if (mCallBack != null) {
					mCallBack.onTuSdkCommonpentResult(result, error);
				}
			}
		};
		TuEditMultipleComponent component = null;
		// With no lastFragment the editor hosts on the helper's activity; otherwise it opens from
		// the album's last fragment.
		if (lastFragment == null) {
			component = TuSdk.editMultipleCommponent(componentHelper
					.activity(), delegate);
		} else {
			component = TuSdk.editMultipleCommponent(lastFragment, delegate);
		}

		// 组件配置选项
		TuEditMultipleComponentOption mComponentOption = new TuEditMultipleComponentOption();
		TuEditAdjustOption editAdjustOption = mComponentOption
				.editAdjustOption();
		editAdjustOption.setAutoRemoveTemp(true);
		editAdjustOption.setSaveToAlbum(true);
		editAdjustOption.setSaveToAlbumName("demoshop");

		TuEditApertureOption editApertureOption = mComponentOption
				.editApertureOption();
		editApertureOption.setAutoRemoveTemp(true);
		editApertureOption.setSaveToAlbum(true);
		editApertureOption.setSaveToAlbumName("demoshop");

		TuEditCuterOption editCuterOption = mComponentOption.editCuterOption();
		editCuterOption.setAutoRemoveTemp(true);
		editCuterOption.setSaveToAlbum(true);
		editCuterOption.setSaveToAlbumName("demoshop");

		TuEditFilterOption editFilterOption = mComponentOption
				.editFilterOption();
		editFilterOption.setAutoRemoveTemp(true);
		editFilterOption.setSaveToAlbum(true);
		editFilterOption.setSaveToAlbumName("demoshop");

		TuEditMultipleOption editMultipleOption = mComponentOption
				.editMultipleOption();
		editMultipleOption.setAutoRemoveTemp(true);
		editMultipleOption.setSaveToAlbum(true);
		editMultipleOption.setSaveToAlbumName("demoshop");

		TuEditSharpnessOption editSharpnessOption = mComponentOption
				.editSharpnessOption();
		editSharpnessOption.setAutoRemoveTemp(true);
		editSharpnessOption.setSaveToAlbum(true);
		editSharpnessOption.setSaveToAlbumName("demoshop");

		TuEditSkinOption editSkinOption = mComponentOption.editSkinOption();
		editSkinOption.setAutoRemoveTemp(true);
		editSkinOption.setSaveToAlbum(true);
		editSkinOption.setSaveToAlbumName("demoshop");

		TuEditStickerOption editStickerOption = mComponentOption
				.editStickerOption();
		editStickerOption.setAutoRemoveTemp(true);
		editStickerOption.setSaveToAlbum(true);
		editStickerOption.setSaveToAlbumName("demoshop");

		TuEditVignetteOption editVignetteOption = mComponentOption
				.editVignetteOption();
		editVignetteOption.setAutoRemoveTemp(true);
		editVignetteOption.setSaveToAlbum(true);
		editVignetteOption.setSaveToAlbumName("demoshop");

		// 设置组件配置选项
		component.setComponentOption(mComponentOption);
		// 设置待编辑的图片
		component.setImage(result.image)
				// 设置待编辑的多媒体信息
				.setImageSqlInfo(result.imageSqlInfo)
				// 设置待编辑的图片存储路径
				.setTempFilePath(result.imageFile)
				// 设置组件关闭之前自动销毁之前的组件容器
				.setAutoDismissWhenCompleted(true)
				// 呼出组件
				.showComponent();

	}

	/**
	 * 调用相机组件
	 */
	public void showCameraComponent(Activity activity) {
		// 如果为空,则不进行跳转
		if (activity == null)
			return;

		// 判断是否支持相机，不支持则弹出提示信息
		if (CameraHelper.showAlertIfNotSupportCamera(activity))
			return;

		// 相机配置选项
		TuCameraOption cameraOption = new TuCameraOption();
		// 是否保存到系统相册
		cameraOption.setSaveToAlbum(true);
		cameraOption.setSaveToAlbumName("demoshop");
		// 是否开启滤镜支持
		cameraOption.setEnableFilters(true);
		// 默认启用滤镜
		cameraOption.setShowFilterDefault(true);
		// 开启滤镜配置
		cameraOption.setEnableFilterConfig(true);
		// 是否保存上一次使用的滤镜
		cameraOption.setSaveLastFilter(false);
		// 自动选择滤镜组默认滤镜
		cameraOption.setAutoSelectGroupDefaultFilter(true);
		// 支持滤镜历史浏览
		cameraOption.setEnableFiltersHistory(true);
		// 是否显示滤镜副标题
		cameraOption.setDisplayFiltersSubtitles(true);
		// 是否支持按住拍
		cameraOption.setEnableLongTouchCapture(true);

		// 创建相机组件
		TuCameraFragment fragment = cameraOption.fragment();
		// 设置相机组建委托
		fragment.setDelegate(new CameraFragmentDelegate());
		
		// Replaces any helper set by an earlier album call, then presents the camera fragment
		// modally.
		componentHelper = new TuSdkHelperComponent(activity);
		// 跳转到相机拍摄组件
		componentHelper.presentModalNavigationActivity(fragment, true);
	}

	/**
	 * 实现 TuCameraFragmentDelegate 接口
	 */
	private class CameraFragmentDelegate implements
			org.lasque.tusdk.impl.components.camera.TuCameraFragment.TuCameraFragmentDelegate {
		@Override
		public void onTuCameraFragmentCaptured(
				TuCameraFragment tuCameraFragment, TuSdkResult result) {
			// A capture is forwarded with a null error; the hub and activity are dismissed whether
			// or not a callback exists.
			if (mCallBack != null) {
				mCallBack.onTuSdkCommonpentResult(result, null);
			}

			tuCameraFragment.hubDismissRightNow();
			tuCameraFragment.dismissActivityWithAnim();
		}

		@Override
		public boolean onTuCameraFragmentCapturedAsync(
				TuCameraFragment tuCameraFragment, TuSdkResult result) {
			// Returns false without forwarding anything; only onTuCameraFragmentCaptured passes a
			// capture result to mCallBack.
			return false;
		}

		@Override
		public void onComponentError(TuFragment tuFragment, TuSdkResult result,
				Error error) {

			// Errors are forwarded together with the result, but the fragment is not dismissed
			// here as it is after a capture.
			if (mCallBack != null) {
				mCallBack.onTuSdkCommonpentResult(result, error);
			}
		}
	}

	/**
	 * 调用编辑头像组件
	 */
	public void showEditAvatarComponent(Activity activity) {
		if (activity == null)
			return;

		// 创建头像编辑组件
		TuAvatarComponent component = TuSdk.avatarCommponent(activity,
				new TuSdkComponent.TuSdkComponentDelegate() {
					@Override
					public void onComponentFinished(TuSdkResult result,
							Error error, TuFragment lastFragment) {

						if (mCallBack != null) {
							mCallBack.onTuSdkCommonpentResult(result, error);
						}

					}
				});

		// The camera and turn-and-cut options are taken from the component's own option and
		// changed in place; only the editor option also sets auto-remove of temp files.
		TuCameraOption cameraOption = component.componentOption()
				.cameraOption();
		cameraOption.setSaveToAlbumName("demoshop");
		cameraOption.setSaveToAlbum(true);

		TuEditTurnAndCutOption editTurnAndCutOption = component
				.componentOption().editTurnAndCutOption();
		editTurnAndCutOption.setSaveToAlbum(true);
		editTurnAndCutOption.setAutoRemoveTemp(true);
		editTurnAndCutOption.setSaveToAlbumName("demoshop");
		

		// 设置组件关闭之前自动销毁之前的组件容器
		component.setAutoDismissWhenCompleted(true)
				// 呼出组件
				.showComponent();
	}

	/**
	 * Single receiver for all three flows; error is null for camera captures and whatever the
	 * component supplied otherwise.
	 */
	public interface TuSdkCallBack {

		/**
		 * 组件回调
		 * 
		 * @param result
		 *            组件返回结果
		 * @param error
		 *            错误信息
		 */
		void onTuSdkCommonpentResult(TuSdkResult result, Error error);
	}

}
