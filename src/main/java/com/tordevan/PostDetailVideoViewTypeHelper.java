/*
 * Binds a post's video item: a cover image sized to the screen width and optional text. updateData
 * builds the cover URL, loads it, and stores the PostDetailVideoInfo in the image's tag. A tap on
 * the image reads that tag back and, depending on type, fills either VideoDetailDataCache or
 * ChooseVideoDataCache before opening the matching fragment in a new activity. updateData must
 * therefore have run before the image can be tapped.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;
import com.tordevan.video.VideoDetailDataCache;

public class PostDetailVideoViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

	public PostDetailVideoViewTypeHelper(Context c, int resId) {
		super(c, resId);
	}

	@Override
	public View createItemView() {
		View v = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.img = (ImageView) v.findViewById(R.id.iv_image);
		
		holder.text = (TextView) v.findViewById(R.id.tv_detail);
		Point pt = getImageSize();
		// The height is 280/600 of the width, so a width of 1060 px gives 494 px.
		int h = pt.x * 280 / 600;
		WidgetController.setViewSize(holder.img, pt.x,  h);
		holder.img.setOnClickListener(new GoVedioPlayListener());
		v.setTag(holder);
		return v;
	}
	
	public class GoVedioPlayListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Relies on the tag that updateData sets on the image.
			PostDetailVideoInfo dataInfo = (PostDetailVideoInfo) v.getTag();
			BaseFragment f = null;
			
			// A QINIU video is found by post id. Any other type is played from playKey, with the
			// selection control hidden.
			if(dataInfo.type.equals("QINIU")) {
				VideoDetailDataCache mCache = VideoDetailDataCache.getInstance();
				mCache.setUrlParam(dataInfo.postId);
				f = new VideoDetailFragment();
			} else {
				ChooseVideoDataCache chooseVideoDataCache = ChooseVideoDataCache.getInstance();
				chooseVideoDataCache.setUrl(dataInfo.playKey);
				chooseVideoDataCache.setShowSelect(false);
				f = new ChooseVideoFragment();
			}
			
			 FragmentSwitcher.getInstance().pushFragmentInNewActivity(
					 mContext, 
					 f
			 );
		}	
	}
	
	@Override
	public void updateData(View v, ItemViewTypeHelperManager.ItemViewData data, int position) {
		ViewHolder holder = (ViewHolder) v.getTag();
		final PostDetailVideoInfo dataInfo = (PostDetailVideoInfo)data;
		
		if(dataInfo.content != null) {
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(dataInfo.content);
		} else {
			holder.text.setVisibility(View.GONE);
		}
		int i = dataInfo.imgUrl.indexOf("@");
		String  path;
		if(dataInfo.type.equals("QINIU")) {
			path = dataInfo.imgUrl;
			// URLs without "http:" or "https:" are treated as relative and prefixed with uploadImagePath. Both
			// type branches build the path the same way.
			if(dataInfo.imgUrl.indexOf("http:") == -1 && dataInfo.imgUrl.indexOf("https:") == -1) {
				path  =  PostDetailVideoInfo.uploadImagePath + "/" + dataInfo.imgUrl;
			}
		} else {
			path = dataInfo.imgUrl;
			if(dataInfo.imgUrl.indexOf("http:") == -1 && dataInfo.imgUrl.indexOf("https:") == -1) {
				path  =  PostDetailVideoInfo.uploadImagePath + "/" + dataInfo.imgUrl;
			}
		}
		
		// Without "@", the full path is loaded with a zero size. With "@", the path becomes the
		// built path cut at that "@", keeping any upload prefix, and is loaded at the display size.
		if(i == -1) {
			ImageLoaderUtils.loadImage(holder.img, path, R.drawable.default_product_image_middle, new Point(0, 0));
		} else {
			// Cuts the length of imgUrl's "@" suffix off the end of path. For imgUrl "a.jpg@300w",
			// i is 5, so 5 characters are removed, turning "base/a.jpg@300w" into "base/a.jpg".
			path = path.substring(0, path.length() - (dataInfo.imgUrl.length() - i));
			ImageLoaderUtils.loadImage(holder.img, path, R.drawable.default_product_image_middle, new Point(getImageSize().x, getImageSize().x * 280 / 600));
		}
		holder.img.setTag(dataInfo);
	}

	/**
	 * Screen width less a 20 dp margin. The 9:16 height is computed, but this class only reads x.
	 */
	private Point getImageSize() {
		Point screenSize = GlobalInfo.getInstance().loadDeviceWindowSize();
		int margin = 20;
		int width = screenSize.x - GlobalInfo.getInstance().dip2px(margin);
		int height = width * 9 / 16;
		Point mImageSize = new Point(width, height);
		return mImageSize;
	}
	
	private class ViewHolder {
		public ImageView img;
		public TextView text;
	}
	
	
	public static  class PostDetailVideoInfo extends PostDetailCiteViewTypeHelper.PostDetailInfo {
		public String imgUrl;
		public String videoUrl; // 视频的网址
		public String type;
		public String playKey;
		public int postId;
		
		public String content = null;
		/**
		 * Static, so one upload prefix is shared by every video item.
		 */
		public static String uploadImagePath;

		
	}
	

}
