/*
 * Loads the video categories from the server, builds one property page and one tab per category,
 * and returns the user's search to the calling activity. The request is asynchronous, so the pager
 * and tabs are built only in its response: ReadVideosCategoryListener parses the reply, then
 * updateVideoCategory runs setupPager before setupTabs, so the strip is linked to a pager that
 * already has its adapter and titles. When the page changes, the selections on every other page
 * are cleared, so only the page on screen holds a selection. A search click packs the keyword and
 * that page's selected properties into the result intent and finishes the host activity.
 */
package com.tordevan.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.example.refreashtabview.sliding.PagerSlidingTabStrip;
import com.tordevan.FooterBar;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.CustomViewPager;
import com.tordevan.base.ui.InformationBox;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the pager's own page change listener and passes each event on to the tab strip.
 */
public class VideoSearchFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip mTabs;
    private CustomViewPager mViewPager;
    private SlidingPagerAdapter mSlidingAdapter;
    private View mSearchBtn;
    private EditText mSearchEdit;
    /**
     * Stays null until a category reply arrives. getPageTitle indexes this list, so its order must
     * match the fragment list built from it in setupPager.
     */
    private List<VideoCategory> mVideoCategories;

    public static class VideoProperty implements Serializable {
        public int propertyId;
        public String name;
        public List<VideoPropertyItem> values;
    }

    public static class VideoPropertyItem implements Serializable {
        public int valueId;
        public String name;
        public VideoProperty parent;
        public String pidvid;
    }

    /**
     * Handed to each page through putSerializable under "category", which is why it must stay
     * Serializable.
     */
    public static class VideoCategory implements Serializable {
        public int categoryId;
        public String name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_search, container, false);
        // initUI finds its views through mRootView, so the inflated view is handed to setRootView
        // before initUI runs.
        this.setRootView(view);
        initUI();
        // Only starts the request; mSlidingAdapter stays null until a non-empty reply has been
        // handled.
        loadVideoCategory();
        return view;
    }

    private void initUI(){

        FooterBar.hideFooterBar(getActivity());

        mTabs = (PagerSlidingTabStrip) mRootView
                .findViewById(R.id.show_tabs);
        mViewPager = (CustomViewPager) mRootView.findViewById(R.id.viewpager_video_category);
        mSearchBtn = mRootView.findViewById(R.id.layout_search_btn);
        mSearchEdit = (EditText) mRootView.findViewById(R.id.et_search_input);

        mSearchBtn.setOnClickListener(new SearchOnClickListener());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Passed on so the tab strip's indicator and text follow the pager.
        mTabs.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        this.updateTabCheckColor();
        mTabs.onPageSelected(position);
        // clear the selections of every page except the one now shown
        for (int i = 0, count = mSlidingAdapter.getCount();i < count;i++) {
            if (i != position) {
                VideoPropertyFragment videoPropertyFragment;
                videoPropertyFragment = (VideoPropertyFragment)mSlidingAdapter.getItem(i);
                videoPropertyFragment.clearSelectVideoProperty();
            }
        }
    }

    private void updateTabCheckColor(){
        // The checked text uses the same color as the indicator set in setupTabs.
        mTabs.setCheckedTextColorResource(R.color.style_background_color);
    }
    private void setupPager() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // One page per category, in list order, so page i, tab i and mVideoCategories.get(i) all
        // refer to the same category.
        for (int i = 0;i < mVideoCategories.size();i++) {
            VideoCategory category = mVideoCategories.get(i);
            Fragment fragment = new VideoPropertyFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("category",category);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        mSlidingAdapter = new SlidingPagerAdapter(getChildFragmentManager(), fragments);
        // Keeps up to 3 pages on each side of the current one alive, so with 7 categories or fewer
        // no page is destroyed and its selection lasts until onPageSelected clears it.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSlidingAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
    }

    private void setupTabs(){
        mTabs.setShouldExpand(true);

        mTabs.setIndicatorColorResource(R.color.style_background_color);
        // Sizes are converted from dp and sp to pixels through GlobalInfo before they reach the
        // strip.
        mTabs.setIndicatorHeight(GlobalInfo.getInstance().dip2px(10f));
        mTabs.setDividerPadding(0);
        mTabs.setTabPaddingLeftRight(0);
        mTabs.setTextSize(GlobalInfo.getInstance().sp2px(16));

        mTabs.setTabBackground(R.color.style_background_color_black_lite2);
        mTabs.setTabHeight(GlobalInfo.getInstance().dip2px(45));
        mTabs.setUnCheckedTextColorResource(R.color.white);
        updateTabCheckColor();
        mTabs.setViewPager(mViewPager);
        mTabs.notifyDataSetChanged();
    }

    /**
     * Returns null when either key is missing or cannot be read as the asked type: {"name":"News"}
     * throws on getInt, the error is reported, and the caller skips the null.
     */
    public static VideoCategory parseVideoCategory(JSONObject json) {
        VideoCategory category = new VideoCategory();
        try {
            category.categoryId = json.getInt("categoryId");
            category.name = json.getString("name");
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            category = null;
        }
        return category;
    }

    private void loadVideoCategory() {
        String url = "/videos/category";
        PostRequestHelper.postJsonInfo(Request.Method.GET, url,
                new ReadVideosCategoryListener(), null, true, mDialogLoadingDataView);

    }

    private class ReadVideosCategoryListener implements
            Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser parser = new BaseCommDataParser();
            // A non-zero code shows the server's message and builds nothing, so the screen keeps
            // no tabs.
            int retCode = parser.parse(response);
            if (0 != retCode) {
                InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
                return;
            }
            try {
                List<VideoCategory> videoCategories = new ArrayList<VideoCategory>();
                // A missing "data" object or "postCategory" array throws here; the catch then
                // reports it and updateVideoCategory is never called.
                JSONObject jsonObjectData = response.getJSONObject("data");
                JSONArray postCategoryArray = jsonObjectData
                        .getJSONArray("postCategory");
                if (postCategoryArray != null) {
                    for (int i = 0; i < postCategoryArray.length(); i++) {
                        JSONObject categoryJson = postCategoryArray.getJSONObject(i);
                        VideoCategory category = parseVideoCategory(categoryJson);
                        if (category != null)
                            videoCategories.add(category);
                    }
                }
                updateVideoCategory(videoCategories);
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    }

    private void updateVideoCategory(List<VideoCategory> videoCategories) {
        mVideoCategories = videoCategories;
        // An empty list leaves the pager and tabs unbuilt, which setResult handles by reading no
        // selection.
        if (mVideoCategories != null && mVideoCategories.size() > 0) {
            setupPager();
            setupTabs();
        }
    }

    private class SlidingPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public SlidingPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        public SlidingPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment the FragmentManager already holds rather
            // than the one from getItem; storing it in the list keeps later getItem calls pointing
            // at the instance on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the category at the same index as the page's fragment.
            return mVideoCategories.get(position).name;
        }

    }

    private class SearchOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before the activity finishes.
            GlobalInfo.getInstance().hideSoftInput(getActivity());
            setResult();
        }
    };

    private void setResult() {
        Intent intent = new Intent();
        // An empty keyword is left out of the intent entirely rather than put as "".
        String keyWork = mSearchEdit.getText().toString();
        if (!TextUtils.isEmpty(keyWork)) {
            intent.putExtra("keyword",keyWork);
        }

        int currentItem = mViewPager.getCurrentItem();
        // mSlidingAdapter stays null until a non-empty category list has loaded, and then no
        // selection is read. getItem returns the instance from the list the pager was built with, so this
        // reads the selection of the page on screen.
        VideoPropertyFragment videoPropertyFragment = mSlidingAdapter == null ? null
                : (VideoPropertyFragment) mSlidingAdapter.getItem(currentItem);

        List<VideoPropertyItem> selectPropertyItems = videoPropertyFragment == null ? null
                : videoPropertyFragment.getSelectVideoProperty();
        // names and pidvids are parallel lists: entry i of each comes from the same selected item.
        if (selectPropertyItems != null) {
            List<String> properNames = new ArrayList<String>();
            List<String> pidvids = new ArrayList<String>();
            for (VideoPropertyItem item : selectPropertyItems) {
                properNames.add(item.name);
                pidvids.add(item.pidvid);
            }
            // The casts hold because both lists were created as ArrayList just above.
            intent.putStringArrayListExtra("names",(ArrayList<String>)properNames);
            intent.putStringArrayListExtra("pidvids",(ArrayList<String>)pidvids);
        }
        // RESULT_OK is set even when neither a keyword nor a selection was added.
        getActivity().setResult(Activity.RESULT_OK,intent);
        getActivity().finish();
    }
}
