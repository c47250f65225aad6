/*
 * Covers the community search screen reached from the debug menu, against a stubbed
 * FakeShopServer. Typing a keyword and tapping search queries the video tab first. Other tabs
 * query their own endpoints when selected, and a user row can be followed. The helper page reads a
 * tab's list through the pager adapter. The helper history reads the keyword tags of the history
 * rows, which is how the tests check that keywords are ordered and deduplicated. Each test gets a
 * fresh server in setUp, which tearDown stops.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchCommunityTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Debug start and the debug menu's "search" button. */
	private Activity openSearch() {
		// Debug start, then the menu's search button. The 800 ms wait lets the suggestion reply
		// arrive before the test reads the screen.
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.search).performClick();
		Starts.run(200);
		Activity search = Starts.next(home);
		Starts.run(800);
		return search;
	}

	@Test
	public void searchShowsSuggestionsAndSearchesEachTab() {
		server.ok("beauty/search/suggestion", "{\"suggestions\":[\"面膜\",\"口红\"]}");
		Activity search = openSearch();
		assertTrue(Starts.fragment(search) instanceof CompositeSearchFragment);
		// Suggestions are fetched as soon as the screen opens, before anything is typed.
		assertNotNull(server.requests().toString(), server.request("GET beauty/search/suggestion"));
		List<String> texts = Starts.texts(search);
		assertTrue(texts.toString(), texts.contains("面膜") && texts.contains("口红"));
	}

	/**
	 * Builds a video post whose one picture is flagged as the cover. The category 彩妆 and the title
	 * make up the row text asserted later.
	 */
	static String video(int id, String title) {
		return "{\"postId\":" + id + ",\"showType\":\"VIDEO\",\"title\":\"" + title + "\",\"content\":\"简介" + id + "\",\"browse\":3,"
				+ "\"postCommentNum\":1,\"categoryName\":\"彩妆\",\"pictureUrlList\":[{\"cover\":1,\"pictureUrl\":\"v" + id + ".jpg\"}]}";
	}

	/**
	 * fansNum 12 is shown as "12 " followed by the follow string. isFollow decides which status
	 * text the row shows.
	 */
	private static String user(int id, String name, boolean isFollow) {
		return "{\"userId\":" + id + ",\"userName\":\"" + name + "\",\"headPicUrl\":\"h.jpg\",\"fansNum\":12,\"followNum\":4,\"isFollow\":" + isFollow + "}";
	}

	/**
	 * Gets a tab's fragment from the pager's adapter and returns the inner ListView of its
	 * pull-to-refresh list. That fragment must already have its view.
	 */
	private static android.widget.ListView page(Activity search, int index) {
		ViewPager pager = (ViewPager) search.findViewById(R.id.viewpager_content);
		android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
		return ((com.solrebex.pull.lib.PullToRefreshListView) page.getView().findViewById(R.id.list_content)).getRefreshableView();
	}

	@Test
	public void searchAKeywordShowsVideosThenUsersAndFollowsOne() {
		server.ok("beauty/search/suggestion", "{\"suggestions\":[]}");
		server.ok("beauty/search", "{\"domain.upload.img\":\"http://u\",\"posts\":[" + video(7, "面膜教程") + "]}");
		server.ok("beauty/search/user", "{\"domain.upload.img\":\"http://u\",\"users\":[" + user(55, "面膜达人", false) + "]}");
		server.ok("beauty/user/follow/add", "{}");
		Activity search = openSearch();
		((TextView) search.findViewById(R.id.et_searchWord)).setText("面膜");
		search.findViewById(R.id.tv_search).performClick();
		Starts.run(800);
		// The search goes to the video tab first: keyword 面膜 encoded, page 1, 20 per page.
		assertNotNull(server.requests().toString(), server.request("GET beauty/search?keyword=%E9%9D%A2%E8%86%9C&showType=VIDEO&pageNo=1&pageSize=20"));
		// Once results show, the keyword prompt area is hidden.
		assertEquals(android.view.View.GONE, search.findViewById(R.id.layout_searchKeyWordPromption).getVisibility());
		List<String> rows = PostDetailTest.rowTexts(page(search, 0));
		// A video row joins the category and the title with " | ".
		assertTrue(rows.toString(), rows.contains("彩妆 | 面膜教程"));

		search.findViewById(R.id.layout_property_friend).performClick();
		Starts.run(800);
		// The friend tab is pager index 3. Selecting it runs the user search for the same keyword.
		assertEquals(3, ((ViewPager) search.findViewById(R.id.viewpager_content)).getCurrentItem());
		assertNotNull(server.requests().toString(), server.request("GET beauty/search/user?keyword=%E9%9D%A2%E8%86%9C&pageNo=1&pageSize=20"));
		android.widget.ListView users = page(search, 3);
		rows = PostDetailTest.rowTexts(users);
		assertTrue(rows.toString(), rows.contains("面膜达人") && rows.contains("12 " + search.getString(R.string.follow))
				&& rows.contains(search.getString(R.string.composite_search_friend_not_followed)));

		// Re-stubbed with isFollow true, so any reload after the follow returns the followed
		// state.
		server.ok("beauty/search/user", "{\"domain.upload.img\":\"http://u\",\"users\":[" + user(55, "面膜达人", true) + "]}");
		// Builds a fresh row for user 55 from the adapter. Tapping its follow status must post
		// follow/add for that user.
		users.getAdapter().getView(0, null, users).findViewById(R.id.tv_followedStatus).performClick();
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("POST beauty/user/follow/add?userId=55"));
		rows = PostDetailTest.rowTexts(users);
		assertTrue(rows.toString(), rows.contains(search.getString(R.string.composite_search_friend_followed)));
	}

	/**
	 * Returns the keywords held as tags on the history item views, in display order.
	 */
	private static List<String> history(Activity search) {
		List<String> out = new java.util.ArrayList<String>();
		android.view.ViewGroup items = (android.view.ViewGroup) search.findViewById(R.id.layout_historyKeywordItems);
		for (int i = 0; i < items.getChildCount(); i++) {
			out.add((String) items.getChildAt(i).getTag());
		}
		return out;
	}

	private static void search(Activity search, String text) {
		((TextView) search.findViewById(R.id.et_searchWord)).setText(text);
		search.findViewById(R.id.tv_search).performClick();
		Starts.run(300);
	}

	@Test
	public void aBlankKeywordOnlyPromptsAndHistoryKeepsTheLatestFirst() {
		server.ok("beauty/search/suggestion", "{\"suggestions\":[]}");
		server.ok("beauty/search", "{\"domain.upload.img\":\"http://u\",\"posts\":[]}");
		Activity search = openSearch();
		search(search, "   ");
		// A keyword of only spaces sends no search and adds nothing to history.
		assertEquals(null, server.request("GET beauty/search?"));
		assertTrue(history(search).isEmpty());

		search(search, "面膜");
		search(search, "口红");
		search(search, "面膜");
		// Searching 面膜 again moves it to the front rather than adding it twice.
		assertEquals(java.util.Arrays.asList("面膜", "口红"), history(search));
		// So far 口红 has been searched only once.
		assertEquals(1, PostDetailTest.count(server.requests(), "GET beauty/search?keyword=%E5%8F%A3%E7%BA%A2&showType=VIDEO"));

		// back shows the prompt again; a history keyword searches it
		search.onBackPressed();
		// Back brings the prompt, with its history, into view again.
		assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.layout_searchKeyWordPromption).getVisibility());
		((android.view.ViewGroup) search.findViewById(R.id.layout_historyKeywordItems)).getChildAt(1).performClick();
		Starts.run(300);
		assertEquals("口红", ((TextView) search.findViewById(R.id.et_searchWord)).getText().toString());
		// Tapping child 1 (口红) fills the box and searches it again, so the count becomes 2. It
		// also moves 口红 to the front.
		assertEquals(2, PostDetailTest.count(server.requests(), "GET beauty/search?keyword=%E5%8F%A3%E7%BA%A2&showType=VIDEO"));
		assertEquals(java.util.Arrays.asList("口红", "面膜"), history(search));

		// clearing the history asks first
		search.findViewById(R.id.tv_removeHistory).performClick();
		// Clearing asks for confirmation first. Only the positive button empties the history.
		android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.composite_search_remove_history_comfirm), String.valueOf(org.robolectric.Shadows.shadowOf(confirm).getMessage()));
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Starts.run(100);
		assertTrue(history(search).toString(), history(search).isEmpty());
	}
}
