/*
 * Full-screen image viewer: the starting intent carries a list of image paths, a start index and
 * an optional domain. Each page is a zoomable PhotoView whose image ImageLoaderUtils loads into
 * it. While the image loads, a spinner is shown on the page, and a failed load shows a toast.
 * Tapping an image closes the activity. The adapter is built on the same list instance the
 * activity holds, so removing an item changes both.
 */
package com.tordevan.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.example.pic.ImageViewPager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordevan.R;
import com.tordevan.base.GlobalInfo;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 看图界面，手势缩放功能利用PhotoView实现，并xml内绑定
 * 使用 ImageViewPager 实现左右滑动
 * 
 */
public class PictureViewerActivity extends Activity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Intent extra key for a serializable List<String> of image paths.
	 */
	public static final String PICTURES = "pictures";
	/**
	 * Intent extra key for the page to open first; 0 when absent.
	 */
	public static final String POSITION = "position";
	/**
	 * Intent extra key for an optional prefix; when present, each path is resolved relative to it.
	 */
	public static final String IMAGE_DOMAIN = "imageDomain";

	private ImageViewPager mViewPager;
	private PictureAdapter mPictureAdapter;
	private List<String> picPaths;
	private String imageDomain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_viewer);
		initUI();
		getIntentValue();
	}

	private void initUI() {
		mViewPager = (ImageViewPager) findViewById(R.id.viewpager);
	}

	@SuppressWarnings("unchecked")
	private void getIntentValue() {
		Intent intent = getIntent();
		picPaths = (List<String>) intent.getSerializableExtra(PICTURES);
		int position = intent.getIntExtra(POSITION, 0);
		imageDomain = intent.getStringExtra(IMAGE_DOMAIN);

		mPictureAdapter = new PictureAdapter(this, picPaths);
		mViewPager.setAdapter(mPictureAdapter);
		// Keeps one page on each side of the current one alive, so neighbours are already loaded
		// when swiped in.
		mViewPager.setOffscreenPageLimit(1);
		// Set after the adapter so the index is checked against the real page count.
		mViewPager.setCurrentItem(position);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public class PictureAdapter extends PagerAdapter {

		private Context mContext;
		private List<String> picPaths;

		public PictureAdapter(Context context, List<String> picPaths) {
			this.mContext = context;
			this.picPaths = picPaths;
		}

		public List<String> getData() {
			return picPaths;
		}

		/**
		 * getItemPosition returns POSITION_NONE, so after this notify every page is rebuilt and
		 * the pages after the removed one shift down.
		 */
		public void remove(int position) {
			picPaths.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return picPaths.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			View view = LayoutInflater.from(container.getContext()).inflate(
					R.layout.picture_viewer_item, container, false);
			PhotoView photoView = (PhotoView) view.findViewById(R.id.photoview);
			// 单击图片时结束看图
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					// The adapter is only built with this activity as its context, which makes the
					// cast valid.
					if (mContext != null) {
						((PictureViewerActivity) mContext).finish();
					}
				}
			});

			final ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.progressbar_loading);
			// With a domain, the URL is the domain, a slash, then the path: domain "d" and path
			// "p.jpg" give "d/p.jpg". Without a domain, the path is used as it is.
			if (imageDomain != null) {
				ImageLoaderUtils.loadImage(
						photoView,
						imageDomain + "/" + picPaths.get(position),
						0,
						GlobalInfo.getInstance().loadSmallDeviceWindowSize(),
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								// Every ending of a load (done, failed or cancelled) hides the
								// spinner; only a failure also shows a toast.
								progressBar.setVisibility(View.GONE);
								InformationBox.getInstance().Toast(
										mContext,
										mContext.getString(R.string.tip_image_load_fail));
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								progressBar.setVisibility(View.GONE);
							}
						});
			} else {
				ImageLoaderUtils
						.loadImage(
								photoView,
								picPaths.get(position),
								0,
								GlobalInfo.getInstance()
										.loadSmallDeviceWindowSize(),
								new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri,
											View view) {
										progressBar.setVisibility(View.VISIBLE);
									}

									@Override
									public void onLoadingFailed(String imageUri,
											View view, FailReason failReason) {
										progressBar.setVisibility(View.GONE);
										InformationBox
												.getInstance()
												.Toast(mContext,
														mContext.getString(R.string.tip_image_load_fail));
									}

									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
										progressBar.setVisibility(View.GONE);
									}

									@Override
									public void onLoadingCancelled(String imageUri,
											View view) {
										progressBar.setVisibility(View.GONE);
									}
								});
			}

			container.addView(view, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			// The inflated page is both the view and the key object, which isViewFromObject relies
			// on.
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed so that notifyDataSetChanged always recreates all pages
			// instead of reusing stale ones.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
