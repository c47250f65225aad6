/*
 * Exercises the beauty group tab: category tabs built from the category reply, the index, follow
 * and per-category feeds, and opening a show post's detail. Each test seeds fake server replies,
 * enters the tab through the footer, waits, then checks the recorded request lines and the visible
 * texts. Replies are also kept on disk under the app's ACache directory, so a test that reopens
 * the tab expecting a new reply clears that directory first.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautyGroupTest {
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
	 * A null children argument leaves the key out entirely; the showType decides which page, if
	 * any, the category gets.
	 */
	private static String category(int id, String name, String showType, String children) {
		return "{\"categoryId\":" + id + ",\"name\":\"" + name + "\",\"priority\":1,\"description\":\"d\",\"imgUrl\":\"\","
				+ "\"bigImgUrl\":\"\",\"showType\":\"" + showType + "\"" + (children == null ? "" : ",\"children\":[" + children + "]") + "}";
	}

	/**
	 * postCommentNum is always 2, which the show order test expects to see labelled as "2回复".
	 */
	static String post(int id, String type, String title) {
		return "{\"postId\":" + id + ",\"postType\":\"" + type + "\",\"title\":\"" + title + "\",\"content\":\"正文" + id + "\","
				+ "\"userName\":\"作者" + id + "\",\"userHead\":\"\",\"browse\":10,\"postCommentNum\":2}";
	}

	/** Drops the replies that PostRequestHelper keeps for 5 minutes (as after a cold start). */
	private static void clearReplyCache() {
		// listFiles returns null when the directory does not exist yet, and the loop condition
		// then skips deletion.
		java.io.File dir = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "ACache");
		java.io.File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** Debug start, then the footer's beauty tab. */
	private Activity openBeautyTab() {
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.footer_layout_beauty).performClick();
		Starts.run(200);
		Activity opened = Starts.next(home);
		// The footer may switch within the home activity instead of starting a new one, so either
		// the new activity or home is returned.
		Activity beauty = opened == null ? home : opened;
		// Gives the category request and the first feed request time to be answered.
		Starts.run(1000);
		return beauty;
	}

	@Test
	public void beautyTabShowsCategoryTabsAndTheIndexFeed() {
		// a show type that no page is made for gets no tab; a sub-category may come without bigImgUrl
		server.ok("beauty/category", "{\"categories\":[" + category(1, "首页", "INDEX", null) + "," + category(3, "精选", "ELITE", null) + ","
				+ category(2, "护肤", "MIX", "{\"categoryId\":21,\"name\":\"面膜\",\"priority\":1,\"description\":\"d\",\"imgUrl\":\"\",\"showType\":\"MIX\"}")
				+ "]}");
		server.ok("beauty/index", "{\"domain.upload.img\":\"http://u\",\"posts\":[" + post(5, "POST", "春季护肤心得") + "]}");
		Activity beauty = openBeautyTab();
		assertTrue(Starts.fragment(beauty) instanceof BeautyGroupMainFragment);
		assertNotNull(server.request("GET beauty/category"));
		ViewPager pager = (ViewPager) beauty.findViewById(R.id.viewpager_beauty_group_main);
		// Three categories arrive but ELITE gets no page: INDEX becomes page 0 and MIX page 1,
		// hence a count of 2 and the title at position 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("护肤", String.valueOf(pager.getAdapter().getPageTitle(1)));
		// The first page is always pageNo 1 with pageSize 20.
		assertNotNull(server.request("GET beauty/index?pageNo=1&pageSize=20"));
		List<String> texts = Starts.texts(beauty);
		assertTrue(texts.toString(), texts.contains("春季护肤心得"));

		// the second tab: its category's list and its sub-category buttons
		pager.setCurrentItem(1);
		Starts.run(800);
		// Turning to the MIX tab loads that category's list, keyed by both categoryId 2 and
		// showType MIX.
		assertNotNull(server.request("GET beauty/search?pageNo=1&pageSize=20&categoryId=2&showType=MIX"));
		texts = Starts.texts(beauty);
		// The sub-category from the children array shows up as a button.
		assertTrue(texts.toString(), texts.contains("面膜"));
	}

	@Test
	public void followFeedShowsPostsOrTheTipForNoneAndForLoggedOut() {
		server.ok("beauty/category", "{\"categories\":[" + category(1, "首页", "INDEX", null) + "]}");
		server.ok("beauty/index", "{\"posts\":[]}");
		server.ok("beauty/index/follow", "{\"isHasNext\":false,\"domain.upload.img\":\"http://u\",\"posts\":[" + post(9, "POST", "关注的人的帖子") + "]}");
		Activity beauty = openBeautyTab();
		// The follow tab has its own feed request, separate from the index feed loaded when the
		// tab opens.
		beauty.findViewById(R.id.tv_tab_follow).performClick();
		Starts.run(800);
		assertNotNull(server.request("GET beauty/index/follow?pageNo=1&pageSize=20"));
		List<String> texts = Starts.texts(beauty);
		assertTrue(texts.toString(), texts.contains("关注的人的帖子"));

		server.ok("beauty/index/follow", "{\"isHasNext\":false,\"posts\":[]}");
		// Without this the follow feed would be served from the disk cache and the empty reply
		// would never be fetched.
		clearReplyCache();
		beauty = openBeautyTab();
		beauty.findViewById(R.id.tv_tab_follow).performClick();
		Starts.run(800);
		texts = Starts.texts(beauty);
		// An empty follow list shows the not-following tip instead of rows.
		assertTrue(texts.toString(), texts.contains(beauty.getString(R.string.beauty_group_not_follow)));

		// An error reply with code 8002 must show the logged-out tip; the cache is cleared again
		// so this reply is actually requested.
		server.code("beauty/index/follow", 8002, "请先登录");
		clearReplyCache();
		beauty = openBeautyTab();
		beauty.findViewById(R.id.tv_tab_follow).performClick();
		Starts.run(800);
		texts = Starts.texts(beauty);
		assertTrue(texts.toString(), texts.contains(beauty.getString(R.string.beauty_group_unlogin)));
	}

	@Test
	public void aShowPostOfTheShowOrderTabOpensItsDetail() {
		// SHOW_ORDER is the second category, so its page is pager position 1.
		server.ok("beauty/category", "{\"categories\":[" + category(1, "首页", "INDEX", null) + "," + category(4, "晒单", "SHOW_ORDER", null) + "]}");
		server.ok("beauty/index", "{\"posts\":[]}");
		server.ok("beauty/search", "{\"domain.upload.img\":\"http://u\",\"hasNext\":false,\"posts\":[" + post(81, "SHOW", "晒单") + "]}");
		// The detail reply has one picture and one comment, built with the helper from
		// PostDetailTest.
		server.ok("showme/81", "{\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\",\"showme\":{\"id\":81,\"userId\":9,"
				+ "\"content\":\"正文81\",\"postUser\":{\"userName\":\"作者81\"},\"pictures\":[{\"pictureUrl\":\"s.jpg\",\"width\":640,\"height\":640}]},"
				+ "\"comments\":[" + PostDetailTest.comment(12, 1, "同款好用") + "]}");
		Activity beauty = openBeautyTab();
		((ViewPager) beauty.findViewById(R.id.viewpager_beauty_group_main)).setCurrentItem(1);
		Starts.run(800);
		assertNotNull(server.request("GET beauty/search?pageNo=1&pageSize=20&categoryId=4&showType=SHOW_ORDER"));
		// its comment count is labelled as replies
		assertTrue(Starts.texts(beauty).toString(), Starts.texts(beauty).contains("2回复"));
		// The text view alone has no click listener, so the walk climbs parents until it reaches
		// the view that does, the row.
		View row = ProductDetailTest.find(beauty.getWindow().getDecorView(), "正文81");
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		Activity detail = Starts.next(beauty);
		Starts.run(800);
		// The fragment's string is the failure message, to show what opened instead.
		assertTrue(String.valueOf(Starts.fragment(detail)), Starts.fragment(detail) instanceof CommentDetailFragment);
		assertNotNull(server.request("GET showme/81"));
		android.widget.ListView list = (android.widget.ListView) detail.findViewById(R.id.list_content);
		// Position 1 of the detail list holds the picture item built from the post's pictures.
		assertTrue(list.getAdapter().getItem(1) instanceof CommentDetailImageItemViewTypeHelper.CommentDetailImageItem);
		List<String> texts = PostDetailTest.rowTexts(list);
		// rowTexts reads the list's rows, so both the post body and the comment must be shown in
		// it.
		assertTrue(texts.toString(), texts.contains("正文81") && texts.contains("同款好用"));
	}
}
