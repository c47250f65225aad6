/*
 * A lazily created singleton holds a fixed pool of five threads. start queues each runnable, and a
 * runnable waits while all five threads are busy.
 */
package com.tordevan.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work (image uploads ...).
 */
public class ThreadManager {
	private static final int POOL_SIZE = 5;
	private static ThreadManager mInstance = null;
	private ExecutorService mExecutor = Executors.newFixedThreadPool(POOL_SIZE);

	public static synchronized ThreadManager getInstance() {
		if (null == mInstance) {
			mInstance = new ThreadManager();
		}
		return mInstance;
	}

	public void start(Runnable runnable) {
		mExecutor.execute(runnable);
	}
}
