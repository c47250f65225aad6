/*
 * Shows a live-show product's detail from LiveShowProductDetailDataCache and wires the
 * shopping-cart bar to it. onCreateView first draws what the caller stored (name and picture),
 * then binds itself to the cache and forces a reload. ProductReaderListener.updateUIInfo finds the
 * fragment through the cache and calls updateProductData. That method overwrites the name, sets
 * the price, monthly sales and sold-out state, and fills in the picture only if none was given. A
 * consult tap on the bar opens the consultation screen for the same product.
 */
package com.tordevan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.LiveShowShoppingcartBar;

import org.json.JSONObject;

/**
 * Product of a live show: picture, name, price and sales, with the live-show bar at the bottom
 * (collect, consult, share, add to cart). The product comes from LiveShowProductDetailDataCache.
 */
public class LiveShowProductDetailFragment extends BaseFragment implements LiveShowShoppingcartBar.OnBarItemClickListener {
	private ImageView mImage;
	private TextView mName;
	private TextView mPrice;
	private TextView mSellCount;
	private LiveShowShoppingcartBar mBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_liveshow_product_detail, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		mImage = (ImageView) v.findViewById(R.id.iv_product_image);
		mName = (TextView) v.findViewById(R.id.tv_product_name);
		mPrice = (TextView) v.findViewById(R.id.tv_product_price);
		mSellCount = (TextView) v.findViewById(R.id.tv_sell_count);
		mBar = (LiveShowShoppingcartBar) v.findViewById(R.id.liveshow_shoppingcart_bar);

		LiveShowProductDetailDataCache dataCache = LiveShowProductDetailDataCache.getInstance();
		// The bar is given the id before any reply arrives, since its buttons act on it.
		mBar.setProductId(dataCache.getProductId());
		mBar.setProductName(dataCache.getProductName());
		mBar.setOnBarItemClickListener(this);
		mName.setText(dataCache.getProductName());
		// The picture is loaded now only when the caller supplied one; otherwise updateProductData
		// derives it from the reply.
		if (!TextUtils.isEmpty(dataCache.getFirstImagePath())) {
			ImageLoaderUtils.loadImage(dataCache.getFirstImagePath(), mImage,
					ImageLoaderUtils.initOptions(R.drawable.default_product_image_middle));
		}

		// Binding must come before forceReload, because initUpdaters reads the bound fragment's
		// activity.
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
		return v;
	}

	@Override
	public void onDetach() {
		// After this, updateUIInfo returns 1 and leaves the views alone.
		LiveShowProductDetailDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	@Override
	public void OnCommentClickListener(int productId) {
		LiveShowProductDetailDataCache dataCache = LiveShowProductDetailDataCache.getInstance();
		LiveIndexItemViewTypeHelper.gotoConsultFragment(getActivity(), productId,
				dataCache.getFirstImagePath(), dataCache.getProductName());
	}

	@Override
	public void OnFavouriteResult(boolean isFavourite) {
	}

	/**
	 * data: imgPath, product.{salesPerMonth, product.{name, productId, sellCount, minPriceYuan,
	 * pictureUrlList?}}; a product whose stock (product.storageNumber) is 0 shows as sold out.
	 */
	private void updateProductData(JSONObject jsonData) throws Exception {
		LiveShowProductDetailDataCache dataCache = LiveShowProductDetailDataCache.getInstance();
		JSONObject object = jsonData.getJSONObject("product");
		JSONObject product = object.getJSONObject("product");
		String name = product.getString("name");
		// Stored back into the cache, so a consultation opened later from this screen shows the
		// server's name.
		dataCache.setProductName(name);
		mBar.setProductName(name);
		mName.setText(name);
		// minPriceYuan is read as a string and passed unchanged into the formatted resource.
		mPrice.setText(getString(R.string.liveshow_product_price, product.getString("minPriceYuan")));
		mSellCount.setText(getString(R.string.liveshow_product_sell_count, object.getInt("salesPerMonth")));
		// A missing or null storageNumber leaves the bar's sold-out state untouched; 0 marks the
		// product sold out, and any other number clears that state.
		if (!product.isNull("storageNumber")) {
			mBar.setAddShoppingcartBtnSellOut(product.getInt("storageNumber") == 0);
		}
		// Only the first picture is used, joined to imgPath with a slash; e.g. imgPath p and
		// ["a.jpg"] give p/a.jpg. An empty list throws at getString(0), after the name, price and
		// sales have already been set.
		if (TextUtils.isEmpty(dataCache.getFirstImagePath()) && !product.isNull("pictureUrlList")) {
			String path = jsonData.getString("imgPath") + "/" + product.getJSONArray("pictureUrlList").getString(0);
			dataCache.setFirstImagePath(path);
			ImageLoaderUtils.loadImage(path, mImage, ImageLoaderUtils.initOptions(R.drawable.default_product_image_middle));
		}
	}

	public static class ProductReaderListener extends InfoReaderListener {
		public ProductReaderListener(PageInfoReader reader, DataParser parser) {
			super(reader, parser);
		}

		@Override
		public int updateUIInfo(DataParser parser) {
			LiveShowProductDetailFragment fragment = (LiveShowProductDetailFragment) LiveShowProductDetailDataCache.getInstance().getFragment();
			if (fragment == null) {
				return 1;
			}
			BaseCommDataParser commParser = (BaseCommDataParser) parser;
			if (!commParser.isSuccessed()) {
				return 2;
			}
			// Fields set before an exception keep their new values; the exception is printed and 0
			// is returned.
			try {
				fragment.updateProductData(commParser.getJsonData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
}
