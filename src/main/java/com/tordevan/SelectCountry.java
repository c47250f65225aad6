/*
 * Drives a country picker shown inside a caller-supplied root view. Construction binds a list view
 * to an empty VarietyTypeAdapter and hides the root. requestData fetches countries with a GET, and
 * the response listener parses them into RegisterCountryModel objects, stores them in
 * mCountryDatas and rebuilds the adapter rows. Tapping a row hands that row's model to the
 * caller's listener and hides the picker; tapping the control view only hides it. A completion
 * callback set through setMdataLoadComplete is called on each successful load.
 */
package com.tordevan;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ItemViewTypeHelperManager;
import com.tordevan.base.ui.VarietyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册选择国家辅助类
 */
public class SelectCountry {
    private Context mContext = null;
    private String mLoadUrl = "";
    private OnSelectCountryItemClickListener mItemClickListener = null;
    private View mRootView;  // 根视图
    private ListView mListView = null;
    private View mControlView = null;
    private OnCountryDataLoadComplete mDataLoadComplete = null;
    private VarietyTypeAdapter mListAdapter = null;
    /**
     * Adapter rows are built from this list in the same order, so a list position indexes it
     * directly.
     */
    private List<RegisterCountryModel> mCountryDatas = null;
    private ItemViewTypeHelperManager mTypeHelperManager = null;
    /**
     * The single row type used for every country item; assigned when the type manager is first
     * built.
     */
    private ItemViewTypeHelperManager.ItemViewTypeHelper mViewTypeOfContent = null;

    /**
     * 构造函数，需要传递参数为需要显示此视图的父视图，创建后父视图默认隐藏。
     * @param context
     * @param url 国家数据请求地址
     * @param rootView 显示视图的父视图
     * @param itemClickListener 列表项点击监听器
     */
    public SelectCountry(Context context, String url, View rootView, OnSelectCountryItemClickListener itemClickListener){
        mContext = context;
        mLoadUrl = url;
        mItemClickListener = itemClickListener;
        mRootView = rootView;
        initView(mRootView);
        initListener();
    }

    public void requestData(){
        PostRequestHelper.postJsonInfo(Request.Method.GET,
                mLoadUrl,
                new CountryDataReaderListener(),
                null,
                false);
    }

    private void initView(View rootView){
        mListView = (ListView) rootView.findViewById(R.id.list_selectCountry);
        mControlView = rootView.findViewById(R.id.register_select_country_control);
        mCountryDatas = new ArrayList<>();

        // Argument order matters here: getItemViewTypeHelperManager runs first and assigns
        // mViewTypeOfContent, which getCountryData then attaches to each row. mCountryDatas is
        // still empty at this point, so the list starts with no rows.
        mListAdapter = new VarietyTypeAdapter(mContext, getItemViewTypeHelperManager(), getCountryData());
        mListView.setAdapter(mListAdapter);
        rootView.setVisibility(View.GONE);
    }

    private void initListener(){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the model at the clicked position, not the row text, and then hides the
                // picker.
                mItemClickListener.onItemClick(parent, view, position, mCountryDatas.get(position));
                dismiss();
            }
        });

        mControlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void hideControlView(){
        mControlView.setVisibility(View.GONE);
    }

    /**
     * Lazily creates the manager with one text row type on the select_country_item layout; later
     * calls return the same instance.
     */
    private ItemViewTypeHelperManager getItemViewTypeHelperManager(){
        if (mTypeHelperManager == null){
            mTypeHelperManager = new ItemViewTypeHelperManager();
            mViewTypeOfContent = new CommonTextItemViewTypeHelper(mContext, R.layout.select_country_item);
            mTypeHelperManager.addType(mViewTypeOfContent);
        }
        return mTypeHelperManager;
    }

    /**
     * Builds a fresh row list on each call, one text row per country in list order; a null or
     * empty mCountryDatas gives an empty list.
     */
    private List<ItemViewTypeHelperManager.ItemViewData> getCountryData(){
        List<ItemViewTypeHelperManager.ItemViewData> data = new ArrayList<>();
        if (mCountryDatas != null && mCountryDatas.size() > 0){
            for (int i=0; i < mCountryDatas.size(); i++){
                CommonTextItemViewTypeHelper.TextItem item = new CommonTextItemViewTypeHelper.TextItem();
                RegisterCountryModel model = mCountryDatas.get(i);
                // mText = "中文名(英文名)"
                item.mText = model.name + "(" + model.enName + ")";
                item.mItemViewTypeHelper = mViewTypeOfContent;
                data.add(item);
            }
        }
        return data;
    }

    public void show(){
        mRootView.setVisibility(View.VISIBLE);
    }

    public void dismiss(){
        mRootView.setVisibility(View.GONE);
    }

    /**
     * A non-zero parse result is shown as a toast with the server message, and the current list is
     * left untouched.
     */
    private class CountryDataReaderListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser commonParser = new BaseCommDataParser();
            if (commonParser.parse(response) != 0) {
                commonParser.getErrorCode();
                InformationBox.getInstance().Toast(mContext, commonParser.getMessage());
                return;
            }
            try{
                // Countries go into a temporary list first, so a missing or mistyped field in any
                // entry throws before mCountryDatas is touched, and the previous list stays shown.
                List<RegisterCountryModel> countries = new ArrayList<>();
                JSONArray jsonArray = response.getJSONObject("data").getJSONArray("countries");
                for (int i=0; i<jsonArray.length(); i++){
                    JSONObject item = jsonArray.getJSONObject(i);
                    RegisterCountryModel model = new RegisterCountryModel();
                    model.id = item.getInt("id");
                    model.status = item.getString("status");
                    model.createTime = item.getString("createTime");
                    model.updateTime = item.getString("updateTime");
                    model.name = item.getString("name");
                    model.enName = item.getString("enName");
                    model.localName = item.getString("localName");
                    model.code = item.getString("code");
                    model.areaCode = item.getString("areaCode");
                    countries.add(model);
                }
                // The list is cleared and refilled in place rather than replaced, so a callback
                // that keeps the list it received sees it change on the next load.
                if (mCountryDatas == null){
                    mCountryDatas = new ArrayList<>();
                }else {
                    mCountryDatas.clear();
                }
                mCountryDatas.addAll(countries);

                if (mDataLoadComplete != null){
                    mDataLoadComplete.onComplete(mCountryDatas);
                }

                // Rows are rebuilt only after mCountryDatas is refilled, because getCountryData
                // reads it.
                mListAdapter.setListData(getCountryData());
                mListAdapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * 国家信息
     */
    public static class RegisterCountryModel{
        public int id;
        public String status;
        public String createTime;
        public String updateTime;
        /**
         * 中文名
         */
        public String name;
        /**
         * 英文名
         */
        public String enName;
        /**
         * 本土化名称
         */
        public String localName;
        /**
         * 国家代码
         */
        public String code;
        /**
         * 国家区号
         */
        public String areaCode;
    }

    /**
     * The last argument carries the clicked RegisterCountryModel.
     */
    public interface OnSelectCountryItemClickListener{
        public void onItemClick(AdapterView<?> parent, View view, int position, Object object);
    }

    /**
     * 国家数据读取完成监听器
     */
    public interface OnCountryDataLoadComplete{
        public void onComplete(List<RegisterCountryModel> countries);
    }

    public void setMdataLoadComplete(OnCountryDataLoadComplete dataLoadComplete) {
        this.mDataLoadComplete = dataLoadComplete;
    }
}
