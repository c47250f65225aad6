/*
 * Builds analytics reports as GET URLs of key=value parameters and sends them through a Volley
 * request queue. ReportData and its subclasses collect ParamType pairs in their constructors and
 * pull session, user, device and version values from the singleton helper. report turns the list
 * into a query string, and sendReport queues the request with a listener that only logs the
 * response. The singleton's constructor also hooks CookieHelper, so each session update sends a
 * SessionReportData.
 */
package com.tordevan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.PageInfoReader;

import java.util.ArrayList;
import java.util.List;

public class StatisticsDataHelper {
    private static StatisticsDataHelper mInstance = null;

    /**
     * Created lazily on first call; constructing it also registers the session listener below, so
     * that listener exists only once something has requested the helper.
     */
    public static StatisticsDataHelper getInstance() {
        if(mInstance == null) {
            mInstance = new StatisticsDataHelper();
        }

        return mInstance;
    }

    /**
     * One query parameter; ReportData.appendParam may replace mValue in place when the key
     * repeats.
     */
    public static class ParamType {
        public String mKey;
        public String mValue;

        public ParamType(String key, String value) {
            mKey = key;
            mValue = value;
        }
    }

    /**
     * Set by recordStartUpTime and 0 until then.
     */
    private long mStartupTime = 0;

    private StatisticsDataHelper() {
        CookieHelper cookieHelper = CookieHelper.getInstance();
        // On each session update from CookieHelper, a fresh SessionReportData is built and sent,
        // so its device, version and id parameters are read at that moment.
        cookieHelper.setUpdateSessionListener(new CookieHelper.UpdateSessionListener() {
            @Override
            public void onUpdate() {
                SessionReportData reportData = new SessionReportData();
                StatisticsDataHelper.getInstance().report(reportData);
            }
        });
    }

    public void recordStartUpTime(){
        mStartupTime = System.currentTimeMillis();
    }

    /**
     * Formats versionCode and versionName as "code,name"; if the lookup throws, the value stays
     * empty and builParamString leaves iver out of the URL.
     */
    public ParamType createLocalVersionParamType() {
        String versionInfo = "";
        try {
            NewVersionDetecter.getInstance();
            PackageInfo packageInfo = NewVersionDetecter.getVersionName();

            versionInfo = String.format("%d,%s", packageInfo.versionCode, packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ParamType param = new ParamType("iver", versionInfo);
        return param;
    }

    public ParamType createMathineIdParamType() {
        String androidId = GlobalInfo.getInstance().getAndroidId();
        // The create methods for optional ids return null when there is no value; appendParam
        // ignores null, so the key is simply absent from the report.
        if(androidId == null || androidId.length() == 0)
            return null;

        ParamType param = new ParamType("mid", androidId);
        return param;
    }

    public ParamType createDeviceResolutionParamType() {
        Point size = GlobalInfo.getInstance().loadDeviceWindowSize();
        // Width and height are joined with an asterisk, e.g. a 1080 by 1920 window gives
        // src=1080*1920.
        String deviceResolution = String.format("%d*%d", size.x, size.y);
        ParamType param = new ParamType("src", deviceResolution);
        return param;
    }

    public ParamType createSessionIdParamType() {
        String sessionId = CookieHelper.getInstance().getSessionId();
        if(sessionId == null || sessionId.length() == 0)
            return null;

        ParamType param = new ParamType("session_id", sessionId);
        return param;
    }

    public ParamType createUserIdParamType() {
        GlobalInfo.AccountInfo accountInfo = GlobalInfo.getInstance().getAccountInfo();
        // Only a null user id is rejected here; an empty one is still created but later dropped by
        // builParamString.
        if(accountInfo == null || accountInfo.mUserId == null)
            return null;

        ParamType param = new ParamType("uid", accountInfo.mUserId);
        return param;
    }

    public ParamType createDurationParamType() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - mStartupTime;

        ParamType param = new ParamType("duration", "");
        return param;
    }

    /**
     * Sends the same startup event that StartupFragment reports and always returns 0.
     */
    public int report() {
        Debuger.printfLog("============= StatisticsDataHelper::report =============");

        EventReportData data = new EventReportData();
        data.appendParam("event_id", "startup");
        report(data);
        return 0;
    }

    /**
     * Always returns 0; delivery is asynchronous and its outcome is not passed back to the caller.
     */
    public int report(ReportData reportData) {
        String url = reportData.getReportUrlData();
        sendReport(url);

        return 0;
    }

    public void sendReport(String url) {
        Debuger.printfLog("============= StatisticsDataHelper::sendReport =============");
        Debuger.printfLog(url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Debuger.printfLog("============= Reporter::onResponse =============");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NetworkError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ParseError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof TimeoutError) {
                }
            }
        });

        // The request goes on a queue that PageInfoReader creates for the GlobalInfo context;
        // without a context the report is dropped with no error.
        Context context = GlobalInfo.getInstance().getContext();
        if(context != null) {
            RequestQueue requestQueue= PageInfoReader.createRequestQueue(context);
            requestQueue.add(stringRequest);
        }
    }

    public static class ReportData {
        /**
         * Base endpoint; getReportUrlData appends the parameters after a question mark even when
         * none survive filtering, which leaves the URL ending in "?".
         */
        protected String URL_API = "https://data.example/data.do";
        protected List<ParamType> mParamList = new ArrayList<ParamType>();

        public String getReportUrlData() {
            String url = URL_API;
            String strParams = builParamString();

            url += "?" + strParams;
            return url;
        }

        /**
         * Joins key=value pairs with "&" in insertion order, skipping any pair whose key or value
         * is empty; e.g. act=/event and run_source=from_android give
         * act=/event&run_source=from_android. A null key or value throws NullPointerException
         * here.
         */
        public String builParamString() {
            String strParams = "";
            for(int i = 0; i < mParamList.size(); ++i) {
                ParamType param = mParamList.get(i);
                if(param.mKey.length() == 0 || param.mValue.length() == 0)
                    continue;

                if(strParams.length() != 0) {
                    strParams += "&";
                }

                String subParams = String.format("%s=%s", param.mKey, param.mValue);
                strParams += subParams;
            }

            return strParams;
        }

        /**
         * Keys stay unique: a repeated key overwrites the stored value and keeps its original
         * position, and a null param is ignored. Returns this so calls can be chained.
         */
        public ReportData appendParam(ParamType param) {
            if(param != null) {
                for(int i = 0; i < mParamList.size(); ++i) {
                    ParamType curParam = mParamList.get(i);
                    if(curParam.mKey.compareTo(param.mKey) == 0) {
                        curParam.mValue = param.mValue;
                        return this;
                    }
                }
                mParamList.add(param);
            }

            return this;
        }

        public ReportData appendParam(String key, String value) {
            ParamType param = new ParamType(key, value);
            appendParam(param);

            return this;
        }
    }

    public static class CommonReportData extends ReportData {
        /**
         * Overrides URL building with a fixed query string, so URL_API and any appended parameters
         * play no part.
         */
        public String getReportUrlData() {
            String url = "?act=/event&session_id=SESSION_ID_PLACEHOLDER&dty=shop";
            return url;
        }
    }

    public static class EventReportData extends ReportData {
        public EventReportData() {
            StatisticsDataHelper helper = StatisticsDataHelper.getInstance();
            // Pairs go into the URL in this order; the session and user ids appear only when the
            // helper could supply them.
            appendParam("act", "/event").appendParam("run_source", "from_android")
                    .appendParam(helper.createSessionIdParamType())
                    .appendParam(helper.createUserIdParamType())
                    .appendParam(helper.createDurationParamType());
        }
    }

    public static class BusinessReportData extends ReportData {
        public BusinessReportData() {
            StatisticsDataHelper helper = StatisticsDataHelper.getInstance();
            // sku_num, order_id, sale and list_type start empty and are left out of the URL until
            // a caller sets them with appendParam, which fills each one in its original slot.
            appendParam("act", "/search")
                    .appendParam("run_source", "from_android")
                    .appendParam(helper.createMathineIdParamType())
                    .appendParam(helper.createSessionIdParamType())
                    .appendParam(helper.createUserIdParamType())
                    .appendParam("sku_num", "")
                    .appendParam("order_id", "")
                    .appendParam("sale", "")
                    .appendParam("list_type", "")
                    .appendParam(helper.createDurationParamType());
        }
    }

    public static class SessionReportData extends ReportData {
        public SessionReportData() {
            StatisticsDataHelper helper = StatisticsDataHelper.getInstance();
            // Built by the session-update listener in the helper's constructor; adds device
            // resolution, app version and the optional machine, session and user ids.
            appendParam("act", "/session_data")
                    .appendParam("run_source", "from_android")
                    .appendParam("dty", "shop")
                    .appendParam(helper.createDeviceResolutionParamType())
                    .appendParam(helper.createLocalVersionParamType())
                    .appendParam(helper.createMathineIdParamType())
                    .appendParam(helper.createSessionIdParamType())
                    .appendParam(helper.createUserIdParamType());
        }
    }
}
