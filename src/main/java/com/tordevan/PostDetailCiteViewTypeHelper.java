/*
 * Builds and fills list rows that show a post summary: poster name and avatar, view and reply
 * counts, category, a "(title)content" line and an optional detail line. createItemView looks up
 * the row's child views once and stores them in a ViewHolder as the view tag, and updateData reads
 * that tag back and copies fields from a PostDetailInfo into it. With flag set, the row's info
 * layout is disabled, padded, and a tap stores the post id in PostDetailDataCache and opens
 * PostDetailFragment in a new activity. With highLight set, the current search keyword from
 * ReleasePostFragment is drawn in red inside the title text.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JSONParseAnnotation;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class PostDetailCiteViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{

	/**
	 * Uses highLight false, so rows built this way never mark the search keyword.
	 */
	public PostDetailCiteViewTypeHelper(Context context, int layoutId,boolean flag) 
	{
		this(context,layoutId,flag,false);
	}
	private boolean flag;
	
	public PostDetailCiteViewTypeHelper(Context context, int layoutId,boolean flag,boolean highLight) 
	{
		super(context, layoutId);
		this.flag=flag;
		this.highLight=highLight;
	}
	
	@Override
	public View createItemView()
	{
		View v = super.createItemView();
		ViewHolder mViewHolder = new ViewHolder();
		mViewHolder.title = (TextView) v.findViewById(R.id.postTitle);
		mViewHolder.icon = (ImageView) v.findViewById(R.id.img_index_comment_user_icon);
		mViewHolder.name = (TextView) v.findViewById(R.id.tv_poster_name);
		mViewHolder.categroy = (TextView) v.findViewById(R.id.categroy_text);
		mViewHolder.browseNum = (TextView) v.findViewById(R.id.tv_index_comment_browse_num);
		mViewHolder.replyNum = (TextView) v.findViewById(R.id.tv_index_comment_reply_num);
		mViewHolder.layout=v.findViewById(R.id.layout_post_info);
		mViewHolder.tv_detail=(TextView) v.findViewById(R.id.tv_detail);
		mViewHolder.padding_layout=v.findViewById(R.id.padding_layout);
		v.setTag(mViewHolder);
		return v;
	}

	@Override
	public void updateData(View view, ItemViewTypeHelperManager.ItemViewData data, int position)
	{
		PostDetailInfo info=(PostDetailInfo)data;
		// The tag was set in createItemView, so the view passed in must have been created by this
		// helper.
		ViewHolder mViewHolder = (ViewHolder) view.getTag();
		mViewHolder.name.setText(info.userNick);
		// The count is turned into a String first; an int passed straight to setText would be read
		// as a string resource id.
		mViewHolder.browseNum.setText(""+info.browseCount);
		mViewHolder.replyNum.setText(""+info.commentNum);
		mViewHolder.categroy.setText(info.categoryInfo);
		if(info.isSelect)
		{
			mViewHolder.layout.setSelected(true);
		}
		else
		{
			mViewHolder.layout.setSelected(false);
		}
		
		if(flag)
		{
			mViewHolder.layout.setEnabled(false);
			// Pads 10dp on left, top and right with no bottom padding, e.g. 20px each on a density
			// of 2.
			int padding=GlobalInfo.getInstance().dip2px(10);
			mViewHolder.padding_layout.setPadding(padding, padding, padding, 0);

			mViewHolder.padding_layout.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					
					PostDetailDataCache mCache = PostDetailDataCache.getInstance();
					// Stores the tapped post's id in the shared cache before the new fragment is
					// pushed, so the detail screen can read which post to load.
					mCache.setPostId(((PostDetailInfo)info).postId);
					PostDetailFragment nextFragment = new PostDetailFragment();
					FragmentSwitcher.getInstance().pushFragmentInNewActivity(
							mContext, nextFragment);
				}
			});
		}
		
		if(highLight)
		{
			String keyword=ReleasePostFragment.SearchSpannableKeyword.getKeyword();
			if(!TextUtils.isEmpty(keyword))
			{
				// The text is "(" + title + ")" + content, e.g. title "Q" and content "hello" give
				// "(Q)hello", with each keyword match coloured red; an empty or null keyword falls
				// back to plain text.
				mViewHolder.title.setText(ReleasePostFragment.createSpannableText("("+info.title+")"+info.content, keyword, Color.RED));
			}
			else
			{
				mViewHolder.title.setText("("+info.title+")"+info.content);
			}
		}
		else
		{
			mViewHolder.title.setText("("+info.title+")"+info.content);
		}
		
		
		ImageLoaderUtils.loadImage(mViewHolder.icon,info.userHeadUrl, 
				R.drawable.sd_mrtx,getSize());
		// Only a null DecContent hides the detail line; an empty string still shows it, blank.
		if(info.DecContent!=null)
		{
			mViewHolder.tv_detail.setVisibility(View.VISIBLE);
			mViewHolder.tv_detail.setText(info.DecContent);
		}
		else
		{
			mViewHolder.tv_detail.setVisibility(View.GONE);
		}
	}
	
	private Point size=null;
	private boolean highLight=false;
	
	/**
	 * Computes a 45dp square avatar size once and reuses the same Point for every row.
	 */
	private Point getSize() 
	{
		if(size==null)
		{
			int size2=GlobalInfo.getInstance().dip2px(45);
			size = new Point(size2,size2);
		}
		
		return size;
	}

	private class ViewHolder 
	{
		public TextView title;
		public ImageView icon;
		public TextView name;
		public TextView browseNum;
		public TextView replyNum;
		public TextView categroy;
		public View layout;
		public TextView tv_detail;
		public View padding_layout;
	}
	
	
	public static class PostDetailInfo extends ItemViewTypeHelperManager.ItemViewData
	{
		public String userNick;
		public String content;
		public int userId;
		public String userHeadUrl;
		public int browseCount;// 浏览次数
		public int commentNum;// 回复数
		public String title;
		public int postId;
		public int location;
		public long createTime;
		public int likeCount;
		public String parentCategory;
		public String childCategory;
		public String categoryInfo;
		public String DecContent=null;
		
		
		@JSONParseAnnotation
		public boolean isSelect=false;
	}
	
	public static class PostDetailCiteInfo extends PostDetailInfo
	{
	
	}
	
	
}
