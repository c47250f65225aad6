// Stand-in for the parallax ScrollView library: a ScrollView whose chosen header image moves at
// half the scrolling speed, so the content slides over it.
package net.appkraft.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView {

    private ImageView mParallaxImage;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageViewToParallax(ImageView imageView) {
        mParallaxImage = imageView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mParallaxImage != null) {
            mParallaxImage.setTranslationY(t / 2f);
        }
    }
}
