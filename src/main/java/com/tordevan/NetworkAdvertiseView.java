package com.tordevan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Slideshow of network images (banners, product pictures). It is a SlideShowView whose pages are
 * built from a list of AdvertiseImageData instead of bundled drawables; each page carries its data
 * item as tag, so the image click listener can read it back.
 */
public class NetworkAdvertiseView extends SlideShowView {

	/**
	 * One slideshow entry; ProductInfoItemData (and so the home BannerImage) implements it.
	 */
	public interface AdvertiseImageData {
		public String getImageUrl();
	}

	private List<AdvertiseImageData> mImageDataList = new ArrayList<AdvertiseImageData>();
	private View.OnClickListener mImageOnClickListener = null;

	public NetworkAdvertiseView(Context context) {
		super(context);
	}

	public NetworkAdvertiseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkAdvertiseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageOnClickListener(View.OnClickListener listener) {
		mImageOnClickListener = listener;
	}

	/**
	 * Rebuilds the pages, one per item, showing the default image until loadImageFromServer runs.
	 */
	public void initImages(List<AdvertiseImageData> dataList) {
		mImageDataList = new ArrayList<AdvertiseImageData>();
		if (dataList != null) {
			mImageDataList.addAll(dataList);
		}
		mCurrentItem = 0;
		initImages();
	}

	/**
	 * Loads every item's image into its page. The fragment (may be null) is the screen that shows
	 * the slideshow; nothing is loaded once it has left its activity.
	 */
	public void loadImageFromServer(List<AdvertiseImageData> dataList, BaseFragment fragment) {
		if (fragment != null && fragment.getActivity() == null) {
			return;
		}
		if (dataList == null || mImageViewsList == null) {
			return;
		}
		for (int i = 0; i < dataList.size() && i < mImageViewsList.size(); i++) {
			ImageView imageView = (ImageView) mImageViewsList.get(i);
			ImageLoaderUtils.loadImage(dataList.get(i).getImageUrl(), imageView,
					ImageLoaderUtils.initOptions(R.drawable.default_product_image_middle));
		}
	}

	@Override
	protected void createChildViews(Context context) {
		// The dots and the pager are inflated once; later calls only replace the pages.
		if (findViewById(R.id.viewPager) == null) {
			LayoutInflater.from(context).inflate(R.layout.layout_silde_dots, this, true);
		}

		for (int i = 0; i < mImageDataList.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.default_product_image_middle);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setTag(mImageDataList.get(i));
			if (mImageOnClickListener != null) {
				imageView.setOnClickListener(mImageOnClickListener);
			}
			mImageViewsList.add(imageView);
		}

		initDotViews(mImageViewsList.size());
	}
}
