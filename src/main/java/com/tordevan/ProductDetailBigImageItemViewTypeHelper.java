/*
 * Builds and refreshes the header row of a product detail list: a swipeable big-image gallery, an
 * alternate single effect image, a favourite toggle, a discount badge and a tax logo.
 * createItemView inflates the layout through the base helper, sizes the image areas to the screen
 * width, and stores a ViewHolder as the view's tag. updateData later reads that tag back, so it
 * must only receive views made by createItemView. Tapping the favourite icon posts a collect or
 * uncollect request, and the response listener flips the item's favourite flag and icon. Image
 * URLs are built by joining the shared static mImageDomain with each relative path.
 */
package com.tordevan;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.WidgetController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductDetailBigImageItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper
{
	/**
	 * Fixed at construction; it decides here whether the favourite and discount views exist for
	 * the row, and updateData checks it again before showing a discount.
	 */
	private boolean isBonded;
	public ProductDetailBigImageItemViewTypeHelper(Context context, int layoutId, boolean isBonded)
	{
		super(context, layoutId);
		this.isBonded = isBonded;
	}

	@Override
	public View createItemView()
	{
		View convertView = super.createItemView();

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mBigImage = (NetworkAdvertiseView)convertView.findViewById(R.id.slideshowView);
		viewHolder.mBigImage.setAutoPlayState(false);
		ViewGroup imageContainer = (ViewGroup)convertView.findViewById(R.id.layout_headAdertise);
		Point size = GlobalInfo.getInstance().loadDeviceWindowSize();
		// Keeps a 640:552 aspect ratio with integer truncation, e.g. a 720 px wide window gives
		// 720*552/640 = 621 px.
		int height = size.x * 552 / 640;

		WidgetController.setViewSize(imageContainer, size.x, height);
		WidgetController.setViewSize(viewHolder.mBigImage, size.x, height);

		viewHolder.mBigSkuImage = (ImageView)convertView.findViewById(R.id.iv_bigSkuImage);
		WidgetController.setViewSize(viewHolder.mBigSkuImage, size.x, height);
		viewHolder.mFavourite = (ImageView)convertView.findViewById(R.id.img_detail_like);

		viewHolder.mLayoutDiscount = convertView.findViewById(R.id.layout_detail_discount);
		viewHolder.mTvDiscount = (TextView)convertView.findViewById(R.id.tv_detail_discount);
		viewHolder.mTaxLogo   = (ImageView)convertView.findViewById(R.id.img_tax_logo);
		// Bonded rows start with the discount layout visible, but updateData hides it again
		// whenever mDiscount is not positive.
		if (!isBonded) {
			viewHolder.mFavourite.setVisibility(View.GONE);
			viewHolder.mLayoutDiscount.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.mLayoutDiscount.setVisibility(View.VISIBLE);
			viewHolder.mFavourite.setVisibility(View.VISIBLE);
		}

		// updateData casts this tag straight back to ViewHolder, so the tag must not be replaced
		// elsewhere.
		convertView.setTag(viewHolder);


		return convertView;
	}

	public static class ProductDetailBigImageItemData extends ItemViewTypeHelperManager.ItemViewData
	{
		/** view pager data **/
		public List<String> mBigImageUrlList;
		/** product id */
		public int mProductId;
		/** item's effect image url **/
		public String mEffectImageUrl = "";
		/** item favourite flag **/
		public boolean mIsInFavouriteList;
		public int mEffectProperty;
		public float mDiscount;

		/**
		 * Static and shared by every item; it must be set before items are bound, because Java
		 * string concatenation turns a null domain into the literal text "null".
		 */
		public static String mImageDomain;
		public String mTaxLogo;
	}

	public class ViewHolder
	{
		public NetworkAdvertiseView mBigImage;
		public ImageView mBigSkuImage;
		public ImageView mFavourite;
		public View mLayoutDiscount;
		public TextView mTvDiscount;
		public ImageView mTaxLogo;
	}



	/**
	 * Loads the tax logo into a 77 x 30 dp target, showing the bundled placeholder drawable until
	 * the image arrives.
	 */
	private void updateTaxLogo(ViewHolder viewHolder, ProductDetailBigImageItemData itemData)
	{
		int width = GlobalInfo.getInstance().dip2px(77);
		int height = GlobalInfo.getInstance().dip2px(30);
		ImageLoaderUtils.loadImage(viewHolder.mTaxLogo, itemData.mTaxLogo, R.drawable.mianshuiziying, new Point(width, height), false);
	}



	private int updateProductImages(View rootViewOfItem, ViewHolder viewHolder, ProductDetailBigImageItemData itemData)
	{
		NetworkAdvertiseView bitImageView = viewHolder.mBigImage;
		List<NetworkAdvertiseView.AdvertiseImageData> dataList = createAdapterForBigImageView(itemData);

		// The gallery's tag remembers the URL list last bound, compared by reference. A new list
		// object with the same URLs reloads the gallery, while a list changed in place does not.
		// On first bind the tag is null, so loading happens unless the list itself is null.
		List<String> previousData = (List<String>)viewHolder.mBigImage.getTag();
		if (previousData != itemData.mBigImageUrlList)
		{
			bitImageView.initImages(dataList);
			bitImageView.loadImageFromServer(dataList, ProductDetailDataCache.getInstance().getFragment());	
			// Runs only when the gallery reloads, so the choice between gallery and effect image
			// changes only together with the URL list.
			setBigSkuImage(rootViewOfItem, viewHolder, itemData);
			viewHolder.mBigImage.setTag(itemData.mBigImageUrlList);
		}
		return 0;
	}



	private int setBigSkuImage(View convertView, ViewHolder viewHolder, ProductDetailBigImageItemData mItemData)
    {
        // The effect image is used only when its URL is non-null, non-empty and not the literal
        // text "null"; any other value falls back to the gallery.
        if ((mItemData.mEffectImageUrl != null) && (mItemData.mEffectImageUrl.compareTo("")) != 0 && (mItemData.mEffectImageUrl.compareTo("null") != 0))
        {
            viewHolder.mBigImage.setVisibility(View.GONE);
            viewHolder.mBigSkuImage.setVisibility(View.VISIBLE);
            
            Point size = GlobalInfo.getInstance().loadDeviceWindowSize();
            int height = size.x * 552 / 640;
            
            int defaultImage = R.drawable.default_product_image_small;

            // With domain "d" and path "p.jpg", the result is "d/p.jpg".
            String productImgString = ProductDetailBigImageItemData.mImageDomain + "/" + mItemData.mEffectImageUrl;

            ImageLoaderUtils.loadImage(viewHolder.mBigSkuImage, productImgString
                    , defaultImage
                    , new Point(size.x, height));
            viewHolder.mBigSkuImage.setPadding(0,0,0,0);

        }
        else
        {
            viewHolder.mBigSkuImage.setVisibility(View.GONE);
            viewHolder.mBigImage.setVisibility(View.VISIBLE);
        }
        return 0;
	}



    private List<NetworkAdvertiseView.AdvertiseImageData> createAdapterForBigImageView(ProductDetailBigImageItemData mItemData)
    {
        List<NetworkAdvertiseView.AdvertiseImageData> productimageList = new ArrayList<NetworkAdvertiseView.AdvertiseImageData>();

        // A null URL list gives an empty result, so the gallery is initialised with no images.
        if (mItemData.mBigImageUrlList != null)
        {
        	Debuger.printfLog("=============== big image urls ===============");
            for (int i = 0; i < mItemData.mBigImageUrlList.size(); i++)
            {
            	// Each URL is wrapped in a ProductInfoItemData, which is stored as gallery image
            	// data. It carries the full URL and this item's product id.
            	ProductItemBaseViewTypeHelper.ProductInfoItemData itemData = new ProductItemBaseViewTypeHelper.ProductInfoItemData();
            	itemData.mImageUrl = ProductDetailBigImageItemData.mImageDomain
            			+ "/" + mItemData.mBigImageUrlList.get(i);
            	itemData.mProductId = mItemData.mProductId;
                productimageList.add(itemData);
                Debuger.printfLog(String.format("count: %d, current= %d,\n url: %s", mItemData.mBigImageUrlList.size(), i, itemData.mImageUrl));
            }
        }
        return productimageList;
    }

	/**
	 * The request branch is chosen from mData.mIsInFavouriteList at click time. The flag changes
	 * only when a successful response arrives, so taps made before then repeat the same request.
	 * The product id sent is read from ProductDetailDataCache, not from mData.
	 */
	public class AddFavouriteOnClickListener implements View.OnClickListener
	{
		private ProductDetailBigImageItemData mData;
		private ViewHolder mHolder;
		public AddFavouriteOnClickListener(ProductDetailBigImageItemData data, ViewHolder holder) {
			this.mData = data;
			this.mHolder = holder;
		}


		@Override
		public void onClick(View v) {
			JSONObject params = new JSONObject();
			try
			{
				params.put("productId", ProductDetailDataCache.getInstance().getProductId());
			}
			catch (Exception e) {}

			if (this.mData.mIsInFavouriteList) {
				PostRequestHelper.postJsonInfo(
						1,
						"my/account/unCollect",
						new AddFavouriteReaderListener(mData, mHolder), params);
			}
			else {
				PostRequestHelper.postJsonInfo(
						1,
						"product/collect",
						new AddFavouriteReaderListener(mData, mHolder), params);

				// A statistics report is sent only when adding to favourites, not when removing.
				StatisticsDataHelper.BusinessReportData reportData = new StatisticsDataHelper.BusinessReportData();
				reportData.appendParam("act", "/favorite")
						.appendParam("product_id", String.format("%d", ProductDetailDataCache.getInstance().getProductId()));
				StatisticsDataHelper.getInstance().report(reportData);
			}
		}
	}

	public static class AddFavouriteReaderListener implements Response.Listener<JSONObject>
	{
		private ProductDetailBigImageItemData mData;
		private ViewHolder mHolder;
		public AddFavouriteReaderListener(ProductDetailBigImageItemData data, ViewHolder holder) {
			mData = data;
			mHolder = holder;
		}

		@Override
		public void onResponse(JSONObject response) {
			try
			{
				Debuger.printfLog("AddFavouriteReaderListener::onResponse");
				ProductDetailFragment frag = (ProductDetailFragment)ProductDetailDataCache.getInstance().getFragment();
				// With no fragment in the cache, the response is dropped and neither the flag nor
				// the icon changes.
				if (null == frag) {
					return;
				}

				BaseCommDataParser baseCommDataParser = new BaseCommDataParser();

				int result = baseCommDataParser.parse(response);
				// A non-zero parse result is treated as failure: the server's message is toasted
				// and the favourite state is left as it was.
				if (result != 0) {
					baseCommDataParser.getErrorCode();
					InformationBox.getInstance().Toast(frag.getActivity(), baseCommDataParser.getMessage());
				}
				else
				{

					int successMessageId = R.string.add2favourite_success;
					// The message is chosen before the flag flips, so a true flag still means the
					// item was just removed.
					if (mData.mIsInFavouriteList) {
						successMessageId = R.string.deletefavourite_success;
					}

					Context context = frag.getActivity();
					InformationBox.getInstance().Toast(context, context.getString(successMessageId));
						
					// Flipped only after a successful response; the icon is then picked from the
					// new value, xqy_like2 meaning in favourites.
					mData.mIsInFavouriteList = !mData.mIsInFavouriteList;

					if (mData.mIsInFavouriteList) {
						mHolder.mFavourite.setImageResource(R.drawable.xqy_like2);
					}
					else {
						mHolder.mFavourite.setImageResource(R.drawable.xqy_like);
					}
				}

			}
			catch(Exception e)
			{
				// Any exception in handling, including a failed fragment cast, is printed and
				// otherwise ignored.
				e.printStackTrace();
			}
		}
	}


	/**
	 * Refreshes the discount, the favourite icon, the tax logo and the click listener, then the
	 * images last. The image step may skip reloading when the URL list is unchanged.
	 */
	@Override
	public void updateData(View convertView, ItemViewTypeHelperManager.ItemViewData itemData, int position)
	{
		ViewHolder holder = (ViewHolder)convertView.getTag();
		ProductDetailBigImageItemData bigImageData = (ProductDetailBigImageItemData)itemData;
		
		/**update product discount**/
		if (isBonded) {
			if (bigImageData.mDiscount > 0)
			{
				holder.mLayoutDiscount.setVisibility(View.VISIBLE);
				// The discount is shown truncated to an integer, e.g. 8.5 displays as "8".
				holder.mTvDiscount.setText("" + (int) (bigImageData.mDiscount));
			}
			else {
				holder.mLayoutDiscount.setVisibility(View.GONE);
			}
		}
		else {
			holder.mLayoutDiscount.setVisibility(View.GONE);
		}

		if (bigImageData.mIsInFavouriteList) {
			holder.mFavourite.setImageResource(R.drawable.xqy_like2);
		}
		else {
			holder.mFavourite.setImageResource(R.drawable.xqy_like);
		}
		
		updateTaxLogo(holder, bigImageData);

		// A new listener is attached on every bind and replaces the previous one, so a recycled
		// view always toggles the item bound to it most recently.
		holder.mFavourite.setOnClickListener(new AddFavouriteOnClickListener(bigImageData, holder));

		/**update big image list**/
		updateProductImages(convertView, holder, bigImageData);
	}
}
