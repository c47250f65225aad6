/*
 * Builds the home page's top menu as a non-scrolling grid of cells, each showing an icon and a
 * title and opening either a web link or a product list search for that title. The constructor
 * creates the single cell type helper right away. init binds the grid view to an adapter that
 * starts with an empty list, and updateItemData later swaps in the real items. init must run
 * before updateItemData or hide, since both use the grid or adapter it creates.
 */
package com.tordevan;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.JumpUtil;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;
import com.tordevan.base.ui.UnscrollableGridView;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页顶部菜单
 *
 */
public class VarietyHomeHeadMenuBar {

    /**
     * Data for one menu cell; mUrlLink defaults to empty, which makes a click fall back to a
     * product search by mTitle.
     */
    static public class HeadNewMenuBarItem extends ItemViewData {

        public String mTitle;

        public String mImage;

        public int mCid;


        public String mUrlLink = "";
    }

    /**
     * 首页顶部菜单栏
     *
     *
     */

    private VarietyTypeAdapter mGridAdapter = null;

    private ItemViewTypeHelperManager mTypeHelperManager = null;

    private ItemViewTypeHelper mViewTypeOfPickedImage = null;

    private Context mContext = null;

    protected View mRootView = null;
    private UnscrollableGridView mGridView;

    /**
     * The type manager is built here so getViewTypeHelper returns a helper even before init runs.
     */
    public VarietyHomeHeadMenuBar(Context context) {
        mContext = context;
        getItemViewTypeHelperManager();
    }

    public VarietyTypeAdapter getGridAdapter() {
        return mGridAdapter;
    }
    protected void init(View view) {
        mRootView = view;
        mGridView = (UnscrollableGridView) view
                .findViewById(R.id.grid_top_menu);
        // The adapter reuses the manager built in the constructor, so the grid renders only the
        // menu cell type.
        mGridAdapter = new VarietyTypeAdapter(view.getContext(),
                getItemViewTypeHelperManager(), getData());
        mGridView.setAdapter(mGridAdapter);
    }

    protected void hide(){

        mGridView.setVisibility(View.GONE);
    }

    /*
     * 初始化类型管理器
     */

    private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
        // Lazy and idempotent: the first call, from the constructor, creates and registers the one
        // menu cell helper, and later calls return that same manager.
        if (mTypeHelperManager == null) {
            mTypeHelperManager = new ItemViewTypeHelperManager();

            mViewTypeOfPickedImage = new MenuItemViewTypeHelper(mContext,
                    R.layout.variety_home_top_menu_item);

            mTypeHelperManager.addType(mViewTypeOfPickedImage);
        }
        return mTypeHelperManager;
    }

    public ItemViewTypeHelper getViewTypeHelper() {
        return mViewTypeOfPickedImage;
    }

    /**
     * Always a new empty list, so the grid shows no cells until updateItemData supplies data.
     */
    private List<ItemViewData> getData() {
        List<ItemViewData> listData = new ArrayList<ItemViewData>();
        return listData;
    }

    /**
     * Compares by reference: passing the list the adapter already holds returns without a refresh,
     * so edits made in place to that same list are not redrawn by this call.
     */
    public void updateItemData(List<ItemViewData> listData) {
        if (listData == mGridAdapter.getListData()) {
            return;
        }
        mGridAdapter.setListData(listData);
        mGridAdapter.notifyDataSetChanged();
    }

    public class MenuItemViewTypeHelper extends ItemViewTypeHelper {

        public MenuItemViewTypeHelper(Context context, int iResourceId) {
            super(context, iResourceId);
        }

        @Override
        public View createItemView() {
            // The icon, title and clickable layout are looked up once and kept in a holder on the
            // view tag, which updateData reads back on every bind.
            View convertView = super.createItemView();
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) convertView
                    .findViewById(R.id.image_item);
            viewHolder.mTitle = (TextView) convertView
                    .findViewById(R.id.text_item);
            viewHolder.mItemLayout = (ViewGroup) convertView
                    .findViewById(R.id.layout_menuItem);
            convertView.setTag(viewHolder);
            return convertView;
        }

        @Override
        public void updateData(View view, ItemViewData itemData, int position) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Each item bound to this helper must be a HeadNewMenuBarItem, or this cast throws.
            final HeadNewMenuBarItem item = (HeadNewMenuBarItem) itemData;
            viewHolder.mTitle.setText(item.mTitle);
            // 加载icon图标
            loadIcon(viewHolder.mIcon, item.mImage, item.mTitle);
            viewHolder.mItemLayout.setTag(item);
            viewHolder.mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty link opens through the jump handler as a url. Otherwise the
                    // title is stored as the search text in the product list cache before a
                    // ProductListFragment is pushed in a new activity.
                    if (!TextUtils.isEmpty(item.mUrlLink)) { // h5
                        JumpUtil.onJumpHandler(v.getContext(), "url",
                                item.mUrlLink);
                    }else {
                        ProductListDataCache.getInstance().setSearchText(item.mTitle);
                        BaseFragment curFragment = new ProductListFragment();
                        FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), curFragment);
                    }
               }
            });
        }

        /**
         * The title picks a fallback drawable from eight fixed titles, and any other title gets
         * icon_top_menu_hf. The image at the item's mImage address is then loaded with options
         * built from that drawable. The title is compared with equals, so it must not be null.
         */
        private void loadIcon(ImageView iconView, String category,String title) {


            int drawableResId = R.drawable.icon_top_menu_hf;
            if (title.equals("护肤")){
                drawableResId = R.drawable.icon_top_menu_hf;
            } else if (title.equals("彩妆")){
                drawableResId = R.drawable.icon_top_menu_cz;
            } else if (title.equals("香水")){
                drawableResId = R.drawable.icon_top_menu_xs;
            } else if (title.equals("护发")){
                drawableResId = R.drawable.icon_top_menu_hufa;
            } else if (title.equals("身体护理")){
                drawableResId = R.drawable.icon_top_menu_sthl;
            } else if (title.equals("男士")){
                drawableResId = R.drawable.icon_top_menu_man;
            } else if (title.equals("礼物套装")){
                drawableResId = R.drawable.icon_top_menu_lptz;
            } else if (title.equals("工具")){
                drawableResId = R.drawable.icon_top_menu_gj;
            }
            ImageLoaderUtils.loadImage(category, iconView,
                    ImageLoaderUtils.initOptions(drawableResId));

        }

        private class ViewHolder {

            public ImageView mIcon;

            public TextView mTitle;

            public ViewGroup mItemLayout;
        }
    }

}
