package com.tordevan;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shopserver.ShopServer;

/**
 * The README's start command, not part of the test suite:
 * mvn -B -q test -Dtest=AppStart -Dstart=release|debug|video [-Dshop.data=FILE]
 * starts the shop server's stand-in on this machine with its data file, then the app, prints the
 * texts of the screen that shows and writes target/start-<start>.png. The debug start reaches the
 * server through the debug build's server setting; the release and video starts through the JVM's
 * http proxy setting, as a device's proxy setting would carry their fixed http host's calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static ShopServer sShop;
	private static String sUrl;

	/** Before the application is created, since it calls the server as it starts. */
	@BeforeClass
	public static void startShopServer() throws Exception {
		String data = System.getProperty("shop.data", ShopServer.DATA_FILE);
		sShop = new ShopServer(data);
		sUrl = sShop.start();
		System.out.println("=== shop server " + sUrl + " with " + data);
		// for every start: the application's first calls go out before the host marks it debuggable
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sShop.port()));
		// the OSS stand-in's store, whose uploads the shop server serves at /img/<object key>
		System.setProperty("oss.dir", new java.io.File(System.getProperty("oss.dir", "target/oss")).getAbsolutePath());
	}

	@AfterClass
	public static void stopShopServer() throws Exception {
		sShop.stop();
	}

	@Test
	public void start() throws Exception {
		String start = System.getProperty("start", "release");
		Activity activity = Starts.launch(start, sUrl);
		System.out.println("=== " + start + " start: " + activity.getClass().getName());
		for (String text : Starts.texts(activity)) {
			System.out.println(text);
		}
		String png = "target/start-" + start + ".png";
		Starts.writePng(activity, png);
		System.out.println("=== screen written to " + png);
	}
}
