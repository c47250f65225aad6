/*
 * Renders product rows that carry a failure description and an optional action link, as one view
 * type of ItemViewTypeHelperManager. createItemView caches the child views in a ViewHolder stored
 * as the row's tag, and updateData reads that tag back, so rows given to updateData must come from
 * createItemView. The action link either opens product detail or starts a product search, chosen
 * by the row's effectiveStatus. A thumbnail is loaded at a fixed size computed once per helper.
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

public class ShoppingFailureItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    /**
     * Row data. price is in hundredths, since updateData divides it by 100. An effectiveStatus of
     * 2 selects the detail action, and any other value selects the search action.
     */
    public static class FailureProductItemData extends ItemViewTypeHelperManager.ItemViewData {
        public int id;
        public int productId;
        public String imageUrl;
        public String name;
        public float price;
        public int effectiveStatus = 0;
        public String failureDesc;
        public String skuType;
        public boolean canOpera;
        public String brandName;
        public boolean liveShow;
        public String productEffectValue;
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView skuType;
        public TextView price;
        public TextView failureDesc;
        public TextView opera;
    }

    /**
     * Thumbnail size in pixels, computed on the first getSize call and reused for every row.
     */
    private Point size = null;

    public ShoppingFailureItemViewTypeHelper(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public View createItemView() {
        View view = super.createItemView();
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (ImageView) view.findViewById(R.id.img_failure_product);
        viewHolder.skuType = (TextView) view.findViewById(R.id.tv_failure_product_skuType);
        viewHolder.price = (TextView) view.findViewById(R.id.tv_failure_product_price);
        viewHolder.name = (TextView) view.findViewById(R.id.tv_failure_product_name);
        viewHolder.failureDesc = (TextView) view.findViewById(R.id.tv_failure_product_failureDesc);
        viewHolder.opera = (TextView) view.findViewById(R.id.tv_failure_product_opera);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        final FailureProductItemData data = (FailureProductItemData) itemData;

        // The price is divided by 100 and shown with two decimals; for example, 1999 becomes
        // ￥19.99.
        viewHolder.price.setText("￥" + String.format("%.2f", data.price / 100.0f));
        viewHolder.name.setText(data.name);
        viewHolder.skuType.setText(data.skuType);
        viewHolder.failureDesc.setText(data.failureDesc);
        // A row with canOpera false hides the link but still gets a click listener below.
        if (data.canOpera) {
            viewHolder.opera.setVisibility(View.VISIBLE);
            if (data.effectiveStatus == 2) {
                viewHolder.opera.setText(GlobalInfo.getInstance()
                        .getApplicationContext().getString(R.string.shoppingcart_failure_change));
            } else {
                viewHolder.opera.setText(GlobalInfo.getInstance()
                        .getApplicationContext().getString(R.string.shoppingcart_failure_find));
            }
        } else {
            viewHolder.opera.setVisibility(View.GONE);
        }
        ImageLoaderUtils.loadImage(viewHolder.icon, data.imageUrl, R.drawable.default_product_image_small, getSize());

        // A new listener is attached on every bind so that it captures this row's data and
        // replaces the one from the view's previous use.
        viewHolder.opera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (data.effectiveStatus == 2) {
                    // Opens product detail, passing an image address made by joining
                    // ShoppingcartRecommendData.Domain and the row's imageUrl with a slash.
                    CommentDetailProductItemViewTypeHelper.gotoProductDetailFragment(mContext,
                            data.productId, data.liveShow,
                            ShoppingcartRecommendTypeHelper.ShoppingcartRecommendData.Domain + "/" + data.imageUrl);
                } else {
                    // Without an effect value, the search uses the brand name; otherwise, only the
                    // first comma-separated part is used, so "a,b" searches for "a". The search
                    // text is stored in ProductListDataCache before the list fragment is pushed.
                    if (data.productEffectValue == null || "".equals(data.productEffectValue)) {
                        ProductListDataCache.getInstance().setSearchText(data.brandName);
                        FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new ProductListFragment());
                    } else {
                        String keyword[] = data.productEffectValue.split(",");
                        ProductListDataCache.getInstance().setSearchText(keyword[0]);
                        FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), new ProductListFragment());
                    }
                }
            }
        });
    }

    private Point getSize() {
        if (size == null) {
            // 60 dp is converted to pixels for the current display and used as both width and
            // height.
            int size = GlobalInfo.getInstance().dip2px(60.0f);
            this.size = new Point(size, size);
        }
        return this.size;
    }
}
