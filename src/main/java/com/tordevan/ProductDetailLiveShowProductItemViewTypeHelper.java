/*
 * Binds one live-show list row: the shop, its brand and country flags, up to three product
 * thumbnails and, for an online show, a countdown to its end. createItemView builds the row once,
 * caches its child views in a ViewHolder kept as the row's tag, and wires two click listeners.
 * updateData later fills a recycled row from a LiveShowProductItemData and stores that data as the
 * tag of both clickable views, which is how GoShoppeFragmentOnClickListener learns what to open.
 * The static image domains on LiveShowProductItemData are shared by every item and are joined to
 * most image paths.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailLiveShowProductItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {

    /**
     * Thumbnail size in pixels, computed on first use by getImageSize and then reused for every
     * row this helper builds or updates.
     */
    private Point mImageSize = null;

    public ProductDetailLiveShowProductItemViewTypeHelper(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    public View createItemView() {
        // The superclass supplies the inflated row for the layout id given to the constructor.
        View view = super.createItemView();

        // for diff item view type, need new view holder, also can reuse with "tag"
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mStatusText = (TextView) view.findViewById(R.id.tv_liveShowStatus);
        viewHolder.mImageOfShoppe = (ImageView) view.findViewById(R.id.img_shoppeImage);
        viewHolder.mShoppeName = (TextView) view.findViewById(R.id.tv_shoppeName);
        viewHolder.mShoppeAddress = (TextView) view.findViewById(R.id.tv_shoppeLocation);
        viewHolder.mImageOfShoppeCountry = (ImageView) view.findViewById(R.id.tv_shoppeCountryImage);
        viewHolder.mBrandName = (TextView) view.findViewById(R.id.tv_brandName);
        viewHolder.mImageOfBrandCountry = (ImageView) view.findViewById(R.id.img_brandCountry);
        viewHolder.mGoShoppe = (TextView) view.findViewById(R.id.tv_goShoppe);
        // The true flag marks this as the go-shop button, so a click on an online show opens the
        // product detail rather than the shop page.
        viewHolder.mGoShoppe.setOnClickListener(new GoShoppeFragmentOnClickListener(true));
        viewHolder.mTime = (TextView) view.findViewById(R.id.tv_time);
        viewHolder.mLayoutOfTime = (ViewGroup) view.findViewById(R.id.layout_couponTime);

        // Fills mImageOfProductList, which updateProductImage walks on every bind, so it has to
        // run before the holder is used.
        initLiveShowProductImageSize(viewHolder, view);

        viewHolder.mLayoutOfShoppe = (ViewGroup) view.findViewById(R.id.layout_shoppe);
        // The default constructor leaves the flag false, so tapping the shop area always opens the
        // shop page.
        viewHolder.mLayoutOfShoppe.setOnClickListener(new GoShoppeFragmentOnClickListener());

        // updateData casts this tag back to ViewHolder, so every row passed to it must come from
        // createItemView.
        view.setTag(viewHolder);
        return view;
    }

    private void initLiveShowProductImageSize(ViewHolder viewHolder, View view) {
        Point size = getImageSize();

        viewHolder.mImageOfProductList = new ArrayList<ImageView>();

        ImageView iv = (ImageView) view.findViewById(R.id.image1);
        WidgetController.setViewSize(iv, size.x, size.y);
        viewHolder.mImageOfProductList.add(iv);
        iv = (ImageView) view.findViewById(R.id.image2);
        WidgetController.setViewSize(iv, size.x, size.y);
        viewHolder.mImageOfProductList.add(iv);
        iv = (ImageView) view.findViewById(R.id.image3);
        WidgetController.setViewSize(iv, size.x, size.y);
        viewHolder.mImageOfProductList.add(iv);
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        LiveShowProductItemData dataInfo = (LiveShowProductItemData) itemData;
        // The click listeners read these tags; setting them on each bind keeps a recycled row
        // pointing at its current item.
        viewHolder.mLayoutOfShoppe.setTag(dataInfo);
        viewHolder.mGoShoppe.setTag(dataInfo);

        viewHolder.mShoppeName.setText(dataInfo.mShoppeName);
        viewHolder.mShoppeAddress.setText(dataInfo.mShoppeAddress);
        // For example, country "A" and brand "B" display as "A.B".
        String proName = dataInfo.mBrandCountryName + "." + dataInfo.mBrandName;
        viewHolder.mBrandName.setText(proName);

        // Both branches set the status text, button text and time-row visibility, so a recycled
        // row never keeps values from a different item.
        if (dataInfo.mStatus.compareTo(LiveShowProductItemData.STATUS_ONLINE) == 0) {
            String leftTimeText = getLeftTimeText(dataInfo.mEndTime);
            viewHolder.mTime.setText(leftTimeText);
            String text = mContext.getString(R.string.product_detail_live_show_ongoing);
            viewHolder.mStatusText.setText(text);
            text = mContext.getString(R.string.product_detail_live_show_go_shoppe);
            viewHolder.mGoShoppe.setText(text);
            viewHolder.mLayoutOfTime.setVisibility(View.VISIBLE);
        } else {
            String text = mContext.getString(R.string.product_detail_live_show_ongoing2);
            viewHolder.mStatusText.setText(text);
            text = mContext.getString(R.string.product_detail_live_show_go_shoppe2);
            viewHolder.mGoShoppe.setText(text);
            // INVISIBLE rather than GONE keeps the time row's space, so the row height is the same
            // in both states.
            viewHolder.mLayoutOfTime.setVisibility(View.INVISIBLE);
        }

        updateImages(viewHolder, dataInfo);
        updateProductImage(viewHolder, dataInfo);
    }

    private void updateImages(ViewHolder viewHolder, LiveShowProductItemData dataInfo) {
        // load shoppe image
        int shoppeW = GlobalInfo.getInstance().dip2px(40);
        // The shop logo is requested at a square size of dip2px(40) pixels, from the
        // uploaded-image domain rather than the product domain.
        Point size = new Point(shoppeW, shoppeW);
        String imageUrl = LiveShowProductItemData.mImageDomainOfUploaded + "/" + dataInfo.mImageOfShoppe;
        ImageLoaderUtils.loadImage(viewHolder.mImageOfShoppe, imageUrl, R.drawable.default_product_image_small, size);

        // load flag image of brand
        int FlagW = GlobalInfo.getInstance().dip2px(28f);
        int FlagH = GlobalInfo.getInstance().dip2px(19f);
        size = new Point(FlagW, FlagH);
        imageUrl = LiveShowProductItemData.mImageDomain + "/" + dataInfo.mCountryImageOfBrand;
        ImageLoaderUtils.loadImage(viewHolder.mImageOfBrandCountry, imageUrl, R.drawable.default_product_image_small, size);

        // load flag image of shoppe
        int flagW = GlobalInfo.getInstance().dip2px(17f);
        size = new Point(flagW, flagW);
        // The shop's country flag uses its stored string as the full URL, with no domain prefix,
        // and falls back to the flag_hongkong drawable through the loader options.
        imageUrl=dataInfo.mImageOfShoppeCountry;
        ImageLoaderUtils.loadImage(imageUrl, viewHolder.mImageOfShoppeCountry,
                ImageLoaderUtils.initOptions(R.drawable.flag_hongkong));
    }

    /**
     * Walks the three thumbnail slots, not the data list, so product images beyond the third are
     * ignored.
     */
    private void updateProductImage(ViewHolder viewHolder, LiveShowProductItemData dataInfo) {
        for(int i = 0; i < viewHolder.mImageOfProductList.size(); ++i) {
            ImageView iv = viewHolder.mImageOfProductList.get(i);
            // Slots past the end of the list are hidden; with two images, slot index 2 becomes
            // INVISIBLE. Visibility is set in both branches because a recycled row may carry slots
            // hidden for an earlier item.
            if(i >= dataInfo.mProductImageList.size()) {
                iv.setVisibility(View.INVISIBLE);
            } else {
                String imageUrl = dataInfo.mProductImageList.get(i);
                imageUrl = LiveShowProductItemData.mImageDomain + "/" + imageUrl;
                ImageLoaderUtils.loadImage(iv, imageUrl, R.drawable.default_product_image_small, getImageSize());
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Divides the window width, less dip2px(15*2), into three equal squares; with a 1080-pixel
     * window and dip2px(30) returning 90, each side is (1080 - 90) / 3 = 330. Integer division
     * drops any remainder.
     */
    private Point getImageSize() {
        if(mImageSize != null) {
            return mImageSize;
        }
        Point winSize = GlobalInfo.getInstance().loadDeviceWindowSize();
        int w = (winSize.x - GlobalInfo.getInstance().dip2px(15*2)) / 3;
        int h = w;
        mImageSize = new Point(w, h);
        return mImageSize;
    }

    /**
     * Returns an empty string once endTime is reached; otherwise it fills the home_brand_end
     * resource with day, hour, minute and second values in that order.
     */
    private String getLeftTimeText(long endTime) {
        // format the time left until endTime
        String leftTime = "";
        long nowTime = System.currentTimeMillis();
        if(nowTime >= endTime) {
            // over
        } else {
            // Splits the remaining milliseconds into units; with 93,784,000 ms left, 93,784 s
            // gives 4 seconds, 1,563 minutes gives 3 minutes, and 26 hours gives 2 hours and 1
            // day.
            long leftTick = (endTime - nowTime) / 1000;
            int leftSecond = (int)(leftTick % 60);
            leftTick /= 60;
            int leftMinute = (int)(leftTick % 60);
            leftTick /= 60;
            int leftHours = (int)(leftTick % 24);
            // Days are taken modulo 100 so they fit two digits; 123 days would print as 23.
            int leftDay = (int)((leftTick / 24) % 100);

            String defText = mContext.getString(R.string.home_brand_end);
            // Each "##" in the resource becomes a zero-padded two-digit field, so the example
            // above formats as 01, 02, 03 and 04.
            defText = defText.replace("##", "%02d");
            leftTime = String.format(defText, leftDay, leftHours, leftMinute, leftSecond);
        }
        return leftTime;
    }

    private class ViewHolder {
        public TextView mStatusText;
        public ImageView mImageOfShoppe;
        public TextView mShoppeName;
        public TextView mShoppeAddress;
        public ImageView mImageOfShoppeCountry;
        public TextView mBrandName;
        public ImageView mImageOfBrandCountry;
        public TextView mGoShoppe;
        public TextView mTime;
        public ViewGroup mLayoutOfShoppe;
        public ViewGroup mLayoutOfTime;

        public List<ImageView> mImageOfProductList;
    }

    /**
     * Reads the LiveShowProductItemData stored as the clicked view's tag; a view without a tag
     * does nothing on click.
     */
    public static class GoShoppeFragmentOnClickListener implements View.OnClickListener {
        public GoShoppeFragmentOnClickListener() {
        }

        public GoShoppeFragmentOnClickListener(boolean isGoShoppeButton) {
            mIsGoShoppeButton = isGoShoppeButton;
        }

        @Override
        public void onClick(View v) {
            LiveShowProductItemData shoppe = (LiveShowProductItemData)v.getTag();
            if(shoppe != null) {
                // Only the go-shop button on an online show goes to the live product detail,
                // passing the product id and the first product image URL; every other case opens
                // the shop's LiveBusinessFragment in a new activity.
                if(mIsGoShoppeButton && shoppe.mStatus.compareTo(LiveShowProductItemData.STATUS_ONLINE) == 0) {
                    String imageUrl = shoppe.mProductImageList.get(0);
                    imageUrl = LiveShowProductItemData.mImageDomain + "/" + imageUrl;
                    ProductDetailRelateLiveShowBlockViewTypeHelper.goLiveProductDetailFragment(v.getContext(), shoppe.mProductId, imageUrl, " ");
                } else {
                    LiveBusinessFragment nextFragment = new LiveBusinessFragment(shoppe.mBusinessId, "");
                    FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), nextFragment);
                }
            }
        }

        private boolean mIsGoShoppeButton = false;
    }

    /**
     * Row data read by updateData; mStatus is compared with STATUS_ONLINE, and mEndTime is
     * compared with System.currentTimeMillis, so it is in epoch milliseconds.
     */
    public static class LiveShowProductItemData extends ItemViewTypeHelperManager.ItemViewData {
        /**
         * Set once for all items; updateImages and updateProductImage join it with "/" and a
         * relative path.
         */
        public static String mImageDomain;
        public static String mImageDomainOfUploaded;
        public static final String STATUS_ONLINE = "online";

        public int mBusinessId;
        public String mStatus;  // online
        public String mShoppeName;
        public String mShoppeAddress;
        public String mImageOfShoppe;
        public String mImageOfShoppeCountry;
        public long mEndTime;
        public long mStartTime;
        public String mCountryImageOfBrand;
        public String mBrandCountryName;
        public String mBrandName;
        public List<String> mProductImageList = null;
        public int mProductId;
    }
}
