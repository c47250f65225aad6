/*
 * Renders a row that holds a horizontally scrolling list of related products. Each row view gets
 * its own HorizontalListViewHelper. That helper lazily builds a type manager with one
 * ProductItemViewTypeHelper, fills its adapter with 16 SampleItemInfo entries when the row is
 * created, and on each bind swaps in the row's mRelatedProductList. Before the swap, every item is
 * stamped with the product helper. The product helper binds the brief, the formatted price and the
 * image. It also tags the product area with the item for that area's click listener.
 */
package com.tordevan.video;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.ProductItemBaseViewTypeHelper;
import com.tordevan.ProductItemBaseViewTypeHelper.ProductInfoItemData;
import com.tordevan.SampleItemViewTypeHelper;
import com.tordevan.ShoppingcartGridItemViewTypeHelper;
import com.tordevan.Utility;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailRelatedProductBlockItemViewTypeHelper extends ItemViewTypeHelper
{
    public VideoDetailRelatedProductBlockItemViewTypeHelper(Context context, int layoutId)
    {
        super(context, layoutId);
    }

    @Override
    public View createItemView()
    {
        View itemView = super.createItemView();

        ViewHolder viewHolder = new ViewHolder();
        // The list helper is built per row view and must find lv_related_products in the
        // just-inflated layout, so it is set up here rather than in updateData.
        viewHolder.mListViewHelper = new HorizontalListViewHelper(this);
        viewHolder.mListViewHelper.initGridView(itemView);

        itemView.setTag(viewHolder);
        return itemView;
    }

    @Override
    public void updateData(View view, ItemViewData itemData, int position)
    {
        VideoDetailRelatedProductBlockItemViewTypeHelper.ViewHolder viewHolder = (ViewHolder) view.getTag();
        VideoDetailRelatedProductBlockItemViewTypeHelper.RelatedProductBlockItemInfo dataInfo
                = (VideoDetailRelatedProductBlockItemViewTypeHelper.RelatedProductBlockItemInfo) itemData;

        // itemData must be a RelatedProductBlockItemInfo, or the cast above throws; its list
        // replaces whatever the row showed before.
        viewHolder.mListViewHelper.setListData(dataInfo.mRelatedProductList);
    }

    public static class RelatedProductBlockItemInfo extends ItemViewData
    {
        //相关商品信息
        public List<ItemViewData> mRelatedProductList = new ArrayList<ItemViewData>();
    }
    
    private class ViewHolder
    {
        public HorizontalListViewHelper mListViewHelper;
    }
    
    public static class HorizontalListViewHelper
    {

        private HorizontalListView mHorizontalListView = null;
        private VarietyTypeAdapter mGridAdapter = null;
        private ItemViewTypeHelper mViewTypeOfContent = null;
        private ItemViewTypeHelperManager mTypeHelperManager = null;
        private ItemViewTypeHelper mItemViewTypeHelper = null;//所属的帖子子分类的类型

        public HorizontalListViewHelper(ItemViewTypeHelper itemViewTypeHelper){
            mItemViewTypeHelper = itemViewTypeHelper;
        }

        /**
         * Built once per list helper; mViewTypeOfContent is assigned only here, so getGridData and
         * setListData rely on this having run first.
         */
        private ItemViewTypeHelperManager getItemViewTypeHelperManager(Context context){
            if (mTypeHelperManager == null){
                mTypeHelperManager = new ItemViewTypeHelperManager();

                mViewTypeOfContent = new ProductItemViewTypeHelper(context, R.layout.video_detail_related_product_item);
                mTypeHelperManager.addType(mViewTypeOfContent);

            }

         return mTypeHelperManager;
        }

        private void initGridView(View rootView){
            mHorizontalListView = (HorizontalListView)rootView.findViewById(R.id.lv_related_products);
            Context context = mItemViewTypeHelper.getContext();

            // Java evaluates the arguments left to right, so getItemViewTypeHelperManager assigns
            // mViewTypeOfContent before getGridData stamps entries with it; swapping the two would
            // stamp them with null.
            mGridAdapter = new VarietyTypeAdapter(context, getItemViewTypeHelperManager(context), getGridData());
            mHorizontalListView.setAdapter(mGridAdapter);


            // The cast expects the cache's fragment to be this package's VideoDetailFragment; its
            // grid view is given to the horizontal list as the conflicted parent, and with no
            // fragment set this step is skipped.
            VideoDetailFragment videoFragment = (VideoDetailFragment) VideoDetailDataCache.getInstance().getFragment();
            if (videoFragment != null){
                mHorizontalListView.setConflictedParentView(videoFragment.getGridView());
            }

        }

        private List<ItemViewData> getGridData(){
            List<ItemViewData> listData = new ArrayList<>();

            // These 16 entries fill the adapter only until the first setListData call replaces the
            // list.
            for (int i  = 0; i < 16; ++i){
                SampleItemViewTypeHelper.SampleItemInfo productData
                        = new SampleItemViewTypeHelper.SampleItemInfo();
                productData.mItemViewTypeHelper = mViewTypeOfContent;
                listData.add(productData);
            }
            return listData;
        }

        public void setListData(List<ItemViewData> listData){
            // The list is changed in place: each item's own helper is overwritten, so every entry
            // renders with the product layout; an empty list leaves the adapter with nothing to
            // show.
            for (int i  = 0; i < listData.size(); ++i){
                listData.get(i).mItemViewTypeHelper = mViewTypeOfContent;
            }
            mGridAdapter.setListData(listData);
            // Without this call the horizontal list would keep drawing the old entries.
            mGridAdapter.notifyDataSetChanged();
        }
    }

    public static class ProductItemViewTypeHelper extends ItemViewTypeHelper
    {

        private Point mImageSize = null;
        public ProductItemViewTypeHelper(Context context, int layoutId)
        {
            super(context, layoutId);
        }

        @Override
        public View createItemView()
        {
            //填充项布局
            View itemView = super.createItemView();

            //创建持有者模式的对象，并缓存布局内的UI资源
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mBrief = (TextView)itemView.findViewById(R.id.tv_brief);
            viewHolder.mImage = (ImageView)itemView.findViewById(R.id.iv_image);
            viewHolder.mBuyButton = itemView.findViewById(R.id.btn_buy);
            viewHolder.mPrice = (TextView) itemView.findViewById(R.id.tv_price);

            viewHolder.mLayoutOfProduct = itemView.findViewById(R.id.layout_product);
            // Every created item view gets its own listener instance.
            viewHolder.mLayoutOfProduct.setOnClickListener(new ShoppingcartGridItemViewTypeHelper.GoProductDetailOnClickListener());
            //关联数据持有者对象到项布局
            itemView.setTag(viewHolder);
            return itemView;
        }

        @Override
        public void updateData(View view, ItemViewData itemData, int position)
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            ProductInfoItemData dataInfo = (ProductInfoItemData)itemData;
            viewHolder.mBrief.setText(dataInfo.mBrief);
            viewHolder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext,dataInfo.mPrice));
            // The click listener on the product area gets the bound item through this tag;
            // rebinding a recycled view moves the tag to the new item.
            viewHolder.mLayoutOfProduct.setTag(dataInfo);

            // The shared domain and the item path are joined with "/", so the path "a/b.jpg" loads
            // mImageDomain + "/a/b.jpg".
            String largeImageUrl = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain+"/"+dataInfo.mImageUrl;

            ImageLoaderUtils.loadImage(viewHolder.mImage,
                    largeImageUrl,
                    R.drawable.default_product_image_small,
                    getImageSize());
        }

        private Point getImageSize(){
            // Computed once per helper from 108 by 105 dp and reused for every image load.
            if (mImageSize != null) return mImageSize;
            int x = GlobalInfo.getInstance().dip2px(108);
            int y = GlobalInfo.getInstance().dip2px(105);

            mImageSize = new Point(x, y);
            return mImageSize;
        }

        private class ViewHolder
        {
            /**
             * 显示商品描述
             */
            public TextView mBrief;

            /**
             * 显示商品图片
             */
            public ImageView mImage;

            /**
             * 购买按钮
             */
            public View mBuyButton;

            /**
             * 商品价格
             */
            public TextView mPrice;

            /**
             * 商品区域
             */
            public View mLayoutOfProduct;

        };
    }
}
