package com.tordevan.base.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.CounterIntroSelectLayout;
import com.tordevan.R;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel of the product list: one choice each of category, child category (of the
 * chosen category), brand and efficiency. The choices are loaded for the list's category or
 * keyword from GET products/filter?cid= | ?keyword=, whose data is
 * {"categories":[{"name","link","children":[{"name","link"}]}],"brands":[{"name","pv"}],
 * "efficiencies":[{"name","pv"}]}; a category link carries its "cid=..." pair, brands and
 * efficiencies a "pv" value. Tapping a chosen item again clears it. The complete button hands
 * the choice to OnSelectFilterComplete.
 */
public class ProductsSearchFilterView extends LinearLayout {

	private LayoutInflater mInflater = null;

	private List<FilterItemModel> mCategories = new ArrayList<FilterItemModel>();
	private List<FilterItemModel> mBrands = new ArrayList<FilterItemModel>();
	private List<FilterItemModel> mEfficiencies = new ArrayList<FilterItemModel>();

	private SelectFilterModel mSelectFilterModel = new SelectFilterModel();
	private OnSelectFilterComplete mOnSelectFilterComplete = null;

	private CounterIntroSelectLayout mCategoryLayout;
	private CounterIntroSelectLayout mChildCategoryLayout;
	private CounterIntroSelectLayout mBrandLayout;
	private CounterIntroSelectLayout mEfficiencyLayout;
	private TextView mCategoryText;
	private TextView mChildCategoryText;
	private TextView mBrandText;
	private TextView mEfficiencyText;

	public ProductsSearchFilterView(Context context) {
		super(context);
		initView(context);
	}

	public ProductsSearchFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		mInflater = LayoutInflater.from(context);
		View root = mInflater.inflate(R.layout.view_search_products_filter, this);

		mCategoryLayout = (CounterIntroSelectLayout) root.findViewById(R.id.counter_intro_filter_category);
		mChildCategoryLayout = (CounterIntroSelectLayout) root.findViewById(R.id.counter_intro_filter_child_category);
		mBrandLayout = (CounterIntroSelectLayout) root.findViewById(R.id.counter_intro_filter_brand);
		mEfficiencyLayout = (CounterIntroSelectLayout) root.findViewById(R.id.counter_intro_filter_efficiency);
		mCategoryText = (TextView) root.findViewById(R.id.tv_filter_select_category);
		mChildCategoryText = (TextView) root.findViewById(R.id.tv_filter_select_child_category);
		mBrandText = (TextView) root.findViewById(R.id.tv_filter_select_brand);
		mEfficiencyText = (TextView) root.findViewById(R.id.tv_filter_select_efficiency);

		root.findViewById(R.id.tv_filter_complete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSelectFilterComplete != null) {
					mOnSelectFilterComplete.onComplete(mSelectFilterModel);
				}
			}
		});
		showChoices();
	}

	/**
	 * Loads the choices for a category id; the previous choice is cleared.
	 */
	public void init(FragmentActivity activity, int cid) {
		load(activity, "products/filter?cid=" + cid);
	}

	/**
	 * Loads the choices for a search keyword; the previous choice is cleared. The keyword comes
	 * either as typed or as read from the list's url (already encoded), so it is decoded first.
	 */
	public void init(FragmentActivity activity, String keyword) {
		String encoded = keyword;
		try {
			String decoded = keyword;
			try {
				decoded = URLDecoder.decode(keyword, "UTF-8");
			} catch (IllegalArgumentException e) {
				// Not a valid encoded form, so it is taken as typed.
			}
			encoded = URLEncoder.encode(decoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		load(activity, "products/filter?keyword=" + encoded);
	}

	public void setOnSelectFilterComplete(OnSelectFilterComplete listener) {
		mOnSelectFilterComplete = listener;
	}

	/**
	 * The current choice (the view keeps changing it; callers copy it to keep it).
	 */
	public SelectFilterModel getSelectFilterModel() {
		return mSelectFilterModel;
	}

	/**
	 * The "cid=..." pair of a category link, e.g. "/products?cid=34&sort=sell" gives "cid=34";
	 * "" when the link has none.
	 */
	public static String getCid(String link) {
		if (link == null) {
			return "";
		}
		int index = link.indexOf("cid=");
		if (index < 0) {
			return "";
		}
		String cid = link.substring(index);
		int end = cid.indexOf("&");
		if (end >= 0) {
			cid = cid.substring(0, end);
		}
		return cid;
	}

	private void load(FragmentActivity activity, String url) {
		mSelectFilterModel = new SelectFilterModel();
		mCategories = new ArrayList<FilterItemModel>();
		mBrands = new ArrayList<FilterItemModel>();
		mEfficiencies = new ArrayList<FilterItemModel>();
		showChoices();
		PostRequestHelper.postJsonInfo(Request.Method.GET, url, new FilterDataListener(), null,
				new VolleyResponseErrorListener(activity), null);
	}

	private class FilterDataListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			BaseCommDataParser parser = new BaseCommDataParser();
			if (parser.parse(response) != 0) {
				return;
			}
			try {
				JSONObject data = parser.getJsonData();
				mCategories = parseItems(data.optJSONArray("categories"));
				mBrands = parseItems(data.optJSONArray("brands"));
				mEfficiencies = parseItems(data.optJSONArray("efficiencies"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			showChoices();
		}
	}

	private static List<FilterItemModel> parseItems(JSONArray array) {
		List<FilterItemModel> items = new ArrayList<FilterItemModel>();
		if (array == null) {
			return items;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json == null) {
				continue;
			}
			FilterItemModel item = new FilterItemModel();
			item.name = json.optString("name");
			item.link = json.optString("link", null);
			item.pv = json.optString("pv", null);
			item.children = parseItems(json.optJSONArray("children"));
			items.add(item);
		}
		return items;
	}

	/**
	 * Rebuilds the four rows of choices from the loaded lists and the current choice.
	 */
	private void showChoices() {
		fillLayout(mCategoryLayout, mCategories, mSelectFilterModel.categoryModel, new ItemChosen() {
			@Override
			public void onChosen(FilterItemModel item) {
				mSelectFilterModel.categoryModel = item;
				// A child belongs to one category, so a new category drops it.
				mSelectFilterModel.childCategoryModel = null;
			}
		});
		List<FilterItemModel> children = new ArrayList<FilterItemModel>();
		if (mSelectFilterModel.categoryModel != null && mSelectFilterModel.categoryModel.children != null) {
			children = mSelectFilterModel.categoryModel.children;
		}
		fillLayout(mChildCategoryLayout, children, mSelectFilterModel.childCategoryModel, new ItemChosen() {
			@Override
			public void onChosen(FilterItemModel item) {
				mSelectFilterModel.childCategoryModel = item;
			}
		});
		fillLayout(mBrandLayout, mBrands, mSelectFilterModel.brandModel, new ItemChosen() {
			@Override
			public void onChosen(FilterItemModel item) {
				mSelectFilterModel.brandModel = item;
			}
		});
		fillLayout(mEfficiencyLayout, mEfficiencies, mSelectFilterModel.efficiencyModel, new ItemChosen() {
			@Override
			public void onChosen(FilterItemModel item) {
				mSelectFilterModel.efficiencyModel = item;
			}
		});

		setChosenText(mCategoryText, mSelectFilterModel.categoryModel);
		setChosenText(mChildCategoryText, mSelectFilterModel.childCategoryModel);
		setChosenText(mBrandText, mSelectFilterModel.brandModel);
		setChosenText(mEfficiencyText, mSelectFilterModel.efficiencyModel);
	}

	private void setChosenText(TextView textView, FilterItemModel item) {
		if (item == null) {
			textView.setText(R.string.all);
		} else {
			textView.setText(item.name);
		}
	}

	private interface ItemChosen {
		/** item is null when the chosen item was tapped again. */
		void onChosen(FilterItemModel item);
	}

	private void fillLayout(CounterIntroSelectLayout layout, List<FilterItemModel> items,
			FilterItemModel chosen, final ItemChosen itemChosen) {
		layout.removeAllViews();
		// A section without choices is hidden.
		((View) layout.getParent()).setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
		for (int i = 0; i < items.size(); i++) {
			final FilterItemModel item = items.get(i);
			final boolean isChosen = item.equals(chosen);
			View itemView = mInflater.inflate(R.layout.search_products_filter_text_item, layout, false);
			TextView text = (TextView) itemView.findViewById(R.id.tv_filter_item_text);
			text.setText(item.name);
			itemView.setSelected(isChosen);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemChosen.onChosen(isChosen ? null : item);
					showChoices();
				}
			});
			layout.addItemView(itemView);
		}
	}

	public interface OnSelectFilterComplete {
		public void onComplete(SelectFilterModel selectFilterModel);
	}

	/**
	 * One choice: a category (link) or a brand or efficiency (pv).
	 */
	public static class FilterItemModel {
		public String name;
		public String link;
		public String pv;
		public List<FilterItemModel> children;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof FilterItemModel)) {
				return false;
			}
			FilterItemModel other = (FilterItemModel) o;
			return TextUtils.equals(name, other.name) && TextUtils.equals(link, other.link)
					&& TextUtils.equals(pv, other.pv);
		}

		@Override
		public int hashCode() {
			return (name + "|" + link + "|" + pv).hashCode();
		}
	}

	/**
	 * The chosen category, child category, brand and efficiency; null where nothing is chosen.
	 */
	public static class SelectFilterModel {
		public FilterItemModel categoryModel;
		public FilterItemModel childCategoryModel;
		public FilterItemModel brandModel;
		public FilterItemModel efficiencyModel;

		public SelectFilterModel copy() {
			SelectFilterModel model = new SelectFilterModel();
			model.categoryModel = categoryModel;
			model.childCategoryModel = childCategoryModel;
			model.brandModel = brandModel;
			model.efficiencyModel = efficiencyModel;
			return model;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SelectFilterModel)) {
				return false;
			}
			SelectFilterModel other = (SelectFilterModel) o;
			return same(categoryModel, other.categoryModel)
					&& same(childCategoryModel, other.childCategoryModel)
					&& same(brandModel, other.brandModel)
					&& same(efficiencyModel, other.efficiencyModel);
		}

		@Override
		public int hashCode() {
			int hash = 0;
			FilterItemModel[] items = {categoryModel, childCategoryModel, brandModel, efficiencyModel};
			for (FilterItemModel item : items) {
				hash = hash * 31 + (item == null ? 0 : item.hashCode());
			}
			return hash;
		}

		private static boolean same(FilterItemModel a, FilterItemModel b) {
			return a == null ? b == null : a.equals(b);
		}
	}
}
