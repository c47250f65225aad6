/*
 * Robolectric tests of three personal screens, each against a fresh FakeShopServer: the
 * my-comments grid with paging, the notifications list, and a user's page with follow and
 * unfollow. openAccountEntry walks from a debug start through the footer's account tab to one
 * personal-center entry and returns the activity that entry starts. Each test sets its replies
 * before opening the screen, because the first request goes out while it opens.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.tordevan.video.PersonalCenterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyAndUserTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Debug start, footer "account" tab, then one entry of the personal center. */
	private Activity openAccountEntry(int entry) {
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.footer_layout_myAccount).performClick();
		Starts.run(200);
		Activity account = Starts.next(home);
		// The entry ids belong to the personal center's layout, so the account screen is checked
		// before one is clicked.
		assertTrue(Starts.fragment(account) instanceof PersonalCenterFragment);
		account.findViewById(entry).performClick();
		Starts.run(200);
		Activity opened = Starts.next(account);
		// Starts.run(800) leaves time for the opened screen's first request and its reply to be
		// shown.
		Starts.run(800);
		return opened;
	}

	/**
	 * One comment whose content field is itself a JSON string with a text key, hence the double
	 * escaping. The productPrice 12900 is expected as "总价:￥129.0", that is 12900 / 100.
	 */
	private static final String MY_COMMENTS = "{\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\","
			+ "\"comments\":[{\"topic\":{\"id\":7,\"agreeNumber\":3,\"point\":5,\"replyNumber\":2,\"createTime\":\"2016-01-02\","
			+ "\"productComment\":{\"content\":\"{\\\"text\\\":\\\"很好用的面霜\\\"}\"},\"productImgUrl\":\"a.jpg\","
			+ "\"productName\":\"保湿面霜\",\"productPrice\":12900,\"userHead\":\"h.jpg\",\"userNick\":\"小美\"}}]}";

	@Test
	public void myCommentsListShowsTheFirstPageThenTheNextAtItsEnd() {
		server.ok("my/comments", MY_COMMENTS);
		Activity list = openAccountEntry(R.id.layout_my_comments);
		assertTrue(Starts.fragment(list) instanceof CommentListFragment);
		// The first page asks for 10 items from page 1.
		assertNotNull(server.request("GET my/comments?pageSize=10&page=1"));
		GridView grid = (GridView) list.findViewById(R.id.gv_Favourite);
		assertEquals(1, grid.getAdapter().getCount());
		java.util.List<String> texts = Starts.texts(list);
		assertTrue(texts.toString(), texts.contains("保湿面霜"));
		assertTrue(texts.toString(), texts.contains("很好用的面霜"));
		assertTrue(texts.toString(), texts.contains("总价:￥129.0"));
		// scrolled to the list's end: page 2 is asked for and added below page 1
		server.ok("my/comments", MY_COMMENTS.replace("\"id\":7", "\"id\":8"));
		// The grid's own scroll listener is called directly with the idle state, as it would be
		// once scrolling stops at the end of the list.
		shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("GET my/comments?pageSize=10&page=2"));
		assertEquals(2, grid.getAdapter().getCount());
	}

	/**
	 * Each notification's content is "内容" plus its id, so a shown row can be matched to its entry.
	 */
	private static String notify(int id, String notifyType, String postType) {
		return "{\"id\":" + id + ",\"postId\":5,\"commentId\":6,\"replyUserId\":8,\"replyUserName\":\"用户" + id + "\","
				+ "\"replyUserHeadurl\":\"\",\"title\":\"t\",\"content\":\"内容" + id + "\",\"createTime\":1450000000000,"
				+ "\"timeTemplate\":\"1小时前\",\"notifyType\":\"" + notifyType + "\",\"postType\":\"" + postType + "\","
				+ "\"pictures\":[],\"products\":[]}";
	}

	@Test
	public void notificationsListShowsKnownPostTypes() {
		// Three notifications with postTypes POST, VIDEO and LIVE; the list is expected to hold
		// two rows.
		server.ok("notify/list/v2", "{\"total\":3,\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\","
				+ "\"notifys\":[" + notify(1, "REPLY", "POST") + "," + notify(2, "LIKE", "VIDEO") + "," + notify(3, "REPLY", "LIVE") + "]}");
		Activity list = openAccountEntry(R.id.layout_my_notify);
		assertTrue(Starts.fragment(list) instanceof NotifyFragment);
		assertNotNull(server.request("GET notify/list/v2?page=1&pageSize=10"));
		ListView view = (ListView) list.findViewById(R.id.list_nofity);
		assertEquals(2, view.getAdapter().getCount());
		java.util.List<String> texts = Starts.texts(list);
		assertTrue(texts.toString(), texts.contains("内容1"));
	}

	/**
	 * Only isFollow varies, so a reload can be told apart by the follow label alone.
	 */
	private static String userInfo(boolean followed) {
		return "{\"domain.upload.img\":\"http://u\",\"user\":{\"id\":42,\"nickname\":\"美妆达人\",\"gradeDesc\":\"L3\","
				+ "\"payPoints\":120,\"headPicUrl\":\"\"},\"followCount\":4,\"followedCount\":9,\"isFollow\":" + followed + ","
				+ "\"postPublishCount\":6,\"postPartakeCount\":2,\"postCollectCount\":1,\"videoPartakeCount\":3}";
	}

	@Test
	public void userPageShowsTheProfileAndFollowsThenReloads() {
		server.ok("beauty/user/info", userInfo(false));
		server.ok("beauty/user/follow/add", "{}");
		Activity home = Starts.create("debug", server.url());
		com.tordevan.base.UIHelper.goToUserInfo(home, "42");
		Activity page = Starts.next(home);
		Starts.run(800);
		assertTrue(Starts.fragment(page) instanceof UserInfoFragment);
		assertNotNull(server.request("GET beauty/user/info?userId=42"));
		java.util.List<String> texts = Starts.texts(page);
		assertTrue(texts.toString(), texts.contains("美妆达人"));
		// Expects the release label followed directly by postPublishCount 6, and "9" below is
		// followedCount.
		assertTrue(texts.toString(), texts.contains(page.getString(R.string.post_detail_post_release) + 6));
		assertTrue(texts.toString(), texts.contains("9"));
		assertTrue(texts.toString(), texts.contains(page.getString(R.string.composite_search_friend_not_followed)));

		// The followed reply is set before the click, so the reload the follow triggers shows the
		// followed label.
		server.ok("beauty/user/info", userInfo(true));
		page.findViewById(R.id.tv_followedStatus).performClick();
		Starts.run(800);
		// Following is a POST and cancelling is a GET, both with userId in the query.
		assertNotNull(server.request("POST beauty/user/follow/add?userId=42"));
		texts = Starts.texts(page);
		assertTrue(texts.toString(), texts.contains(page.getString(R.string.composite_search_friend_followed)));

		page.findViewById(R.id.tv_followedStatus).performClick();
		Starts.run(600);
		assertNotNull(server.request("GET beauty/user/follow/cancel?userId=42"));
	}
}
