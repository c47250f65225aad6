/*
 * Renders one product comment in a list and opens its detail screen on tap. createItemView caches
 * the row's child views in a ViewHolder tag, and updateData casts the row data to
 * ProductCommentItemInfo and fills product, user, rating, counters and a grid of comment pictures.
 * The picture grid is driven by the nested ImageAdapter, which sizes each cell from the screen
 * width and, only when given a URL list through setcommentImgs, opens PictureViewerActivity on
 * tap. ImageModel exposes its src through ICommonText so the adapter can read URLs without knowing
 * the concrete item type.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ICommonText;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.PictureViewerActivity;
import com.tordevan.base.ui.RatingBar;
import com.tordevan.base.ui.UnscrollableGridView;

import java.io.Serializable;
import java.util.List;

/**
 * 我要评价或者商品评价列表
 */
public class CommentGridItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
	
	private BaseFragment mFragment = null;
	
    public CommentGridItemViewTypeHelper(Context context, int layoutId){
	  super(context, layoutId);
    }
    
    @Override
    public View createItemView(){
    	 View commentView = super.createItemView();
    	 ViewHolder viewHolder = new ViewHolder();
    	 //商品图片
    	 viewHolder.productImg = (ImageView) commentView.findViewById(R.id.img_product);
    	 //商品名称
    	 viewHolder.productName = (TextView) commentView.findViewById(R.id.tv_product_name);
    	 //商品价格
    	 viewHolder.productPrice = (TextView) commentView.findViewById(R.id.tv_product_price);
    	 //用户头像
    	 viewHolder.userIcon = (ImageView) commentView.findViewById(R.id.img_user_icon);
    	 //用户名称
    	 viewHolder.userName = (TextView) commentView.findViewById(R.id.tv_user_name);
    	 //评论时间
    	 viewHolder.commentTime = (TextView) commentView.findViewById(R.id.tv_create_time);
    	 //满意度星级
    	 viewHolder.ratingBar = (RatingBar) commentView.findViewById(R.id.rating_bar);
    	 //评论内容
    	 viewHolder.comment = (TextView) commentView.findViewById(R.id.tv_comment_content);
    	 //评论图片
    	 viewHolder.commentImg = (UnscrollableGridView) commentView.findViewById(R.id.grid_comment_img);
    	 //赞的个数
    	 viewHolder.priceCount = (TextView) commentView.findViewById(R.id.tv_praise_count);
    	 //评论的个数
    	 viewHolder.commentCount = (TextView) commentView.findViewById(R.id.tv_comment_count);
    	 
    	 commentView.setTag(viewHolder);
    	 return commentView;
    }
    
    /**
     * When mFragment is null the fragment is taken from the CommentListDataCache singleton on each
     * call, without being stored.
     */
    public BaseFragment getFragment() {
    	if (mFragment == null) {
    		CommentListDataCache cache = CommentListDataCache.getInstance();
    		
    		return cache.getFragment();
    	}
    	
    	return mFragment;
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData,int position) {
    	ViewHolder viewHolder = (ViewHolder) view.getTag();
    	final ProductCommentItemInfo  dataInfo = (ProductCommentItemInfo) itemData;
    	//评论内容
    	viewHolder.comment.setText(dataInfo.commentContent);
    	//评论数目
    	viewHolder.commentCount.setText(dataInfo.replyNumber + "");
    	//评论图片
    	ImageAdapter adapterData = new ImageAdapter(mContext, Utility.string2CommentTextImpl(dataInfo.commentImgs), getFragment());
    	viewHolder.commentImg.setAdapter(adapterData);
    	//评论时间
    	viewHolder.commentTime.setText(dataInfo.commentTime);
    	//赞的数目
    	viewHolder.priceCount.setText(dataInfo.agreeNumber + "");
    	//商品图片
    	loadImage(viewHolder.productImg, dataInfo.productImg.get(0).src, R.drawable.default_product_image_small);
    	//商品名称
    	viewHolder.productName.setText(dataInfo.productName);
    	//商品价格
    	viewHolder.productPrice.setText("总价:￥" + (dataInfo.productPrice / 100));
    	//满意度
    	viewHolder.ratingBar.setRate(dataInfo.point);
    	//用户头像
    	loadImage(viewHolder.userIcon, dataInfo.userImage, R.drawable.sd_mrtx);
    	//用户名称
    	viewHolder.userName.setText(dataInfo.userNick);
    	
    	view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentDetailDataCache dataCache = CommentDetailDataCache.getInstance();
				// The comment id is handed over through the CommentDetailDataCache singleton
				// before the detail fragment is pushed in a new activity.
				dataCache.setCommentId(dataInfo.commentId);
				BaseFragment nextFragment = new CommentDetailFragment();
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(),nextFragment);
			}
		});
    }
    
    
  private void loadImage(ImageView imgView, String url, int defaultRes) {
	  // Logs each URL through Debuger, then loads it at the fixed 55 dp square size.
	  Debuger.printfLog(String.format("test download url: %s", url));
	  ImageLoaderUtils.loadImage(imgView, url, defaultRes, getImageSize());
  }
  
  private Point mImageSize = null;
  private Point getImageSize() {
      if (mImageSize != null) {
          return mImageSize;
      }
              
      // The side is 55 dp converted to pixels, computed once per helper and reused afterwards.
      GlobalInfo.getInstance().loadDeviceWindowSize();
      int width = GlobalInfo.getInstance().dip2px(55);
      int height = width;
      mImageSize = new Point(width, height);
      
      return mImageSize;
  }
  
  private class ViewHolder {
	  	//用户头像
	  	public ImageView userIcon;
	  	//用户名称
	  	public TextView userName;
	  	//评价时间
	  	public TextView commentTime;
	  	//评价等级
	  	public RatingBar ratingBar;
		//商品图片
		public ImageView productImg;
		//商品名称
		public TextView productName;
		//商品价格
		public TextView productPrice;
		//赞的数目
	  	public TextView priceCount;
	  	//评论的数目
	  	public TextView commentCount;
	  	//商品内容评价
	  	public TextView comment;
	  	//商品评价图片
	  	public UnscrollableGridView commentImg;
  }
  
  /**
   * 商品评价解析页面的model
   */
  public static class ProductCommentItemInfo extends ItemViewTypeHelperManager.ItemViewData {
		//评论的id
		public int commentId;
		//产品评价
		public String commentContent;
		//评论时间
		public String  commentTime;
		//评论者昵称
		public String userNick;
		//用户头像地址
		public String userImage;
		//评分
		public int point;
		//赞的次数
		public int  agreeNumber;
		//阅读的数目
		public  int browse;
		//回复的数目
		public  int replyNumber;
		//评论的图片
		public List<String> commentImgs;
       //商品图片
		public List<ImageModel> productImg;
		//商品名称
		public String productName;
		//商品价格
		public double productPrice;
	}
  
  /**
   * 商品评价图片model
   */
  public static class ImageModel implements ICommonText {
		//图片的URL连接
		public String src;
		//图片的说明
		public String content;
		//图片的高
		public int imgHeight;
		//图片的宽
		public int imgWidth;
		
		@Override
		public CharSequence getCommonText() {
			return src;
		}
	}
  /**
   * Adapter for the comment picture grid; each cell is an ImageView showing the URL given by
   * getCommonText of the item at that position.
   */
  public static class ImageAdapter extends BaseAdapter {

  	private List<? extends ICommonText> mDatas = null;
  	private List<String> commentImgs = null;
  	private Context context;
  	private BaseFragment mFragment = null;
      
      /**
       * datas must not be null, since getCount and getView read it directly.
       */
      public ImageAdapter(Context context, List<? extends ICommonText> datas,BaseFragment fragment) {
      	this.context = context;
      	this.mDatas = datas;
      	mFragment = fragment;
      }
      
      /**
       * Only a non-null list set here makes the cells clickable; the same list is passed to
       * PictureViewerActivity.
       */
      public void setcommentImgs(List<String> commentImgs) {
			this.commentImgs  = commentImgs;
      }

      @Override
      public int getCount() {
          return mDatas.size();
      }

      @Override
      public Object getItem(int position) {
          return mDatas.get(position);
      }

      @Override
      public long getItemId(int position) {
          return position;
      }

      private Point mImageSize = null;
      private Point getImageSize() {
          if (mImageSize != null) {
              return mImageSize;
          }

          // Each cell gets a third of the screen width left after subtracting 40 dp, e.g. 1080 px
          // wide at density 3: (1080 - 120) / 3 = 320 px square. Cached after the first call.
          Point result = GlobalInfo.getInstance().loadDeviceWindowSize();
          int delta = GlobalInfo.getInstance().dip2px(40);
          
          int width = (result.x - delta) / 3;
          int height = width;
          mImageSize = new Point(width, height);
          
          return mImageSize;
      }

      /**
       * 默认展示方式为 ImageView.ScaleType.CENTER_CROP
       */
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
    	  //商品评论图片
    	  ImageView imageview = new ImageView(context);
          Point result = getImageSize();
          Point imageSize2 = new Point(result.x, result.x);
          // AbsListView.LayoutParams is the type children of an adapter-backed list or grid take,
          // so the square size applies inside the grid.
          imageview.setLayoutParams(new AbsListView.LayoutParams(imageSize2.x, imageSize2.x));        
          imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
          ImageLoaderUtils.loadImage(imageview, 
        		  mDatas.get(position).getCommonText().toString(), 
        		  R.drawable.default_product_image_small, imageSize2);
          
          if (commentImgs != null) {
        	  imageview.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent intent = new Intent(
    						GlobalInfo.getInstance().getApplicationContext(),
    						PictureViewerActivity.class);
    				// The cast requires the list passed to setcommentImgs to be Serializable, such
    				// as an ArrayList, or a ClassCastException is thrown; position tells the
    				// viewer which picture to show first.
    				intent.putExtra("pictures", (Serializable) commentImgs);
    				intent.putExtra("position", position);
    				v.getContext().startActivity(intent);
    			}
    		});
          }
          return imageview;
      }

  }
}
