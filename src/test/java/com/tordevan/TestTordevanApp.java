package com.tordevan;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app as Robolectric starts it for each test, found by its name ("Test" and the manifest's
 * application class): TordevanApp, with the image loader's task distributor drained first. A
 * device starts the app once a process, but here every test starts it again in the same JVM, and
 * ImageLoaderUtils.init then closes the disk cache of the loader that the test before used. A load
 * that its distributor had not yet handed on threw on that closed cache, and the app's
 * CrashHandler ended the JVM (exit code 0). NetworkTest's second onCreate is drained the same way.
 */
public class TestTordevanApp extends TordevanApp {

	@Override
	public void onCreate() {
		drainImageLoader();
		super.onCreate();
	}

	private static void drainImageLoader() {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			return;
		}
		try {
			Field engineField = ImageLoader.class.getDeclaredField("engine");
			engineField.setAccessible(true);
			Object engine = engineField.get(loader);
			Field distributorField = engine.getClass().getDeclaredField("taskDistributor");
			distributorField.setAccessible(true);
			ExecutorService distributor = (ExecutorService) distributorField.get(engine);
			distributor.shutdown();
			distributor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
