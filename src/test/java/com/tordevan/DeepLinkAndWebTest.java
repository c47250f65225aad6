/*
 * Tests deep links, push notifications and the web page's bridge. Links are started as VIEW
 * intents on the release start, and pushes arrive either through JPushUtils directly or as the
 * notification-opened broadcast. Each test then checks the fragment shown in the main activity and
 * in the activity started last. The web page test finds the WebView, feeds messages through the
 * bridge's JavaScript interface by reflection, and checks what the app opens or sends back to the
 * page.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JPushUtils;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 5 and 20: deep links and push targets through JumpUtil; the web page and its bridge messages. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndWebTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the release app from a VIEW intent, as a tapped link does; false = past the startup page already. */
	private Activity openLink(String link, boolean coldStart) {
		// Prepares the release start and returns its main activity class; the activity is then
		// built with the link's intent, as the system would launch it.
		Class<? extends Activity> main = Starts.prepare("release", server.url());
		GlobalInfo.getInstance().setStartupState(coldStart);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		// A cold start passes through the startup page, so it is given a much longer wait than a
		// warm one.
		Starts.run(coldStart ? 4000 : 300);
		return activity;
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Creates the activity started last from anywhere in the app (the others are dropped). */
	private static Activity lastStarted() {
		Intent last = null;
		// Drains every intent started so far, keeping only the last one, so that earlier starts do
		// not linger into later checks.
		for (Intent i = app().getNextStartedActivity(); i != null; i = app().getNextStartedActivity()) {
			last = i;
		}
		if (last == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(last.getComponent().getClassName());
			// Builds the intent's own activity class with that intent, so its fragment is created
			// as it would be on a device.
			Activity a = Robolectric.buildActivity(type, last).setup().get();
			Starts.run(300);
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void deepLinkOpensItsTargetOverTheHome() {
		Activity main = openLink("tordevan://product-12", true);
		assertTrue(Starts.fragment(main) instanceof VarietyHomeFragment);
		Activity target = lastStarted();
		assertTrue(String.valueOf(Starts.fragment(target)), Starts.fragment(target) instanceof ProductDetailFragment);

		openLink("tordevan://searchProduct-lipstick", false);
		Activity list = lastStarted();
		assertTrue(Starts.fragment(list) instanceof ProductListFragment);
		assertEquals("lipstick", ProductListDataCache.getInstance().getSearchText());
	}

	@Test
	public void appLinkResolvesToTheMainActivity() {
		// BROWSABLE with MATCH_DEFAULT_ONLY is how a browser resolves a link, so this checks that
		// the manifest's filter routes it to MainActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tordevan://product-12")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull(info);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);
		openLink("tordevan://product-12", false);
		assertTrue(Starts.fragment(lastStarted()) instanceof ProductDetailFragment);
	}

	@Test
	public void badDeepLinksOpenNothingButTheHome() {
		// a non-numeric post id, a host with an empty id, an unknown type
		for (String link : new String[] {"tordevan://post-12a", "tordevan://product-", "tordevan://nothing-3"}) {
			Activity main = openLink(link, false);
			assertTrue(link, Starts.fragment(main) instanceof VarietyHomeFragment);
			assertNull(link, lastStarted());
		}
	}

	/**
	 * JPush hands its custom fields as a JSON string under EXTRA_EXTRA; this bundle mimics that.
	 */
	private static Bundle push(String extra) {
		Bundle bundle = new Bundle();
		bundle.putString(JPushInterface.EXTRA_EXTRA, extra);
		return bundle;
	}

	@Test
	public void openedPushShowsHomeThenItsTargetInThePopup() {
		Activity main = openLink("tordevan://home", false);
		// Drains the activity the home link started, so only the push's own starts are counted
		// next.
		lastStarted();
		JPushUtils.onNotificationOpen(main, push("{\"openType\":\"product\",\"productId\":\"12\"}"));
		Starts.run(100);
		// home first (CLEAR_TOP to the main activity) ...
		Intent home = app().getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		Activity homeActivity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertTrue(Starts.fragment(homeActivity) instanceof VarietyHomeFragment);
		// ... then, half a second later, the product in the push popup
		Starts.run(600);
		Activity popup = lastStarted();
		assertTrue(popup instanceof PushPopupActivity);
		assertTrue(Starts.fragment(popup) instanceof ProductDetailFragment);

		// a push without its id opens nothing
		JPushUtils.onNotificationOpen(main, push("{\"openType\":\"searchProduct\",\"keyword\":\"\"}"));
		Starts.run(600);
		Intent next = app().getNextStartedActivity();
		// Anything started here must not be the popup, since the push lacks its keyword.
		assertTrue(next == null || !next.getComponent().getClassName().equals(PushPopupActivity.class.getName()));
	}

	@Test
	public void openedNotificationBroadcastOpensItsProduct() {
		Activity main = openLink("tordevan://home", false);
		lastStarted();
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		opened.putExtras(push("{\"openType\":\"product\",\"productId\":\"12\"}"));
		// Sends the broadcast through the application, so the manifest's receiver gets it as a
		// real notification tap.
		RuntimeEnvironment.getApplication().sendBroadcast(opened);
		Starts.run(700);
		// the home first, then the product in the push popup, started last
		Activity popup = Starts.next(main);
		assertTrue(popup instanceof PushPopupActivity);
		assertTrue(Starts.fragment(popup) instanceof ProductDetailFragment);
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			// Searches depth-first in child order and returns the first WebView found.
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** What the page's WebViewJavascriptBridge.send(data) hands to the app. */
	private static void pageSends(WebView web, String data) throws Exception {
		// The object registered under the bridge's interface name is the bridge's private
		// JsInterface.
		Object bridge = shadowOf(web).getJavascriptInterface("_WebViewJavascriptBridge");
		Method m = bridge.getClass().getMethod("_handleMessageFromJs", String.class);
		// The method is public but its class is private, so reflection needs access granted before
		// invoke.
		m.setAccessible(true);
		// A message with data alone, no handlerName and no callbackId, reaches the bridge's
		// default handler with no response callback, as send() without a callback would. The
		// bridge posts it to the UI thread, hence the run that follows.
		m.invoke(bridge, "{\"data\":" + data + "}");
		Starts.run(200);
	}

	/** Opens the category web page from the home's title bar, as a user does. */
	private Activity openWebPage() {
		Activity menu = Starts.create("debug", server.url());
		menu.findViewById(R.id.variety_new_home).performClick();
		Starts.run(200);
		Activity home = Starts.next(menu);
		home.findViewById(R.id.layout_category).performClick();
		Starts.run(200);
		Activity web = Starts.next(home);
		Starts.run(200);
		return web;
	}

	@Test
	public void webPageLoadsItsUrlAndAnswersTheBridgeMessages() throws Exception {
		Activity web = openWebPage();
		assertTrue(Starts.fragment(web) instanceof WebViewFragment);
		WebView view = findWebView(web.getWindow().getDecorView());
		assertEquals("http://m.store.example/web/nav/v1/nav.html", shadowOf(view).getLastLoadedUrl());

		pageSends(view, "{\"callType\":\"searchProduct\",\"params\":{\"keyword\":\"面霜\",\"cid\":\"5\"}}");
		Activity list = Starts.next(web);
		assertTrue(Starts.fragment(list) instanceof ProductListFragment);
		assertNotNull(server.request("GET products?keyword=%E9%9D%A2%E9%9C%9C&cid=5&sort=sell&order=desc&page=1"));

		// Drains the starts the product list triggered, so Starts.next finds the login page.
		while (app().getNextStartedActivity() != null) {
			// drops what the product list started meanwhile
		}
		pageSends(view, "{\"needLogin\":\"1\"}");
		Activity login = Starts.next(web);
		assertNotNull("needLogin opens the login page", login);
		assertTrue(String.valueOf(Starts.fragment(login)), Starts.fragment(login) instanceof LoginFragment);

		// needSendSS: the session id goes to the page once its bridge script is in place
		pageSends(view, "{\"needSendSS\":\"1\"}");
		// Replies to the page wait in the bridge's queue until the page has finished, so finishing
		// it here lets the queued session message out.
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://m.store.example/web/nav/v1/nav.html");
		Starts.run(100);
		// On finishing, the bridge script is loaded first and the queued messages after it, so the
		// last URL loaded is the message carrying the session id.
		String sent = shadowOf(view).getLastLoadedUrl();
		assertTrue(sent, sent.startsWith("javascript:WebViewJavascriptBridge._handleMessageFromJava(") && sent.contains("ss"));
	}
}
