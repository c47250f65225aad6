/*
 * Drives the product chooser, the favourites list and the third-party video chooser through the
 * debug start against a fake shop server. Each test stubs the server's replies before the screens
 * that ask for them are created, clicks the views a user would, and lets time pass with Starts.run
 * so that replies arrive and fragments settle. It then checks three things: which requests reached
 * the server, the texts on screen, and the activity or result the screen produced. openChooser,
 * list and pageLoaded hold the steps the tests share.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds one category object. Its content is a JSON string nested inside the JSON, hence the
	 * escaped quotes; that string holds a link only when one is given, and subChildren is added
	 * only when children is non-null. For example, category(81, "保湿", null, null) yields content
	 * "{}" and no subChildren.
	 */
	private static String category(int id, String name, String link, String children) {
		return "{\"id\":" + id + ",\"description\":\"d\",\"name\":\"" + name + "\",\"menuId\":1,"
				+ "\"content\":\"{" + (link == null ? "" : "\\\"link\\\":\\\"" + link + "\\\"") + "}\""
				+ (children == null ? "" : ",\"subChildren\":[" + children + "]") + "}";
	}

	/**
	 * One brand, one top category and one efficacy. Top category 1 has a single subcategory 11
	 * whose link is "products?categoryId=11", the query the category panel test expects to see.
	 */
	static final String CATEGORIES = "{\"brands\":[" + category(70, "L", null, category(71, "兰蔻", null, null)) + "],"
			+ "\"categories\":[" + category(1, "护肤", null, category(11, "面霜", "products?categoryId=11", null)) + "],"
			+ "\"efficacyList\":[" + category(81, "保湿", null, null) + "]}";

	/**
	 * A one-page product reply, since hasNext is false, with a single product filed under the key
	 * named by list ("products" or "favourites"). Prices and the id are strings here.
	 */
	private static String products(String list, int id, String name) {
		return "{\"domain.product.img\":\"http://p\",\"hasNext\":false,\"" + list + "\":[{\"id\":\"" + id + "\",\"name\":\"" + name + "\","
				+ "\"pictureUrlList\":[\"a.jpg\"],\"marketPrice\":\"12000\",\"price\":\"9900\",\"sell\":3}]}";
	}

	/** Debug start and one of the debug menu's product chooser buttons. */
	private Activity openChooser(int button) {
		// The chooser asks for the categories as it opens, so this reply must be stubbed before
		// the home activity is created.
		server.ok("category", CATEGORIES);
		Activity home = Starts.create("debug", server.url());
		home.findViewById(button).performClick();
		Starts.run(200);
		Activity choose = Starts.next(home);
		// A longer wait than the click's, so the category and first list replies can land before
		// the fragment is checked.
		Starts.run(1000);
		assertTrue(Starts.fragment(choose) instanceof ChooseFilterProductFragment);
		return choose;
	}

	private static ListView list(Activity choose, int id) {
		// The pull-to-refresh view wraps the real list; clicks and adapter counts go to the inner
		// ListView.
		return ((PullToRefreshListView) choose.findViewById(id)).getRefreshableView();
	}

	@Test
	public void browseMyProductsAndFavouritesAndOpenOne() {
		server.ok("my/account/buyProducts", products("products", 5001, "丝绒口红"));
		server.ok("my/account/favourites", products("favourites", 5002, "保湿面霜"));
		// The "my products" button opens the chooser on bought products, with no right title text
		// and no choose button.
		Activity choose = openChooser(R.id.user_product);
		assertNotNull(server.requests().toString(), server.request("GET category"));
		assertNotNull(server.requests().toString(), server.request("GET my/account/buyProducts?pageSize=20&page=1"));
		List<String> texts = Starts.texts(choose);
		assertTrue(texts.toString(), texts.contains("丝绒口红") && texts.contains("我的收藏"));
		assertEquals(View.GONE, choose.findViewById(R.id.title_right_text).getVisibility());
		assertTrue(!choose.findViewById(R.id.choose_product_button).isShown());

		// Tapping the centre title switches to the favourites list, which is asked for from page 1
		// and replaces the bought products on screen.
		choose.findViewById(R.id.title_center_text).performClick();
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("GET my/account/favourites?pageSize=20&page=1"));
		texts = Starts.texts(choose);
		assertTrue(texts.toString(), texts.contains("保湿面霜") && !texts.contains("丝绒口红"));

		ListView favourites = list(choose, R.id.pinnedListView);
		// Item positions count the list's header views, so the first product row sits just after
		// them.
		int row = favourites.getHeaderViewsCount();
		favourites.performItemClick(favourites.getAdapter().getView(row, null, favourites), row, 0);
		Activity detail = Starts.next(choose);
		assertTrue(Starts.fragment(detail) instanceof ProductDetailFragment);
	}

	/**
	 * Checks that a favourites reply arriving after its fragment is gone leaves that fragment's
	 * list as it was.
	 */
	@Test
	public void aFavouritesReplyThatComesAfterTheChooserClosedLeavesIt() {
		server.ok("my/account/buyProducts", products("products", 5001, "丝绒口红"));
		server.ok("my/account/favourites", products("favourites", 5002, "保湿面霜"));
		// Holding the reply keeps it back until the latch is released, so the fragment can be
		// removed first.
		java.util.concurrent.CountDownLatch held = server.hold("my/account/favourites");
		Activity choose = openChooser(R.id.user_product);
		choose.findViewById(R.id.title_center_text).performClick();
		Starts.run(300);
		ListView favourites = list(choose, R.id.pinnedListView);
		// The row count before the reply; it must still match once the late reply has been
		// handled.
		int rows = favourites.getAdapter().getCount();
		android.support.v4.app.FragmentManager manager = ((android.support.v4.app.FragmentActivity) choose).getSupportFragmentManager();
		manager.beginTransaction().remove((android.support.v4.app.Fragment) Starts.fragment(choose)).commit();
		// Runs the removal now, so the fragment is gone before the held reply is let through.
		manager.executePendingTransactions();
		held.countDown();
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("GET my/account/favourites?pageSize=20&page=1"));
		assertEquals(rows, favourites.getAdapter().getCount());
	}

	@Test
	public void myFavouritesOpenedByTheirJumpListTheProducts() {
		server.ok("my/account/favourites", products("favourites", 5002, "保湿面霜"));
		Activity home = Starts.create("debug", server.url());
		// The favourites jump type needs no parameter, hence the empty string.
		com.tordevan.base.JumpUtil.onJumpHandler(home, com.tordevan.base.JumpUtil.TYPE_FAVOURITE, "");
		Starts.run(200);
		Activity favourites = Starts.next(home);
		Starts.run(800);
		assertTrue(Starts.texts(favourites).toString(), Starts.texts(favourites).contains("保湿面霜"));
	}

	/** The page's title arriving in the WebView (Robolectric's WebView loads no pages). */
	private static void pageLoaded(Activity chooser, String title) {
		android.webkit.WebView web = (android.webkit.WebView) chooser.findViewById(R.id.webview_choose_video);
		// The chrome client's title callback is what the chooser reacts to, so it is called by
		// hand in place of a real page load.
		org.robolectric.Shadows.shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
	}

	@Test
	public void chooseAThirdPartyVideoReadsItsPage() {
		// The page offers both a plain title and og:title, with the og:image attributes in the
		// reverse order; the chooser must take the og values.
		server.reply("youku.com/v_show/id_XMTIzNDU2.html", "<html><head><title>备用标题</title>"
				+ "<meta property=\"og:title\" content=\"口红试色视频 Lily's 版\"><meta content=\"http://i/c.jpg\" property=\"og:image\"></head></html>");
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.choose_video).performClick();
		Starts.run(200);
		Activity test = Starts.next(home);
		((android.widget.EditText) test.findViewById(R.id.et_video_url)).setText(server.url() + "v.qq.com/x/1.html");
		test.findViewById(R.id.btn_choose_video).performClick();
		Activity chooser = Starts.next(test);
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(test).getNextStartedActivityForResult();
		assertTrue(Starts.fragment(chooser) instanceof ChooseVideoFragment);
		android.widget.TextView choose = (android.widget.TextView) chooser.findViewById(R.id.tv_choose_video);
		assertTrue(choose.isShown());
		// The first page loaded is not a video page, so the choose bar asks for a video and stays
		// disabled.
		pageLoaded(chooser, "腾讯视频");
		assertEquals(chooser.getString(R.string.please_choose_video), choose.getText().toString());
		assertTrue(!choose.isEnabled());

		android.webkit.WebView web = (android.webkit.WebView) chooser.findViewById(R.id.webview_choose_video);
		web.loadUrl(server.url() + "youku.com/v_show/id_XMTIzNDU2.html");
		// A page whose path carries a video id enables the bar, which then shows the title
		// received.
		pageLoaded(chooser, "优酷");
		assertEquals(chooser.getString(R.string.choose_this_video), choose.getText().toString());
		assertTrue(choose.isEnabled());
		assertEquals("优酷", ((android.widget.TextView) chooser.findViewById(R.id.tv_choose_video_title)).getText().toString());

		choose.performClick();
		// The page is fetched and read before the chooser finishes, so the loop waits up to 30
		// times 100 ms.
		for (int t = 0; t < 30 && !chooser.isFinishing(); t++) {
			Starts.run(100);
		}
		assertTrue(chooser.isFinishing());
		org.robolectric.shadows.ShadowActivity result = org.robolectric.Shadows.shadowOf(chooser);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		ChooseVideoFragment.ThirdPartyVideo video = (ChooseVideoFragment.ThirdPartyVideo) result.getResultIntent().getSerializableExtra("video");
		assertNotNull(video);
		// The id is taken from the page path, between "id_" and ".html".
		assertEquals("XMTIzNDU2", video.getId());
		assertEquals("口红试色视频 Lily's 版", video.getTitle());
		assertEquals("http://i/c.jpg", video.getPicUrl());
		// Hands the result back against the request captured earlier, so the test screen shows the
		// chosen title.
		org.robolectric.Shadows.shadowOf(test).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
		assertTrue(Starts.texts(test).contains("口红试色视频 Lily's 版"));

		// a post's third-party video opens the page without the selection bar
		com.tordevan.base.UIHelper.goToChooseVideoFragment(home, server.url() + "v.qq.com/x/1.html", false);
		Activity player = Starts.next(home);
		assertTrue(player.findViewById(R.id.webview_choose_video).isShown());
		assertTrue(!player.findViewById(R.id.tv_choose_video).isShown());
	}

	@Test
	public void findProductsBySubcategoryEfficacyAndText() {
		server.ok("my/account/buyProducts", products("products", 5001, "丝绒口红"));
		server.ok("products", products("products", 5003, "滋润面霜"));
		Activity choose = openChooser(R.id.choose_product);
		// The right title text lists all products, asked for from page 1 with no category or
		// keyword.
		choose.findViewById(R.id.title_right_text).performClick();
		Starts.run(600);
		assertNotNull(server.requests().toString(), server.request("GET products?page=1 "));
		assertTrue(Starts.texts(choose).toString(), Starts.texts(choose).contains("滋润面霜"));

		// the category panel: the first server category is preselected, its subcategory's link is searched
		choose.findViewById(R.id.tab_type_layout).performClick();
		assertTrue(choose.findViewById(R.id.product_list_type).isShown());
		ListView right = (ListView) choose.findViewById(R.id.type_list_right);
		// The first server category is preselected, so the right-hand list holds its subcategory
		// 11 at position 0.
		right.performItemClick(right.getAdapter().getView(0, null, right), 0, 0);
		Starts.run(600);
		assertNotNull(server.requests().toString(), server.request("GET products?categoryId=11&page=1 "));
		assertEquals("面霜", ((android.widget.TextView) choose.findViewById(R.id.tab_type)).getText().toString());
		assertTrue(!choose.findViewById(R.id.product_list_type).isShown());

		// an efficacy and a typed text join into one keyword
		android.widget.GridView efficacy = (android.widget.GridView) choose.findViewById(R.id.efficacy_list);
		// Position 1, because the data holds one efficacy and position 0 of the grid is not it;
		// choosing it adds a keyword to the category search.
		efficacy.performItemClick(efficacy.getAdapter().getView(1, null, efficacy), 1, 0);
		Starts.run(600);
		assertNotNull(server.requests().toString(), server.request("GET products?categoryId=11&page=1&keyword=%E4%BF%9D%E6%B9%BF"));
		choose.findViewById(R.id.title_right_image).performClick();
		((android.widget.EditText) choose.findViewById(R.id.search_text)).setText("晚霜");
		choose.findViewById(R.id.search_button).performClick();
		Starts.run(600);
		// The typed text and the chosen efficacy go out together as a single keyword, and the
		// search bar then hides.
		assertNotNull(server.requests().toString(), server.request("GET products?categoryId=11&page=1&keyword=%E6%99%9A%E9%9C%9C+%E4%BF%9D%E6%B9%BF"));
		assertEquals(View.GONE, choose.findViewById(R.id.search_layout).getVisibility());
	}
}
