/*
 * Builds the selectable chip for one value of a SKU property, shown either as a text button or as
 * an image, and reports the width and LinearLayout params a row needs to place it. Callers go
 * through the static create. It inflates sku_value_item and calls initType to find the button and
 * image children and show one of them. It then marks the chip selected when its index matches the
 * property's selected index and attaches the click listener. The image variant is a nested
 * subclass that measures the image instead of the button, so getContentWidth and createLayoutParam
 * work from whichever child is showing.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ImageLoaderUtils;

public class SkuPropertyValueView extends RelativeLayout {
    public static final int VALUETYPE_TEXT = 0;
    public static final int VALUETYPE_IMAGE = 1;

    /**
     * Defaults to text; only the exact VALUETYPE_IMAGE value makes updateUI show the image child,
     * and any other number shows the button.
     */
    private int mValueType = VALUETYPE_TEXT;

    protected Button mTextBotton = null;
    protected ImageView mImageView = null;

    public SkuPropertyValueView(Context context) {
        super(context);
    }

    public SkuPropertyValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkuPropertyValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Requires initType to have run first, because updateUI dereferences both child references and
     * they stay null until then.
     */
    public void setValueType(int type) {
        this.mValueType = type;
        updateUI();
    }

    public int getValueType() {
        return this.mValueType;
    }

    /**
     * Must run after the item layout is inside this view, since both lookups search this view's
     * descendants; in the image path that means after addView.
     */
    public void initType(int valueType) {
        this.mTextBotton = (Button)findViewById(R.id.btnSku);
        this.mImageView = (ImageView)findViewById(R.id.btnImage);
        setValueType(valueType);
    }

    private void updateUI() {
        if(VALUETYPE_IMAGE == this.mValueType) {
            this.mTextBotton.setVisibility(GONE);
            this.mImageView.setVisibility(VISIBLE);
        } else {
            this.mTextBotton.setVisibility(VISIBLE);
            this.mImageView.setVisibility(GONE);
        }
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public Button getTextBotton() {
        return mTextBotton;
    }

    public int getContentWidth(int marginWidth, int padding, String text) {
        // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0 on both axes, so the button
        // reports its natural width; e.g. a 120 px button with marginWidth 16 gives 136, matching
        // the rightMargin that createLayoutParam applies.
        this.mTextBotton.measure(0, 0);
        int width = this.mTextBotton.getMeasuredWidth() + marginWidth;
        return width;
    }

    public LinearLayout.LayoutParams createLayoutParam(int marginWidth, int height) {
        // Width wraps the content and height is fixed by the caller; the right margin is the same
        // marginWidth counted in getContentWidth, and the 10 dp bottom margin is converted to
        // pixels through GlobalInfo.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        param.rightMargin = marginWidth;
        param.bottomMargin = GlobalInfo.getInstance().dip2px(10.0f);
        return param;
    }

    /**
     * Variant used for image values: it sizes itself from the ImageView rather than the button,
     * because the button is GONE in image mode.
     */
    public static class SkuPropertyImageValueView extends SkuPropertyValueView {
        public SkuPropertyImageValueView(Context context) {
            super(context);
        }

        public SkuPropertyImageValueView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SkuPropertyImageValueView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public int getContentWidth(int marginWidth, int padding, String text) {
            this.mImageView.measure(0, 0);
            int width = this.mImageView.getMeasuredWidth() + marginWidth;
            return width;
        }

        @Override
        public LinearLayout.LayoutParams createLayoutParam(int marginWidth, int height) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            param.rightMargin = marginWidth;
            param.bottomMargin = GlobalInfo.getInstance().dip2px(10.0f);
            return param;
        }
    }

    /**
     * Any valueType other than VALUETYPE_TEXT takes the image path. In both paths the listener
     * goes on the visible child, not on the returned view.
     */
    public static SkuPropertyValueView create(int valueType, Context context, SkuPropertyHelper.SkuProperty skuProperty, String valueName, int index, View.OnClickListener listener) {
        if(valueType == VALUETYPE_TEXT)
            return createTextValueView(context, skuProperty, valueName, index, listener);
        else
            return createImageValueView(context, skuProperty, valueName, index, listener);
    }

    private static SkuPropertyValueView createImageValueView(Context context, SkuPropertyHelper.SkuProperty skuProperty, String valueName, int index, View.OnClickListener listener) {
        LayoutInflater flater = LayoutInflater.from(context);
        // The inflated item becomes a child of a new SkuPropertyImageValueView so the width
        // measurement comes from the image; initType then finds btnSku and btnImage inside that
        // child.
        View layoutView = flater.inflate(R.layout.sku_value_item, null);
        SkuPropertyValueView valueView = new SkuPropertyImageValueView(context);
        valueView.addView(layoutView);
        valueView.initType(VALUETYPE_IMAGE);

        boolean isChecked = false;
        if(skuProperty.mSelectedValueIndex == index) {
            isChecked = true;
        }

        ImageView image = (ImageView)valueView.findViewById(R.id.btnImage);
        image.setOnClickListener(listener);
        // index must be a valid position in mValueList; each entry carries its own small image
        // path.
        SkuPropertyHelper.SkuProperty thisValue = skuProperty.mValueList.get(index);
        int defaultImageId = R.drawable.default_product_image_small;
        SkuListAdapter.getBaseFragment();
        // The stored path is joined to the shared image domain with a slash, and the image is
        // requested as a square whose side is the sku_value_height dimension in pixels, with
        // default_product_image_small passed as the default image id.
        String url = SkuPropertyHelper.SkuProperty.mImageDomain + "/" + thisValue.mSmallImageUrl;
        int width = (int)context.getResources().getDimension(R.dimen.sku_value_height);
        ImageLoaderUtils.loadImage(image, url, defaultImageId, new Point(width, width));

        // Selected values get the red border, and the fontImage overlay below is shown only for
        // the selected value.
        int backgroundImage = isChecked ? R.drawable.shape_border_red : R.drawable.shape_border;
        image.setBackgroundResource(backgroundImage);

        View view = valueView.findViewById(R.id.fontImage);
        if(isChecked == true) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return valueView;
    }

    private static SkuPropertyValueView createTextValueView(Context context, SkuPropertyHelper.SkuProperty skuProperty, String valueName, int index, View.OnClickListener listener) {
        LayoutInflater flater = LayoutInflater.from(context);
        // Unlike the image path, the inflated root itself is cast to SkuPropertyValueView, so the
        // root element of sku_value_item has to be this class or a subclass, or the cast throws.
        SkuPropertyValueView valueView = (SkuPropertyValueView)flater.inflate(R.layout.sku_value_item, null);
        valueView.initType(VALUETYPE_TEXT);

        boolean isChecked = false;
        if(skuProperty.mSelectedValueIndex == index) {
            isChecked = true;
        }

        Button btn = (Button)valueView.findViewById(R.id.btnSku);
        btn.setText(valueName);
        // Setting the selected state lets state-based drawables and text colours react, in
        // addition to the border set below.
        btn.setSelected(isChecked);
        btn.setOnClickListener(listener);

        int backgroundImage = isChecked ? R.drawable.shape_border_red : R.drawable.shape_border;
        btn.setBackgroundResource(backgroundImage);

        View view = valueView.findViewById(R.id.fontImage);
        if(isChecked == true) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return valueView;
    }
}
