/*
 * Covers the home search panel and the product list it opens. A stubbed FakeShopServer supplies
 * the data, and the tests assert on the exact request lines it records. Two builders, product and
 * products, make the JSON replies. openHome and searchFromHome reach the list the way a user
 * would, and count tallies requests by prefix. Sort taps, the percent keyword and the pull-up
 * paging are each checked by the query strings they produce.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: keyword search with suggestions and history; the product list's sort and paging. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndProductListTest {
	private FakeShopServer server;

	/**
	 * Prices are strings in cents, so 9950 is shown as ¥99.50. marketPrice is fixed at 20000 and
	 * sell at 5 for every product.
	 */
	static String product(int id, String name, String price) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"pictureUrlList\":[\"p" + id + ".jpg\"],\"marketPrice\":\"20000\","
				+ "\"price\":\"" + price + "\",\"sell\":5}";
	}

	static String products(String... items) {
		// Every product reply carries the image domain next to the products array.
		StringBuilder b = new StringBuilder("{\"domain.product.img\":\"http://img.example\",\"products\":[");
		for (int i = 0; i < items.length; i++) {
			// Commas go only before the second and later items, so calling this with no items
			// gives an empty array.
			b.append(i > 0 ? "," : "").append(items[i]);
		}
		return b.append("]}").toString();
	}

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts in debug mode and taps the menu's new-home button. It returns the activity that tap
	 * started, after 200 ms plus 300 ms of looper time.
	 */
	private Activity openHome() {
		Activity menu = Starts.create("debug", server.url());
		menu.findViewById(R.id.variety_new_home).performClick();
		Starts.run(200);
		Activity home = Starts.next(menu);
		Starts.run(300);
		return home;
	}

	/** Opens the product list for a keyword as the home search box does. */
	private Activity searchFromHome(Activity home, String keyword) {
		home.findViewById(R.id.tv_search).performClick();
		EditText edit = (EditText) home.findViewById(R.id.et_searchWord);
		edit.setText(keyword);
		Starts.run(300);
		// Fires the keyboard's search action on the box, as pressing search on the soft keyboard
		// does.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Starts.run(200);
		Activity list = Starts.next(home);
		Starts.run(500);
		return list;
	}

	/**
	 * Counts recorded requests by prefix. Ending a prefix with a space stops page=1 from also
	 * matching page=10 or page=11.
	 */
	private static int count(List<String> list, String s) {
		int n = 0;
		for (String r : list) {
			if (r.startsWith(s)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void keywordSearchShowsSuggestionsSavesHistoryAndOpensTheList() {
		server.ok("search/suggest", "{\"suggests\":[\"面霜 保湿\",\"面霜 美白\"]}");
		server.ok("products", products(product(1, "保湿面霜", "9950")));
		Activity home = openHome();
		home.findViewById(R.id.tv_search).performClick();
		// With no history yet, the panel shows its empty-history text.
		assertTrue(Starts.texts(home).contains("暂无搜索记录"));

		EditText edit = (EditText) home.findViewById(R.id.et_searchWord);
		edit.setText("面霜");
		Starts.run(500);
		// The typed keyword 面霜 goes out as percent-encoded UTF-8.
		assertNotNull(server.request("GET search/suggest?keyword=%E9%9D%A2%E9%9C%9C"));
		ListView suggestions = (ListView) home.findViewById(R.id.list_search);
		// The list has three rows: the typed keyword first, then the two suggestions, so row 2 is
		// 面霜 美白.
		assertEquals(3, suggestions.getAdapter().getCount());
		assertEquals("面霜", suggestions.getAdapter().getItem(0));
		assertEquals("面霜 美白", suggestions.getAdapter().getItem(2));

		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Starts.run(200);
		Activity list = Starts.next(home);
		Starts.run(500);
		assertTrue(Starts.fragment(list) instanceof ProductListFragment);
		assertTrue(Starts.texts(list).contains("保湿面霜"));

		// Back on home: the search panel now offers the keyword as history, which can be cleared.
		home.findViewById(R.id.tv_search).performClick();
		home.findViewById(R.id.tv_search).performClick();
		assertFalse(Starts.texts(home).contains("暂无搜索记录"));
		// After the search, the first row of the list is the saved keyword.
		assertEquals("面霜", suggestions.getAdapter().getItem(0));
		home.findViewById(R.id.text_clear_search_history).performClick();
		assertTrue(Starts.texts(home).contains("暂无搜索记录"));
	}

	@Test
	public void aKeywordWithAPercentSignIsSearchedAsTyped() {
		server.ok("products", products(product(1, "保湿面霜", "9950")));
		Activity list = searchFromHome(openHome(), "面霜");
		Starts.type(list, R.id.et_searchWord, "50%");
		list.findViewById(R.id.tv_search).performClick();
		Starts.run(400);
		// The typed 50% must arrive encoded once, as 50%25.
		assertNotNull(server.requests().toString(), server.request("GET products/filter?keyword=50%25"));
	}

	@Test
	public void emptySearchOnlyPrompts() {
		Activity home = openHome();
		home.findViewById(R.id.tv_search).performClick();
		((EditText) home.findViewById(R.id.et_searchWord)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Starts.run(200);
		assertEquals(home.getString(R.string.no_search_word_prompt), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// An empty keyword loads no products.
		assertNull(server.request("GET products"));
	}

	@Test
	public void productListSortsBySalesTimeAndPrice() {
		server.ok("products", products(product(1, "保湿面霜", "9950"), product(2, "美白面霜", "15000")));
		Activity list = searchFromHome(openHome(), "面霜");
		String base = "GET products?keyword=%E9%9D%A2%E9%9C%9C";
		// The first load sorts by sales, descending, page 1. The trailing space in the prefix
		// makes the count of 1 mean exactly one first-page request with that query.
		assertEquals(1, count(server.requests(), base + "&sort=sell&order=desc&page=1 "));
		List<String> texts = Starts.texts(list);
		assertTrue(texts.toString(), texts.contains("保湿面霜") && texts.contains("美白面霜") && texts.contains("¥99.50"));
		// the filter choices for the same keyword, encoded once
		assertNotNull(server.request("GET products/filter?keyword=%E9%9D%A2%E9%9C%9C"));

		// The price sort starts ascending, and a second tap flips it to descending.
		list.findViewById(R.id.layout_property_priceOrder).performClick();
		Starts.run(400);
		assertNotNull(server.request(base + "&sort=price&order=asc&page=1"));
		list.findViewById(R.id.layout_property_priceOrder).performClick();
		Starts.run(400);
		assertNotNull(server.request(base + "&sort=price&order=desc&page=1"));
		list.findViewById(R.id.layout_property_timeOrder).performClick();
		Starts.run(400);
		assertNotNull(server.request(base + "&sort=time&order=desc&page=1"));
		// tapping the active time sort again loads nothing
		int before = server.requests().size();
		list.findViewById(R.id.layout_property_timeOrder).performClick();
		Starts.run(400);
		assertEquals(before, server.requests().size());
	}

	/**
	 * Sends a down at the centre, two moves upward (40 then 400 pixels) and an up, all 10 ms
	 * apart. The grid treats this drag as a pull from the bottom.
	 */
	private static void pullUp(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	@Test
	public void pullingUpAppendsTheNextPage() {
		server.ok("products", products(product(1, "保湿面霜", "9950")));
		Activity list = searchFromHome(openHome(), "面霜");
		// Re-stubbed before the pull so page 2 brings a different product. An adapter count of 2
		// then shows the page was appended rather than replacing page 1.
		server.ok("products", products(product(2, "美白面霜", "15000")));
		PullToRefreshGridView grid = (PullToRefreshGridView) list.findViewById(R.id.pull_refresh_grid);
		pullUp(grid);
		Starts.run(600);
		assertNotNull(server.request("GET products?keyword=%E9%9D%A2%E9%9C%9C&sort=sell&order=desc&page=2"));
		assertEquals(2, grid.getRefreshableView().getAdapter().getCount());
		// Once the page arrives, the grid must leave its refreshing state.
		assertFalse(grid.isRefreshing());
	}
}
