/*
 * Shows the beauty-group screen: one horizontally paged tab per top-level category fetched from
 * the server. onCreateView wires the tab strip, the pager and two buttons, then posts the
 * "beauty/category" request, with this fragment as the listener. onResponse hands the data to
 * updateData, which parses the categories into mCategoryItems and then runs setupPager, setupTabs
 * and setItemChange in that order. The pager's adapter keeps the page fragments, but titles and
 * icons are looked up in mCategoryItems by position, so the list and the fragment list must stay
 * index-aligned. Page events from the pager are forwarded to the tab strip.
 */
package com.tordevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.example.refreashtabview.sliding.PagerSlidingTabStrip;
import com.tordevan.base.Debuger;
import com.tordevan.base.UIHelper;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.CustomViewPager;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own network listener, page-change listener and click listener, so request results,
 * swipes and button taps all land in methods of this class.
 */
public class BeautyGroupMainFragment extends BaseFragment implements Response.Listener<JSONObject>, ViewPager.OnPageChangeListener, View.OnClickListener{
    private PagerSlidingTabStrip mTabs;
    private CustomViewPager mViewPager;
    private SlidingPagerAdapter mSlidingAdapter;
    private List<CategoryItem> mCategoryItems;
    /**
     * INDEX here means no show-type preference: setItemChange then leaves the pager on page 0
     * unless a default parent id matches.
     */
    private String defaultShowType = CategoryItem.TYPE_INDEX;
    /**
     * -1 means "no default"; both values are only read when the category response is processed, so
     * they must be set before it arrives.
     */
    private int defaultParentCategoryId = -1, defaultSubCategoryId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_beauty_group_main, container, false);
        setRootView(rootView);
        initUI(rootView);
        Debuger.Verifier.getInstance().verify(getActivity() instanceof MainActivity);
        // The reply is delivered to onResponse; until it arrives the pager has no adapter and no
        // tabs.
        PostRequestHelper.postJsonInfo(0, "beauty/category", this, null, false);
        return rootView;
    }

    /**
     * Only the post and search buttons get click handling; onClick tells them apart by view id.
     */
    private void initUI(View parent){
        mTabs = (PagerSlidingTabStrip) mRootView.findViewById(R.id.show_tabs);
        mViewPager = (CustomViewPager) mRootView.findViewById(R.id.viewpager_beauty_group_main);
        mRootView.findViewById(R.id.layout_send_post).setOnClickListener(this);
        mRootView.findViewById(R.id.layout_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_send_post:
                UIHelper.goToReleasePost(getActivity());
                break;
            case R.id.layout_search:
                UIHelper.goToBeautyGroupSearch(getActivity());
                break;
        }
    }

    /**
     * Builds one page per category and keeps mCategoryItems aligned with the page list by dropping
     * categories that get no page. With show types [INDEX, NEW, VIDEO], NEW at i=1 is removed and
     * i drops back to 0, so the next pass at i=1 reads VIDEO; both lists end with two entries.
     * NEW, ELITE and FOLLOW are among the types that are dropped at this level.
     */
    private void setupPager(){
        if(mCategoryItems == null || mCategoryItems.size() == 0)
            return;
        List<Fragment> fragments = new ArrayList<Fragment>();
        CategoryItem categoryItem;
        for(int i = 0; i<mCategoryItems.size(); i++){
            categoryItem = mCategoryItems.get(i);
            String showType = categoryItem.mShowType;
            List<CategoryItem> children = categoryItem.mChildren;
            // Only the category whose id equals defaultParentCategoryId receives
            // defaultSubCategoryId; every other page is created with -1.
            int subCategoryId = -1;
            if(categoryItem.mCategoryId == defaultParentCategoryId){
                subCategoryId = defaultSubCategoryId;
            }
            // INDEX pages take no sub-category id. A category whose show type matches none of
            // these branches gets no page and is dropped from mCategoryItems.
            if(showType.equals(CategoryItem.TYPE_INDEX)) {
                fragments.add(BeautyGroupHomeFragment.newInstance(categoryItem.mCategoryId, children));
            }else if(showType.equals(CategoryItem.TYPE_SHOW_ORDER)){
                fragments.add(BeautyGroupCommentListFragment.newInstance(categoryItem.mCategoryId, showType, children, subCategoryId));
            }else if(showType.equals(CategoryItem.TYPE_VIDEO)){
                fragments.add(BeautyGroupItemFragment.newInstance(categoryItem.mCategoryId, showType, children, subCategoryId));
            }else if(showType.equals(CategoryItem.TYPE_MIX)){
                fragments.add(BeautyGroupItemFragment.newInstance(categoryItem.mCategoryId, showType, children, subCategoryId));
            }else{
                mCategoryItems.remove(i);
                i--;
            }
        }
        // The pages are nested inside this fragment, so they are managed by the child fragment
        // manager.
        mSlidingAdapter = new SlidingPagerAdapter(getChildFragmentManager(), fragments);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mSlidingAdapter);
        // Page events now come here and are passed on to mTabs, which is how the tab strip follows
        // swipes.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setPageMargin(20);
    }

    /**
     * Runs after setupPager in updateData, so setViewPager attaches the strip to a pager that
     * already has the adapter supplying titles and icons.
     */
    private void setupTabs(){
        mTabs.setShouldExpand(true);
        mTabs.setUnderlineColorResource(R.color.transparent);
        mTabs.setDividerPadding(0);
        mTabs.setTabPaddingLeftRight(0);
        mTabs.setTabBackground(R.color.style_background_color);
        mTabs.setUnCheckedTextColorResource(R.color.white);
        updateTabCheckColor();
        mTabs.setViewPager(mViewPager);
        mTabs.setItemType(2);
        mTabs.notifyDataSetChanged();
    }

    /**
     * Read by setItemChange during updateData, so a call made after the categories have loaded has
     * no effect until another response is processed.
     */
    public void setDefaultShowType(String defaultType){
        this.defaultShowType = defaultType;
    }

    /**
     * Sets which page is opened first and which sub-category that page starts on; parentId takes
     * precedence over the default show type in setItemChange.
     */
    public void setDefaultCategoryId(int parentId, int subId){
        this.defaultParentCategoryId = parentId;
        this.defaultSubCategoryId = subId;
    }

    /**
     * Selects the first page: a category id match wins, then the first category whose show type
     * equals defaultShowType. With defaultParentCategoryId 5 and ids [1, 5, 7] it selects page 1.
     * If no id matches, it falls through to the show-type search. Indexes come from mCategoryItems
     * after setupPager's removals, so they equal pager positions.
     */
    private void setItemChange(){
        if(mCategoryItems == null || mCategoryItems.size() == 0)
            return;
        if(defaultParentCategoryId != -1){
            for(int i=0; i<mCategoryItems.size(); i++){
                if(defaultParentCategoryId == mCategoryItems.get(i).mCategoryId){
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }

        // INDEX as the default means staying on the page the pager already shows.
        if(defaultShowType.equals(CategoryItem.TYPE_INDEX)){
            return;
        }
        for(int i=0; i<mCategoryItems.size(); i++){
            if(defaultShowType.equals(mCategoryItems.get(i).mShowType)) {
                mViewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * ViewPager.OnPageChangeListener接口
     * @param id
     */
    @Override
    public void onPageScrollStateChanged(int id){
        mTabs.onPageScrollStateChanged(id);
    }

    /**
     * ViewPager.OnPageChangeListener接口
     * @param position
     * @param positionOffset
     * @param positionOffsetPixels
     */
    @Override
    public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
        mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * ViewPager.OnPageChangeListener接口
     * @param position
     */
    @Override
    public void onPageSelected(int position){
        // The checked colour is set again before the strip updates its selected tab.
        updateTabCheckColor();
        mTabs.onPageSelected(position);
    }

    private void updateTabCheckColor(){
        mTabs.setCheckedTextColorResource(R.color.beauty_group_category_name_focused_color);
    }

    /**
     * Serves the fixed page list built in setupPager, and reads titles and icons from
     * mCategoryItems by the same position.
     */
    private class SlidingPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconBitmapTabProvider {
        private List<Fragment> mFragments;

        public SlidingPagerAdapter(FragmentManager fm, List<Fragment> fragments){
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public void getPageIconBitmap(int position, ImageView imageView) {
            getCategoryIcon(position, imageView, false);
        }

        @Override
        public void getPageSelectIconBitmap(int position, ImageView imageView) {
            getCategoryIcon(position,imageView, true);
        }

        //设置分栏的背景图片（选中状态时）
        @Override
        public int getPageFocusedBgResId() {
            return R.drawable.bg_category_focused;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getCategoryTitle(position);
        }

        /**
         * Reports every page as changed, so on a data-set change the pager does not keep pages at
         * their old positions.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Response.Listener回调
     * @param response
     */
    @Override
    public void onResponse(JSONObject response) {
        BaseCommDataParser baseParser = new BaseCommDataParser();
        if(baseParser.parse(response)!=0){
            InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
        }
        else{
            try {
                JSONObject jsonData = response.getJSONObject("data");
                updateData(jsonData);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the category list on every response. Any missing required key throws, which aborts
     * the whole parse before setupPager runs, so a single malformed category leaves no pages at
     * all.
     */
    private void updateData(JSONObject jsonData){
        mCategoryItems = new ArrayList<CategoryItem>();
        try {
            JSONArray categoryArray = jsonData.getJSONArray("categories");
            for(int i = 0; i<categoryArray.length(); i++){
                JSONObject jsonObject = categoryArray.getJSONObject(i);
                CategoryItem categoryItem = new CategoryItem();
                categoryItem.mCategoryId = jsonObject.getInt("categoryId");
                categoryItem.mName = jsonObject.getString("name");
                categoryItem.mPriority = jsonObject.getInt("priority");
                categoryItem.mDescription = jsonObject.getString("description");
                categoryItem.mImgUrl = jsonObject.getString("imgUrl");
                // clickImgUrl is optional; when it is absent mClickUrl stays null.
                if(!jsonObject.isNull("clickImgUrl")) {
                    categoryItem.mClickUrl = jsonObject.getString("clickImgUrl");
                }
                categoryItem.mBigImgUrl = jsonObject.getString("bigImgUrl");
                categoryItem.mShowType = jsonObject.getString("showType");
                // Children are optional and are passed unfiltered to the page fragments; their
                // show types are not checked here.
                if(!jsonObject.isNull("children")) {
                    JSONArray childrenArray = jsonObject.getJSONArray("children");
                    categoryItem.mChildren = new ArrayList<CategoryItem>();
                    for(int j = 0; j<childrenArray.length(); j++){
                        JSONObject childrenJson = childrenArray.getJSONObject(j);
                        CategoryItem item = new CategoryItem();
                        item.mCategoryId = childrenJson.getInt("categoryId");
                        item.mName = childrenJson.getString("name");
                        item.mPriority = childrenJson.getInt("priority");
                        item.mDescription = childrenJson.getString("description");
                        item.mImgUrl = childrenJson.getString("imgUrl");
                        if (!childrenJson.isNull("clickImgUrl")) {
                            item.mClickUrl = childrenJson.getString("clickImgUrl");
                        }
                        // A child without its own bigImgUrl inherits its parent's.
                        item.mBigImgUrl = childrenJson.optString("bigImgUrl", categoryItem.mBigImgUrl);
                        item.mShowType = childrenJson.getString("showType");
                        categoryItem.mChildren.add(item);
                    }
                }
                mCategoryItems.add(categoryItem);
            }

            // Order matters: the tabs need the pager's adapter, and setItemChange needs both the
            // pager and the filtered list.
            setupPager();
            setupTabs();
            setItemChange();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads a tab icon. It picks the placeholder drawable by matching the category name against
     * ten known names, each with a selected and an unselected variant; any other name falls back
     * to the first pair. The selected state loads mClickUrl, which is null when clickImgUrl was
     * absent; the unselected state loads mImgUrl.
     */
    private void getCategoryIcon(int position, ImageView imageView, boolean isSelect){
        if(mCategoryItems == null || mCategoryItems.size() == 0)
            return;
        int defaultResId;
        String iconUrl = mCategoryItems.get(position).mImgUrl;
        String iconClickUrl = mCategoryItems.get(position).mClickUrl;
        String categoryName = mCategoryItems.get(position).mName;
        if(categoryName.equals("首页")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_index_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_index_n;
            }
        }else if(categoryName.equals("官方")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_official_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_official_n;
            }
        }else if(categoryName.equals("活动")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_activity_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_activity_n;
            }
        }else if(categoryName.equals("晒货")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_showme_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_showme_n;
            }
        }else if(categoryName.equals("视频")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_video_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_video_n;
            }
        }else if(categoryName.equals("彩妆")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_caizhuang_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_caizhuang_n;
            }
        }else if(categoryName.equals("护肤")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_hufu_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_hufu_n;
            }
        }else if(categoryName.equals("问答")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_wenda_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_wenda_n;
            }
        }else if(categoryName.equals("美体")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_meiti_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_meiti_n;
            }
        }else if(categoryName.equals("美发")){
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_meifa_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_meifa_n;
            }
        }else{
            if(isSelect){
                defaultResId = R.drawable.bg_category_icon_index_p;
            }else{
                defaultResId = R.drawable.bg_category_icon_index_n;
            }
        }
        String loadUrl = isSelect?iconClickUrl:iconUrl;
        ImageLoaderUtils.loadImage(loadUrl, imageView, ImageLoaderUtils.initOptions(defaultResId));
    }

    /**
     * Returns null while no categories are loaded; otherwise it returns the category name at the
     * same position as the page.
     */
    private String getCategoryTitle(int position){
        if(mCategoryItems == null || mCategoryItems.size() == 0)
            return null;
        return mCategoryItems.get(position).mName;
    }

    /**
     * One category, or one child category, from the server; Serializable, and child lists are
     * passed into the page fragments' newInstance calls. Of the type constants, only INDEX,
     * SHOW_ORDER, VIDEO and MIX produce a top-level page in setupPager.
     */
    public static class CategoryItem extends ItemViewTypeHelperManager.ItemViewData implements Serializable {
        public static final String TYPE_INDEX = "INDEX";//所有分类的首页
        public static final String TYPE_NEW = "NEW";//模式：最新
        public static final String TYPE_ELITE = "ELITE";//模式：精华
        public static final String TYPE_MIX = "MIX";//模式：全部
        public static final String TYPE_VIDEO = "VIDEO";//模式：视频
        public static final String TYPE_FOLLOW = "FOLLOW";//模式：关注
        public static final String TYPE_SHOW_ORDER = "SHOW_ORDER";//模式：晒单（只有晒单是评论列表相关的）

        public int mCategoryId;
        public String mName;
        public int mPriority;
        public String mDescription;
        public String mImgUrl;
        public String mClickUrl;
        public String mBigImgUrl;
        public String mShowType;
        public List<CategoryItem> mChildren;
        public boolean mIsSelect;
    }
}
