/*
 * Shows up to four videos in fixed slots: slot 0 is a large full-width image and slots 1 to 3 are
 * small images in one row. createItemView looks up each slot, attaches the shared video-detail
 * click listener and sizes its image from window width. updateData binds each video to its slot,
 * tags the slot with the video for the listener, blanks unused slots and hides the small row when
 * there is at most one video. Both image sizes are computed once per helper instance and reused.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.List;

public class ProductDetailVideoItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	
	
	public static class ProductDetailVideoBlockInfo extends ItemViewTypeHelperManager.ItemViewData
	{
		/**
		 * Up to four entries are shown; updateData reads it without a null check, so it must be
		 * set before binding.
		 */
		public List<BeautyGroupVideoItemViewTypeHelper.VideoItemInfo> mVideoList = null;
	}
	
	private static class LayoutOfVideoView
	{
		public ImageView mImageView = null;
		public TextView mBrief = null;
		public TextView mDetail = null;
		
		public ViewGroup mLayoutOfItem = null;
	}
	
	/**
	 * Ids of the four slots; index 0 is the large slot, and the holder's array takes the same
	 * length.
	 */
	private static final int video_layout[] = new int[]{R.id.layoutOfVideo1, R.id.layoutOfVideo2, R.id.layoutOfVideo3, R.id.layoutOfVideo4};
	private class ViewHolder
	{
		// video views
		public View mLayoutOfVedioRow = null;
		public TextView mGoMore;
		public LayoutOfVideoView mVideoItemView[] = new LayoutOfVideoView[video_layout.length];

	}
	
	private Point mSmallImageSize = null;
	private Point mImageSize = null;
	public ProductDetailVideoItemViewTypeHelper(Context context, int layout_id)
	{
		super(context, layout_id);
	}
	
	@Override
	public View createItemView()
	{
		View view = super.createItemView();
		
        ViewHolder viewHolder = new ViewHolder();
    	viewHolder.mGoMore = (TextView)view.findViewById(R.id.tv_goMore);
    	viewHolder.mGoMore.setOnClickListener(new ProductDetailVideoItemViewTypeHelper.GoMoreOnClickListener());
    	 
        viewHolder.mLayoutOfVedioRow = view.findViewById(R.id.layout_rowOfVideos);
        
        for (int i = 0; i < video_layout.length && i < viewHolder.mVideoItemView.length; i++)
        {
	        ViewGroup layout = (ViewGroup)view.findViewById(video_layout[i]);
	        LayoutOfVideoView videoItemView = new LayoutOfVideoView();
	        videoItemView.mImageView = (ImageView) layout.findViewById(R.id.iv_image);
	        videoItemView.mBrief = (TextView) layout.findViewById(R.id.tv_brief);
	        videoItemView.mDetail = (TextView) layout.findViewById(R.id.tv_detail);
	        videoItemView.mLayoutOfItem = layout;
	        videoItemView.mLayoutOfItem.setOnClickListener(new BeautyGroupVideoItemViewTypeHelper.GoVideoDetailOnClickListener());
	        
	        // Applied once at creation so each image already has its final size before loading;
	        // index 0 gets the large size.
	        Point videoItemSize = getImageSize(i);
	        
	        WidgetController.setViewSize(videoItemView.mImageView, videoItemSize.x, videoItemSize.y);
	        viewHolder.mVideoItemView[i] = videoItemView;
        }
        
        view.setTag(viewHolder);
		
		return view;
	}
	
	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
	{
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
		ProductDetailVideoBlockInfo dataInfo = (ProductDetailVideoBlockInfo)itemData;
		
		for (int i = 0; i < viewHolder.mVideoItemView.length; i++)
	    {
			LayoutOfVideoView videoItemView = viewHolder.mVideoItemView[i];
			// Slots past the list end become INVISIBLE rather than GONE so they keep their space;
			// three videos leave slot 3 blank but still sized.
			if (i >= dataInfo.mVideoList.size())
			{
				videoItemView.mLayoutOfItem.setVisibility(View.INVISIBLE);
				continue;
			}
		   
		   	BeautyGroupVideoItemViewTypeHelper.VideoItemInfo viewItemData = dataInfo.mVideoList.get(i);
		    

		    Debuger.Verifier.getInstance().verify(videoItemView != null);
		    videoItemView.mLayoutOfItem.setVisibility(View.VISIBLE);
		    // The tag is the video the shared click listener uses on tap.
		    videoItemView.mLayoutOfItem.setTag(viewItemData);

		    videoItemView.mBrief.setText(viewItemData.mBrief);
		    // A slot layout without tv_detail leaves this null, and only the brief is set.
		    if (videoItemView.mDetail != null)
		        videoItemView.mDetail.setText(viewItemData.mDetail);
		    
		    String imageUrl = BeautyGroupVideoItemViewTypeHelper.VideoItemInfo.mImageDomain + "/" + viewItemData.mImageUrl;
		    		
		    Point imageSize = getImageSize(i);
		    ImageLoaderUtils.loadImage(videoItemView.mImageView, imageUrl, R.drawable.default_product_image_middle, imageSize);
		  
	    }
		
		// The small row shows only with two or more videos; with a single video only the large
		// slot is visible.
		int rowVisibility = dataInfo.mVideoList.size() > 1 ? View.VISIBLE : View.GONE;
        viewHolder.mLayoutOfVedioRow.setVisibility(rowVisibility);
	}
	
	private Point getImageSize(int index)
	{
		Point resultValue = (index == 0) ? getBigImageSize()
				         : getSmallImageSize();
		
		return resultValue;
	}
	
	/**
	 * Three small images share the window width minus 40dp: at 1080 px and density 3, (1080 − 120)
	 * / 3 = 320 px wide and 320 × 9 / 16 = 180 px high. Cached, so later window size changes are
	 * not picked up.
	 */
	private Point getSmallImageSize()
    {
    	if (mSmallImageSize != null)
    		return mSmallImageSize;
    	
    	Point datail = GlobalInfo.getInstance().loadDeviceWindowSize();
    	int horizalSpace = GlobalInfo.getInstance().dip2px(20 + 20);
    	
    	int width = (datail.x - horizalSpace) / 3;
    	int height = width * 9 / 16;
    	mSmallImageSize = new Point(width, height);
    	return mSmallImageSize;
    }
    
    /**
     * Full window width minus 20dp at 16:9: at 1080 px and density 3, 1080 − 60 = 1020 wide and
     * 1020 × 9 / 16 = 573 high after integer division.
     */
    private Point getBigImageSize()
    {
    	if (mImageSize != null)
    		return mImageSize;
    	
    	Point datail = GlobalInfo.getInstance().loadDeviceWindowSize();
    	int horizalSpace = GlobalInfo.getInstance().dip2px(20);
    	int width = datail.x - horizalSpace;
    	
    	int height = width * 9 / 16;
    	mImageSize = new Point(width, height);
    	return mImageSize;
    }
    
    /**
     * Non-static inner class so it can use the helper's mContext instead of the clicked view's.
     */
    public class GoMoreOnClickListener implements View.OnClickListener
    {

		@Override
		public void onClick(View view)
		{
			UIHelper.goToBeautyGroupVideo(mContext);
			
		}
    	
    }
}
