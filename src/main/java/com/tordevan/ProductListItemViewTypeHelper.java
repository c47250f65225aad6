/*
 * Binds product rows in a list. createItemView adds exchange-rate, extra-price, sold-count and
 * sold-out views to the base row, and updateData fills them from a ProductInfoItemData after the
 * base class has bound the shared fields. Extra prices go through ProductPriceInfoUpdater, which
 * writes a ProductPrice into a price layout and reports whether it had one. That result lets the
 * row fall back to a price derived from the HK price, or hide the designated-shop block. A nested
 * subclass adapts the row to a two-column grid: it switches the price label format by window width
 * and sizes images to half the window.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.DataCache;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;
import com.tordevan.base.ui.WidgetController;

/**
 * 商品列表ListView时使用的ItemViewTypeHelper
 *
 */
public class ProductListItemViewTypeHelper extends ProductItemBaseViewTypeHelper
{
    private boolean  mShowDiscount = false;  //是否显示折扣
    private DataCache mDataCache = null;

    /**
     * Created with the helper and shared by every row it builds.
     */
    private ProductListFragment.GoProductDetailClickListener  mGoProductDetailListener = new ProductListFragment.GoProductDetailClickListener();

    public ProductListItemViewTypeHelper(Context context, int layoutId, boolean showDiscount)
    {
        // Uses the product-list singleton as the source of the fragment that getFragment returns.
        this(context, layoutId, showDiscount, ProductListDataCache.getInstance());
    }

    public ProductListItemViewTypeHelper(Context context, int layoutId, boolean showDiscount,  DataCache dataCache)
    {
        super(context, layoutId);

        mShowDiscount     = showDiscount;
        mDataCache        = dataCache;
    }

    @Override
    protected ViewHolder createViewHolder() {
        ProductListItemViewHolder viewHolder = new ProductListItemViewHolder();
        return viewHolder;
    }

    @Override
    public View createItemView()
    {
        // The cast assumes the tag set by the base class is the holder built by createViewHolder.
        // The sold-out text starts invisible until updateData checks the stock.
        View    view = super.createItemView();
        ProductListItemViewHolder   viewHolder = (ProductListItemViewHolder) view.getTag();
        viewHolder.mExchangeRate      = (TextView) view.findViewById(R.id.tv_exchangeRate);
        viewHolder.mLayoutOfVMeiPrice = (ViewGroup) view.findViewById(R.id.layout_vmeiPrice);
        viewHolder.mLayoutOfDesignatedShopPrice = (ViewGroup) view.findViewById(R.id.layout_designatedShopPrice);
        viewHolder.mSellCount = (TextView) view.findViewById(R.id.tv_sellCount);

        viewHolder.mStockCount = (TextView)view.findViewById(R.id.tv_selloutText);
        viewHolder.mStockCount.setVisibility(View.INVISIBLE);

        return view;
    }

    protected ProductPriceInfoUpdater getPriceUpdater() {
        ProductPriceInfoUpdater priceUpdater = new ProductPriceInfoUpdater(mBaseAdapter, getFragment(), false);
        return priceUpdater;
    }

    @Override
    public void updateData(View view, ItemViewTypeHelperManager.ItemViewData itemData, int position)
    {
        // The base bind runs first, and the fields below are the ones only this holder has.
        super.updateData(view, itemData, position);

        ProductListItemViewHolder viewHolder = (ProductListItemViewHolder) view.getTag();
        ProductInfoItemData dataInfo = (ProductInfoItemData) itemData;

        if( viewHolder.mExchangeRate != null ) {
            String strRateText = mContext.getString(R.string.home_exchange_rate_text);
            // Prints four decimals after the label, e.g. a rate of 0.85 shows as the label
            // followed by "0.8500". The text is hidden when the rate is within 0.01 of 1, such as
            // 1.005.
            strRateText = String.format("%s%.4f", strRateText, dataInfo.mExchangeRate);
            viewHolder.mExchangeRate.setText(strRateText);

                if( Math.abs(dataInfo.mExchangeRate - 1.0) < 0.01 )
                    viewHolder.mExchangeRate.setVisibility(View.INVISIBLE);
                else
                    viewHolder.mExchangeRate.setVisibility(View.VISIBLE);
        }



        // A new updater is made on every bind, and subclasses override getPriceUpdater to change
        // its label style.
        ProductPriceInfoUpdater priceUpdater = getPriceUpdater();

        priceUpdater.updateProductExtraPriceInfo(mContext, viewHolder.mLayoutOfVMeiPrice, viewHolder.mLayoutOfDesignatedShopPrice, dataInfo);

        if( viewHolder.mSellCount != null ) {
            View v = view;
            String strSellCount = v.getContext().getString(R.string.home_sold_count);
            {
                // The label is followed directly by the count, e.g. the label then "37" for 37
                // sold.
                String strCount = String.format("%d", dataInfo.mSellCount);
                strSellCount += strCount;

                viewHolder.mSellCount.setText(strSellCount);
            }
        }

        //库存数量为0显示已售罄
        if(viewHolder.mStockCount!=null){
            // Sold-out shows only when the stock is exactly 0, and any other value hides it.
            viewHolder.mStockCount.setVisibility(dataInfo.mStockCount==0 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    @Override
    protected void updateDiscountInfo(ViewHolder viewHolder, ProductInfoItemData dataInfo) {
        // When false, the discount view is removed from the layout with GONE rather than just
        // hidden.
        if( mShowDiscount == false )   //不显示折扣
        {
            viewHolder.mDiscount.setVisibility(View.GONE);
        }
        else {
            super.updateDiscountInfo(viewHolder, dataInfo);
        }
    }


    /**
     * Comes from the data cache given to the constructor, which by default is
     * ProductListDataCache.
     */
    protected BaseFragment getFragment() {
        return mDataCache.getFragment();
    }

    /**
     * 子列表ListView的listViewItemViewHolder
     */
    static public class ProductListItemViewHolder extends ProductItemBaseViewTypeHelper.ViewHolder
    {
        public TextView  mExchangeRate = null;  //汇率
        public ViewGroup mLayoutOfVMeiPrice = null;  // VMei价格
        public TextView  mSellCount = null;   // 销售数量
        public TextView  mStockCount = null; //售罄
        public TextView  mTime=null;
    }

    protected Point mImageSize = null;
    @Override
    protected Point getImageSize() {
        // Computed once per helper and cached, so the 150 by 164 dp size is converted to pixels
        // only on first use.
        if( mImageSize != null )
            return mImageSize;

        int sizeOfImagePx = GlobalInfo.getInstance().dip2px(150); //画面宽度
        int sizeOfImagePy = GlobalInfo.getInstance().dip2px(164); //画面高度
        mImageSize = new Point(sizeOfImagePx, sizeOfImagePy );
        return mImageSize;
    }

    public static class ProductPriceInfoUpdater {
        /**
         * When true, price labels show only the price name; otherwise the area name comes first.
         */
        private boolean mIgnoreArea = false;

        public ProductPriceInfoUpdater( VarietyTypeAdapter baseAdapter, BaseFragment fragment, boolean ignoreArea ) {
            mIgnoreArea = ignoreArea;
        }

        public ProductPriceInfoUpdater( boolean ignoreArea ) {
            mIgnoreArea = ignoreArea;
        }

        /**
         * Builds a HKD price with the HK money symbol and no image URL.
         */
        public ProductPrice createProductPriceInfo(Context context, float exchangeRate, int amount, String priceName ) {
            ProductPrice  price = new ProductPrice();
            price.mCurrencyType = "HKD";
            price.mPriceName    = priceName;
            price.mAmount       = amount;
            price.mMoneySymbol = context.getString(R.string.money_symbol_hk);

            price.mImageUrl = null;
            price.mExchangeRate = exchangeRate;

            return price;
        }

        public void updateProductExtraPriceInfo(Context context, ViewGroup layoutOfVMeiPrice,
                                                 ViewGroup layoutOfDesignatedShopPrice,
                                                 ProductInfoItemData dataInfo) {
            // The private overload returns 0 when it filled the layout and 1 when the price was
            // null. On 1, a price is derived from the HK price divided by the exchange rate and
            // truncated to int, e.g. 101 at rate 2 gives 50.
            int ret = updateProductExtraPriceInfo(layoutOfVMeiPrice, dataInfo.mVMeiPrice, false );
            if( ret != 0 ) {   //应该没有对应的VMei币价格, 使用港币计算
                String strPriceName = context.getString(R.string.home_vmei_price_text);
                ProductPrice price = createProductPriceInfo(context, dataInfo.mExchangeRate, (int) (dataInfo.mHKPrice / dataInfo.mExchangeRate), strPriceName);
                updateProductExtraPriceInfo(layoutOfVMeiPrice, price, false );
            }

            // The designated-shop price has no fallback. When it is null, its layout is hidden.
            int retShop = updateProductExtraPriceInfo( layoutOfDesignatedShopPrice, dataInfo.mDesignatedShopPrice, true);
            // A result of 1 uses INVISIBLE, so the block keeps its space in the row.
            if( layoutOfDesignatedShopPrice != null )
                layoutOfDesignatedShopPrice.setVisibility(retShop == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Both overloads write the amount in the float text form, passing on whether a price range
         * should be shown.
         */
        protected void updatePriceInfo(ViewGroup layoutOfPrice, ProductPrice price, boolean shouldShowRange) {
            TextView tv = (TextView)layoutOfPrice.findViewById(R.id.tv_price);
            tv.setText(price.getAmountFloatText(shouldShowRange));
        }

        protected void updatePriceInfo(TextView tv, ProductPrice price, boolean shouldShowRange) {
            tv.setText(price.getAmountFloatText(shouldShowRange));
        }


        private int updateProductExtraPriceInfo(ViewGroup  layoutOfPrice,
                                                 ProductPrice price, boolean isDesignatedShopPrice) {
            // Starts at 1, so a null price returns 1 without touching the layout.
            int iRet = 1;
            if( price != null ) {
                TextView tv = (TextView) layoutOfPrice.findViewById(R.id.tv_currencyText);
                // The area name is followed directly by the price name, with no separator.
                String strCurrencyText = price.mAreaName + price.mPriceName;
                if( mIgnoreArea )
                    strCurrencyText = price.mPriceName;

                tv.setText(strCurrencyText);

                tv = (TextView) layoutOfPrice.findViewById(R.id.tv_price);
                String strValue = price.getAmountText();
                tv.setText(strValue);

                // The exchange-rate view is optional in a price layout. When present, it uses the
                // same four-decimal text and hiding rule as the row itself.
                TextView   tvExchangeRate = (TextView) layoutOfPrice.findViewById(R.id.tv_exchangeRate);
                if( tvExchangeRate != null ) {
                        String strRateText =  layoutOfPrice.getContext().getString(R.string.home_exchange_rate_text);
                        strRateText = String.format("%s%.4f", strRateText, price.mExchangeRate);
                        tvExchangeRate.setText(strRateText);

                        // A rate within 0.01 of 1 is hidden.
                        if( Math.abs(price.mExchangeRate - 1.0) < 0.01 )
                            tvExchangeRate.setVisibility(View.INVISIBLE);
                        else
                            tvExchangeRate.setVisibility(View.VISIBLE);
                }

                ImageView  iv = (ImageView) layoutOfPrice.findViewById(R.id.iv_currencyType);
                GlobalInfo.getInstance().dip2px(16);

                // Loads the price's image URL into the currency icon, with options built from the
                // Hong Kong flag drawable.
                ImageLoaderUtils.loadImage(price.mImageUrl, iv, ImageLoaderUtils.initOptions( R.drawable.flag_hongkong));

                iRet = 0;
            }

            return iRet;
        }


    }

    static public class ProductListItemVerticalViewTypeHelper extends ProductListItemViewTypeHelper
    {
        /**
         * Picks which side of the two-column grid gets padding in createItemView.
         */
        private boolean mLeftItem = true;
        public ProductListItemVerticalViewTypeHelper(Context context,int layoutId,boolean left)
        {
            // Vertical items always pass true, so the discount is always shown.
            super(context,layoutId,   true );
            mLeftItem = left;
        }
        @Override
        protected  ProductPriceInfoUpdater getPriceUpdater() {
            Point pt = GlobalInfo.getInstance().loadDeviceWindowSize();
            ProductPriceInfoUpdater priceUpdater;
            // On windows 640 px wide or less, the updater drops the area name from price labels;
            // wider windows keep it.
            if (pt.x <= 640)
                priceUpdater = new ProductPriceInfoUpdater(mBaseAdapter, getFragment(), true);
            else
                priceUpdater = new ProductPriceInfoUpdater(mBaseAdapter, getFragment(), false);

            return priceUpdater;
        }
        @Override
        public View createItemView()
        {
            View    view = super.createItemView();

            // Padding and image sizing apply only to this layout, and other layout ids get the
            // parent's view unchanged.
            if( getLayoutId() == R.layout.variety_home_product_item_vertical ) {
                View layout= view.findViewById(R.id.layout_contentItem);
                LinearLayout.LayoutParams paramsLayout = (LinearLayout.LayoutParams) layout.getLayoutParams();

                int  paddingStart = GlobalInfo.getInstance().dip2px(10);
                int  paddingEnd = GlobalInfo.getInstance().dip2px(7);

                // Left items get 10 dp on the start side and right items 7 dp on the end side;
                // every other padding edge is set to zero.
                if( mLeftItem ) {
                    layout.setPadding(paddingStart, 0, 0, 0);
                }
                else {
                   layout.setPadding(0, 0, paddingEnd, 0);
                }

                ProductListItemViewHolder   viewHolder = (ProductListItemViewHolder) view.getTag();

                Point pt;
                pt = getImageSize();
                final View layoutOfImage = view.findViewById(R.id.layout_image);
                // Forces the image container to the computed size so both columns match.
                WidgetController.setViewSize(layoutOfImage, pt.x , pt.y);
            }

            return view;
        }


        @Override
        protected Point getImageSize() {
            // Uses the parent's cache field, so the size is fixed by the window size at the first
            // call.
            if( mImageSize != null )
                return mImageSize;

            Point pt = GlobalInfo.getInstance().loadDeviceWindowSize();

            int offsetUnderImageY = GlobalInfo.getInstance().dip2px(23);
            // Width is half of the window width minus 23 dp, and height keeps a 150:164 ratio
            // using integer math. For example, a 1080 px window where 23 dp is 69 px gives 505 by
            // 552.
            int sizeOfImagePx = (pt.x - offsetUnderImageY) / 2; //画面宽度
            int sizeOfImagePy = sizeOfImagePx * 164 / 150; //画面高度
            mImageSize = new Point(sizeOfImagePx, sizeOfImagePy );
            return mImageSize;
        }

    }
}
