/*
 * Holds point rules in a lazily created singleton. getPayPoints either hands the cached list to
 * the caller's callback at once, or starts a GET request and returns the current list, which is
 * null before the first successful load. A successful response is parsed from data.points,
 * replaces the cache, and is passed to the most recently registered callback. A network error
 * instead reports null through that callback. getPayPointByType reads only the cached list.
 */
package com.tordevan;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.InformationBox;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 用户积分。
public class PayPointsDataCache {
    
    private static PayPointsDataCache mInstance;
    
    /**
     * Created on the first call and kept in a static field afterwards; the null check has no
     * locking.
     */
    public static PayPointsDataCache getInstance() {
        
        if (mInstance == null) {
            mInstance = new PayPointsDataCache();
        }
        
        return mInstance;
    }
    
    private PayPointsDataCache() {
        
    }
    
    private void loadData(Context context) {
        PayPointsDataReadListener listener = new PayPointsDataReadListener();
        // A network failure is reported as loadSuccess(null), so callers must treat null as
        // failure. The cache is left unchanged, and the base listener's onErrorResponse is not
        // called.
        VolleyResponseErrorListener errorListener = new VolleyResponseErrorListener(context) {
            
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mCallback != null) {
                    mCallback.loadSuccess(null);
                }
            }
        };
        
        String urlParam = "beauty/payPointRules";
        // GET with no request body; the parsed result arrives only through
        // PayPointsDataReadListener.
        PostRequestHelper.postJsonInfo(Request.Method.GET,
            urlParam,
            listener,
            null,
            errorListener);
        return;
    }
    
    // 积分.
    public static class PayPointItemData {
        
        public int mId;
        
        public int mPayPoint;
        
        public String mType;
        
        public int mNum;        // 可获得的最大积分次数
        
        public int mUsedNum;    // 已经获得 的次数
        
        public static final String TYPE_ELITE = "ELITE";
        
        public static final String TYPE_SIGN_IN = "SIGN_IN";
        
        public static final String TYPE_BIND = "BIND";
        
        public static final String TYPE_SHARE_APP = "SHARE_APP";
        
        public static final String TYPE_CREATE_POST = "CREATE_POST";
        
        public static final String TYPE_CREATE_COMMENT = "CREATE_COMMENT";
        
        public static final String TYPE_LIKE = "LIKE";
        
    }
    
    public interface LoadPayPointsDataCallback {
        public void loadSuccess(List<PayPointItemData> cacheData);
    }
    
    // 用于缓存读取积分的结果。
    private List<PayPointItemData> mPointItemDatas;
    
    private LoadPayPointsDataCallback mCallback;
    
    // 获取用户积分。
    public List<PayPointItemData> getPayPoints(LoadPayPointsDataCallback callback,
        Context context) {
        
        return getPayPoints(callback,
            context,
            false);
    }
    
    public List<PayPointItemData> getPayPoints(LoadPayPointsDataCallback callback,
        Context context,
        boolean bForceRead) {
        
        // Each call replaces the stored callback, so a pending request notifies only the most
        // recent caller.
        mCallback = callback;
        
        // A load starts on forced reads or when nothing is cached yet; otherwise the cached list
        // is delivered synchronously.
        if (bForceRead || (mPointItemDatas == null)) {
            loadData(context);
        } else {
            if (callback != null) {
                callback.loadSuccess(mPointItemDatas);
            }
        }
        
        // When a load has just started, this returns the previous list, or null on the first call;
        // fresh data arrives only through the callback.
        return mPointItemDatas;
    }
    
    /**
     * Returns the first matching rule's points. It returns -1 for a null type, before any
     * successful load, or when no rule has that type.
     */
    public int getPayPointByType(String type) {
        
        if (type == null) {
            return -1;
        }
        
        if (mPointItemDatas == null) {
            return -1;
        }
        
        for (PayPointItemData item : mPointItemDatas) {
            if (type.equals(item.mType)) {
                return item.mPayPoint;
            }
        }
        
        return -1;
    }
    
    // 从jsonObject中获取积分规则数据。
    private List<PayPointItemData> parsePayPointData(JSONObject jsonObject) {
        
        // On any parse failure, items parsed before it are kept. For example, if the third item
        // lacks "num", the first two are returned. A missing "data" or "points" gives an empty
        // list.
        List<PayPointItemData> payPointgItemDatas = new ArrayList<PayPointItemData>();
        try {
            JSONObject rspData = jsonObject.getJSONObject("data");
            JSONArray items = rspData.getJSONArray("points");
            for (int ii = 0; ii < items.length(); ++ii) {
                JSONObject item = items.getJSONObject(ii);
                
                PayPointItemData payPointgItemData = new PayPointItemData();
                
                payPointgItemData.mId = item.getInt("id");
                
                payPointgItemData.mPayPoint = item.getInt("payPoint");
                
                payPointgItemData.mType = item.getString("type");
                
                payPointgItemData.mNum = item.getInt("num");
                
                payPointgItemData.mUsedNum = item.getInt("usedNum");
                
                payPointgItemDatas.add(payPointgItemData);
            }
            
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        
        return payPointgItemDatas;
    }
    
    // 积分规则读取监听。
    public class PayPointsDataReadListener
        implements Response.Listener<JSONObject> {
        
        @Override
        public void onResponse(JSONObject response) {
            // The loading dialog is dismissed whatever code the response carries.
            InformationBox.getInstance().dismissLoadingDialog();
            
            int code = new BaseCommDataParser().parse(response);
            // Only code 0 replaces the cache and notifies. Any other code leaves both unchanged,
            // and the callback is never called.
            if (code == 0) {
                
                List<PayPointItemData> cacheInfo = parsePayPointData(response);
                
                mPointItemDatas = cacheInfo;
                
                // 通知完成。
                if (mCallback != null) {
                    mCallback.loadSuccess(mPointItemDatas);
                }
            }
        }
    }
    
}
