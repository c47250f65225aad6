/*
 * Keeps an offset between server and device clocks, so getTime can estimate server time. A lazily
 * created singleton holds that offset. synchronize sends a GET to /time. A good reply stores the
 * offset and sets the synchronized flag. A nonzero parser result or a network error schedules
 * another attempt 20 seconds later, and this repeats on each such failure.
 */
package com.tordevan;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.Debuger;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;

import org.json.JSONObject;

public class TimeSychronizeHelper {

    private static TimeSychronizeHelper mInstance = null;
    /**
     * Server time minus device time, in milliseconds. It stays 0 until a sync succeeds, so getTime
     * then returns plain device time.
     */
    private long mDeltaTime = 0;
    private boolean mIsSynchronized = false;
    private long mServerTime = 0;


    private TimeSychronizeHelper() {
    }

    public static TimeSychronizeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TimeSychronizeHelper();
        }

        return mInstance;
    }

    public long getDeltaTime() {
        return mDeltaTime;
    }

    public boolean isSynchronized() {
        return mIsSynchronized;
    }

    public void synchronize() {
        // query server time and fix deltaTime between remote server and device.
        PostRequestHelper.postJsonInfo(Request.Method.GET, "/time", new TimeSynchroinizeListener(), null, new TimeSyncErrorListener(null));
    }

    private void retryTimeSync(){
        Debuger.printfLog("=============== retryTimeSync ===============");
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one. The delay is 20 * 1000 = 20000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                synchronize();
            }
        }, 20 * 1000);
    }

    private class TimeSynchroinizeListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if (baseParser.parse(response) != 0) {
                retryTimeSync();
            } else {
                try {
                    JSONObject datas = response.getJSONObject("data");
                    long time = datas.getLong("time");
                    // Example: a server time of 1000500 and a device time of 1000000 give a delta
                    // of 500, which getTime later adds to the device clock.
                    mDeltaTime = time - System.currentTimeMillis();
                    mServerTime = time;
                    Debuger.printfLog(">>>>>>>>> ServerTime: " + time);
                    mIsSynchronized = true;
                } catch(Exception ex) {
                    // A missing data or time field is only logged. The previous offset and flag
                    // stay, and no retry is scheduled.
                    ex.printStackTrace();
                }
            }
        }
    }

    private class TimeSyncErrorListener extends VolleyResponseErrorListener {

        public TimeSyncErrorListener(Context cont) {
            super(cont);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The base listener handles the error before the retry is queued.
            super.onErrorResponse(error);
            retryTimeSync();
        }
    }

    public long getTime() {
        long currnetTime = System.currentTimeMillis();
        Debuger.printfLog(">>>>>>>>> currnetTime: " + currnetTime + " deltaTime:" + getDeltaTime() + " serverTime" + mServerTime);
        // Example: a device time of 2000000 with a delta of 500 returns 2000500.
        return currnetTime + getDeltaTime();
    }

}
