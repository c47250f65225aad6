package com.tordevan.base;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Timer;

/**
 * A repeating task for count-downs shown on screen: from its creation until stop(), every cycle
 * (in milliseconds) it runs process() on the main thread, with the time in milliseconds since it
 * started. All tasks share one timer thread.
 */
public abstract class TimerTask {
	private static Timer mTimer = null;

	private java.util.TimerTask mTimerTask = null;
	private final long mStartTime;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public TimerTask(int circleThresholMilliSecond) {
		mStartTime = SystemClock.elapsedRealtime();
		final Runnable processRunnable = new Runnable() {
			@Override
			public void run() {
				if (null != mTimerTask) {
					process((int) (SystemClock.elapsedRealtime() - mStartTime));
				}
			}
		};
		mTimerTask = new java.util.TimerTask() {
			@Override
			public void run() {
				mMainHandler.post(processRunnable);
			}
		};
		getTimer().schedule(mTimerTask, circleThresholMilliSecond, circleThresholMilliSecond);
	}

	public void stop() {
		if (null != mTimerTask) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	//return value: 0 when the views have been refreshed, non-zero when there was nothing to refresh
	protected abstract int process(int keepTimeInMilliSecond);

	private static synchronized Timer getTimer() {
		if (null == mTimer) {
			mTimer = new Timer("TimerTask", true);
		}
		return mTimer;
	}
} //public abstract class TimerTask {
