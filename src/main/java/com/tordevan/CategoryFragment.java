/*
 * Two-level category browser fed by one GET when the view is created. Both lists use the private
 * CategoryAdapter: one inflates level-1 rows and the other level-2 grid cells. mCategories holds
 * the parsed top categories, and mSelectedIndex marks the one whose children fill the grid. The
 * reply goes through CategoryReaderListener to updateCategories, which rebuilds mCategories and
 * reselects. selectCategory is the one place that marks a row and swaps the grid contents.
 * gotoProductList is static and needs only a Context; it puts the search url into the shared
 * ProductListDataCache before pushing the list fragment.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.ChooseFilterProductFragment.ProductCategoryModel;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ImageLoaderUtils;
import com.tordevan.base.ui.InformationBox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product catalogue: the top categories (GET /category → data.categories) on the left, the
 * subcategories of the selected one on the right. A subcategory opens the product list of its link;
 * the brands entry opens the brand index.
 */
public class CategoryFragment extends BaseFragment {
	private List<ProductCategoryModel> mCategories = new ArrayList<ProductCategoryModel>();
	/**
	 * Kept across reloads: updateCategories reselects this index if it still fits the new list and
	 * falls back to 0 otherwise.
	 */
	private int mSelectedIndex = 0;
	private CategoryAdapter mLevel1Adapter;
	private CategoryAdapter mLevel2Adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_category, container, false);
		setRootView(v);
		FooterBar.hideFooterBar(getActivity());

		ListView level1 = (ListView) v.findViewById(R.id.lv_category_level1);
		mLevel1Adapter = new CategoryAdapter(getActivity(), R.layout.category_level1_item);
		level1.setAdapter(mLevel1Adapter);
		level1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectCategory(position);
			}
		});

		GridView level2 = (GridView) v.findViewById(R.id.gv_category_level2);
		mLevel2Adapter = new CategoryAdapter(getActivity(), R.layout.category_level2_item);
		level2.setAdapter(mLevel2Adapter);
		level2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A subcategory whose link is null does nothing when tapped.
				ProductCategoryModel model = mLevel2Adapter.getItem(position);
				if (model.link != null) {
					gotoProductList(getActivity(), model.link);
				}
			}
		});

		v.findViewById(R.id.layout_brands).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the brand index in a new activity rather than replacing this fragment.
				FragmentSwitcher.getInstance().pushFragmentInNewActivity(view.getContext(), new BrandsFragment());
			}
		});

		PostRequestHelper.postJsonInfo(Request.Method.GET, "/category", new CategoryReaderListener(), null);
		return v;
	}

	/**
	 * Opens the product list for a search url such as "/products?keyword=abc" or "products?cid=5".
	 */
	public static void gotoProductList(Context context, String urlParam) {
		// The list fragment is created without arguments, so the url reaches it only through the
		// shared ProductListDataCache. The url is stored first so that it is in place before the
		// new screen is pushed.
		ProductListDataCache.getInstance().setUrlParam(urlParam, true);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, new ProductListFragment());
	}

	private void selectCategory(int position) {
		// Out-of-range positions return without any change. This includes 0 when mCategories is
		// empty, so an empty reply leaves the grid showing what it had before.
		if (position < 0 || position >= mCategories.size())
			return;
		mSelectedIndex = position;
		mLevel1Adapter.setSelected(position);
		List<ProductCategoryModel> children = mCategories.get(position).subChildren;
		// A category without subChildren gets a new empty list, because setData copies its
		// argument and copying a null list throws.
		mLevel2Adapter.setData(children != null ? children : new ArrayList<ProductCategoryModel>());
	}

	private void updateCategories(JSONObject jsonData) throws Exception {
		// Cleared before parsing. If parsing throws midway, mCategories holds only the entries
		// read so far, while the level-1 adapter still shows its earlier copy, because setData is
		// not reached.
		mCategories.clear();
		JSONArray array = jsonData.getJSONArray("categories");
		for (int i = 0; i < array.length(); i++) {
			// Entries for which parseBrand returns null are dropped, so positions in mCategories
			// follow the level-1 rows, not the reply array.
			ProductCategoryModel model = ChooseFilterProductFragment.parseBrand(array.getJSONObject(i));
			if (model != null) {
				mCategories.add(model);
			}
		}
		mLevel1Adapter.setData(mCategories);
		// Example: if index 3 was selected and the new reply has 2 categories, 3 < 2 is false and
		// the first category is selected.
		selectCategory(mSelectedIndex < mCategories.size() ? mSelectedIndex : 0);
	}

	private class CategoryReaderListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// Drops a reply that arrives after detaching, when there is no activity to show it in.
			if (getActivity() == null)
				return;
			BaseCommDataParser parser = new BaseCommDataParser();
			if (parser.parse(response) != 0) {
				InformationBox.getInstance().Toast(getActivity(), parser.getMessage());
				return;
			}
			try {
				updateCategories(response.getJSONObject("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One adapter class serves both levels. The layout id decides how a row looks, and getView
	 * fills only the views that layout contains.
	 */
	private static class CategoryAdapter extends BaseAdapter {
		private List<ProductCategoryModel> mData = new ArrayList<ProductCategoryModel>();
		private LayoutInflater mInflater;
		private int mLayoutId;
		/**
		 * -1 means no row is selected. Only the level-1 adapter ever receives setSelected, so grid
		 * cells stay unselected.
		 */
		private int mSelected = -1;

		CategoryAdapter(Context context, int layoutId) {
			mInflater = LayoutInflater.from(context);
			mLayoutId = layoutId;
		}

		void setData(List<ProductCategoryModel> data) {
			// Copies the list, so later changes to mCategories or to a category's children do not
			// reach the adapter until setData is called again.
			mData = new ArrayList<ProductCategoryModel>(data);
			notifyDataSetChanged();
		}

		void setSelected(int position) {
			mSelected = position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public ProductCategoryModel getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across setData calls.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(mLayoutId, parent, false);
			}
			ProductCategoryModel model = mData.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.tv_category_name);
			name.setText(model.name);
			// Set on every bind, because a recycled convertView may still carry the selected state
			// of another position.
			convertView.setSelected(position == mSelected);
			ImageView icon = (ImageView) convertView.findViewById(R.id.iv_category_icon);
			// The icon view is optional: a layout without iv_category_icon gets no image.
			if (icon != null) {
				// Only the first image is used. With a null or empty img list, src is null when
				// passed to loadImage.
				String src = (model.img != null && model.img.size() > 0) ? model.img.get(0).src : null;
				ImageLoaderUtils.loadImage(src, icon, ImageLoaderUtils.initOptions(R.drawable.default_product_image_small));
			}
			return convertView;
		}
	}
}
