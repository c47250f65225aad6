/*
 * Shows the startup screen, reports a startup event and preloads pay points data, then tells
 * MainActivity to build its fragments. Two background threads race. One loads pay points and, on
 * success, posts LOAD_DATA; the other posts START_ACTIVITY after three seconds. mHandler receives
 * both messages on its looper thread and calls startMainActivity, whose flag makes the main screen
 * initialise only once.
 */
package com.tordevan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.base.Debuger;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.ModuleActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Vector;

public class StartupFragment extends BaseFragment {
    public static final int START_ACTIVITY = 101;
    public static final int LOAD_DATA = 102;

    /**
     * Holds the names of loads still pending; LOAD_DATA removes a name and starts the main screen
     * once the set is empty.
     */
    private Vector<String> mInitThread = new Vector<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FooterBar.hideFooterBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_startup, container, false);
        setRootView(v);


        ((ModuleActivity)getActivity()).setStartUpBackground(null);

        // Records the startup time, then sends a startup event through the shared
        // StatisticsDataHelper; EventReportData adds act, run_source and, when present, session
        // and user ids.
        StatisticsDataHelper.getInstance().recordStartUpTime();
        StatisticsDataHelper.EventReportData reportData = new StatisticsDataHelper.EventReportData();
        reportData.appendParam("event_id", "startup");
        StatisticsDataHelper.getInstance().report(reportData);

        init();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Debuger.printfLog("StartupFragment::onDetach");

        Utility.unbindDrawables(mRootView);
    }
    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case START_ACTIVITY:
                    startMainActivity();
                    break;
                case LOAD_DATA:
                    String name = (String)msg.obj;
                    // Removing a missing name does nothing, so a repeated completion is harmless;
                    // the size check fires only after every registered load has reported.
                    mInitThread.remove(name);
                    if(mInitThread.size() == 0) {
                        startMainActivity();
                    }
                    break;
            }
        }
    };

    private void init() {
        // load pay points data
        mInitThread.add("pay_points");

        // The name is registered before the loading thread starts, so a fast success cannot empty
        // the set before it is filled.
        new Thread() {
            @Override
            public void run() {
                loadPayPointsData();
            }
        }.start();

        // Fallback timer: after 3 seconds it starts the main screen even if loads are still
        // pending, and an interrupt starts it at once.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    mHandler.sendEmptyMessage(START_ACTIVITY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(START_ACTIVITY);
                }
            }
        }.start();
    }

    private void loadPayPointsData() {
        // Only the success callback is implemented here, so a failed load never sends LOAD_DATA
        // and startup waits for the timer.
        PayPointsDataCache.LoadPayPointsDataCallback callback = new PayPointsDataCache.LoadPayPointsDataCallback() {
            @Override
            public void loadSuccess(List<PayPointsDataCache.PayPointItemData> payPointItemDataList) {
                Message msg = new Message();
                msg.what = LOAD_DATA;
                msg.obj = "pay_points";
                mHandler.sendMessage(msg);
            }
        };

        PayPointsDataCache cache = PayPointsDataCache.getInstance();
        cache.getPayPoints(callback, getActivity());
    }

    private boolean mIsStart = false;
    private void startMainActivity(){
        // Both handler paths can call this, and mIsStart lets only the first call act. The flag is
        // set before the try, so a failure is not retried: for example getActivity returning null
        // after detach, or an activity that is not a MainActivity. Such a failure is only logged
        // and sent to the crash reporter.
        synchronized (this) {
            if(!mIsStart) {
                mIsStart = true;
                try {
                    MainActivity activity = (MainActivity)getActivity();
                    activity.initFragment();
                    FooterBar.hideFooterBar(activity, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                }
            }
        }
    }
}
