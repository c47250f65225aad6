package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tordevan.base.ACache;
import com.tordevan.base.ui.FragmentSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session cookie (CookieHelper), the cached-data-first flow (ACache) and clearing the cache. */
@RunWith(RobolectricTestRunner.class)
public class CookieAndCacheTest {

	private NetworkTest.Server mServer;

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	private static final String VIDEOS = "{\"apiCode\":1200,\"msg\":\"ok\",\"data\":{\"domain.upload.img\":\"\",\"posts\":[]}}";

	/** Loads the video list once more and returns the Cookie header that the request carried. */
	private String nextCookie(Activity main) {
		int before = mServer.requests("GET beauty/search").size();
		NetworkTest.openVideoList(main);
		List<NetworkTest.Server.Request> sent = mServer.requests("GET beauty/search");
		assertEquals(before + 1, sent.size());
		String cookie = sent.get(sent.size() - 1).header("Cookie");
		return cookie == null ? "" : cookie;
	}

	@Test
	public void theSessionCookieIsKeptFromSsReplacedOnEachReplyAndSentBack() throws Exception {
		mServer = new NetworkTest.Server();
		Activity main = Starts.create("debug", mServer.url());

		mServer.reply("beauty/search", VIDEOS, "ss=\"s1\"; Path=/", "appdbaj=a1; Path=/");
		assertFalse(nextCookie(main).contains("ss="));
		// the reply's cookies go back with the next request
		mServer.reply("beauty/search", VIDEOS);
		String cookie = nextCookie(main);
		assertTrue("[" + cookie + "]", cookie.contains("ss=\"s1\""));
		assertTrue(cookie, cookie.contains("appdbaj=a1"));
		// that reply had no cookies: the list is replaced, nothing is sent
		assertFalse(nextCookie(main).contains("ss="));

		// a new start sends the session saved from the last reply that carried ss
		main = Starts.create("debug", mServer.url());
		mServer.reply("beauty/search", VIDEOS, "appdbaj=a2; Path=/");
		cookie = nextCookie(main);
		assertTrue("[" + cookie + "]", cookie.contains("ss=\"s1\""));
		// a reply with appdbaj alone replaces only appdbaj
		mServer.reply("beauty/search", VIDEOS);
		cookie = nextCookie(main);
		assertTrue("[" + cookie + "]", cookie.contains("ss=\"s1\""));
		assertTrue(cookie, cookie.contains("appdbaj=a2"));
		assertFalse(cookie, cookie.contains("appdbaj=a1"));
	}

	@Test
	public void cachedDataIsShownFirstAndReloadedOnlyWhenExpired() throws Exception {
		mServer = new NetworkTest.Server();
		Activity main = Starts.create("debug", mServer.url());
		mServer.reply("beauty/category", "{\"apiCode\":1200,\"msg\":\"ok\",\"data\":" + NetworkTest.categories("护肤") + "}");
		Activity beauty = NetworkTest.openBeautyGroup(Starts.create("debug", mServer.url()));
		assertTrue(Starts.texts(beauty).contains("护肤"));
		assertEquals(1, mServer.requests("GET beauty/category").size());

		// within its expiry the kept reply is shown and nothing is asked
		mServer.reply("beauty/category", "{\"apiCode\":1200,\"msg\":\"ok\",\"data\":" + NetworkTest.categories("彩妆") + "}");
		beauty = NetworkTest.openBeautyGroup(Starts.create("debug", mServer.url()));
		assertTrue(Starts.texts(beauty).toString(), Starts.texts(beauty).contains("护肤"));
		assertEquals(1, mServer.requests("GET beauty/category").size());

		// an expired value is shown, then the server is asked and its reply replaces it
		ACache.get().put(mServer.url() + "beauty/category", new JSONObject("{\"apiCode\":1200,\"msg\":\"ok\",\"data\":" + NetworkTest.categories("美发") + "}"), 1);
		Thread.sleep(1100);
		beauty = NetworkTest.openBeautyGroup(Starts.create("debug", mServer.url()));
		assertEquals(2, mServer.requests("GET beauty/category").size());
		assertTrue(Starts.texts(beauty).toString(), Starts.texts(beauty).contains("彩妆"));
	}

	@Test
	public void settingsShowTheCacheSizeAndClearIt() throws Exception {
		Activity main = Starts.create("debug", Starts.NO_SERVER);
		File file = new File(main.getCacheDir(), "big.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[3 * 1024 * 1024]);
		out.close();
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(main, new SettingFragment());
		Activity settings = Starts.next(main);
		Starts.run(500);
		TextView size = (TextView) settings.findViewById(R.id.tv_cache_size);
		assertTrue(size.getText().toString(), size.getText().toString().matches("3\\.0\\dM"));

		settings.findViewById(R.id.layout_clear_cache).performClick();
		Starts.run(800);
		assertEquals("0K", size.getText().toString());
		assertFalse(file.exists());
		assertNotNull(main.getCacheDir());
	}
}
