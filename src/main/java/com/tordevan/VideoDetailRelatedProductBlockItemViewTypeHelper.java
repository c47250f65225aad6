/*
 * Shows a block holding a horizontally scrolling list of related products, one product card per
 * entry. createItemView gives each block view a HorizontalListViewHelper. That helper builds its
 * own type manager with one ProductItemViewTypeHelper and fills the adapter with sixteen
 * placeholder entries. updateData hands the block's product list to the same helper, which points
 * every entry at the product card helper and refreshes the adapter. ProductItemViewTypeHelper
 * binds brief, formatted price and a fixed-size image, and tags each card with its item data.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.HorizontalListView;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import com.tordevan.video.VideoDetailDataCache;

public class VideoDetailRelatedProductBlockItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
    public VideoDetailRelatedProductBlockItemViewTypeHelper(Context context, int itemLayoutResId)
    {
        super(context, itemLayoutResId);
    }

    public View createItemView()
    {
        View view = super.createItemView();

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mListViewHelper = new HorizontalListViewHelper(this);
        viewHolder.mListViewHelper.initGridView(view);

        view.setTag(viewHolder);

        return view;
    }

    public void updateData(View parentView, ItemViewTypeHelperManager.ItemViewData itemData, int type)
    {
        ViewHolder viewHolder = (ViewHolder)parentView.getTag();
        RelatedProductBlockItemInfo dataInfo = (RelatedProductBlockItemInfo)itemData;

        // The list is passed as is, so the list helper overwrites the mItemViewTypeHelper of each
        // of its entries.
        viewHolder.mListViewHelper.setListData(dataInfo.mRelatedProductList);
    }

    public static class RelatedProductBlockItemInfo extends ItemViewTypeHelperManager.ItemViewData
    {
        /**
         * Starts empty; binding an empty list just leaves the horizontal list with no entries.
         */
        public List<ItemViewTypeHelperManager.ItemViewData> mRelatedProductList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    }

    private class ViewHolder
    {
        public HorizontalListViewHelper mListViewHelper;
    }

    /**
     * Owns one horizontal list and its adapter; initGridView has to run before setListData, since
     * setListData uses the adapter that initGridView creates.
     */
    public static class HorizontalListViewHelper
    {
        private HorizontalListView mHorizontalListView = null;
        private VarietyTypeAdapter mGridAdapter = null;
        private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;
        private ItemViewTypeHelperManager mTypeHelperManager = null;

        private ItemViewTypeHelperManager.ItemViewTypeHelper mItemViewTypeHelper = null;

        public HorizontalListViewHelper(ItemViewTypeHelperManager.ItemViewTypeHelper itemViewTypeHelper)
        {
            mItemViewTypeHelper = itemViewTypeHelper;
        }

        /**
         * Builds the manager and its single product card helper on the first call and returns the
         * same manager afterwards, so each list helper holds exactly one of each.
         */
        private ItemViewTypeHelperManager getItemViewTypeHelperManager(Context context)
        {
            if (null == mTypeHelperManager)
            {
                mTypeHelperManager = new ItemViewTypeHelperManager();

                mViewTypeOfContent = new ProductItemViewTypeHelper(context, R.layout.video_detail_related_product_item);
                mTypeHelperManager.addType(mViewTypeOfContent);
            }

            return mTypeHelperManager;
        }

        private void initGridView(View rootView)
        {
            mHorizontalListView = (HorizontalListView)rootView.findViewById(R.id.lv_related_products);
            Context context = mItemViewTypeHelper.getContext();
            // Java evaluates arguments left to right, so getItemViewTypeHelperManager sets
            // mViewTypeOfContent before getGridData reads it; with the order reversed the
            // placeholders would carry a null helper.
            mGridAdapter = new VarietyTypeAdapter(context, getItemViewTypeHelperManager(context), getGridData());
            mHorizontalListView.setAdapter(mGridAdapter);

            // The cached fragment is cast to VideoDetailFragment; when one is present, its grid
            // view is registered as the parent whose scrolling competes with this list.
            VideoDetailFragment fragment = (VideoDetailFragment)VideoDetailDataCache.getInstance().getFragment();
            if (null != fragment)
            {
                mHorizontalListView.setConflictedParentView(fragment.getGridView());
            }
        }

        private List<ItemViewTypeHelperManager.ItemViewData> getGridData()
        {
            List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();

            // Sixteen empty sample entries keep the list filled until setListData replaces them.
            for (int i=0; i<16; i++)
            {
                SampleItemViewTypeHelper.SampleItemInfo productItem = new SampleItemViewTypeHelper.SampleItemInfo();
                productItem.mItemViewTypeHelper = mViewTypeOfContent;

                data.add(productItem);
            }

            return data;
        }

        public void setListData(List<ItemViewTypeHelperManager.ItemViewData> itemList)
        {
            // Every entry is pointed at the product card helper, so the adapter builds product
            // cards whatever helper the entry carried before.
            for (int i=0; i<itemList.size(); i++)
            {
                itemList.get(i).mItemViewTypeHelper = mViewTypeOfContent;
            }

            mGridAdapter.setListData(itemList);
            mGridAdapter.notifyDataSetChanged();
        }
    } // end of class HorizontalListViewHelper

    public static class ProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
    {
        private Point mImageSize = null;

        public ProductItemViewTypeHelper(Context context, int itemLayoutResId)
        {
            super(context, itemLayoutResId);
        }

        public View createItemView()
        {
            View view = super.createItemView();

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mBrief = (TextView)view.findViewById(R.id.tv_brief);

            viewHolder.mImage = (ImageView)view.findViewById(R.id.iv_image);

            viewHolder.mBuyButton = view.findViewById(R.id.btn_buy);
            viewHolder.mPrice = (TextView)view.findViewById(R.id.tv_price);

            viewHolder.mLayoutOfProduct = view.findViewById(R.id.layout_product);
            viewHolder.mLayoutOfProduct.setOnClickListener(new ShoppingcartGridItemViewTypeHelper.GoProductDetailOnClickListener());

            view.setTag(viewHolder);

            return view;
        }

        public void updateData(View parentView, ItemViewTypeHelperManager.ItemViewData itemData, int type)
        {
            ViewHolder viewHolder = (ViewHolder)parentView.getTag();
            ProductItemBaseViewTypeHelper.ProductInfoItemData dataInfo = (ProductItemBaseViewTypeHelper.ProductInfoItemData)itemData;

            viewHolder.mBrief.setText(dataInfo.mBrief);

            viewHolder.mPrice.setText(Utility.getInstance().getMoneyFormatText(mContext, dataInfo.mPrice));
            // The card view is reused across binds, so its tag is set again on each bind to the
            // product now shown, while the click listener is attached only once, in
            // createItemView.
            viewHolder.mLayoutOfProduct.setTag(dataInfo);

            // The image path is joined to the shared domain with one slash, e.g. a path of
            // "p/1.jpg" becomes domain + "/p/1.jpg"; a path that already starts with a slash ends
            // up with two.
            String imageUrl = ProductItemBaseViewTypeHelper.ProductInfoItemData.mImageDomain + "/" + dataInfo.mImageUrl;
            ImageLoaderUtils.loadImage(viewHolder.mImage, imageUrl, R.drawable.default_product_image_small, getImageSize());
        }

        /**
         * Computed once from 108 by 105 dp through dip2px and then reused for every card this
         * helper binds.
         */
        private Point getImageSize()
        {
            if (null != mImageSize)
            {
                return mImageSize;
            }
            else
            {
                int imageWidth = GlobalInfo.getInstance().dip2px(108);
                int imageHeight = GlobalInfo.getInstance().dip2px(105);
                mImageSize = new Point(imageWidth, imageHeight);

                return mImageSize;
            }
        }

        private class ViewHolder
        {
            public TextView mBrief;
            public ImageView mImage;
            public TextView mPrice;

            public View mBuyButton;

            public View mLayoutOfProduct;
        }
    } // end of class ProductItemViewTypeHelper
}
