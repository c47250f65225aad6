/*
 * Creates and binds the row views of a comment list. Each new row gets a CommentInfoViewHolder
 * stored as its tag. Each bind passes that holder, the comment data, a cached avatar size and the
 * fragment registered for this helper's level to
 * ProductDetailCommentBlockViewTypeHelper.updateCommentItem.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.ItemViewTypeHelperManager;

public class ProductCommentListItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
    private String mCommentLevel = "";
    private Point              mUserImageSize          = null;

    public ProductCommentListItemViewTypeHelper(Context context, int layoutResId, String commentLevel)
    {
        super(context, layoutResId);
        mCommentLevel = commentLevel;
    }

    @Override
    public View createItemView()
    {
        View itemView = super.createItemView();

        ProductDetailCommentBlockViewTypeHelper.CommentInfoViewHolder viewHolder = new ProductDetailCommentBlockViewTypeHelper.CommentInfoViewHolder();
        ProductDetailCommentBlockViewTypeHelper.initCommentViewHolder(viewHolder, (ViewGroup) itemView);
        itemView.setTag(viewHolder);

        return itemView;
    }

    @Override
    public void updateData(View itemView, ItemViewTypeHelperManager.ItemViewData itemdata, int position)
    {
        // Expects a view made by createItemView, whose tag is the holder, and data of type
        // ProductCommentItemInfo; other inputs fail these casts.
        ProductDetailCommentBlockViewTypeHelper.CommentInfoViewHolder viewHolder = (ProductDetailCommentBlockViewTypeHelper.CommentInfoViewHolder) itemView.getTag();
        CommentGridItemViewTypeHelper.ProductCommentItemInfo dataInfo = (CommentGridItemViewTypeHelper.ProductCommentItemInfo) itemdata;
        ProductDetailCommentBlockViewTypeHelper.updateCommentItem(ProductCommentListDataCache.getInstance(mCommentLevel).getFragment(), viewHolder, dataInfo, mContext, getUserImageSize());
    }

    /**
     * Computes a 50 dp square once per helper and reuses it for every later row.
     */
    private Point getUserImageSize()
    {
        if (mUserImageSize != null)
        {
            return mUserImageSize;
        }
        else
        {
            GlobalInfo.getInstance().loadDeviceWindowSize();
            int dfValue = GlobalInfo.getInstance().dip2px(50.0f);
            int width = dfValue;
            int height = dfValue;
            mUserImageSize = new Point(width, height);
            return mUserImageSize;
        }
    }

}
