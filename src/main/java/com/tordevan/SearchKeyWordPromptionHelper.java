/*
 * Builds and refreshes the keyword guide panel of the composite search. On construction it
 * requests popular keywords from the server and fills the history list from local preferences.
 * Each keyword becomes a clickable item view in one of two CounterIntroSelectLayout containers.
 * History is kept as one delimited preference string, and mkeyWordList mirrors it in memory,
 * rebuilt by loadHistoryKeyWord after every save or clear. saveHistoryKeyWord relies on
 * mkeyWordList having been created by the first load during construction.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 综合搜索关键字引导视图
 * 显示关键字引导视图，加载最近历史关键字、流行关键字
 */

public class SearchKeyWordPromptionHelper {
    private ViewGroup mPromptView = null;
    private CompositeSearchFragment mSearchFragment = null;
    /**
     * In-memory copy of the history keywords, newest first; each loadHistoryKeyWord call replaces
     * it with a new list, so a reference taken earlier does not see later changes.
     */
    public List<String> mkeyWordList = null;
    /**
     * Created lazily by getItemClickListener and then reused for every keyword item view.
     */
    private CompositeSearchFragment.KeyWordItemOnClickListener mItemOnClickListener = null;

    public SearchKeyWordPromptionHelper(CompositeSearchFragment searchFragment, ViewGroup promptionView){
        this.mPromptView = promptionView;
        this.mSearchFragment = searchFragment;
        init();
    }

    /**
     * Popular keywords are only requested here and are rendered later by the response listener,
     * while history is read and rendered synchronously; the remove-history control is wired once
     * for the panel's lifetime.
     */
    private void init(){
        loadPopularKeyWord();
        updateHistoryKeyWord(loadHistoryKeyWord());
        View removeHistory = this.mPromptView.findViewById(R.id.tv_removeHistory);
        removeHistory.setOnClickListener(new RemoveHistoryOnClickListener());
    }

    private void loadPopularKeyWord(){
        PostRequestHelper.postJsonInfo(Request.Method.GET, "/beauty/search/suggestion", new PopularKeyWordRequestListener(this), null);
    }

    /**
     * Collects the suggestions strings in order; any JSON error stops collection silently and
     * keeps the keywords read so far, so a missing suggestions key yields an empty list, which
     * clears the popular layout. Always returns 0.
     */
    public int updatePopularKeyWord(JSONObject jsonData){
        List<String> keyWordList = new ArrayList<>();
        try {
            JSONArray array = jsonData.getJSONArray("suggestions");
            for(int i = 0; i < array.length(); ++i){
                String keyWord = array.getString(i);
                keyWordList.add(keyWord);
            }
        } catch (Exception e){

        }
        updatePopularKeyWord(keyWordList);
        return 0;
    }

    /**
     * A non-zero parse result is shown to the user as a toast with the server message, and the
     * popular list is left unchanged.
     */
    static public class PopularKeyWordRequestListener implements Response.Listener<JSONObject> {
        private SearchKeyWordPromptionHelper mPromptionHelper = null;

        public PopularKeyWordRequestListener(SearchKeyWordPromptionHelper promptionHelper){
            mPromptionHelper = promptionHelper;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                Debuger.printfLog("PopularKeyWordRequestListener::onResponse");
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if (baseParser.parse(response) != 0) {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(mPromptionHelper.mPromptView.getContext(), baseParser.getMessage());
                    return;
                }
                // Hands the parser's mJsonData payload, not the raw response, to the JSON
                // overload.
                mPromptionHelper.updatePopularKeyWord(baseParser.mJsonData);
            } catch (Exception e){
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Removes previous items first so a repeated response replaces the popular keywords instead of
     * appending to them.
     */
    private void updatePopularKeyWord(List<String> keyWordList){
        CounterIntroSelectLayout layout = (CounterIntroSelectLayout)mPromptView.findViewById(R.id.layout_keywordOfPopular);
        layout.removeAllViews();
        for(int i = 0; i < keyWordList.size(); ++i){
            layout.addItemView(createItemView(keyWordList.get(i)));
        }
    }

    /**
     * Rebuilds mkeyWordList from the preference string by splitting on KEYWORD_DIVIDER, trimming
     * each piece and dropping empty ones. saveHistoryKeyWord writes a leading divider, so a stored
     * "##a##b" splits into "", "a", "b" and yields [a, b].
     */
    private List<String> loadHistoryKeyWord(){
        mkeyWordList = new ArrayList<>();
        String[] keyWordsforTest = {"护肤", "洁面", "美美四件套装包装", "最佳礼品四件套装包装", "2015新品", "2015流行款式","最佳礼品四件套装包装2", "最佳礼品四件套装包装3", "最佳礼品四件套装包装4", "最佳礼品四件套装包装5", "最佳礼品四件套装包装6", "最佳礼品四件套装包装7", "最佳礼品四件套装包装8", "最佳礼品四件套装包装9", "最佳礼品四件套装包装10", "最佳礼品四件套装包装11", "最佳礼品四件套装包装12", "最佳礼品四件套装包装13", "最佳礼品四件套装包装14", "最佳礼品四件套装包装15", "最佳礼品四件套装包装16", "最佳礼品四件套装包装17", "最佳礼品四件套装包装18", "最佳礼品四件套装包装19", "最佳礼品四件套装包装20", "最佳礼品四件套装包装21", "最佳礼品四件套装包装22", "最佳礼品四件套装包装23", "最佳礼品四件套装包装24", "最佳礼品四件套装包装25", "最佳礼品四件套装包装26", "最佳礼品四件套装包装27", "最佳礼品四件套装包装28", "最佳礼品四件套装包装29", "最佳礼品四件套装包装30", "最佳礼品四件套装包装31"};
        String strKeyWord = GlobalInfo.getSharePreference(mPromptView.getContext(), HISTORY_OF_KEYWORD);
        // A cleared history is stored as an empty string and yields an empty list here.
        if(strKeyWord.length() == 0){
            return mkeyWordList;
        }

        // 关键字拆分  去空格
        String[] keyWordArray = strKeyWord.split(KEYWORD_DIVIDER);
        for(int i = 0; i < keyWordArray.length; ++i){
            String keyWord = keyWordArray[i];
            keyWord = keyWord.trim();
            if(keyWord.length() == 0){
                continue;
            }
            mkeyWordList.add(keyWord);
        }

        return mkeyWordList;
    }

    /**
     * Moves the keyword to the front and removes any earlier copy so it appears once. It then
     * writes at most KEYWORD_MAX_HISTORY_COUNT entries back and reloads, so entries beyond the
     * limit leave both storage and mkeyWordList. For example, history [a, b] plus "b" becomes [b,
     * a], stored as "##b##a". Input that is blank after trimming is ignored.
     */
    public void saveHistoryKeyWord(String keyWord){
        String s = keyWord.trim();
        if(s == null || s.length() == 0){
            return;
        }

        // 查找相同的关键字
        int index = mkeyWordList.indexOf(s);
        if(-1 != index){
            mkeyWordList.remove(index);
        }
        mkeyWordList.add(0, s);
        // 合并数据保存到本地
        String strKeyWords = "";
        for(int i = 0; i < mkeyWordList.size() && i < KEYWORD_MAX_HISTORY_COUNT; ++i ){
            // 数据格式：词##词##词
            strKeyWords += KEYWORD_DIVIDER + mkeyWordList.get(i);
        }
        // 保存
        GlobalInfo.setSharePreference(mPromptView.getContext(), HISTORY_OF_KEYWORD, strKeyWords);

        //重新更新历史关键字
        updateHistoryKeyWord(loadHistoryKeyWord());
    }

    private void updateHistoryKeyWord(List<String> keyWordList){
        CounterIntroSelectLayout layout = (CounterIntroSelectLayout)mPromptView.findViewById(R.id.layout_historyKeywordItems);
        layout.removeAllViews();
        for(int i = 0; i < keyWordList.size(); ++i){
            layout.addItemView(createItemView(keyWordList.get(i)));
        }
    }

    /**
     * Inflates one keyword item without a parent; the keyword is kept both as the label text and
     * as the view's tag, and every item gets the same shared click listener.
     */
    private View createItemView(String text){
        View view = LayoutInflater.from(mPromptView.getContext()).inflate(R.layout.composite_search_keyword_item, null );
        TextView keyWordView = (TextView)view.findViewById(R.id.tv_keyWord);
        keyWordView.setText(text);
        view.setTag(text);
        view.setOnClickListener(getItemClickListener());
        return view;
    }

    private CompositeSearchFragment.KeyWordItemOnClickListener getItemClickListener(){
        if(mItemOnClickListener == null){
            mItemOnClickListener = new CompositeSearchFragment.KeyWordItemOnClickListener(mSearchFragment);
        }
        return mItemOnClickListener;
    }

    public void clearHistoryKeyWord(){

    }

    /**
     * When there is nothing to remove, shows the "history removed" message at once; otherwise asks
     * for confirmation, and only the positive button clears anything.
     */
    private class RemoveHistoryOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(mkeyWordList.size() == 0){
                String text = v.getContext().getString(R.string.composite_search_history_removed);
                InformationBox.getInstance().Toast(v.getContext(), text);
                return;
            }
            Context context = v.getContext();
            String text = context.getString(R.string.composite_search_remove_history_comfirm);
            OnConfirmBottonListener btnListener = new OnConfirmBottonListener();
            new AlertDialog.Builder(context)
                    .setTitle(GlobalInfo.getInstance().getAppName())
                    .setMessage(text)
                    .setNegativeButton(context.getString(R.string.app_cancel), null)
                    .setPositiveButton(context.getString(R.string.app_ok), btnListener)
                    .show();
        }
    }

    /**
     * 显示控件方便用户显示引导视图
     * @param isShow true为显示  false为不显示
     */
    public void showView(boolean isShow){
        if(isShow){
            mPromptView.setVisibility(View.VISIBLE);
        } else {
            mPromptView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取搜索引导视图显示状态
     * @return 显示状态  true 显示 false 不显示
     */
    public boolean isViewShown(){
        int visibility = mPromptView.getVisibility();
        return visibility == View.VISIBLE;
    }

    /**
     * Clears history by storing an empty string under HISTORY_OF_KEYWORD, then reloads so
     * mkeyWordList and the history layout are both empty before the user is told.
     */
    public class OnConfirmBottonListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            GlobalInfo.setSharePreference(mPromptView.getContext(), HISTORY_OF_KEYWORD, "");
            updateHistoryKeyWord(loadHistoryKeyWord());
            String text2 = mPromptView.getContext().getString(R.string.composite_search_history_removed);
            InformationBox.getInstance().Toast(mPromptView.getContext(), text2);
        }
    }

    public static final String HISTORY_OF_KEYWORD = "HISTORY_KEYWORD";   // 保存在本地，key为此成员变量
    public static final int KEYWORD_MAX_HISTORY_COUNT = 30;   // 加载保存历史关键字最多数量
    public static final String KEYWORD_DIVIDER = "##";  // 分隔符号
}
