/*
 * Renders the home page navigation block of six image tiles, sizes them from the screen width, and
 * routes each tap to a web page, a fragment or a check-in request. createItemView sizes the tiles
 * and registers this object as their click listener. updateData loads each tile image from a
 * NavigationData and stores the live, course and show-order URLs in the image tags, which onClick
 * reads back. A sign-in tap posts a request whose JSON reply goes to the inner
 * CheckinResponseListener, which shows either the server message or the returned point value.
 */
package com.tordevan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.WidgetController;

import org.json.JSONObject;

public class VarietyHomeNavigationItemViewHelper extends ItemViewTypeHelper
        implements View.OnClickListener {
    /**
     * 首页导航 ViewTypeHelper
     *
     */

    public VarietyHomeNavigationItemViewHelper(Context context, int iResourceId) {
        super(context, iResourceId);
    }

    @Override
    public View createItemView() {
        View convertView = super.createItemView();
        ViewHolder viewHolder = new ViewHolder();
        // Two tile sizes come from the device width: the three large tiles use half the width and
        // the three small ones a third. On a 1080 pixel wide screen, the live tile is 540 by
        // 540*276/320 = 465, since integer division drops the .75. The course and show-order tiles
        // are 540 by 232. Each small tile is 360 by 360*194/212 = 329.
        GlobalInfo gInstance = GlobalInfo.getInstance();
        Point pointSreen = gInstance.loadDeviceWindowSize();
        int displayWidth = pointSreen.x;
        viewHolder.mLiveImage = (ImageView) convertView
                .findViewById(R.id.image_live);
        int displayLiveImagWidth = displayWidth / 2;
        int displyaLiveImageHeight = displayLiveImagWidth * 276 / 320;
        WidgetController.setViewSize(viewHolder.mLiveImage,
                displayLiveImagWidth, displyaLiveImageHeight);

        viewHolder.mCourseImage = (ImageView) convertView
                .findViewById(R.id.image_course);
        WidgetController.setViewSize(viewHolder.mCourseImage,
                displayLiveImagWidth, displyaLiveImageHeight/2);

        viewHolder.mShowOrderImage = (ImageView) convertView
                .findViewById(R.id.image_showOrder);
        WidgetController.setViewSize(viewHolder.mShowOrderImage,
                displayLiveImagWidth, displyaLiveImageHeight/2);


        viewHolder.mSignImage = (ImageView) convertView
                .findViewById(R.id.image_sign);
        int displayWidthSubWidth = displayWidth / 3;
        int subImageHeight = displayWidthSubWidth*194/212 ;
        WidgetController.setViewSize(viewHolder.mSignImage,
                displayWidthSubWidth, subImageHeight);

        viewHolder.mCustomServiceImage = (ImageView) convertView
                .findViewById(R.id.image_customService);
        WidgetController.setViewSize(viewHolder.mCustomServiceImage,
                displayWidthSubWidth, subImageHeight);

        viewHolder.mNavigateImage = (ImageView) convertView
                .findViewById(R.id.image_navigate);
        WidgetController.setViewSize(viewHolder.mNavigateImage,
                displayWidthSubWidth, subImageHeight);

        // One listener serves all six tiles, and onClick tells them apart by view id.
        viewHolder.mLiveImage.setOnClickListener(this);
        viewHolder.mCourseImage.setOnClickListener(this);
        viewHolder.mShowOrderImage.setOnClickListener(this);
        viewHolder.mSignImage.setOnClickListener(this);
        viewHolder.mCustomServiceImage.setOnClickListener(this);
        viewHolder.mNavigateImage.setOnClickListener(this);
        convertView.setTag(viewHolder);
        return convertView;
    }

    @Override
    public void updateData(View view, ItemViewData itemData, int position) {
        // The view must come from createItemView so that its tag is this helper's ViewHolder, and
        // itemData must be a NavigationData.
        ViewHolder holder = (ViewHolder) view.getTag();
        NavigationData dataHolder = (NavigationData) itemData;
        loadImage(dataHolder.mLive, holder.mLiveImage,
                R.drawable.home_jisumianshui);

        loadImage(dataHolder.mCourse, holder.mCourseImage,
                R.drawable.home_meirishoufa);

        loadImage(dataHolder.mShowOrder, holder.mShowOrderImage,
                R.drawable.home_mianfeishiyong);

        loadImage(dataHolder.mSign, holder.mSignImage,
                R.drawable.home_qiandao);

        loadImage(dataHolder.mCustomService, holder.mCustomServiceImage,
                R.drawable.home_kefu);

        loadImage(dataHolder.mNavigate, holder.mNavigateImage,
                R.drawable.home_fenlei);

        // The URLs go on the image tags because onClick receives only the view. The sign, customer
        // service and navigate tiles get no tag, since their clicks use no URL.
        holder.mCourseImage.setTag(dataHolder.mCourse.mUrl);
        holder.mShowOrderImage.setTag(dataHolder.mShowOrder.mUrl);
        holder.mLiveImage.setTag(dataHolder.mLive.mUrl);
    }


    /**
     * Loads the item's background image with the given drawable built into the loader options, or
     * shows that drawable directly for a null item. NavigationData creates all six items, so the
     * null branch runs only if a caller sets one to null.
     */
    private void loadImage(NavigationItem item, ImageView imageView, int defaultDrawableResId) {
        if (item != null) {
            ImageLoaderUtils.loadImage(item.mBackgroundImg, imageView,
                    ImageLoaderUtils.initOptions(defaultDrawableResId));
        } else {
            imageView.setImageResource(defaultDrawableResId);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The live tile falls back to the live show screen when its tag URL is null or empty. The
        // course and show-order tiles open their tag URL as given.
        if (viewId == R.id.image_live) {
            String url_freeTax = (String) v.getTag();
            if (url_freeTax==null||"".equals(url_freeTax)){
                goToLiveShowFragment(mContext);
            }else {
                goToWebView(mContext,url_freeTax);
            }

        } else if (viewId == R.id.image_course) {
            String url_everday = (String) v.getTag();
            Debuger.printfLog("url_everday:"+url_everday);
            goToWebView(mContext,url_everday);
        } else if (viewId == R.id.image_showOrder) {
            String url_freetry = (String) v.getTag();
            Debuger.printfLog("url_freetry:"+url_freetry);
            goToWebView(mContext,url_freetry);
        } else if (viewId == R.id.image_sign) {
            // Check-in posts to index/addPayPoint, and the reply arrives later in
            // CheckinResponseListener.
            PostRequestHelper.postJsonInfo(1,
                    "index/addPayPoint",
                    new CheckinResponseListener(), null);
        } else if (viewId == R.id.image_customService) {
            BaseFragment curFragment = new CustomServiceFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(mContext, curFragment);
        } else if (viewId == R.id.image_navigate) {
            BaseFragment curFragment = new CategoryFragment();
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), curFragment);
        }
    }
    public static void goToWebView(Context context,String url){
        JumpUtil.onJumpHandler(context,JumpUtil.TYPE_URL,url);

    }
    /**
     * Restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an
     * existing instance. The LiveFragment is set as the switcher's next fragment first, so it is
     * in place before the activity starts.
     */
    public static void goToLiveShowFragment(Context context) {
        Intent intent = new Intent(context,
                MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FragmentSwitcher.getInstance().setNextFragment(new LiveFragment());
        context.startActivity(intent);
    }

    public static void goToVideoFragment(Context context) {
        UIHelper.goToBeautyGroupVideo(context);
    }

    public static void goToOrderShowFragment(Context context){
        UIHelper.goToBeautyGroupShowOrder(context);
    }
    
    /**
     * Each of the six items starts as an empty NavigationItem, so updateData can read mUrl without
     * checking for null.
     */
    public static class NavigationData extends ItemViewData {

        public NavigationItem mSign = new NavigationItem();

        public NavigationItem mCourse = new NavigationItem();

        public NavigationItem mShowOrder = new NavigationItem();

        public NavigationItem mNavigate = new NavigationItem();

        public NavigationItem mCustomService = new NavigationItem();

        public NavigationItem mLive = new NavigationItem();
    }

    static class NavigationItem {

        public String mTitle;


        public String mDesc;


        public String mBackgroundImg;

        /**
         * Defaults to empty, which sends a tap on the live tile to the live show screen instead of
         * a web page.
         */
        public String mUrl = "";
    }

    private class ViewHolder {

        ImageView mLiveImage;

        ImageView mCourseImage;

        ImageView mNavigateImage;

        ImageView mShowOrderImage;

        ImageView mSignImage;

        ImageView mCustomServiceImage;


    }

    private class CheckinResponseListener implements
            Response.Listener<JSONObject> {

        public CheckinResponseListener() {
        }

        /**
         * A nonzero parse result is treated as an error, and its message is shown in a box. Zero
         * means success, and data.point from the reply is shown as a toast. Any exception, such as
         * a missing data or point key, is caught and printed, so nothing is shown.
         */
        @Override
        public void onResponse(JSONObject response) {
            // 数据解析
            try {
                Debuger.printfLog(">>> CheckinResponseListener >>>");
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (baseParser.parse(response) != 0) {
                    baseParser.getErrorCode();
                    // 提示错误信息
                    InformationBox.getInstance().showBox(mContext, baseParser.getMessage());
                } else {
                    JSONObject data = response.getJSONObject("data");
                    String point = data.getString("point");
                    InformationBox.getInstance().Toast(mContext, point);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
