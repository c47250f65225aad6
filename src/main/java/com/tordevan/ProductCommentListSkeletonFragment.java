/*
 * Hosts four comment lists, one per comment level, as ViewPager pages under a row of four tabs
 * that show each level's count. Tab i, PROPERTY_IDS[i] and page i refer to the same level, and
 * selection is kept in step in both directions: swiping activates the tab, and activating a tab
 * moves the pager. Counts arrive through onUpdate from the first page's fragment, the only one
 * given this fragment as its SummaryInfoListener.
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
import android.widget.TextView;

import com.tordevan.base.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ProductCommentListSkeletonFragment extends BaseFragment implements ProductCommentListFragment.SummaryInfoListener
{
    /**
     * This order must match the pages built in initViewPager and the argument order of onUpdate.
     */
    private static final int[]                 PROPERTY_IDS            = new int[] { R.id.layout_property_all, R.id.layout_property_like,
            R.id.layout_property_common, R.id.layout_property_dislike};
    private ArrayList<Fragment> mFragmentList      = null;
    private ViewPager           mViewPager         = null;
    
    private TableProperty.PropertiesManager  mPropertyManager            = null;
    
    /**
     * 构造函数
     */
    public ProductCommentListSkeletonFragment()
    {
    }
    
    /**
     * 创建当前Fragment的用户界面
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_comments_of_product_skeleton, container, false);
        setRootView(view);

        initUI();

        return view;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    
    private void initUI()
    {
        FooterBar.hideFooterBar(this.getActivity());

        // onPageSelected and onUpdate both use mPropertyManager, which exists only after
        // initProperties has run.
        initViewPager();
        initProperties();
    }
    
    private void initViewPager()
    {
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager_content);
        mFragmentList = new ArrayList<Fragment>();
        // Only this page reports summary counts, so all four tab numbers come from its responses.
        // Each level string selects its page's own data cache instance.
        ProductCommentListFragment fragment = new ProductCommentListFragment("");
        fragment.setSummaryInfoListener(this);
        mFragmentList.add(fragment);
        ProductCommentListFragment fragment1 = new ProductCommentListFragment("perfect");
        mFragmentList.add(fragment1);
        ProductCommentListFragment fragment2 = new ProductCommentListFragment("good");
        mFragmentList.add(fragment2);
        ProductCommentListFragment fragment3 = new ProductCommentListFragment("unlike");
        mFragmentList.add(fragment3);

        mViewPager.setAdapter(new PickProductContentPagerAdapter(getChildFragmentManager(), mFragmentList));
        mViewPager.setOnPageChangeListener(new ViewPagerOnChangeListener());

        mViewPager.setCurrentItem(0);
    }
    
    /**
     * Serves the prebuilt fragments by position; the page count is the list size.
     */
    private class PickProductContentPagerAdapter extends FragmentPagerAdapter
    {
        public PickProductContentPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        private List<Fragment> fragments;
        
        public PickProductContentPagerAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }
        
        @Override
        public Fragment getItem(int paramInt)
        {
            return fragments.get(paramInt);
        }
        
        @Override
        public int getCount()
        {
            return fragments.size();
        }
    }

    public class ViewPagerOnChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }
        
        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }
        
        @Override
        public void onPageSelected(int number)
        {
            // Keeps the tab row in step with a swipe. DefaultProperty.onActive skips calling
            // setCurrentItem when it already reports itself active, except on its first
            // activation.
            TableProperty property = mPropertyManager.getProperty(number);
            mPropertyManager.setActiveItem(property);
        }
    }
    
    @Override
    public void onUpdate(int allNumber, int perfectNumber, int commonNumber, int dislikeNumber)
    {
        // Indexes 0 to 3 follow the tab order from initProperties, and each count is written as
        // text into that tab's tv_number view.
        DefaultProperty property = (DefaultProperty) mPropertyManager.getProperty(0);
        property.setNumber(allNumber);
        
        property = (DefaultProperty) mPropertyManager.getProperty(1);
        property.setNumber(perfectNumber);
        
        property = (DefaultProperty) mPropertyManager.getProperty(2);
        property.setNumber(commonNumber);
        
        property = (DefaultProperty) mPropertyManager.getProperty(3);
        property.setNumber(dislikeNumber);
    }
    
    /**
     * Builds the tabs in PROPERTY_IDS order, so a manager index equals a pager page. All tabs
     * share one click listener that switches the manager's active tab.
     */
    private void initProperties()
    {
        mPropertyManager = new TableProperty.PropertiesManager();
        TableProperty.SwitchPropertysOnClickListener listener = new TableProperty.SwitchPropertysOnClickListener(mPropertyManager);
        View layout = null;
        TableProperty property = null;

        int id = PROPERTY_IDS[0];
        layout = mRootView.findViewById(id);
        layout.setOnClickListener(listener);
        property = new DefaultProperty(layout, id);
        mPropertyManager.add(property);

        id = PROPERTY_IDS[1];
        layout = mRootView.findViewById(id);
        layout.setOnClickListener(listener);
        property = new DefaultProperty(layout, id);
        mPropertyManager.add(property);
        
        id = PROPERTY_IDS[2];
        layout = mRootView.findViewById(id);
        layout.setOnClickListener(listener);
        property = new DefaultProperty(layout, id);
        mPropertyManager.add(property);

        id = PROPERTY_IDS[3];
        layout = mRootView.findViewById(id);
        layout.setOnClickListener(listener);
        property = new DefaultProperty(layout, id);
        mPropertyManager.add(property);

        mPropertyManager.setActiveItem(mPropertyManager.getProperty(0));
    }

    private class DefaultProperty extends TableProperty
    {
        /**
         * Lets the first activation move the pager even if amIActive already reports this tab as
         * active. Later activations of an already active tab leave the pager alone.
         */
        private boolean                            mIsFirstActive        = true;
        
        public DefaultProperty(View rootView, int layoutId)
        {
            super(rootView, layoutId);
        }
        
        public void setNumber(int number)
        {
            TextView view = (TextView) mRootViewOfItem.findViewById(R.id.tv_number);
            view.setText("" + number);
        }
        
        /**
         * Only activation matters here; deactivation does nothing.
         */
        @Override
        public void onActive(boolean isActive, int index)
        {
            if (isActive)
            {
                if (!amIActive() || mIsFirstActive)
                {
                    mViewPager.setCurrentItem(index);
                    mIsFirstActive = false;
                }
            }
        }
        
        /**
         * Compares layout ids because each tab's id from PROPERTY_IDS is what identifies it.
         */
        protected boolean amIActive()
        {
            int activeIndex = mPropertyManager.getActiveIndex();
            TableProperty property = mPropertyManager.getProperty(activeIndex);
            return (property.getLayoutId() == this.getLayoutId());
        }
    }
}
