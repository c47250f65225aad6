/*
 * Example fragment that fills a GridView with 16 placeholder items through a VarietyTypeAdapter.
 * The adapter is given an ItemViewTypeHelperManager holding one SampleItemViewTypeHelper, and
 * every item points at that same helper. The nested listener shows how a page reader result is
 * checked once its data has been parsed.
 */
package com.tordevan.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tordevan.R;
import com.tordevan.SampleItemViewTypeHelper;
import com.tordevan.SampleItemViewTypeHelper.SampleItemInfo;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class SampleFragment extends BaseFragment {

	private GridView mGrid = null;
	private VarietyTypeAdapter mGridAdapter = null;

	private ItemViewTypeHelper mViewTypeOfContent = null;
	private ItemViewTypeHelperManager mTypeHelperManager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_sample, container, false);
		// The root view is stored before initUI, because initGridView finds the grid through
		// mRootView.
		setRootView(v);
		initUI();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void initUI() {
		initGridView();
	}

	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {

		// Lazily builds the manager and its single content helper once, so repeated calls return
		// the same instances.
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfContent = new SampleItemViewTypeHelper(getActivity(),
					R.layout.bonus_points_mall_product_item);
			mTypeHelperManager.addType(mViewTypeOfContent);
		}
		return mTypeHelperManager;
	}

	private void initGridView() {
		mGrid = (GridView) mRootView.findViewById(R.id.gv_content);

		// Java evaluates arguments left to right, so the helper is created before getGridData
		// reads mViewTypeOfContent; swapping the arguments would give items a null helper.
		mGridAdapter = new VarietyTypeAdapter(getActivity(),
				getItemViewTypeHelperManager(), getGridData());
		mGrid.setAdapter(mGridAdapter);
	}

	private List<ItemViewData> getGridData() {
		List<ItemViewData> gridData = new ArrayList<ItemViewData>();

		int quantity = 16;

		for (int i = 0; i < quantity; i++) {
			SampleItemInfo productItem = new SampleItemInfo();

			// Every item shares the one content helper, so the whole grid uses one view type.
			productItem.mItemViewTypeHelper = mViewTypeOfContent;
			gridData.add(productItem);

		}

		return gridData;
	}


	public static class OrderFillingReaderListener extends InfoReaderListener {

		public OrderFillingReaderListener(PageInfoReader pageInfoReader,
				DataParser dataParser) {
			super(pageInfoReader, dataParser);
		}
		
		@Override
		public int updateUIInfo(DataParser dataParser) {
			int retVal = 0;
			// Only called once the parser has finished parsing.
			Debuger.Assert(dataParser.mInfoStaus == DataParser.INFO_STATUS_PARSED);

			Debuger.printfLog("OrderFillingReaderListener::updateUIInfo");
			BaseCommDataParser commDataParser = (BaseCommDataParser) dataParser;
			// Returns 2 when the request failed or the data could not be parsed, otherwise 0.
			if (!commDataParser.isSuccessed()) {
				retVal = 2;
			} else {
				// 解析数据
				try {
					// The call acts as the parse check: any exception it throws becomes result 2.
					commDataParser.getJsonData();
				} catch (Exception e) {
					e.printStackTrace();
					retVal = 2;
				}
			}

			return retVal;
		}

	}

}
