/*
 * Binds one consultation record to a list row. createItemView builds the row through the base
 * helper and stores its child views in a ViewHolder tag. updateData reads that tag back to show
 * the product name, the product image and the latest reply or question with its date, and it makes
 * a click open a detail screen in a new activity that carries the record. MyConsultationItem and
 * MyContent are the serializable data that the row and the detail screen share.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class MyConsultItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{

	public MyConsultItemViewTypeHelper(Context context, int layoutId)
	{
		super(context, layoutId);
	}

	@Override
	public View createItemView()
	{
		View contentView = super.createItemView();
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mProductImage = (ImageView) contentView.findViewById(R.id.image_product);
		viewHolder.mProductNameText = (TextView) contentView.findViewById(R.id.text_product_name);
		viewHolder.mLastTimeText = (TextView) contentView.findViewById(R.id.text_last_time);
		viewHolder.mLastContentText = (TextView) contentView.findViewById(R.id.text_last_reply);
		// updateData casts this tag back to ViewHolder, so only views built here may be passed to
		// it.
		contentView.setTag(viewHolder);
		return contentView;
	}

	@Override
	public void updateData(View itemView, ItemViewTypeHelperManager.ItemViewData data,int position)
	{
		ViewHolder viewHolder = (ViewHolder)itemView.getTag();
		final MyConsultationItem dataInfo = (MyConsultationItem)data;
		// The listener is replaced on every bind because rows are reused. It captures the final
		// dataInfo, so a click opens the record bound most recently, not the one first shown in
		// that row.
		itemView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				MyConsulationDetailFragment fragment = MyConsulationDetailFragment.newInstance(dataInfo);
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), fragment);
			}
		});
		viewHolder.mProductNameText.setText(dataInfo.mProductName);
		// The URL is the shared static domainProductImg, then "/", then this item's image path. It
		// is requested at 50dp square and uses the default product image as the placeholder.
		ImageLoaderUtils.loadImage(viewHolder.mProductImage, MyConsultationItem.domainProductImg+"/"+ dataInfo.mProductImgUrl, R.drawable.default_product_image_small, new Point(GlobalInfo.getInstance().dip2px(50),GlobalInfo.getInstance().dip2px(50)));
		String message = "";
		String time="";
		int size = dataInfo.contentList.size();
		// Only the first entry of contentList is shown, so the list needs at least one entry;
		// get(0) on an empty list throws IndexOutOfBoundsException.
		MyContent content = dataInfo.contentList.get(0);
		Calendar calendar = Calendar.getInstance();
		// Prefer the answer when one exists, otherwise show the question
		if(content.answerContent != null)
		{
			message = content.answerContent;
			calendar.setTimeInMillis(content.answerTime);
			// Calendar.MONTH is zero-based, so the +1 turns index 2 into "03". %02d pads a day of
			// 5 to "05", and the year keeps all of its digits.
			time = String.format("%02d-%02d-%02d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
		}else {
			message = content.askContent;
			calendar.setTimeInMillis(content.askTime);
			time = String.format("%02d-%02d-%02d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
		}
		viewHolder.mLastContentText.setText(message);
		viewHolder.mLastTimeText.setText(time);
	}

	public static class MyContent implements Serializable
	{
		/**
		 * A null answerContent marks a question that has no answer yet, and updateData then falls
		 * back to askContent and askTime.
		 */
		public String answerContent = null;
		public String askContent;
		public long answerTime;
		public long askTime;
	}

	public static class MyConsultationItem extends ItemViewTypeHelperManager.ItemViewData implements Serializable
	{
		public boolean mIsLiveShow;
		public String mProductName;
		public int mProductId;
		public String mConsultationType;
		public int mPrice;
		public String mProductImgUrl;
		/**
		 * Only element 0 of this list reaches the row.
		 */
		public ArrayList<MyContent> contentList = new ArrayList<MyContent>();

		/**
		 * These static fields are shared by all items and, being static, are not written out when
		 * an item is serialized.
		 */
		public static String domainUploadImg;
		public static String headPicUrl;
		public static String domainProductImg;
	}

	private class ViewHolder
	{
		ImageView mProductImage;
		TextView mProductNameText;
		TextView mLastContentText;
		TextView mLastTimeText;
	}
}
