/*
 * Covers the brands index, its search with suggestions and history, and the brand special page
 * opened from the home feed. The brand and group builders produce the category reply; each brand's
 * content holds an escaped JSON link whose query becomes the product list request, so tests check
 * navigation by the request line the server recorded. Screens are reached from a debug start by
 * clicking a menu entry and taking the next activity, with fixed waits for replies. The search
 * test also pauses one suggestion reply with a latch, to check that a reply arriving after its
 * text was cleared does not replace the history.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 and 16: the brands index with its search, and the brand special page. */
@RunWith(RobolectricTestRunner.class)
public class BrandsTest {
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
	 * content is JSON inside a JSON string, hence the escaped quotes; for id 21 the link is
	 * products?pv=21, which the Avene click must request.
	 */
	static String brand(int id, String name) {
		return "{\"id\":" + id + ",\"description\":\"\",\"name\":\"" + name + "\",\"menuId\":1,"
				+ "\"content\":\"{\\\"link\\\":\\\"products?pv=" + id + "\\\"}\"}";
	}

	/**
	 * A comma goes before every brand but the first, so zero brands gives an empty subChildren
	 * array.
	 */
	static String group(int id, String name, String... brands) {
		StringBuilder b = new StringBuilder("{\"id\":" + id + ",\"description\":\"\",\"name\":\"" + name
				+ "\",\"menuId\":1,\"content\":\"{}\",\"subChildren\":[");
		for (int i = 0; i < brands.length; i++) {
			b.append(i > 0 ? "," : "").append(brands[i]);
		}
		return b.append("]}").toString();
	}

	private Activity openBrands() {
		Activity menu = Starts.create("debug", server.url());
		// Waits a short time for the new activity, then longer for the category reply.
		menu.findViewById(R.id.brands_fragment).performClick();
		Starts.run(200);
		Activity brands = Starts.next(menu);
		Starts.run(500);
		return brands;
	}

	@Test
	public void brandsIndexGroupsHotBrandsInRowsAndOpensABrandsProducts() {
		String hot = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.category_hot_brand);
		// The hot group is recognised by its name, taken from the category_hot_brand resource, so
		// the test uses the same string.
		server.ok("category", "{\"brands\":[" + group(1, hot, brand(11, "雅诗兰黛"), brand(12, "兰蔻"), brand(13, "资生堂"), brand(14, "倩碧"))
				+ "," + group(2, "A", brand(21, "Avene")) + "]}");
		server.ok("products", "{\"domain.product.img\":\"http://img.example\",\"products\":[]}");
		Activity brands = openBrands();
		assertTrue(Starts.fragment(brands) instanceof BrandsFragment);
		ListView list = (ListView) brands.findViewById(R.id.brand_list);
		// hot brands: rows of three ([11,12,13], [14]); other groups: one row per brand
		assertEquals(3, list.getAdapter().getCount());
		List<String> texts = Starts.texts(brands);
		assertTrue(texts.toString(), texts.contains("兰蔻") && texts.contains("倩碧"));

		// Row 2 is group A's only brand, id 21; the row view is built straight from the adapter
		// and its title clicked.
		View avene = list.getAdapter().getView(2, null, list);
		avene.findViewById(R.id.title).performClick();
		Starts.run(200);
		Activity products = Starts.next(brands);
		Starts.run(300);
		assertTrue(Starts.fragment(products) instanceof ProductListFragment);
		// A brand link opens the product list sorted by sales, descending, from page 1.
		assertNotNull(server.request("GET products?pv=21&sort=sell&order=desc&page=1"));

		// the brand list is kept for a day: opening the index again asks nothing
		int before = count("GET category");
		openBrands();
		assertEquals(before, count("GET category"));
	}

	@Test
	public void tappingAHotBrandsNameOpensItsProducts() {
		String hot = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.category_hot_brand);
		server.ok("category", "{\"brands\":[" + group(1, hot, brand(11, "雅诗兰黛"), brand(12, "兰蔻")) + "]}");
		server.ok("products", "{\"domain.product.img\":\"http://img.example\",\"products\":[]}");
		Activity brands = openBrands();
		// a finger on the brand's name
		View name = ProductDetailTest.find(brands.getWindow().getDecorView(), "兰蔻");
		// A real down and up at the centre of the name, 50 ms apart, checks that the name itself
		// reacts to a tap and not only a row click.
		int[] at = new int[2];
		name.getLocationInWindow(at);
		float x = at[0] + name.getWidth() / 2f;
		float y = at[1] + name.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		brands.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		brands.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Starts.run(300);
		assertNotNull(Starts.next(brands));
		// The trailing ampersand makes the prefix match pv=12 exactly and not, for example,
		// pv=120; the request list is the failure message.
		assertNotNull(server.requests().toString(), server.request("GET products?pv=12&"));
	}

	/**
	 * Counts recorded requests that begin with the given text, such as a method and path.
	 */
	private int count(String start) {
		int n = 0;
		for (String r : server.requests()) {
			if (r.startsWith(start)) {
				n++;
			}
		}
		return n;
	}

	private static List<View> textViews(Activity a, String text) {
		ArrayList<View> out = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		return out;
	}

	@Test
	public void brandSearchSuggestsAndKeepsItsHistory() {
		server.ok("category", "{\"brands\":[]}");
		server.ok("search/suggest", "{\"suggests\":[\"雅诗兰黛\",\"雅漾\"]}");
		server.ok("products", "{\"domain.product.img\":\"http://img.example\",\"products\":[]}");
		Activity brands = openBrands();
		brands.findViewById(R.id.title_right_image).performClick();
		assertEquals(View.VISIBLE, brands.findViewById(R.id.product_list_search).getVisibility());
		ListView suggestions = (ListView) brands.findViewById(R.id.list_suggest);
		// With no history yet the open search shows no rows.
		assertEquals(0, suggestions.getAdapter().getCount());

		((EditText) brands.findViewById(R.id.search_text)).setText("雅");
		Starts.run(500);
		// The typed character is sent percent-encoded as UTF-8.
		assertNotNull(server.request("GET search/suggest?keyword=%E9%9B%85"));
		assertEquals(2, suggestions.getAdapter().getCount());
		// Row 1 is the second suggestion, which then becomes the search keyword below.
		suggestions.performItemClick(suggestions.getChildAt(1), 1, 1);
		Starts.run(200);
		Activity products = Starts.next(brands);
		Starts.run(300);
		assertTrue(Starts.fragment(products) instanceof ProductListFragment);
		assertNotNull(server.request("GET products?keyword=%E9%9B%85%E6%BC%BE&sort=sell&order=desc&page=1"));

		// the chosen suggestion is history now: shown when the search opens, and first for "雅"
		Activity again = openBrands();
		again.findViewById(R.id.title_right_image).performClick();
		ListView history = (ListView) again.findViewById(R.id.list_suggest);
		// A fresh visit shows only history: the one suggestion chosen above.
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("雅漾", ((BrandsFragment.SearchSuggestData) history.getAdapter().getItem(0)).suggest);
		((EditText) again.findViewById(R.id.search_text)).setText("雅");
		Starts.run(500);
		// Typing the same text gives the history row plus the two server suggestions; item 0 has
		// type 1, the history row placed ahead of them.
		assertEquals(3, history.getAdapter().getCount());
		assertEquals(1, ((BrandsFragment.SearchSuggestData) history.getAdapter().getItem(0)).type);

		// suggestions that arrive after their text was cleared are dropped: the history stays
		CountDownLatch late = server.hold("search/suggest");
		((EditText) again.findViewById(R.id.search_text)).setText("雅诗");
		Starts.run(300);
		((EditText) again.findViewById(R.id.search_text)).setText("");
		Starts.run(200);
		late.countDown();
		Starts.run(800);
		// The late suggestions were dropped: only the single history row remains.
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("雅漾", ((BrandsFragment.SearchSuggestData) history.getAdapter().getItem(0)).suggest);
	}

	/**
	 * A format string: product id, name, type and isDesignPic fill the four placeholders; prices
	 * are whole numbers.
	 */
	static final String PRODUCT = "{\"productId\":%d,\"productName\":\"%s\",\"newPictureUrl\":\"n.jpg\",\"price\":20000,\"activityPrice\":16000,"
			+ "\"vmeiPrice\":15000,\"startTime\":0,\"endTime\":4102444800000,\"buyNum\":3,\"postage\":true,\"type\":%d,\"isDesignPic\":%b,"
			+ "\"compareCurrency\":" + HomeFeedTest.COMPARE + "}";

	@Test
	public void brandSpecialPageOpensFromTheHomeBrandCellWithItsBlocks() {
		// The home feed offers one brand group, id 8, which becomes the brand cell tapped below.
		server.ok("index/v2", "{" + HomeFeedTest.DOMAINS + ",\"brandGroupsSection\":{\"title\":\"品牌特卖\",\"brandGroups\":[{\"brandGroupId\":8,"
				+ "\"brandPicUrl\":\"l.png\",\"picUrl\":\"b.png\",\"shortName\":\"资生堂专场\",\"discount\":\"5\",\"startTime\":0,\"endTime\":4102444800000}]}}");
		// The group's map has two blocks: one with two products, one designed and one not, and an
		// empty block.
		server.ok("brandGroup/8", "{\"domain.product.img\":\"http://img.example\",\"rate\":1.0,\"map\":{\"brandPicUrl\":\"big.png\",\"startTime\":0,"
				+ "\"endTime\":4102444800000,\"brandGroupMap\":{\"爆款推荐\":[" + String.format(PRODUCT, 1, "红腰子", 1, true) + ","
				+ String.format(PRODUCT, 2, "洗颜专科", 1, false) + "],\"空组\":[]}}}");
		Activity menu = Starts.create("debug", server.url());
		menu.findViewById(R.id.variety_new_home).performClick();
		Starts.run(200);
		Activity home = Starts.next(menu);
		Starts.run(800);
		home.findViewById(R.id.layout_brandItem).performClick();
		Starts.run(200);
		Activity special = Starts.next(home);
		Starts.run(500);
		assertTrue(Starts.fragment(special) instanceof BrandSpecialFragment);
		assertNotNull(server.request("GET brandGroup/8"));
		assertTrue(Starts.texts(special).contains("资生堂专场"));
		GridView grid = (GridView) special.findViewById(R.id.gv_content);
		ListAdapter adapter = grid.getAdapter();
		// brand image, the block's title, its two products; the empty group adds nothing
		assertEquals(4, adapter.getCount());
		assertEquals("爆款推荐", ((BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo) adapter.getItem(1)).mTitle);
		assertTrue(Starts.texts(special).toString(), Starts.texts(special).contains("红腰子"));
		// a designed banner spans the screen's width; the other keeps the small picture
		int width = special.getResources().getDisplayMetrics().widthPixels;
		// The designed product's image is as wide as the screen; the other stays narrower.
		assertEquals(width, adapter.getView(2, null, grid).findViewById(R.id.iv_image).getLayoutParams().width);
		assertTrue(adapter.getView(3, null, grid).findViewById(R.id.iv_image).getLayoutParams().width < width);
	}
}
