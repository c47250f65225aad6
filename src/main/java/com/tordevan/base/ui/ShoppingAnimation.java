/*
 * Builds a one-shot property animation that moves a small ball image along a parabolic arc from a
 * start point across a horizontal span, optionally shrinking it and hiding it near the end. Each
 * constructor passes its arguments to InitPra, which derives the span and keyframe count. Init
 * then adds the ImageView to the inherited mask layout, and createAnimation fills keyframes for x,
 * y, scale and alpha into one ObjectAnimator. The arc's y values come from ParabolaAlgorithm,
 * which fits a quadratic through the start, the end and a midpoint at the given height. Playback
 * begins through startFlyAnimation or the inherited listener's startAnima, and both return early
 * while the static mIsRuning flag is true.
 */
package com.tordevan.base.ui;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordevan.R;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.TipsAnimation;

/**
 * 抛物线效果
 */
public class ShoppingAnimation extends TipsAnimation {
    /**
     * Modes only pick signs: the two LEFT modes and any unknown value give positive translationX,
     * the two RIGHT modes negative; the UP modes and unknown values give negative translationY so
     * the ball rises, the DOWN modes positive.
     */
    public static final int MODE_UP_LEFT = 1;// 向上左
    public static final int MODE_UP_RIGHT = 2;// 向上右
    public static final int MODE_DOWN_LEFT = 3;// 向下左
    public static final int MODE_DOWN_RIGHT = 4;// 向下右
    /**
     * Static, so it is shared by all instances: while true, constructors skip all setup and both
     * start paths return without playing.
     */
    public static boolean mIsRuning = false;
    private final int mImageViewSize = 20;
    /**
     * InitPra replaces this starting value with one derived from arc height and span; it becomes
     * the number of keyframes per animated property.
     */
    private int mCount = GlobalInfo.getInstance().loadDeviceWindowSize().x; // 运动的次数(根据距离和高度决定)
    /**
     * Converted to pixels in createAnimation and then compared with the number of remaining
     * keyframes to decide where alpha drops to zero.
     */
    private int mOffsetDisappear = 0;// 提前多少dip消失
    private int mMode = MODE_UP_LEFT;
    private int mHeight;
    private boolean mScale = false;// 是否逐渐缩小
    private ObjectAnimator yxBouncer;
    /**
     * Stored as an absolute value, so the direction of travel comes only from mMode, not from
     * which side of the start endX lies.
     */
    private int mEndWidth;// end X 位置减去 start X位置，方便抛物线计算公式来模拟运动轨迹

    public ShoppingAnimation(Activity activity, int viewX, int viewY, int endX, int height, int DisappearStep, int mode,
                             Animator.AnimatorListener listener) {
        super(activity);
        if (!mIsRuning) {
            InitPra(activity, viewX, viewY, mode, height, endX, DisappearStep, listener);
        }
    }

    public ShoppingAnimation(Activity activity, int viewX, int viewY, int endX, int height, int DisappearStep, int mode,
                             boolean Scale, Animator.AnimatorListener listener) {
        super(activity);
        if (!mIsRuning) {
            mScale = Scale;
            InitPra(activity, viewX, viewY, mode, height, endX, DisappearStep, listener);
        }
    }

    /**
     * The view's context must be an Activity; otherwise the cast throws ClassCastException.
     */
    public ShoppingAnimation(android.view.View view, int viewX, int viewY, int endX, int height, int DisappearStep,
                             int mode, boolean Scale, Animator.AnimatorListener listener) {
        super(view);
        if (!mIsRuning) {
            mScale = Scale;
            InitPra((Activity) view.getContext(), viewX, viewY, mode, height, endX, DisappearStep, listener);
        }
    }

    private void InitPra(Activity activity, int viewX, int viewY, int mode, int height, int endX, int DisappearStep,
                         Animator.AnimatorListener listener) {
        // Shifting by 10dip, half the 20dip ball size, centres the ball on (viewX, viewY) instead
        // of placing its top-left corner there.
        int startX = viewX - GlobalInfo.getInstance().dip2px(10F);
        int startY = viewY - GlobalInfo.getInstance().dip2px(10F);
        mEndWidth = Math.abs(endX - startX);
        mMode = mode;
        mHeight = height;
        int width = Math.abs(endX - startX);
        // Integer arithmetic: with height 100 and width 200, 80000/120000 truncates to 0, so
        // mCount is 200; with height 300, 720000/120000 = 6 gives 6·200+200 = 1400, so taller arcs
        // get more keyframes. A width of zero makes the division throw ArithmeticException.
        mCount = ((height * height * 8) / (width * width * 3)) * width + width;// 根据抛物线高度和两点间的距离计算总共运动次数
        mOffsetDisappear = DisappearStep;// 提前消失的距离(单位dip)
        Init(activity, startX, startY, listener);
    }

    @SuppressLint("NewApi")
    private void Init(Activity activity, int viewX, int viewY, Animator.AnimatorListener listener) {
        int[] start_location = new int[]{viewX, viewY};// 动画效果的初始坐标
        // 将组件添加到动画layout并设置初始位置
        android.view.View buyImg = createAnimationView(activity, start_location);
        // 使用属性动画
        yxBouncer = createAnimation(buyImg, listener);
        // Stored in the inherited mListener so the base class can trigger playback; it repeats the
        // guards of startFlyAnimation.
        mListener = new AnimationListener() {

            @Override
            public void startAnima() {
                if (mIsRuning) {
                    return;
                }
                if (yxBouncer != null) {
                    yxBouncer.start();
                }
            }
        };
        setAnimation(this);
    }

    /**
     * Does nothing while mIsRuning is set, or when setup was skipped at construction and yxBouncer
     * is still null.
     */
    @SuppressLint("NewApi")
    public void startFlyAnimation() {
        if (mIsRuning) {
            return;
        }
        if (yxBouncer != null) {
            yxBouncer.start();
        }
    }

    // *******************************************根据不同运动方向设置运动方程式***********************************//
    @SuppressLint("NewApi")
    private Keyframe[] SwitchXMode(int mode, int count, Keyframe[] kfs, float key, float keyStep) {
        // Keyframe i has x offset i·mEndWidth/count pixels, so the ball stays within endX for any
        // count.
        switch (mode) {
            // Index 0 gives offset 0 and the last index, count−1, stops one step short of
            // mEndWidth.
            case MODE_UP_LEFT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, stepX(i, count));
                    key += keyStep;
                }
                break;
            case MODE_UP_RIGHT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, -stepX(i, count));
                    key += keyStep;
                }
                break;
            case MODE_DOWN_LEFT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, stepX(i, count));
                    key += keyStep;
                }
                break;
            case MODE_DOWN_RIGHT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, -stepX(i, count));
                    key += keyStep;
                }
                break;
            default:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, stepX(i, count));
                    key += keyStep;
                }
                break;
        }
        return kfs;
    }

    /**
     * The float cast keeps the fraction: i = 50, mEndWidth = 200, count = 400 gives 25.0 rather
     * than a truncated integer.
     */
    private float stepX(int i, int count) {
        return (float) i * mEndWidth / count;
    }

    @SuppressLint("NewApi")
    private Keyframe[] SwitchYMode(int mode, int count, Keyframe[] kfs, float key, float keyStep, float[] pra) {
        float[] ps = pra;
        // The parabola is evaluated at x = i·mEndWidth/count. It passes through (0,0), (mEndWidth,0)
        // and (mEndWidth/2, mHeight). Screen y grows downward, so upward modes negate it. x never
        // passes mEndWidth, so the arc does not cross back over the start line.
        switch (mode) {
            // The same stepX offsets drive x, so each keyframe's x and y lie on one curve point;
            // with a = −0.01, b = 2, c = 0 and x = 100 the value is 100, negated here to −100 so
            // the ball rises.
            case MODE_UP_LEFT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, -getY(ps[0], ps[1], ps[2], stepX(i, count)));
                    key += keyStep;
                }
                break;
            case MODE_UP_RIGHT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, -getY(ps[0], ps[1], ps[2], stepX(i, count)));
                    key += keyStep;
                }
                break;
            case MODE_DOWN_LEFT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, getY(ps[0], ps[1], ps[2], stepX(i, count)));
                    key += keyStep;
                }
                break;
            case MODE_DOWN_RIGHT:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, getY(ps[0], ps[1], ps[2], stepX(i, count)));
                    key += keyStep;
                }
                break;
            default:
                for (int i = 0; i < count; i++) {
                    kfs[i] = Keyframe.ofFloat(key, -getY(ps[0], ps[1], ps[2], stepX(i, count)));
                    key += keyStep;
                }
                break;
        }
        return kfs;
    }

    /**
     * 动画组件初始化并加入布局
     *
     * @param activity
     * @param location
     * @return 返回新创建的View
     */
    private android.view.View createAnimationView(Activity activity, int[] location) {
        android.view.View view = null;
        ImageView buyImg = new ImageView(activity);
        buyImg.setImageResource(R.drawable.shopping_cart_boll);
        view = buyImg;
        mAnim_mask_layout.addView(view);
        // 把动画小球添加到动画所在的View中
        addViewToAnimLayout(view, location);
        return view;
    }

    // ************动画内容设置******************************************************//

    @SuppressLint("NewApi")
    private ObjectAnimator createAnimation(android.view.View view, Animator.AnimatorListener listener) {
        // Taken as an absolute value so the array size and keyStep are never negative; count also
        // fixes the spacing, e.g. 200 keyframes 0.005 apart.
        int count = Math.abs(mCount);// 运动的次数
        Keyframe kfs[] = new Keyframe[count];
        float keyStep = 1.0f / count;// 每次增长幅度

        // Fractions start at keyStep, not 0, so the first keyframe sits at 1/count and the last
        // reaches about 1.0 after count additions.
        float key = keyStep;
        // x方向移动(向左或向右)
        kfs = SwitchXMode(mMode, count, kfs, key, keyStep);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe("translationX", kfs);
        //Y抛物线公式
        key = keyStep;
        // The span is passed as the end and 0 as the start, so offsets from stepX line up with the
        // fitted curve.
        float[] ps = ParabolaAlgorithm.getParabolaAlgorithm(mEndWidth, 0, mHeight);
        // y方向移动比例(向上或向下)
        kfs = SwitchYMode(mMode, count, kfs, key, keyStep, ps);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe("translationY", kfs);

        // X方向缩小
        key = keyStep;
        float scale = 1.0f;
        // ds = 1/(count+50), so after count steps the scale is 1 − count/(count+50); with count =
        // 200 it ends at 0.2 and never reaches zero, and the first keyframe already holds 1 − ds.
        float ds = scale / (count + 50);// 50为偏移量
        for (int i = 0; i < count; i++) {
            scale = scale - ds;
            kfs[i] = Keyframe.ofFloat(key, scale);
            key += keyStep;
        }
        PropertyValuesHolder sX = PropertyValuesHolder.ofKeyframe("scaleX", kfs);

        key = keyStep;
        // Y方向缩小
        scale = 1.0f;
        ds = scale / (count + 50);// 50为偏移量
        for (int i = 0; i < count; i++) {
            scale = scale - ds;
            kfs[i] = Keyframe.ofFloat(key, scale);
            key += keyStep;
        }
        PropertyValuesHolder sY = PropertyValuesHolder.ofKeyframe("scaleY", kfs);

        // 逐渐消失
        key = keyStep;
        scale = 1.0f;
        // Alpha is 1 until fewer than k steps remain, then 0 for the rest because scale is never
        // reset. With count = 200 and k = 30, keyframes 171 to 199 are transparent; k of 0 or 1
        // hides none.
        int k = GlobalInfo.getInstance().dip2px(mOffsetDisappear);
        for (int i = 0; i < count; i++) {
            if ((count - i) < k) {
                scale = 0f;
            }
            kfs[i] = Keyframe.ofFloat(key, scale);
            key += keyStep;
        }
        PropertyValuesHolder ap = PropertyValuesHolder.ofKeyframe("alpha", kfs);

        // Scale holders join only when mScale is set; either way playback lasts 1200 ms.
        if (mScale) {
            yxBouncer = ObjectAnimator.ofPropertyValuesHolder(view, pvhY, pvhX, sX, sY, ap).setDuration(1200);
        } else {
            yxBouncer = ObjectAnimator.ofPropertyValuesHolder(view, pvhY, pvhX, ap).setDuration(1200);
        }

        // 设置插值器，加速运动
        yxBouncer.setInterpolator(new AccelerateInterpolator());

        if (listener != null) {
            yxBouncer.addListener(listener);
        }
        return yxBouncer;
    }

    private android.view.View addViewToAnimLayout(final android.view.View view, int[] location) {
        int x = location[0];
        int y = location[1];
        // The margins carry the start position inside the mask layout; the ball is a square of
        // 20dip converted to pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GlobalInfo.getInstance().dip2px(mImageViewSize),
                GlobalInfo.getInstance().dip2px(mImageViewSize));
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);

        return view;
    }

    private float getY(float a, float b, float c, float x) {
        return a * x * x + b * x + c;
    }

    /**
     * 抛物线算法 根据屏幕宽度，中间点高度计算出a,b,c
     */
    public static class ParabolaAlgorithm {
        /**
         * Returns {a, b, c} for the quadratic through (start, 0), (screen, 0) and
         * ((screen−start)/2 + start, mHeight).
         */
        public static float[] getParabolaAlgorithm(float screen, float start, float mHeight) {

            float[][] PRA = {{start, 0}, {screen, 0}, // 终点
                    {((screen - start) / 2) + start, mHeight}// 中间点
            };

            float[] mPra = calculate(PRA);

            return mPra;
        }

        /**
         * @param array 抛物线经过的三个点的坐标
         * @return 一元二次方程参数
         */
        public static float[] calculate(float array[][]) {
            float x1 = array[0][0];
            float y1 = array[0][1];

            float x2 = array[1][0];
            float y2 = array[1][1];

            float x3 = array[2][0];
            float y3 = array[2][1];

            // For (0,0), (200,0), (100,100) the numerator is −20000 and the denominator 2,000,000,
            // so A = −0.01, then B = 2 and C = 0. The three x values must differ; equal ones zero
            // a denominator and float division then yields infinite or NaN coefficients.
            float A = ((x2 - x3) * y1 + (x3 - x1) * y2 + (x1 - x2) * y3)
                    / (x1 * x1 * (x2 - x3) + x2 * x2 * (x3 - x1) + x3 * x3 * (x1 - x2));
            // The slope between the first two points equals A(x1 + x2) + B, which gives B; C then
            // makes the curve pass through the first point.
            float B = ((y1 - y2) / (x1 - x2) - (x1 + x2) * A);
            float C = (y1 - x1 * x1 * A - x1 * B);

            float result[] = new float[3];

            result[0] = A;
            result[1] = B;
            result[2] = C;

            return result;
        }
    }
}
