/*
 * Extends the shared product cell helper for the home page product grid with a struck-through
 * original price, a group discount tag, a sold-out label and a countdown of days and hours until a
 * sale ends. createItemView adds these views to the holder in the view tag, and updateData fills
 * them after the base fields. Each time text view keeps a CategoryProductInfoTimeHelper in its
 * tag, pointing at the current item. ProductItemCountDownTask, once given a grid, redraws the
 * countdown from such a helper through the same static updateTime.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class VarietyHomeProductItemViewTypeHelper extends
        ProductItemBaseViewTypeHelper {
    private BaseFragment mFragment =null;

    /**
     * Created with an interval of 500 and reached through getCountDownTask. It must be given a
     * grid through setGridView, since getGridView returns null until then.
     */
    private ProductItemCountDownTask mCountDownTask = new ProductItemCountDownTask(
            500);

    public VarietyHomeProductItemViewTypeHelper(Context context, int iResourceId, BaseFragment fragment) {
        super(context, iResourceId);
        mFragment = fragment;
    }

    /**
     * The casts in createItemView and updateData expect the view tag to be this holder type.
     */
    @Override
    protected VarietyHomeProductItemViewTypeHelper.ViewHolder createViewHolder() {
        return new VarietyHomeProductItemViewTypeHelper.VarietyProductItemViewHolder();

    }

    @Override
    public View createItemView() {
        View convertView = super.createItemView();
        VarietyProductItemViewHolder viewHolder = (VarietyProductItemViewHolder) convertView
                .getTag();
        viewHolder.mOriginPrice = (TextView) convertView.findViewById(R.id.tv_originPrice);
        GlobalInfo.getInstance().setTextStrikethru(viewHolder.mOriginPrice);
        viewHolder.mGroupDiscountTag = (TextView) convertView.findViewById(R.id.tv_groupDiscountTag);

        // The coupon time layout is made visible here and also kept as mLayoutOfTime, which
        // updateTime later shows or hides as the end time passes.
        ViewGroup layout_time = (ViewGroup) convertView.findViewById(R.id.layout_couponTime);
        layout_time.setVisibility(View.VISIBLE);

        viewHolder.mTime = (TextView) layout_time.findViewById(R.id.tv_time);
        viewHolder.mLayoutOfTime = (ViewGroup) convertView.findViewById(R.id.layout_couponTime);
        viewHolder.mStockCount = (TextView)convertView.findViewById(R.id.tv_selloutText);
        viewHolder.mStockCount.setVisibility(View.INVISIBLE);
        return convertView;
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        super.updateData(view, itemData, position);
        CategoryProductInfo info = (CategoryProductInfo) itemData;
        VarietyProductItemViewHolder viewHolder = (VarietyProductItemViewHolder) view
                .getTag();
        updateOriginPrice(info, viewHolder);
        // The group discount tag is GONE, taking no space, unless mIsGroupDiscount is set. The
        // sold-out text uses INVISIBLE, so its room is kept, and it shows only when stock is zero.
        int groupDiscountVisibility = info.mIsGroupDiscount ? View.VISIBLE : View.GONE;
        viewHolder.mGroupDiscountTag.setVisibility(groupDiscountVisibility);
        if (viewHolder.mStockCount!=null){
            viewHolder.mStockCount.setVisibility(info.mStockCount==0 ? View.VISIBLE : View.INVISIBLE);
        }
        // The countdown is drawn once now. Then the time helper on the text view is pointed at
        // this item, so later ticks read this item's times even after the view is recycled for
        // another product.
        updateTime(mContext, viewHolder.mTime, info.mStartTime, info.mEndTime, viewHolder.mLayoutOfTime, true);
        updateTimeHelper(viewHolder.mTime, info);

    }

    public static void updateTime(Context context, TextView timeView, long startTime,
                                  long endTime, ViewGroup layoutOfTime, boolean setVisibility) {
        // The remaining time is split into days and hours, and only those two are shown, each
        // padded to two digits once the ## placeholders in the resource string become %02d.
        // Example: 53 hours 20 minutes left gives leftTime 53 after the divisions, so hour = 53 %
        // 24 = 5 and day = 2. Days wrap at 100.
        long currentTime = System.currentTimeMillis();
        if (currentTime<endTime) {
            long leftTime = (endTime - currentTime) / 1000;

            int seconds = (int) (leftTime % 60);
            leftTime /= 60;
            int minutes = (int) (leftTime % 60);
            leftTime /= 60;
            int hour = (int) (leftTime % 24);
            int day = (int) ((leftTime / 24) % 100);

            String hours_left = context.getString(R.string.home_discount_left_hours);
            hours_left = hours_left.replace("##", "%02d");
            String strTime = String.format(hours_left, day, hour);
            timeView.setText(strTime);
            if (layoutOfTime!=null && setVisibility) {
                layoutOfTime.setVisibility(View.VISIBLE);
            }
        } else {
            if (layoutOfTime!=null &&setVisibility) {
                layoutOfTime.setVisibility(View.GONE);

            }
        }
    }

    private void updateOriginPrice(CategoryProductInfo info,
                                   VarietyProductItemViewHolder viewHolder) {
        ProductPrice originPrice = info.mDesignatedShopPrice;
        String element = viewHolder.mOriginPrice.getContext().getString(R.string.money_symbol);
        String price = originPrice.getRMBAmountText(element);

        viewHolder.mOriginPrice.setText(price);
    }

    public static void updateTimeHelper(TextView textView, CategoryProductInfo productItem) {
        // Reuses the helper already on the tag, so a recycled view does not get a new object on
        // every bind. A tag of any other type makes this cast throw.
        CategoryProductInfoTimeHelper timeHelper = (CategoryProductInfoTimeHelper) textView.getTag();
        if (timeHelper == null) {
            timeHelper = new CategoryProductInfoTimeHelper();
        }
        timeHelper.setData(productItem);
        textView.setTag(timeHelper);

    }

    /**
     * Reads the times straight from the item last passed to setData, so calling a getter before
     * setData throws a NullPointerException.
     */
    public static class CategoryProductInfoTimeHelper implements VarietyHomeBrandItemViewTypeHelper.TimeHelper {

        private CategoryProductInfo mItemData = null;

        public void setData(CategoryProductInfo data) {
            mItemData = data;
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

    public ProductItemCountDownTask getCountDownTask() {
        return mCountDownTask;
    }

    static public class CategoryProductInfo extends ProductInfoItemData {

        public String mBrandBlockName;

        public boolean mIsFreePostage = false;

        public long mStartTime;

        public long mEndTime;

        public int mBoughtPopulation;

        public boolean mIsDesignedImage = true;
    }
    public static class VarietyProductItemViewHolder extends ViewHolder {

        public TextView mOriginPrice;

        public TextView mTime;

        public TextView mGroupDiscountTag;

        public TextView mStockCount;


    }

    public class ProductItemCountDownTask extends VarietyHomeBrandItemViewTypeHelper.CountDownTask {

        private GridView mGridView = null;

        public ProductItemCountDownTask(int intervalTime) {
            super(intervalTime);
        }

        @Override
        protected GridView getGridView() {
            return mGridView;
        }

        public void setGridView(GridView gridView) {
            mGridView = gridView;
        }

        @Override
        protected void updateSubTimeView(View itemView) {
            super.updateSubTimeView(itemView);
        }

        /**
         * Redraws through the static updateTime, passing the inherited mToSetVisibileStatus as the
         * flag that allows showing or hiding the time layout.
         */
        @Override
        protected void updateTime(VarietyHomeBrandItemViewTypeHelper.TimeHelper timeHelper, ViewGroup layoutOfTime,
                                  TextView timerView) {
            VarietyHomeProductItemViewTypeHelper.updateTime(timerView.getContext(), timerView, timeHelper.getStartTime(), timeHelper.getEndTime(),
                    		layoutOfTime, mToSetVisibileStatus);
        }

    }
}
