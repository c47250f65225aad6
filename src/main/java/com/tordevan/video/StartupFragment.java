/*
 * Drives the splash screen. On view creation it records the start time, reports a "startup" event
 * and triggers auto login, then starts a pay-points load and a three-second timer on background
 * threads. Both post to mHandler. The main screen opens as soon as all named startup loads have
 * finished or the timer fires, whichever comes first. The mIsStart flag under a lock lets the
 * main-screen start happen once.
 */
package com.tordevan.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevan.FooterBar;
import com.tordevan.PayPointsDataCache;
import com.tordevan.StatisticsDataHelper;
import com.tordevan.Utility;
import com.tordevan.VarietyHomePreviousFragment;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ModuleActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Vector;

public class StartupFragment extends BaseFragment {
	public static final int START_ACTIVITY = 101;
	public static final int LOAD_DATA = 102;
	/**
	 * Names of startup loads still pending; an empty list means every load reported success.
	 */
	private Vector<String> mInitThread = new Vector<String>();

	/**
	 * Set on the first startMainActivity call so that the later trigger, from the timer or the
	 * load, does nothing.
	 */
	private boolean mIsStart = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FooterBar.hideFooterBar(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_startup, container, false);
		setRootView(v);

		((ModuleActivity)getActivity()).setStartUpBackground(null);

		StatisticsDataHelper.getInstance().recordStartUpTime();
		StatisticsDataHelper.EventReportData reportData = new StatisticsDataHelper.EventReportData();
		reportData.appendParam("event_id", "startup");
		StatisticsDataHelper.getInstance().report(reportData);

		VarietyHomePreviousFragment.autoLogin(getActivity());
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

	private void init() {
		// This name must match message.obj in loadPayPointsData. If it does not, the list never
		// empties and only the timer starts the main screen.
		mInitThread.add("pay_points");

		new Thread() {
			@Override
			public void run() {
				loadPayPointsData();
			}
		}.start();

		// Thread wait for start main activity
		Thread activityThread = new Thread() {
			@Override
			public void run() {
				try {
					// 3000 ms is the longest the splash waits. An interrupt sends the same
					// message, so the screen still advances.
					Thread.sleep(3000);
					mHandler.sendEmptyMessage(START_ACTIVITY);
				} catch (InterruptedException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(START_ACTIVITY);
				}
			}
		};
		activityThread.start();
	}

	private void loadPayPointsData() {
		PayPointsDataCache ppDataCache = PayPointsDataCache.getInstance();
		ppDataCache.getPayPoints(new PayPointsDataCache.LoadPayPointsDataCallback() {
			@Override
			public void loadSuccess(List<PayPointsDataCache.PayPointItemData> vFeeds) {
				// Only the success callback sends a message; if the load never succeeds, the timer
				// decides when to move on.
				Message message = new Message();
				message.what = LOAD_DATA;
				message.obj = "pay_points";
				mHandler.sendMessage(message);
			}
		}, getActivity());
	}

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
					// Removes the finished load by name; the main screen starts once none remain.
					mInitThread.remove(name);
					if(mInitThread.size() == 0) {
						startMainActivity();
					}
					break;
				default:break;
			}
		}
	};

	private void startMainActivity() {
		// The lock and flag together mean the two triggers start the main screen only once.
		synchronized (this) {
			if(mIsStart == false) {
				mIsStart = true;
				try {
					VideoMainActivity activity = (VideoMainActivity)getActivity();
					// Once detached, the fragment has no activity, so VideoMainFragment is pushed
					// in a new activity using the global context. Otherwise the existing activity
					// builds its own fragments. A failure, including a failed cast, is logged and
					// reported to Bugly.
					if(activity == null) {
						BaseFragment fragment = new VideoMainFragment();
						FragmentSwitcher.getInstance().pushFragmentInNewActivity(GlobalInfo.getInstance().getContext(), fragment);
					}
					else {
						activity.initFragment();
						FooterBar.hideFooterBar(activity, true);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					CrashReport.postCatchedException(ex);
				}
			}
		}
	}
}
