// Stand-in for the android-wheel library's ArrayWheelAdapter: the items of a wheel, from an array,
// with the text size (sp) and colour they are drawn in.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
    private final Context mContext;
    private final T[] mItems;
    private int mTextSize = 18;
    private int mTextColor = 0xFF101010;

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    public int getItemsCount() {
        return mItems == null ? 0 : mItems.length;
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount() || mItems[index] == null) {
            return "";
        }
        return mItems[index].toString();
    }

    public void setTextSize(int sizeSp) {
        mTextSize = sizeSp;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
