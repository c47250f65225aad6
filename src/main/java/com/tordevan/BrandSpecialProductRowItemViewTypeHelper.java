/*
 * Shows brand-special products in rows, where each row is one list item holding a GridView of
 * product cells. The outer helper's createItemView builds a BrandProductRow for the row view and
 * stores it in the view's tag, and updateData later reads that tag and hands the row's product
 * list to the grid's adapter. Each grid adapts its cells through its own
 * ItemViewTypeHelperManager, but all rows share one static BrandSpecialProductItemViewTypeHelper.
 * That cell helper adds a time label and sizes the image from the screen width.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

public class BrandSpecialProductRowItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
    public static class ProductRowItemInfo extends ItemViewTypeHelperManager.ItemViewData
    {
        /**
         * Products shown side by side in one row; the list instance is passed straight to the grid
         * adapter, which compares it by reference.
         */
        public List<ItemViewTypeHelperManager.ItemViewData> mProductItemList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
    }

    public BrandSpecialProductRowItemViewTypeHelper(Context context, int layoutId)
    {
        super(context, layoutId);
    }

    public View createItemView()
    {
        View view = super.createItemView();
        ProductRowViewHolder viewHolder = new ProductRowViewHolder();
        viewHolder.mProductRow = new BrandProductRow(mContext);
        viewHolder.mProductRow.init(view);
        view.setTag(viewHolder);
        return view;
    }

    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
    {
        // The tag was set in createItemView, so updateData only works on views built by this
        // helper.
        ProductRowViewHolder viewHolder = (ProductRowViewHolder) view.getTag();
        ProductRowItemInfo dataInfo = (ProductRowItemInfo) itemData;
        viewHolder.mProductRow.updateItemData(dataInfo.mProductItemList);
        if (Debuger.getDebugMode())
        {
            TextView tv = (TextView) view.findViewById(R.id.tv_postion);
            String text = String.format("pos : %d", position);
            tv.setText(text);
            // In debug mode the list must have at least one element, and that element must be a
            // CategoryProductInfo, or the get(0) and the cast throw.
            VarietyHomeProductItemViewTypeHelper.CategoryProductInfo productInfo = (VarietyHomeProductItemViewTypeHelper.CategoryProductInfo) dataInfo.mProductItemList.get(0);
            Debuger.printfLog(String.format("pos : %d, first data : %s", position, productInfo.mBrief));
        }
    }

    private static class ProductRowViewHolder
    {
        public BrandProductRow mProductRow = null;
    }

    public static class BrandProductRow
    {
        private GridView mGrid = null;
        private VarietyTypeAdapter mGridAdapter = null;
        private ItemViewTypeHelperManager mTypeHelperManager = null;
        private Context mContext = null;
        protected View mRootView = null;

        public BrandProductRow(Context context)
        {
            mContext = context;
            // Building the manager here lets init reuse the same instance through the null check
            // in getItemViewTypeHelperManager.
            getItemViewTypeHelperManager();
        }

        public VarietyTypeAdapter getGridAdapter()
        {
            return mGridAdapter;
        }

        /**
         * Must run before updateItemData, because updateItemData uses mGridAdapter, which is null
         * until this method sets it.
         */
        protected void init(View rootView)
        {
            mRootView = rootView;
            mGrid = (GridView) rootView.findViewById(R.id.gv_content);
            mGridAdapter = new VarietyTypeAdapter(rootView.getContext(),
                    getItemViewTypeHelperManager(), getData());
            mGrid.setAdapter(mGridAdapter);

        }

        private ItemViewTypeHelperManager getItemViewTypeHelperManager()
        {
            if (mTypeHelperManager == null)
            {
                mTypeHelperManager = new ItemViewTypeHelperManager();
                mTypeHelperManager.addType(getViewTypeHelper());
            }
            return mTypeHelperManager;
        }

        /**
         * One static helper serves the grids of every BrandProductRow and is built with the global
         * context, not a row's context.
         */
        private static ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfProductItem = null;

        public static void createProductItemViewTypeHelper()
        {
            Context cont = GlobalInfo.getInstance().getContext();
            // Passes false as the isLeftItem argument, so every cell uses the same setting.
            mViewTypeOfProductItem = new BrandSpecialProductItemViewTypeHelper(
                    cont, R.layout.brand_special_product_item_vertical,false);
        }

        public static ItemViewTypeHelperManager.ItemViewTypeHelper getViewTypeHelper()
        {
            if (mViewTypeOfProductItem == null)
            {
                createProductItemViewTypeHelper();
            }
            return mViewTypeOfProductItem;
        }

        public void updateItemData(List<ItemViewTypeHelperManager.ItemViewData> listData)
        {

            // A reference check, not equals: rebinding a row with the same list object skips the
            // refresh, while a different list with equal contents still triggers
            // notifyDataSetChanged.
            if (listData != mGridAdapter.getListData())
            {
                mGridAdapter.setListData(listData);
                mGridAdapter.notifyDataSetChanged();
            }
        }

        private List<ItemViewTypeHelperManager.ItemViewData> getData()
        {
            List<ItemViewTypeHelperManager.ItemViewData> list = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
            // The grid starts with two empty CategoryProductInfo cells, each tied to the shared
            // helper, until the first updateItemData replaces the list.
            for (int i = 0; i < 2; i++)
            {
                VarietyHomeProductItemViewTypeHelper.CategoryProductInfo item = new VarietyHomeProductItemViewTypeHelper.CategoryProductInfo();
                item.setItemViewType(getViewTypeHelper());
                list.add(item);
            }
            return list;
        }
    }

    public static class BrandSpecialProductItemViewTypeHelper extends ProductListItemViewTypeHelper.ProductListItemVerticalViewTypeHelper
    {
        private ProductListFragment.GoProductDetailClickListener mGoProductDetailListener = new ProductListFragment.GoProductDetailClickListener();

        public BrandSpecialProductItemViewTypeHelper(Context context, int layoutId,
                boolean isLeftItem)
        {
            super(context, layoutId, isLeftItem);
        }

        @Override
        protected BaseFragment getFragment()
        {
            // The fragment comes from the BrandSpecialDataCache singleton, so it must be set there
            // before cells need it.
            return BrandSpecialDataCache.getInstance().getFragment();
        }

        public View createItemView()
        {
            View view = super.createItemView();
            // The superclass's createItemView already put a ProductListItemViewHolder in the tag,
            // and this method extends that holder rather than replacing it.
            ProductListItemViewTypeHelper.ProductListItemViewHolder viewHolder = (ProductListItemViewTypeHelper.ProductListItemViewHolder) view.getTag();
            viewHolder.mTime = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.mLayoutOfTime = (ViewGroup) view.findViewById(
                    R.id.layout_couponTime);
            // This resize runs only once per created view, so a rotation or window size change is
            // not applied to recycled cells.
            setImageSize(viewHolder);
            return view;
        }

        /**
         * 设置商品列表的图片尺寸
         * 
         * @param viewHolder
         */
        private void setImageSize(ProductListItemViewTypeHelper.ProductListItemViewHolder viewHolder)
        {
            Point deviceSize = GlobalInfo.getInstance().loadDeviceWindowSize();
            int pading = GlobalInfo.getInstance().dip2px(23);
            // Two cells share the width left after the padding. For example, with a 1080 px screen
            // and 69 px padding, the width is (1080-69)/2 = 505.
            int width = (deviceSize.x- pading)/2;
            // Keeps a 960:640 ratio with integer division, so 505 gives 323200/960 = 336.
            int height = width * 640 / 960;
            Point imageSize = new Point(width, height);
            WidgetController.setViewSize(viewHolder.mImage, imageSize.x, imageSize.y);
        }

        public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
        {
            // The base product fields are bound first, and the time row is then filled on top of
            // them.
            super.updateData(view, itemData, position);
            ProductListItemViewTypeHelper.ProductListItemViewHolder viewHolder = (ProductListItemViewTypeHelper.ProductListItemViewHolder) view.getTag();
            VarietyHomeProductItemViewTypeHelper.CategoryProductInfo dataInfo = (VarietyHomeProductItemViewTypeHelper.CategoryProductInfo) itemData;
            VarietyHomeBrandItemViewTypeHelper.updateTime(mContext, viewHolder.mTime,
                    dataInfo.mStartTime, dataInfo.mEndTime, viewHolder.mLayoutOfTime, true);
            // Both calls write to the same mTime view, and this one runs last.
            VarietyHomeProductItemViewTypeHelper.updateTimeHelper(viewHolder.mTime, dataInfo);
        }

    }
}
