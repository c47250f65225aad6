/*
 * Creates and fills the grid rows for balance history records. createItemView inflates the layout
 * through the base class, caches the child views in a ViewHolder stored as the view's tag, and
 * records the amount view's original text colors. updateData reads that holder back and writes the
 * description, a signed amount, a timestamp and an icon chosen by the record type. Type 1 is shown
 * with "+" in green; any other type is shown with "-" in the saved default color.
 */
package com.tordevan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.util.Calendar;

public class MyBalanceHistoryItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    public MyBalanceHistoryItemViewTypeHelper(Context context, int layoutId) {
        super(context, layoutId);
    }
    @Override
    public View createItemView() {
        View view = super.createItemView();

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mBrief = (TextView) view.findViewById(R.id.tv_brief);
        viewHolder.mValue = (TextView) view.findViewById(R.id.tv_amount);
        // Saved so that a recycled view that showed a type 1 row can have its original color
        // restored.
        viewHolder.mDefaultValueColors = viewHolder.mValue.getTextColors();
        viewHolder.mTime = (TextView) view.findViewById(R.id.tv_time);

        viewHolder.mImage=(ImageView)view.findViewById(R.id.iv_image);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        MyBalanceHistoryItem dataInfo = (MyBalanceHistoryItem) itemData;

        String text;

        viewHolder.mBrief.setText(dataInfo.mBrief);
        text = mContext.getString(R.string.money_symbol);
        // Example: type 1 with value 1250 gives "+ " plus the symbol plus "12.50"; type 2 with
        // value 300 gives "- " plus the symbol plus "3.00". Any type other than 1 gets "-".
        text = String.format("%s %s%.2f", 1 == dataInfo.mType ? "+" : "-", text, dataInfo.mValue / 100.f);
        if (1 == dataInfo.mType){
            int colorId = mContext.getResources().getColor(R.color.text_color_green);
            viewHolder.mValue.setTextColor(colorId);
        } else {
            viewHolder.mValue.setTextColor(viewHolder.mDefaultValueColors);
        }
        viewHolder.mValue.setText(text);

        // The time is shown in the device's default time zone. MONTH is zero-based, hence the +1.
        // Fields are zero-padded to year-MM-dd HH:mm:ss.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dataInfo.mTime);
        text = String.format("%d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)
                , calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        viewHolder.mTime.setText(text);

        // Icons are set only for types 1 and 2; for other types, a recycled view keeps its
        // previous image.
        if (1 == dataInfo.mType){
            viewHolder.mImage.setImageResource(R.drawable.ddxq_wl3);
        }
        if (2 == dataInfo.mType){
            viewHolder.mImage.setImageResource(R.drawable.ddxq_wl);
        }
    }
    private class ViewHolder {
        public ImageView mImage;
        public TextView mBrief;
        public TextView mValue;
        public TextView mTime;
        public ColorStateList mDefaultValueColors;
    }

    /**
     * Filled from one balanceRecords entry in MyBalanceFragment.updateMyBalanceInfo.
     */
    public static class MyBalanceHistoryItem extends ItemViewTypeHelperManager.ItemViewData {
        public int mType;
        public String mBrief;
        public long mTime;
        public int mValue;


    }
}
