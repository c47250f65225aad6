/*
 * Shows the user's balance and a grid of balance history records. Loading goes through the
 * MyBalanceDataCache singleton: the fragment registers itself, forces a reload and asks for a UI
 * update. MyBalanceReaderListener later looks the fragment up through the cache and, on a
 * successful parse, passes the JSON to updateMyBalanceInfo. That method builds a MyBalanceInfo,
 * rebuilds the grid list with a prompt row first and then the history rows, and sets the total
 * text. onDetach unregisters the fragment so that late responses skip the UI.
 */
package com.tordevan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.DataParser;
import com.tordevan.base.network.InfoReaderListener;
import com.tordevan.base.network.PageInfoReader;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBalanceFragment extends BaseFragment{
	private GridView mGrid=null;
	private VarietyTypeAdapter mGridAdapter = null;

	ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfHistoryItem = null;
	ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfPrompt = null;
	ItemViewTypeHelperManager mTypeHelperManager = null;
	/**
	 * Handed to the grid adapter; it is cleared and refilled on each update, and its first element
	 * is always the prompt item.
	 */
	public List<ItemViewTypeHelperManager.ItemViewData> mCompositeData = new ArrayList<>();
	private MyBalanceInfo mMyBalanceInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_balance, container,
				false);
		setRootView(v);

		// initUI must run before the cache update, because updateCompositeContent uses
		// mGridAdapter.
		initUI();

		// The fragment is registered before the reload and UI update, because
		// MyBalanceReaderListener reaches the fragment only through the cache's getFragment.
		MyBalanceDataCache dataCache=MyBalanceDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());

		return v;
	}

	@Override
	protected void onReload() {
		MyBalanceDataCache dataCache=MyBalanceDataCache.getInstance();
		dataCache.initWithFragment(this);
		dataCache.forceReload();
		dataCache.updateUIInfo(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		handleBackFromLogin();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		// With no registered fragment, MyBalanceReaderListener returns 1 without touching these
		// views.
		MyBalanceDataCache.getInstance().setFragment(null);
		super.onDetach();
	}

	private void initUI() {
		initGridView();
	}

	/**
	 * Built lazily once. The prompt type is added before the history type, and the two helper
	 * fields stay null until this runs.
	 */
	private ItemViewTypeHelperManager getItemViewTypeHelperManager() {
		if (mTypeHelperManager == null) {
			mTypeHelperManager = new ItemViewTypeHelperManager();
			mViewTypeOfPrompt = new BalancePromptItemViewTypeHelper(getActivity(),
					R.layout.balance_prompt_grid_item);
			mTypeHelperManager.addType(mViewTypeOfPrompt);

			mViewTypeOfHistoryItem = new MyBalanceHistoryItemViewTypeHelper(getActivity(),
					R.layout.balance_history_grid_item);
			mTypeHelperManager.addType(mViewTypeOfHistoryItem);
		}
		return mTypeHelperManager;
	}
	private void initGridView() {
		mGrid=(GridView)mRootView.findViewById(R.id.gv_history);
		// The grid starts with an empty list until data arrives.
		mGridAdapter = new VarietyTypeAdapter(getActivity(), getItemViewTypeHelperManager(), getGridData());
		mGrid.setAdapter(mGridAdapter);
	}

	private List<ItemViewTypeHelperManager.ItemViewData> getGridData(){
		List<ItemViewTypeHelperManager.ItemViewData> data=new ArrayList<>();
		return data;
	}

	public static class BalancePromptItemViewTypeHelper extends ItemViewTypeHelperManager.ItemViewTypeHelper{

		public BalancePromptItemViewTypeHelper(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public View createItemView() {
			View view = super.createItemView();
			return view;
		}

		@Override
		public void updateData(View view,ItemViewTypeHelperManager.ItemViewData itemData,int position) {

		}
	}
	private void updateCompositeContent(){

		mCompositeData.clear();
		// This item exists only to carry the prompt view type;
		// BalancePromptItemViewTypeHelper.updateData writes nothing, so its fields are never
		// shown.
		TestImageListItemViewHelper.ProductItemInfo dummy = new TestImageListItemViewHelper.ProductItemInfo();
		dummy.mItemViewTypeHelper = mViewTypeOfPrompt;
		mCompositeData.add(dummy);

		// With no info or an empty history, the grid shows only the prompt row.
		if (mMyBalanceInfo != null){
			if (mMyBalanceInfo.mHistoryList.size() > 0){
				mCompositeData.addAll(mMyBalanceInfo.mHistoryList);
			}
		}

		mGridAdapter.setListData(mCompositeData);

		mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * If a record fails to parse, the records read before it are kept and the partial info is
	 * still shown.
	 */
	private void updateMyBalanceInfo(JSONObject jsonData){
		MyBalanceInfo balanceInfo = new MyBalanceInfo();
		try{
			balanceInfo.mTotalBalance = jsonData.getString("balance");

			JSONArray history = jsonData.getJSONArray("balanceRecords");
			for (int i = 0; i < history.length(); i++){
				JSONObject historyInfo = history.getJSONObject(i);
				MyBalanceHistoryItemViewTypeHelper.MyBalanceHistoryItem item
						= new MyBalanceHistoryItemViewTypeHelper.MyBalanceHistoryItem();
				item.mItemViewTypeHelper = mViewTypeOfHistoryItem;

				item.mTime = historyInfo.getLong("updateTime");
				item.mBrief = historyInfo.getString("changeDesc");
				// Stored as an integer; the history helper divides it by 100 for display.
				item.mValue = historyInfo.getInt("userMoney");
				item.mType = historyInfo.getInt("type");

				balanceInfo.mHistoryList.add(item);
				Debuger.printfLog(String.format("%s%d", item.mBrief, item.mValue));
			}

		}catch (Exception e){
			e.printStackTrace();
		}

		mMyBalanceInfo = balanceInfo;

		updateCompositeContent();

		TextView tv=(TextView)mRootView.findViewById(R.id.tv_totalAmount);
		String text = getActivity().getString(R.string.money_symbol);
		// The money symbol is prefixed directly to the server's balance string, for example symbol
		// followed by "12.50".
		text = String.format("%s%s", text, balanceInfo.mTotalBalance);
		tv.setText(text);
	}


	public static class MyBalanceInfo{
		public String mTotalBalance;
		public List<MyBalanceHistoryItemViewTypeHelper.MyBalanceHistoryItem> mHistoryList = new ArrayList<>();
	}

	/**
	 * Return codes: 1 when no fragment is registered, 2 when the parser reports failure, and 0 on
	 * success, even if updateMyBalanceInfo throws, since that exception is caught.
	 */
	public static class MyBalanceReaderListener extends InfoReaderListener {
        public MyBalanceReaderListener(PageInfoReader iPageReader,
        		DataParser dataParser) {
			super(iPageReader, dataParser);
		}
        
        @Override
        public int updateUIInfo(DataParser dataParser) {
        	int retCode = 1;
        	MyBalanceFragment fragment = (MyBalanceFragment)MyBalanceDataCache.getInstance().getFragment();
        	if (fragment != null) {
            	// Expects the parser to have reached the parsed state before this is called.
            	boolean res = DataParser.INFO_STATUS_PARSED == dataParser.mInfoStaus;
            	Debuger.Assert(res);
				Debuger.printfLog("MyBalanceReaderListener::updateUIInfo");


				BaseCommDataParser mParser = (BaseCommDataParser) dataParser;
            	if (!mParser.isSuccessed()) {
            		retCode = 2;
				}else{

					try {
						JSONObject jsonObject = mParser.getJsonData();
						fragment.updateMyBalanceInfo(jsonObject);

					}catch (Exception e){
						e.printStackTrace();
					}

					retCode = 0;
				}

			}

			return retCode;
        }
    }
}
