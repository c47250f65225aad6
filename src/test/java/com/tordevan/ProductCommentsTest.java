/*
 * Drives the product comment screens reached from the debug menu. One is the all-comments list of
 * product 6796, with its level tabs and paging; the other is the show-me wall, with its detail
 * screen and paging. Static builders produce the comments and showme/list replies. openComments
 * goes from home to the product detail and then its all-comments row, and pull fakes a downward
 * drag that makes a list ask for its next page. Each test registers replies on a FakeShopServer
 * before acting, re-registers a path to change what the next page returns, and checks request
 * lines, adapter counts, texts and toasts.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshGridView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductCommentsTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A comments page: the level counts and one comment per given text. */
	static String comments(String... contents) {
		// The level counts stay fixed however many comments are passed: total 7, like 4, good 2,
		// unlike 1. Comment ids start at 1, nicks at 用户0, and each comment has one picture.
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < contents.length; i++) {
			list.append(i == 0 ? "" : ",").append("{\"id\":" + (i + 1) + ",\"userNick\":\"用户" + i + "\",\"userHead\":\"h.jpg\",\"point\":5,"
					+ "\"commentTime\":\"2016-01-0" + (i + 1) + "\",\"content\":\"" + contents[i] + "\",\"imgs\":[{\"src\":\"/c.jpg\"}]}");
		}
		return "{\"domain.upload.img\":\"http://up\",\"total\":7,\"likeNums\":4,\"goodNums\":2,\"unlikeNums\":1,\"comments\":[" + list + "]}";
	}

	/** Opens the product detail from the debug menu, then its "all comments" row. */
	private Activity openComments() {
		// The product detail must be served before the debug menu opens it, because the comments
		// row is reached only through that screen.
		server.ok("product/v3/6796", ProductDetailTest.product(6796, "保湿面霜", false, new int[] {3}));
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.productDetail).performClick();
		Starts.run(200);
		Activity detail = Starts.next(home);
		Starts.run(1000);
		// the comment block follows the images and the brief: the user scrolls down to it
		((GridView) detail.findViewById(R.id.gv_productDetail)).setSelection(2);
		Starts.run(300);
		detail.findViewById(R.id.layout_all_comments).performClick();
		Starts.run(200);
		Activity comments = Starts.next(detail);
		assertNotNull(comments);
		Starts.run(1000);
		return comments;
	}

	/**
	 * Reads the count label nested inside a level tab.
	 */
	private static String number(Activity activity, int tab) {
		return ((TextView) activity.findViewById(tab).findViewById(R.id.tv_number)).getText().toString();
	}

	@Test
	public void allCommentsOfTheProductShowWithTheLevelCounts() {
		server.ok("product/6796/comments", comments("很好用", "一般般"));
		Activity comments = openComments();
		assertTrue(String.valueOf(Starts.fragment(comments)), Starts.fragment(comments) instanceof ProductCommentListSkeletonFragment);
		assertNotNull(server.requests().toString(), server.request("GET product/6796/comments?pageSize=10&page=1 "));
		List<String> texts = Starts.texts(comments);
		assertTrue(texts.toString(), texts.contains("很好用") && texts.contains("一般般"));
		// Tabs map to the reply's fields: all shows total 7, like shows likeNums 4, common shows
		// goodNums 2 and dislike shows unlikeNums 1.
		assertEquals("7", number(comments, R.id.layout_property_all));
		assertEquals("4", number(comments, R.id.layout_property_like));
		assertEquals("2", number(comments, R.id.layout_property_common));
		assertEquals("1", number(comments, R.id.layout_property_dislike));
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View view) {
		// One down at y 20, moves to 60, 200, 400 and 600 at 20 ms steps, and an up at 200 ms: a
		// drag of 580 pixels down at x 100, all timed from one start.
		long t = SystemClock.uptimeMillis();
		float[] ys = {20, 60, 200, 400, 600};
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
		Starts.run(800);
	}

	@Test
	public void aLevelTabLoadsThatLevelAndAPullAddsTheNextPage() {
		server.ok("product/6796/comments", comments("不太好用"));
		Activity comments = openComments();
		// The dislike tab asks for level unlike, starting again from page 1.
		comments.findViewById(R.id.layout_property_dislike).performClick();
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("GET product/6796/comments?pageSize=10&page=1&commentLevel=unlike"));
		// Each level has its own data cache, keyed by the level name, and that cache holds the
		// tab's page fragment.
		ProductCommentListFragment page = (ProductCommentListFragment) ProductCommentListDataCache.getInstance("unlike").getFragment();
		View list = page.getView().findViewById(R.id.gv_content);
		GridView grid = ((PullToRefreshGridView) list).getRefreshableView();
		// The list starts with the single comment 不太好用.
		assertEquals(1, grid.getAdapter().getCount());

		// On this list a pull loads the next page and appends it: page 2's two comments take the
		// count from 1 to 3.
		server.ok("product/6796/comments", comments("第二页一", "第二页二"));
		pull(list);
		assertNotNull(server.requests().toString(), server.request("GET product/6796/comments?pageSize=10&page=2&commentLevel=unlike"));
		assertEquals(3, grid.getAdapter().getCount());

		// An empty page 3 adds nothing, leaves the count at 3 and shows the
		// orders_list_no_more_data toast.
		server.ok("product/6796/comments", comments());
		pull(list);
		assertNotNull(server.request("GET product/6796/comments?pageSize=10&page=3&commentLevel=unlike"));
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(comments.getString(R.string.orders_list_no_more_data), ShadowToast.getTextOfLatestToast());
	}

	/** A showme/list page: one show-me per given text. */
	static String showmes(int firstId, String... contents) {
		// Show-me ids run up from firstId, and each text is wrapped as a JSON string holding a
		// text field inside productComment's content, so the wall must read it out of that string.
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < contents.length; i++) {
			list.append(i == 0 ? "" : ",").append("{\"id\":" + (firstId + i) + ",\"agreeNumber\":3,\"browse\":20,\"replyNumber\":2,"
					+ "\"productComment\":{\"content\":\"{\\\"text\\\":\\\"" + contents[i] + "\\\"}\"},\"createTime\":\"2016-01-01\",\"point\":5,"
					+ "\"imgs\":[{\"content\":\"\",\"imgHeight\":400,\"imgWidth\":300,\"src\":\"s.jpg\"}],"
					+ "\"productName\":\"面霜\",\"productPrice\":129.9,\"userHead\":\"h.jpg\",\"userNick\":\"晒单人\"}");
		}
		return "{\"domain.upload.img\":\"http://up\",\"comments\":[" + list + "]}";
	}

	@Test
	public void showMeWallOpensAShowMeDetail() {
		server.ok("showme/list", showmes(31, "晒一晒", "再晒一张"));
		server.ok("showme/32", "{\"domain.product.img\":\"http://img\",\"domain.upload.img\":\"http://up\","
				+ "\"showme\":{\"id\":32,\"userId\":9,\"content\":\"这是详情\",\"postUser\":{\"userName\":\"晒单人\"},\"pictures\":[]},\"comments\":[]}");
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.comment).performClick();
		Starts.run(200);
		Activity wall = Starts.next(home);
		Starts.run(1000);
		assertTrue(String.valueOf(Starts.fragment(wall)), Starts.fragment(wall) instanceof CommentImageFragment);
		assertNotNull(server.requests().toString(), server.request("GET showme/list?pageSize=10&page=1 "));
		List<String> texts = Starts.texts(wall);
		assertTrue(texts.toString(), texts.contains("晒一晒") && texts.contains("再晒一张"));

		// the user taps the second picture
		View item = ProductDetailTest.find(wall.getWindow().getDecorView(), "再晒一张");
		// Climbs from the view showing the text to the nearest parent with a click listener, which
		// is the tile of show-me 32: firstId 31 plus index 1.
		while (!item.hasOnClickListeners()) {
			item = (View) item.getParent();
		}
		item.performClick();
		Starts.run(200);
		Activity detail = Starts.next(wall);
		assertNotNull(detail);
		Starts.run(800);
		assertTrue(String.valueOf(Starts.fragment(detail)), Starts.fragment(detail) instanceof CommentDetailFragment);
		assertNotNull(server.requests().toString(), server.request("GET showme/32 "));
		assertTrue(Starts.texts(detail).toString(), Starts.texts(detail).contains("这是详情"));
	}

	@Test
	public void showMeWallPullAddsTheNextPageAndNoMoreSaysSo() {
		server.ok("showme/list", showmes(31, "第一张"));
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.comment).performClick();
		Starts.run(200);
		Activity wall = Starts.next(home);
		Starts.run(1000);
		// Page 2 starts at id 41, so its show-me has a different id from page 1's 31.
		server.ok("showme/list", showmes(41, "第二页"));
		pull(wall.findViewById(R.id.grid_view));
		assertNotNull(server.requests().toString(), server.request("GET showme/list?pageSize=10&page=2 "));
		List<String> texts = Starts.texts(wall);
		assertTrue(texts.toString(), texts.contains("第一张") && texts.contains("第二页"));
		// An error code on page 3 ends paging with the comment_no_item toast, while the items
		// already shown stay in place.
		server.code("showme/list", 1404, "没有数据");
		pull(wall.findViewById(R.id.grid_view));
		assertNotNull(server.request("GET showme/list?pageSize=10&page=3 "));
		assertEquals(wall.getString(R.string.comment_no_item), ShadowToast.getTextOfLatestToast());
		assertTrue(Starts.texts(wall).contains("第二页"));
	}
}
