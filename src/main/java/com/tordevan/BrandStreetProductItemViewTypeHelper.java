/*
 * Binds one brand-street product item: an image, a name, a discount label, a formatted price, and
 * a click handler that opens product details. createItemView finds the child views once and stores
 * them in a ViewHolder tag. updateData reads that tag for each bind. The image size is computed
 * once per helper instance and then reused.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class BrandStreetProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
    /**
     * Lazily set by getImageSize and then kept for the helper's lifetime.
     */
    private Point mImageSize = null;

    public static class ProductItem extends ItemViewTypeHelperManager.ItemViewData
    {
        public int productId;
        public String productImgUrl;
        public String productName;
        public String discount;
        /**
         * Passed as an int to Utility.getMoneyFormatText, which turns it into display text.
         */
        public int productPrice;
        // 是否有直播
        public boolean liveShow = false;
    }

    private static class ViewHolder
    {
        LinearLayout layout;
        ImageView image;
        TextView brief;
        TextView discount;
        TextView price;
    }

    public BrandStreetProductItemViewTypeHelper(Context context, int layoutId)
    {
        super(context, layoutId);
    }

    public View createItemView()
    {
        View view = super.createItemView();
        ViewHolder holder = new ViewHolder();
        holder.layout = (LinearLayout) view
                .findViewById(R.id.layout_brand_street_product);
        holder.image = (ImageView) view.findViewById(R.id.iv_image);
        holder.brief = (TextView) view.findViewById(R.id.tv_brief);
        holder.discount = (TextView) view.findViewById(R.id.tv_discount);
        holder.price = (TextView) view.findViewById(R.id.tv_price);
        view.setTag(holder);
        return view;
    }

    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
    {

        ViewHolder holder = (ViewHolder) view.getTag();
        ProductItem item = (ProductItem) itemData;

        ImageLoaderUtils.loadImage(holder.image, item.productImgUrl,
                R.drawable.default_product_image_small, getImageSize());
        holder.brief.setText(item.productName);
        // The discount must parse as a float. A null value throws NullPointerException and a
        // non-numeric one throws NumberFormatException. A value of exactly 10 hides the label but
        // keeps its space, because it uses INVISIBLE rather than GONE.
        if (Float.parseFloat(item.discount) == 10f)
        {
            holder.discount.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.discount.setVisibility(View.VISIBLE);
            holder.discount.setText(item.discount
                    + mContext.getString(R.string.home_sold_discount));
        }
        String text = Utility.getInstance().getMoneyFormatText(mContext,
                item.productPrice);
        holder.price.setText(text);
        // A new listener is set on every bind, so a recycled view always opens the item it
        // currently shows.
        holder.layout.setOnClickListener(new onProductClickListener(item));
    }

    private Point getImageSize()
    {
        if (mImageSize != null)
        {
            return mImageSize;
        }
        // 100 dip converted to pixels on each axis, so the image loader gets a square target.
        int width = GlobalInfo.getInstance().dip2px(100);
        int height = GlobalInfo.getInstance().dip2px(100);
        mImageSize = new Point(width, height);
        return mImageSize;
    }

    private class onProductClickListener implements View.OnClickListener
    {
        private ProductItem item;

        public onProductClickListener(ProductItem item)
        {
            this.item = item;
        }

        @Override
        public void onClick(View v)
        {
            ProductDetailFragment curFragment = new ProductDetailFragment();
            // The product id is stored in the shared cache before the fragment is pushed, so the
            // detail page can read it when it starts.
            ProductDetailDataCache.getInstance().setUrlParam(item.productId);
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(mContext,
                    curFragment);
        }
    }
}
