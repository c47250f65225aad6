/*
 * Binds one shopping-cart product row on a comment-editing screen. createItemView looks up the
 * child views once and stores them as the view's tag; updateData reads that tag back and fills
 * brief, count, total, rating and picture. The rating bar writes the user's score back into the
 * item's mPoint, so the item object holds the edited rating.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class CommentEditProductViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    public CommentEditProductViewTypeHelper(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public View createItemView() {
        View view = super.createItemView();

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.iv_image);
        holder.brief = (TextView) view.findViewById(R.id.tv_brief);
        holder.count = (TextView) view.findViewById(R.id.tv_countOfPackage);
        holder.totalAmount = (TextView) view.findViewById(R.id.tv_totalAmount);
        holder.ratingLayout = (LinearLayout) view
                .findViewById(R.id.layout_rating);
        holder.ratingBar = (RatingBar) view.findViewById(R.id.rating_score);
        view.setTag(holder);

        return view;
    }

    @Override
    public void updateData(View view, final ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // The row data must be a ShopcartProductItem; any other ItemViewData subtype throws
        // ClassCastException here.
        final ShoppingcartGridItemViewTypeHelper.ShopcartProductItem productItem = (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) itemData;

        viewHolder.brief.setText(productItem.mBrief);

        String text = mContext.getString(R.string.orders_count_value);
        // The number goes before the localized suffix, e.g. mNumber 3 gives "3" followed by the
        // orders_count_value text.
        text = String.format("%d%s", productItem.mNumber, text);
        viewHolder.count.setText(text);
        text = mContext.getString(R.string.money_symbol);
        // Price times quantity divided by 100, printed with two decimals after the money symbol:
        // mPrice 1250 and mNumber 3 give 37.50.
        float totalAmount = (float) ((float) productItem.mPrice
                * (float) productItem.mNumber / 100f);
        text = String.format("%s%.2f", text, totalAmount);
        viewHolder.totalAmount.setText(text);

        viewHolder.ratingLayout.setVisibility(View.VISIBLE);
        viewHolder.ratingBar.setRating(productItem.mPoint);

        viewHolder.ratingBar
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar,
                            float rating, boolean fromUser) {
                        // The float rating is truncated, so 3.5 stars is stored as 3.
                        productItem.mPoint = (int) rating;
                    }

                });

        text = "";
        // A null or empty URL leaves text empty; a URL containing "http" anywhere is used as is,
        // otherwise it is joined to mImageDomain with a slash.
        if (!TextUtils.isEmpty(productItem.mImageUrl)) {
            if (productItem.mImageUrl.indexOf("http") != -1) {
                text = productItem.mImageUrl;
            } else {
                text = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain + "/"
                        + productItem.mImageUrl;
            }
        }
        ImageLoaderUtils.loadImage(viewHolder.image, text,
                R.drawable.default_product_image_small, getImageSize());
    }

    private Point mImageSize = null;

    /**
     * 76 by 70 dp converted to pixels on first call, then the same Point is reused.
     */
    private Point getImageSize() {
        if (mImageSize != null) {
            return mImageSize;
        }

        int width = GlobalInfo.getInstance().dip2px(76);
        int height = GlobalInfo.getInstance().dip2px(70);
        mImageSize = new Point(width, height);
        return mImageSize;
    }

    class ViewHolder {
        TextView brief;
        TextView count;
        TextView totalAmount;

        ImageView image;

        LinearLayout ratingLayout;
        RatingBar ratingBar;
    }
}
