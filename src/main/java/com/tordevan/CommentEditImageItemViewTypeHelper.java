/*
 * Draws one attached image as a grid row, with a thumbnail, its own comment field and a delete
 * button. createItemView wires listeners once per view, and updateData re-binds the row's
 * CommentEditImageItemInfo through view tags. Recycled views therefore always act on the item they
 * currently show. Thumbnails are decoded to about the screen width and shared through
 * ImageInfoReader's bitmap cache.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.ImageInfoReader;
import com.tordevan.base.network.UploadRequest;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.SelectableRoundedImageView;

import java.io.File;

public class CommentEditImageItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	private class ViewHolder
	{
		public SelectableRoundedImageView mImage;
		public ImageView mRemoveImageButton;
		public EditText mCommentText;
	}
	
	/**
	 * -1 means not yet computed; getImageWidth fills it on first use.
	 */
	private int mImageWidth = -1;
	
	public CommentEditImageItemViewTypeHelper(Context context, int layoutResourceId)
	{
		super(context,layoutResourceId);
	}

	public View createItemView()
	{
		View view =  super.createItemView();
		final ViewHolder viewHolder = new ViewHolder();	
		viewHolder.mImage 				= (SelectableRoundedImageView) view.findViewById(R.id.iv_image);
		viewHolder.mCommentText 		= (EditText) view.findViewById(R.id.et_comment);
		viewHolder.mRemoveImageButton 	= (ImageView) view.findViewById(R.id.iv_delete);
		// Passing true makes a confirmed delete remove the row from the fragment's image list.
		viewHolder.mRemoveImageButton.setOnClickListener(new CommentEditFragment.RemoveImageItemOnClickListener(true));
		
		viewHolder.mCommentText.addTextChangedListener( new TextWatcher() 
		{
			public void afterTextChanged(Editable s) 
			{				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{				
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) 
			{
				// The tag is set in updateData, so each keystroke is written directly into the
				// item this row is bound to.
				CommentEditImageItemInfo itemInfo = (CommentEditImageItemInfo) viewHolder.mCommentText.getTag();
				itemInfo.mCommentText = s.toString();
			}
		});
		
		view.setTag(viewHolder);
		return view;
	}

	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData data, int position)
	{
		
		ViewHolder viewHolder 	= (ViewHolder)view.getTag();
		CommentEditImageItemInfo dataInfo = (CommentEditImageItemInfo)data;
		viewHolder.mRemoveImageButton.setTag(dataInfo);
		// The tag is set before setText, so the watcher fired by setText writes into this row's
		// item and not into the item the view showed before.
		viewHolder.mCommentText.setTag(dataInfo);
		String commentText = dataInfo.mCommentText;
		viewHolder.mCommentText.setText(commentText);
		dataInfo.mCommentText = commentText;
		Bitmap bm = loadImage(dataInfo.mImagePath);
		if ( bm != null )
		{
			viewHolder.mImage.setImageBitmap(bm);
		}
		else
		{
			// Cleared explicitly so a recycled view does not keep showing the previous image.
			viewHolder.mImage.setImageBitmap(null);
		}	
	}
	
	/**
	 * Tries the shared cache first, then decodes the file if it exists and caches the result.
	 * Returns null for a null or empty path, a missing file, or a failed decode.
	 */
	private Bitmap loadImage(String imagePath)
    {
		//显示图片
		Bitmap bm = null;
		if ( imagePath != null && imagePath.length() > 0 )
		{
			bm = ImageInfoReader.getBitmapCache().getBitmap(imagePath);
			if ( bm == null )
			{
				File file = new File(imagePath);
				if ( file.exists() )
				{
					bm = Utility.getInstance().createBitmapByWidth(imagePath,getImageWidth());
					if ( bm != null )
					{
						ImageInfoReader.getBitmapCache().putBitmap(imagePath, bm);
					}
				}
			}			
		}		
		return bm;
	}
	
	private int getImageWidth()
	{
		if ( -1 != mImageWidth )
		{
			return mImageWidth;
		}
		else
		{
			Point point = GlobalInfo.getInstance().loadDeviceWindowSize();
			// For example, on a 1080 px wide window where dip2px(20) gives 60, thumbnails are
			// decoded 1020 px wide.
			mImageWidth = point.x - GlobalInfo.getInstance().dip2px(20);
			return mImageWidth;
		}
	}
	
	/**
	 * Exposes mImagePath through getImagePath for image uploads.
	 */
	public static class CommentEditImageItemInfo extends ItemViewTypeHelperManager.ItemViewData implements UploadRequest.IUploadImageDataProvider
	{
		public String	mCommentText;
		public String   mImagePath;

		@Override
		public String getImagePath()
		{
			return mImagePath;
		}
	}
}
