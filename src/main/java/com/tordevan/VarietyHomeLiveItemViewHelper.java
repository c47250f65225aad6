package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.UIHelper;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

/**
 * One live show on the home feed: the shop (head picture, flag, name, address, follow state) and
 * up to three of its products. Tapping the shop opens its live page, tapping a product opens the
 * live-show product detail.
 */
public class VarietyHomeLiveItemViewHelper extends ItemViewTypeHelper {

	private static final int[] PRODUCT_LAYOUT_IDS = {R.id.layout_product_one, R.id.layout_product_two, R.id.layout_product_three};
	private static final int[] PRODUCT_IMAGE_IDS = {R.id.image_product_one, R.id.image_product_two, R.id.image_product_three};
	private static final int[] PRODUCT_NAME_IDS = {R.id.text_product_name_one, R.id.text_product_name_two, R.id.text_product_name_three};
	private static final int[] PRODUCT_PRICE_IDS = {R.id.text_product_price_one, R.id.text_product_price_two, R.id.text_product_price_three};

	public VarietyHomeLiveItemViewHelper(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View createItemView() {
		View view = super.createItemView();
		ViewHolder holder = new ViewHolder();
		holder.mBusinessLayout = view.findViewById(R.id.layout_business);
		holder.mBusinessImage = (ImageView) view.findViewById(R.id.image_business_head);
		holder.mBusinessFlag = (ImageView) view.findViewById(R.id.image_business_flag);
		holder.mBusinessName = (TextView) view.findViewById(R.id.text_business_name);
		holder.mAddress = (TextView) view.findViewById(R.id.text_business_address);
		holder.mFollow = (TextView) view.findViewById(R.id.text_follow);
		for (int i = 0; i < 3; i++) {
			holder.mProductLayouts[i] = view.findViewById(PRODUCT_LAYOUT_IDS[i]);
			holder.mProductImages[i] = (ImageView) view.findViewById(PRODUCT_IMAGE_IDS[i]);
			holder.mProductNames[i] = (TextView) view.findViewById(PRODUCT_NAME_IDS[i]);
			holder.mProductPrices[i] = (TextView) view.findViewById(PRODUCT_PRICE_IDS[i]);
			holder.mProductLayouts[i].setOnClickListener(new ProductOnClickListener());
		}
		holder.mBusinessLayout.setOnClickListener(new BusinessOnClickListener());
		view.setTag(holder);
		return view;
	}

	@Override
	public void updateData(View view, ItemViewData itemData, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		LiveShowItem item = (LiveShowItem) itemData;

		holder.mBusinessLayout.setTag(item);
		holder.mBusinessName.setText(item.mBusinessName);
		holder.mAddress.setText(item.mAddress);
		holder.mFollow.setText(item.mIsFollow ? R.string.home_live_followed : R.string.home_live_follow);
		ImageLoaderUtils.loadImage(item.mBusinessImageUrl, holder.mBusinessImage,
				ImageLoaderUtils.initRoundOptions(R.drawable.default_product_image_small));
		ImageLoaderUtils.loadImage(item.mBusinessFlagUrl, holder.mBusinessFlag,
				ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));

		int[] ids = {item.mProductIdOne, item.mProductIdTwo, item.mProductIdThree};
		String[] names = {item.mProductNameOne, item.mProductNameTwo, item.mProductNameThree};
		String[] images = {item.mProductImageUrlOne, item.mProductImageUrlTwo, item.mProductImageUrlThree};
		String[] signs = {item.mCurrencySignOne, item.mCurrencySignTwo, item.mCurrencySignThree};
		int[] prices = {item.mProductPriceOne, item.mProductPriceTwo, item.mProductPriceThree};
		for (int i = 0; i < 3; i++) {
			// A slot without a product (id 0) keeps its place but shows nothing.
			if (ids[i] == 0) {
				holder.mProductLayouts[i].setVisibility(View.INVISIBLE);
				holder.mProductLayouts[i].setTag(null);
				continue;
			}
			holder.mProductLayouts[i].setVisibility(View.VISIBLE);
			holder.mProductLayouts[i].setTag(new LiveProduct(ids[i], images[i], names[i]));
			holder.mProductNames[i].setText(names[i]);
			// Prices are in fen.
			holder.mProductPrices[i].setText(String.format("%s%.2f", signs[i], prices[i] / 100.0));
			ImageLoaderUtils.loadImage(images[i], holder.mProductImages[i],
					ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
		}
	}

	private static class LiveProduct {
		int mId;
		String mImageUrl;
		String mName;

		LiveProduct(int id, String imageUrl, String name) {
			mId = id;
			mImageUrl = imageUrl;
			mName = name;
		}
	}

	private static class ProductOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			LiveProduct product = (LiveProduct) v.getTag();
			if (product == null)
				return;
			ProductDetailRelateLiveShowBlockViewTypeHelper.goLiveProductDetailFragment(v.getContext(),
					product.mId, product.mImageUrl, product.mName);
		}
	}

	private static class BusinessOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			LiveShowItem item = (LiveShowItem) v.getTag();
			if (item == null)
				return;
			UIHelper.goToLiveBusiness(v.getContext(), String.valueOf(item.mBusinessId));
		}
	}

	private static class ViewHolder {
		View mBusinessLayout;
		ImageView mBusinessImage;
		ImageView mBusinessFlag;
		TextView mBusinessName;
		TextView mAddress;
		TextView mFollow;
		View[] mProductLayouts = new View[3];
		ImageView[] mProductImages = new ImageView[3];
		TextView[] mProductNames = new TextView[3];
		TextView[] mProductPrices = new TextView[3];
	}

	public static class LiveShowItem extends ItemViewData {
		public boolean mIsFollow;

		public int mBusinessId;
		public String mBusinessName;
		public String mBusinessFlagUrl;
		public String mBusinessImageUrl;
		public String mAddress;

		public int mProductIdOne;
		public String mProductNameOne;
		public String mProductImageUrlOne;
		public String mCurrencySignOne;
		public int mProductPriceOne;

		public int mProductIdTwo;
		public String mProductNameTwo;
		public String mProductImageUrlTwo;
		public String mCurrencySignTwo;
		public int mProductPriceTwo;

		public int mProductIdThree;
		public String mProductNameThree;
		public String mProductImageUrlThree;
		public String mCurrencySignThree;
		public int mProductPriceThree;
	}
}
