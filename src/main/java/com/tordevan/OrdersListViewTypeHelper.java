/*
 * Builds and fills one order row in the orders list. createItemView takes the row from the base
 * helper, caches its child views in a ViewHolder stored as the row's tag, attaches click listeners
 * and pre-inflates three product sub-rows. updateData later casts the bound data to OrderInfoData,
 * writes the order's text fields, refills the product sub-rows, and tags every clickable view with
 * the order so the shared listeners can read it back from the view. Which of the operation bar,
 * delete icon and share button show depends on the order's status strings, checked by the public
 * static predicates. createItemView must have produced a row before updateData binds it, because
 * updateData reads the holder from the row's tag.
 */
package com.tordevan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.ModuleActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

// 订单列表项ViewHolder助手。
public class OrdersListViewTypeHelper
    extends ItemViewTypeHelperManager.ItemViewTypeHelper {
    
    // 确认订单列表支持付款/继续支付。
    private OrdersListFragment.GoCheckoutOnClickListener mCheckoutOnClickListener =
        new OrdersListFragment.GoCheckoutOnClickListener();
    
    // 取消订单。
    private OrdersListFragment.CancelOrderOnClickListener mCancelOrderOnClickListener =
        new OrdersListFragment.CancelOrderOnClickListener();
    
    // 删除订单列表项。
    private OrdersListFragment.DeleteOrderOnClickListener mDeleteOrderOnClickListener =
        new OrdersListFragment.DeleteOrderOnClickListener();

    // 商品图片大小缓存。
    private Point mImageSize = null;


    public OrdersListViewTypeHelper(Context context,
        int itemLayoutID) {
        super(context,
            itemLayoutID);
    }
    
    @Override
    public View createItemView() {
        
        // Every id looked up below must exist in the row layout; a missing one gives null, and the
        // setOnClickListener calls on it then throw.
        View itemView = super.createItemView();
        
        ViewHolder holder = new ViewHolder();
        holder.mOrderNumber = (TextView) itemView.findViewById(R.id.tv_orderNumber);
        holder.mStatus = (TextView) itemView.findViewById(R.id.tv_status);
        holder.mAmount = (TextView) itemView.findViewById(R.id.tv_amount);
        holder.mCreateTime = (TextView) itemView.findViewById(R.id.tv_createTime);
        holder.mTotalPackage = (TextView) itemView.findViewById(R.id.tv_packageCount);
        {
            View oper = itemView.findViewById(R.id.tv_comment);
            // The comment button gets its own listener for each row and is not kept in the holder,
            // so updateData never touches it.
            oper.setOnClickListener(new OrdersListFragment.ProductCommentOnClickListener());
        }
        // Keeping the holder in the tag lets updateData reuse these lookups on recycled rows
        // instead of searching the view tree on every bind.
        itemView.setTag(holder);
        
        View layout = itemView.findViewById(R.id.layout_go_detail);
        // The listener receives this layout when it is tapped, and updateData sets the layout's
        // tag to the bound OrderInfoData.
        layout.setOnClickListener(new OrdersListFragment.GoOrderDetailOnClickListener());
        holder.mLayoutOfOrderInfo = (ViewGroup) layout;
        
        holder.mParentLayoutOfProducts = (ViewGroup) itemView.findViewById(R.id.layout_productItems);
        // Product sub-rows are built once per row here; updateData only refills them and toggles
        // their visibility.
        createProductView(holder.mParentLayoutOfProducts);
        
        holder.mLayoutOfMore = (ViewGroup) itemView.findViewById(R.id.layout_more);
        // The "more" area starts hidden and nothing in this class shows it again.
        holder.mLayoutOfMore.setVisibility(View.GONE);
        
        holder.mLayoutOfOperation = (ViewGroup) itemView.findViewById(R.id.layout_operation);
        holder.mCheckout = itemView.findViewById(R.id.btn_checkout);
        // Checkout, cancel and delete each use one listener instance for all rows built by this
        // helper. This works because the order comes from the clicked view's tag, not from the
        // listener.
        holder.mCheckout.setOnClickListener(mCheckoutOnClickListener);
        
        holder.mCancel = itemView.findViewById(R.id.btn_cancel);
        holder.mCancel.setOnClickListener(mCancelOrderOnClickListener);
        
        holder.mDelete = itemView.findViewById(R.id.iv_delete);
        holder.mDelete.setOnClickListener(mDeleteOrderOnClickListener);
        
        // Share gets no listener here; updateData attaches one only when the order allows sharing.
        holder.mShare = itemView.findViewById(R.id.btn_share);
        
        return itemView;
    }
    
    private void createProductView(ViewGroup productLayout) {
        
        // Clearing first keeps the container at exactly three sub-rows, even if it already held
        // children.
        productLayout.removeAllViews();
        
        // 订单列表项中最多显示三个商品。
        for (int ii = 0; ii < 3; ++ii) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
            // With a null parent, the layout params declared on the root of orders_product_item
            // are not applied, so addView gives each sub-row the container's default params.
            View itemView =
                mLayoutInflater.inflate(R.layout.orders_product_item,
                    null,
                    false);
            
            View oper = itemView;
            // Each sub-row is its own click target; updateProductData sets its tag to the product
            // item it shows.
            oper.setOnClickListener(new OrderConfirmProductItemViewTypeHelper.GoProductDetailOnClickListener());
            
            productLayout.addView(itemView);
        }
    }
    
    // 填充视图数据。
    @SuppressLint("DefaultLocale")
    @Override
    public void updateData(View itemView,
        ItemViewTypeHelperManager.ItemViewData data,
        int position) {
        
        // Works only on views built by createItemView; any other view has no ViewHolder tag and
        // fails here.
        ViewHolder holder = (ViewHolder) itemView.getTag();
        OrderInfoData orderInfo = (OrderInfoData) data;
        
        holder.mOrderNumber.setText(orderInfo.mOrderNumber);
        holder.mStatus.setText(orderInfo.mStatusText);
        
        {
            String text = itemView.getContext().getString(R.string.money_symbol);
            // mAmount is in cents. For example, 12345 becomes 123.45 and is shown after the
            // currency symbol string.
            text = String.format("%s%.2f",
                text,
                orderInfo.mAmount / 100.0f);
            holder.mAmount.setText(text);
        }
        {
            // Uses the device's default time zone. MONTH is zero-based, so a March timestamp gives
            // 2, which is printed as "03".
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(orderInfo.mCreateTime);
            String text = String.format("%d-%02d-%02d %02d:%02d:%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));
            holder.mCreateTime.setText(text);
        }
        
        {
            String text = itemView.getContext().getString(R.string.orders_count_value);
            // The count comes before the unit string, so 3 packages give "3" followed by the unit
            // text.
            text = String.format("%d%s",
                orderInfo.mTotalPackage,
                text);
            holder.mTotalPackage.setText(text);
        }
        
        updateProductData(holder,
            orderInfo);
        
        // Every tag is reset on each bind because rows are recycled. A stale tag would make the
        // listeners act on the previously shown order.
        holder.mLayoutOfOrderInfo.setTag(orderInfo);
        
        holder.mCheckout.setTag(orderInfo);
        holder.mCancel.setTag(orderInfo);
        holder.mDelete.setTag(orderInfo);
        holder.mShare.setTag(orderInfo);
        // A new share listener is created on every bind that allows sharing. When sharing is not
        // allowed, an older listener may stay attached, but the button is GONE.
        if (orderInfo.mIsCanShare) {
            holder.mShare.setVisibility(View.VISIBLE);
            holder.mShare.setOnClickListener(new OrderListItemShareOnClick(itemView.getContext()));
        } else {
            holder.mShare.setVisibility(View.GONE);
        }
        
        setOperationLayout(holder,
            orderInfo);
    }
    
    public static boolean isOrderNeedPaid(OrderInfoData orderInfo) {
        
        // Payment is needed only while the order is unpaid and not canceled. Both fields must be
        // non-null, because compareTo is called on them.
        Boolean isShow = (orderInfo.mPayStatus.compareTo(OrderInfoData.PS_UNPAID) == 0) && //
            (orderInfo.mStatus.compareTo(OrderInfoData.OS_CANCELED) != 0);
        return isShow;
    }
    
    public static boolean isOrderAllowComment(OrderInfoData orderInfo) {
        
        // Comments are allowed only in OS_FINISH.
        Boolean isShow = (orderInfo.mStatus.compareTo(OrderInfoData.OS_FINISH) == 0);
        return isShow;
    }
    
    public static boolean isOrderAllowRefund(OrderInfoData orderInfo) {
        
        // Refunds are allowed only in OS_VERIFIED.
        Boolean isShow = (orderInfo.mStatus.compareTo(OrderInfoData.OS_VERIFIED) == 0);
        return isShow;
    }

    private void setOperationLayout(ViewHolder holder,
        OrderInfoData orderInfo) {
        
        {
            // The checkout/cancel bar shows only when payment is needed. For example, PS_UNPAID
            // with OS_CONFIRMED shows it, while PS_UNPAID with OS_CANCELED hides it.
            int visable = View.GONE;
            Boolean isShow = isOrderNeedPaid(orderInfo);
            if (isShow) {
                visable = View.VISIBLE;
            }
            holder.mLayoutOfOperation.setVisibility(visable);
        }
        {
            Boolean isShow = false;
            // 已取消的订单允许删除。
            isShow = (orderInfo.mStatus.compareTo(OrderInfoData.OS_CANCELED) == 0);
            int visable = View.GONE;
            if (isShow) {
                visable = View.VISIBLE;
            }
            // Both visibilities are set in both directions on every bind, so a recycled row never
            // keeps the previous order's buttons.
            holder.mDelete.setVisibility(visable);
        }
    }
    
    private void updateProductData(ViewHolder holder,
        OrderInfoData orderInfo) {
        
        List<ItemViewTypeHelperManager.ItemViewData> mProductList = orderInfo.mProductList;
        // The loop is bounded by the three sub-rows, not by count. With 5 products only the first
        // 3 are shown; with 1 product, sub-rows 1 and 2 are set to GONE.
        int count = orderInfo.mProductList.size();
        ViewGroup layoutOfProduct = holder.mParentLayoutOfProducts;
        
        for (int ii = 0; ii < layoutOfProduct.getChildCount(); ++ii) {
            View productView = layoutOfProduct.getChildAt(ii);
            if (ii >= count) {
                productView.setVisibility(View.GONE);
                continue;
            }
            // product info.
            ShoppingcartGridItemViewTypeHelper.ShopcartProductItem product =
                (ShoppingcartGridItemViewTypeHelper.ShopcartProductItem) orderInfo.mProductList.get(ii);
            
            fillProductData(mContext,
                productView,
                product,
                orderInfo.mStatus,
                orderInfo.mId);
            
            // This tag is the product that the sub-row's GoProductDetailOnClickListener receives
            // through the view.
            productView.setTag(product);
            // The row is made visible again explicitly, because an earlier bind with fewer
            // products may have hidden it.
            productView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Writes brief, quantity, line total, SKU text and image into one product sub-row, finding
     * each view by id inside itemLayout.
     */
    public void fillProductData(Context context,
        View itemLayout,
        ShoppingcartGridItemViewTypeHelper.ShopcartProductItem data,
        String status,
        int orderItemId) {
        
        // brief.
        TextView text = (TextView) itemLayout.findViewById(R.id.tv_brief);
        text.setText(data.mBrief);
        
        // count of number.
        text = (TextView) itemLayout.findViewById(R.id.tv_countOfPackage);
        String strTmp = context.getString(R.string.orders_count_value);
        strTmp = String.format("%d%s",
            data.mNumber,
            strTmp);
        text.setText(strTmp);
        
        // total amount.
        text = (TextView) itemLayout.findViewById(R.id.tv_totalAmount);
        strTmp = context.getString(R.string.money_symbol);
        // Casting mPrice to float first makes the multiplication float, not int. For example,
        // price 1990 cents times 3 gives 5970, which is shown as 59.70.
        float sum = (float) data.mPrice * data.mNumber / 100.0f;
        strTmp = String.format("%s%.2f",
            strTmp,
            sum);
        text.setText(strTmp);
        
        // sku desc.
        text = (TextView) itemLayout.findViewById(R.id.tv_skuDesc);
        text.setText(data.mProperties);
        
        // Image.
        ImageView imageView = (ImageView) itemLayout.findViewById(R.id.iv_image);
        OrdersListDataCache.getInstance().getFragment();
        // The full image URL is the shared static domain, a slash, then the item's relative path.
        String absoluteUrl = ShoppingcartGridItemViewTypeHelper.ShopcartProductItem.mImageDomain + "/" + data.mImageUrl;
        ImageLoaderUtils.loadImage(imageView,
            absoluteUrl,
            R.drawable.default_product_image_small,
            getImageSize());
    }

    // 商品图片大小。
    private Point getImageSize() {
        
        // The pixel size is computed once per helper on first use and then reused for every image
        // load.
        if (mImageSize != null) {
            return mImageSize;
        }
        
        // Converts a 76 by 70 dp target to pixels through GlobalInfo.dip2px.
        int width = GlobalInfo.getInstance().dip2px(76.0f);
        int height = GlobalInfo.getInstance().dip2px(70.0f);
        mImageSize = new Point(width,
            height);
        return mImageSize;
    }

    // 订单列表项数据。
    public static class OrderInfoData
        extends ItemViewTypeHelperManager.ItemViewData {
        
        // 订单数据。
        
        public String mOrderNumber;     // 订单编号。
        
        /**
         * Passed to fillProductData as the order item id.
         */
        public int mId;
        
        public String mStatus;          // 数据库的状态。
        
        public String mStatusText;      // 状态显示文本。
        
        public String mShippingStatus;  // 物流状态。
        
        public String mShippingCode;
        
        public String mPayStatus;       // 支付状态。
        
        public String mPayCode;         // 支付方式。
        
        public String mProductTotalFee; // 商品总费用。
        
        public String mRealPayFee;      // 实际支付金额。
        
        /**
         * Value in cents; it is divided by 100 for display and also copied into PaidTradeInfo on
         * share.
         */
        public int mAmount;           // 订单总费用。
        
        public String mConsignee;       // 收货人。
        
        public String mAddress;         // 收货地址。
        
        public String mMobile;          // 订单手机号码。
        
        public int mTotalPackage;     // 总套数。
        
        /**
         * Epoch milliseconds, read by Calendar.setTimeInMillis in updateData.
         */
        public long mCreateTime;
        
        public String mOrderTime;
        
        public boolean mCanPay;         // 是否可以支付。
        
        public boolean mCanCancel;      // 是否可以取消。
        
        public boolean mCanDelete;      // 是否可以删除。
        
        public boolean mCanConfirm;     // 是否可以确认收货。
        
        public int mAddressId;
        
        // 支付方式数据集。
        public List<OrderFillingFragment.PaymentTypeInfo> mPaymentTypeInfoList2 =
            new ArrayList<OrderFillingFragment.PaymentTypeInfo>();
        
        public String mLogisticsNumber; // 物流单号。
        
        /**
         * Compared against mPayStatus by isOrderNeedPaid.
         */
        public static final String PS_UNPAID = "PS_UNPAID"; // 待付款。
        
        public static final String PS_PAYED = "PS_PAYED";   // 付款完成。
        
        /**
         * The OS_ values are compared against mStatus. OS_CANCELED shows the delete icon and
         * blocks payment, OS_FINISH allows comments, and OS_VERIFIED allows refunds.
         */
        public static final String OS_CONFIRMED = "OS_CONFIRMED";
        
        public static final String OS_VERIFIED = "OS_VERIFIED";
        
        public static final String OS_CLOSED = "OS_CLOSED";
        
        public static final String OS_FINISH = "OS_FINISH";
        
        public static final String OS_CANCELED = "OS_CANCELED";
        
        public static final String OS_INVALID = "OS_INVALID";
        
        // 订单商品。
        public List<ItemViewTypeHelperManager.ItemViewData> mProductList = new ArrayList<ItemViewTypeHelperManager.ItemViewData>();
        
        /**
         * Decides whether updateData shows the share button and attaches its listener.
         */
        public boolean mIsCanShare; // 是否支持分享。
        
        // 物流信息。
        public List<LogisticsDetailDataCache.PackageLogisticsInfo> mLogisticsInfos;
        
        public boolean mSplitOrder; // 是否拆单。
        
        public Map<String, List<ShoppingcartGridItemViewTypeHelper.ShopcartProductItem>> mSplitOrderGroup;
        
    }
    
    /**
     * One instance per row, stored as the row's tag by createItemView and read back by updateData.
     */
    private class ViewHolder {
        
        public TextView mOrderNumber;
        public TextView mStatus;
        public TextView mAmount;
        public TextView mCreateTime;

        public TextView mTotalPackage;

        public ViewGroup mLayoutOfMore;
        public ViewGroup mLayoutOfOperation;

        public View mCheckout;
        public View mCancel;
        public View mDelete;
        public View mShare;
        
        public ViewGroup mParentLayoutOfProducts; // 商品列表项视图容器。
        public ViewGroup mLayoutOfOrderInfo; // 订单详情。
    }
    
    /**
     * On tap, copies the order's amount, number, package count, product list and pay code into the
     * PaidTradeInfo singleton. It then registers a PaymentSuccessFragment, flagged as coming from
     * the order list, with FragmentSwitcher and starts ModuleActivity.
     */
    public static class OrderListItemShareOnClick
        implements View.OnClickListener {
        
        private Context mContext;
        
        public OrderListItemShareOnClick(Context context) {
            mContext = context;
        }
        
        @Override
        public void onClick(View v) {
            
            OrderInfoData orderInfo = (OrderInfoData) v.getTag();
            // A share view without an order tag does nothing.
            if (orderInfo == null) {
                return;
            }
            // 填充PaidTradeInfo。
            OrderFillingFragment.PaidTradeInfo.getInstance().mAmount = orderInfo.mAmount;
            OrderFillingFragment.PaidTradeInfo.getInstance().mOrderNumber = orderInfo.mOrderNumber;
            OrderFillingFragment.PaidTradeInfo.getInstance().mTotalPackage = orderInfo.mTotalPackage;
            // Assigns the order's own list reference, so PaidTradeInfo and the order hold the same
            // list object.
            OrderFillingFragment.PaidTradeInfo.getInstance().mProductList = orderInfo.mProductList;
            OrderFillingFragment.PaidTradeInfo.getInstance().mPaymentCode = orderInfo.mPayCode;
            
            PaymentSuccessFragment nextFragment = new PaymentSuccessFragment();
            nextFragment.setShareIsFromOrderList(true);
            
            // The intent carries no extras; the next fragment goes through FragmentSwitcher and
            // the order data through PaidTradeInfo, both set before startActivity.
            Intent intent = new Intent(mContext, ModuleActivity.class);
            FragmentSwitcher.getInstance().setNextFragment(nextFragment);
            mContext.startActivity(intent);
        }
    }
}
