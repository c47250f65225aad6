/*
 * Builds and fills brand-coupon item views for a grid and refreshes their countdown text.
 * createItemView caches child views in a ViewHolder tag, sizes the main image from the screen
 * width and attaches one shared click listener. updateData fills in the texts and images, puts the
 * item data on the clickable layout's tag and puts a TimeHelper on the time view's tag.
 * CountDownTask walks the grid's attached children, reads each time view's TimeHelper and calls
 * the static updateTime. Items only refresh after updateData has stored their helper.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TimerTask;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.Calendar;

public class VarietyHomeBrandItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    /**
     * Stored as the item view's tag in createItemView; updateData casts the tag back, so it only
     * accepts views made by createItemView.
     */
    private class ViewHolder {
        public ImageView mImage;
        public TextView mBrief;
        public TextView mDiscount;
        public ImageView mBrandLogo;
        public TextView mTime;
        public ViewGroup mItemLayout;
        public ViewGroup mLayoutOfTime;
    }
    /**
     * One listener instance is shared by every item; updateData puts the current item's data on
     * the layout it listens to.
     */
    private VarietyHomeFragment.BrandSpecialItemOnClickListener mBrandSpecialOnClickListener =
            new VarietyHomeFragment.BrandSpecialItemOnClickListener();
    public VarietyHomeBrandItemViewTypeHelper(Context context, int layoutId) {
        super(context, layoutId);
    }
    public View createItemView() {
        View itemView = super.createItemView();
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mImage = (ImageView) itemView.findViewById(R.id.iv_image);
        viewHolder.mBrandLogo = (ImageView) itemView.findViewById(R.id.iv_brandLogo);
        viewHolder.mBrief = (TextView) itemView.findViewById(R.id.tv_brief);
        viewHolder.mDiscount = (TextView) itemView.findViewById(R.id.tv_discount);
        viewHolder.mTime = (TextView) itemView.findViewById(R.id.tv_time);
        viewHolder.mLayoutOfTime = (ViewGroup) itemView.findViewById(R.id.layout_couponTime);
        Point point = getBigImageSize();
        WidgetController.setViewSize(viewHolder.mImage, point.x, point.y);
        viewHolder.mItemLayout = (ViewGroup)itemView.findViewById(R.id.layout_brandItem);
        viewHolder.mItemLayout.setOnClickListener(mBrandSpecialOnClickListener);
        itemView.setTag(viewHolder);
        return itemView;
    }
    private Point mLogoSize = null;
    /**
     * Converts 30x20 dp to pixels on first use and caches the result.
     */
    private Point getLogoSize() {
        Point retPoint = mLogoSize;
        if (retPoint != null) {
            retPoint = mLogoSize;
        } else {
            int width = GlobalInfo.getInstance().dip2px(30);
            int height = GlobalInfo.getInstance().dip2px(20);
            mLogoSize = new Point(width, height);
            retPoint = mLogoSize;
        }
        return retPoint;
    }
    private Point mBigImageSize = null;
    /**
     * Screen width minus 10 dp on each side, at a 600:240 ratio. If the screen is 1080 px and
     * dip2px(10) is 30, the width is 1020 and the height is 1020*240/600 = 408.
     */
    private Point getBigImageSize() {
        Point retPoint = mBigImageSize;
        if (retPoint != null) {
            retPoint = mBigImageSize;
        } else {
            Point point = GlobalInfo.getInstance().loadDeviceWindowSize();
            int width = point.x - GlobalInfo.getInstance().dip2px(10) * 2;
            int height = (width * 240) / 600;
            mBigImageSize = new Point(width, height);
            retPoint = mBigImageSize;
        }
        return retPoint;
    }
    @Override
    public void updateData(View itemView, ItemViewTypeHelperManager.ItemViewData data, int position) {
        ViewHolder viewHolder = (ViewHolder) itemView.getTag();
        CouponOfBrandData fData = (CouponOfBrandData) data;

        viewHolder.mBrief.setText(fData.mBrief);
        String sDiscount = mContext.getString(R.string.home_sold_discount);
        viewHolder.mDiscount.setText(fData.mDiscount + sDiscount);
        // Passes true so the time layout is shown or hidden according to the coupon's phase.
        updateTime(mContext, viewHolder.mTime, fData.mStartTime, fData.mEndTime, viewHolder.mLayoutOfTime, true);
        // Points the time view's helper at this item, so the countdown keeps following the current
        // data when a recycled view is rebound.
        updateTimeHelper(viewHolder.mTime, fData);
        VarietyHomeDataCache.getInstance().getFragment();
        // mImageDomain is static, so every item builds its URLs from the same domain.
        String url = ((CouponOfBrandData) data).mImageDomain+"/"+((CouponOfBrandData) data).mBrandLogo;
        ImageLoaderUtils.loadImage(viewHolder.mBrandLogo, url, R.drawable.default_product_image_small,
                getLogoSize());
        url = ((CouponOfBrandData) data).mImageDomain+"/"+((CouponOfBrandData) data).mImage;
        ImageLoaderUtils.loadImage(viewHolder.mImage, url, R.drawable.default_product_image_middle, getBigImageSize());
        viewHolder.mItemLayout.setTag(fData);
    }
    /**
     * A recycled view keeps its existing helper, and only the data it points to is replaced.
     */
    public static void updateTimeHelper(TextView timeView, CouponOfBrandData itemData) {
        CouponOfBrandDataTimeHelper timeHelper = (CouponOfBrandDataTimeHelper)timeView.getTag();
        if (timeHelper == null) {
            timeHelper = new CouponOfBrandDataTimeHelper();
        }
        timeHelper.setData(itemData);
        timeView.setTag(timeHelper);
    }
    /**
     * Three phases. Before the start, it shows the start prompt with the date and hour. Before the
     * end, it shows the time remaining. After the end, it hides the layout and leaves the text
     * unchanged. Visibility changes only when layoutOfTime is non-null and the flag is set.
     */
    public static void updateTime(Context context, TextView timeView,
                           long beginTime, long endTime, ViewGroup layoutOfTime, boolean toSetVisibleStatus) {
        long curTime = System.currentTimeMillis();
        if (curTime < beginTime) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(beginTime);
            String context_prompt = context.getString(R.string.home_brand_start);
            // One is added to the month because Calendar months start at zero.
            String sTime = String.format("%4d/%02d/%02d %02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY));
            String context_text = String.format(context_prompt, sTime);
            timeView.setText(context_text);
            if ((layoutOfTime != null) && toSetVisibleStatus) {
                layoutOfTime.setVisibility(View.VISIBLE);
            }
        } else if (curTime < endTime) { //dd天hh小时mm分钟ss秒后,
            // Splits the remaining seconds into units. For example, 90061 s gives 1 s, then 1501
            // min, so 1 min, then 25 h, so 1 h and 1 day. Days wrap at 100.
            long keepTimeInSecond = (endTime - curTime) / 1000;
            int iSecond = (int) (keepTimeInSecond % 60);
            keepTimeInSecond /= 60;
            int iMinute = (int) (keepTimeInSecond % 60);
            keepTimeInSecond /= 60;
            int iHour = (int) (keepTimeInSecond % 24);
            int iDay = (int) ((keepTimeInSecond / 24) % 100);

            String sEndFormat = context.getString(R.string.home_brand_end);
            // The resource must contain four "##" placeholders, for day, hour, minute and second
            // in that order.
            sEndFormat = sEndFormat.replace("##", "%02d");
            String sEndText = String.format(sEndFormat, iDay, iHour, iMinute, iSecond);
            timeView.setText(sEndText);
            if ((layoutOfTime != null) && toSetVisibleStatus) {
                layoutOfTime.setVisibility(View.VISIBLE);
            }
        } else { //活动时间已过，隐藏时间布局.
            if ((layoutOfTime != null) && toSetVisibleStatus) {
                layoutOfTime.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Constructed with 500 passed as circleThresholMilliSecond.
     */
    private CountDownTask mCountDownTask = new CountDownTask(500);

    public CountDownTask getCountDownTask() {
        return mCountDownTask;
    }

    /**
     * 计时间刷新到界面。
     */
    public static class CountDownTask extends TimerTask {
        /**
         * Subclasses can clear this so the refresh updates the text but leaves visibility
         * unchanged.
         */
        protected boolean mToSetVisibileStatus = true;
        public CountDownTask(int circleThresholMilliSecond) {
            super(circleThresholMilliSecond);
        }
        protected GridView getGridView() {
            // Returns null when VarietyHomePreviousDataCache holds no fragment, and process then
            // skips the cycle.
            VarietyHomePreviousFragment fragment = (VarietyHomePreviousFragment) VarietyHomePreviousDataCache.getInstance().getFragment();
            return (fragment == null) ? null : fragment.getGridView();
        }
        protected void updateSubTimeView(View itemView) {
            TextView timeView = (TextView)itemView.findViewById(R.id.tv_time);
            ViewGroup layoutOfTime = (ViewGroup) itemView.findViewById(R.id.layout_couponTime);
            // Items without a time view, or without a helper tag, are skipped. layoutOfTime may be
            // null, and updateTime handles that.
            if (timeView == null) {
                return;
            }
            TimeHelper timeHelper = (TimeHelper)timeView.getTag();
            if (timeHelper == null) {
                return;
            }
            updateTime(timeHelper, layoutOfTime, timeView);
            itemView.invalidate();
        }
        protected void updateTime(TimeHelper timeHelper, ViewGroup layoutOfTime, TextView timeView) {
            VarietyHomeBrandItemViewTypeHelper.updateTime(timeView.getContext(), timeView, timeHelper.getStartTime(),
                    timeHelper.getEndTime(), layoutOfTime, mToSetVisibileStatus);
        }
        /**
         * 刷新布局中所有的TextView元素.
         * @return 1 if the grid view is not available, otherwise 0.
         */
        protected int process(int keepTimeInMilliSecond) {
            // Returns 1 when no grid is available. Otherwise only the currently attached child
            // views are refreshed.
            GridView gridView = getGridView();
            if (gridView == null) {
                return 1;
            }
            int iItemCount = gridView.getChildCount();
            for (int i = 0; i < iItemCount; i++) {
                View itemView = gridView.getChildAt(i);
                updateSubTimeView(itemView);
            }
            return 0;
        }
    }
    public interface TimeHelper {
        public long getStartTime();
        public long getEndTime();
    }
    /**
     * mImageDomain is static, so setting it through any instance changes it for all items.
     */
    public static class CouponOfBrandData extends ItemViewTypeHelperManager.ItemViewData {
        public String mImage;
        public String mBrief;
        public String mDiscount;
        public long mEndTime;
        public long mStartTime;
        public int mId;
        //Brand specific data
        public String mBrandLogo;
        public static String mImageDomain;

        public TimeHelper mTimeHelper = null;
    }
    /**
     * The getters dereference mItemData, so setData must run first; updateTimeHelper does that
     * before storing the helper.
     */
    public static class CouponOfBrandDataTimeHelper implements TimeHelper {
        private CouponOfBrandData mItemData = null;
        public CouponOfBrandDataTimeHelper() {
            ;
        }
        public void setData(CouponOfBrandData itemData) {
            mItemData = itemData;
        }
        @Override
        public long getStartTime() {
            return mItemData.mStartTime;
        }

        @Override
        public long getEndTime() {
            return mItemData.mEndTime;
        }
    }
}
