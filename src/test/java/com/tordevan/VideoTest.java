/*
 * Drives the video entry of the app under Robolectric against a FakeShopServer that each test gets
 * fresh in setUp. startVideo builds the video start activity, restores the debuggable flag and
 * waits until the startup fragment has gone. openVideoDetail registers replies for the list, post
 * 7 and its comments, then taps the first list row into the detail screen. The tests check what
 * the detail screen shows, its player across a row rebind, and the requests sent by follow, like,
 * share and comment. A search result is handed back to the list through the activity result.
 * Replies are registered before the screen that asks for them is opened.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;

import com.tordevan.base.ui.ModuleActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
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
	 * The video start as a debuggable app: Starts.prepare("video") clears the debuggable flag, so
	 * it is set again the way Starts does for "debug", which makes GlobalInfo.getDomain() answer
	 * the debug build's server setting (the FakeShopServer) instead of the release host.
	 */
	private Activity startVideo() {
		Class<? extends Activity> type = Starts.prepare("video", server.url());
		// Must come after prepare and before buildActivity, so the activity is created with the
		// flag already set.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Activity video = Robolectric.buildActivity(type).setup().get();
		// Waits in 100 ms steps, at most 40 times (4 s), while the current fragment's text starts
		// with "StartupFragment"; String.valueOf turns a null fragment into "null", which ends the
		// loop.
		for (int t = 0; t < 40 && String.valueOf(((ModuleActivity) video).getFragment()).startsWith("StartupFragment"); t++) {
			Starts.run(100);
		}
		Starts.run(1000);
		return video;
	}

	private static ListView videoList(Activity video) {
		// The inner list of the pull-to-refresh wrapper, whose header rows come before the data
		// rows.
		return ((com.solrebex.pull.lib.PullToRefreshListView) video.findViewById(R.id.list_video)).getRefreshableView();
	}

	/**
	 * Post 7 by user 66 with 4 likes, which is why a like is expected to show 5; isFollow sets
	 * whether the author is already followed.
	 */
	static String videoDetail(boolean isFollow) {
		return "{\"domain.upload.img\":\"http://u\",\"domain.product.img\":\"http://p\",\"videoDomain\":\"http://v\","
				+ "\"isLike\":false,\"isCollect\":false,\"isFollow\":" + isFollow + ",\"followNum\":8,\"browse\":30,"
				+ "\"post\":{\"id\":7,\"userId\":66,\"showType\":\"VIDEO\",\"publishTime\":\"2016-01-01 10:00:00\",\"like\":4,\"comment\":1,"
				+ "\"createTime\":1450000000000,\"title\":\"面膜教程\",\"content\":\"视频简介\",\"mainPicture\":{\"pictureUrl\":\"m.jpg\"},"
				+ "\"videos\":[{\"video\":{\"videoUrl\":\"a.mp4\"}}],\"pictures\":[{\"pictureUrl\":\"p1.jpg\",\"description\":\"图一\",\"height\":9,\"width\":16}],"
				+ "\"products\":[],\"user\":{\"id\":66,\"nickname\":\"视频达人\",\"headPicUrl\":\"h.jpg\",\"gradeDesc\":\"L3\"}}}";
	}

	/** The video app's list, then a tap on its first video (confirming the mobile-network prompt when asked). */
	private Activity openVideoDetail() {
		server.ok("beauty/search", "{\"domain.upload.img\":\"http://u\",\"posts\":[" + SearchCommunityTest.video(7, "面膜教程") + "]}");
		server.ok("beauty/post/7", videoDetail(false));
		server.ok("beauty/comments/7", "{\"totalCount\":1,\"hasNext\":false,\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\","
				+ "\"comments\":[" + PostDetailTest.comment(21, 1, "好看的视频") + "]}");
		Activity video = startVideo();
		ListView list = videoList(video);
		// Position getHeaderViewsCount() is the first data row, built straight from the adapter
		// and clicked.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.layout_videoItem).performClick();
		Starts.run(200);
		// A mobile-network prompt may appear before the detail opens; if it is showing, it is
		// accepted.
		android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != null && prompt.isShowing()) {
			prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			Starts.run(100);
		}
		Activity detail = Starts.next(video);
		Starts.run(1200);
		return detail;
	}

	@Test
	public void videoDetailShowsTheVideoAndItsComments() {
		Activity detail = openVideoDetail();
		assertTrue(detail instanceof com.tordevan.video.VideoDetailModuleActivity);
		assertTrue(Starts.fragment(detail) instanceof VideoDetailFragment);
		assertNotNull(server.requests().toString(), server.request("GET beauty/post/7"));
		// The first comment page is asked for with page size 20 in ascending order.
		assertNotNull(server.requests().toString(), server.request("GET beauty/comments/7?pageNo=1&pageSize=20&isHost=false&compositor=ASC"));
		assertTrue(Starts.texts(detail).toString(), Starts.texts(detail).contains("视频达人"));
		List<String> rows = PostDetailTest.postRows(detail);
		assertTrue(rows.toString(), rows.contains("面膜教程"));
		assertTrue(rows.toString(), rows.contains("好看的视频"));

		// a rebind of the video row leaves a paused video where it is
		android.widget.GridView grid = ((com.solrebex.pull.lib.PullToRefreshGridView) detail.findViewById(R.id.gv_content)).getRefreshableView();
		int row = 0;
		// Finds the first grid row whose item is the playable video.
		while (!(grid.getAdapter().getItem(row) instanceof VideoDetailVideoItemViewTypeHelper.PlayVideoItemInfo)) {
			row++;
		}
		android.view.View video = grid.getAdapter().getView(row, null, grid);
		android.widget.VideoView player = (android.widget.VideoView) video.findViewById(R.id.surface_view);
		assertTrue(player.isPlaying());
		// After a pause, rebinding the same view must not start playback again.
		player.pause();
		grid.getAdapter().getView(row, video, grid);
		assertFalse(player.isPlaying());
	}

	@Test
	public void followLikeShareAndCommentOnTheVideo() {
		server.ok("beauty/user/follow/add", "{}");
		server.ok("beauty/post/like", "{\"imgPath\":\"http://u\",\"userHeadUrl\":\"me.jpg\"}");
		server.ok("video/getPostShareUrl", "{\"shareUrl\":\"http://m/v/7\"}");
		server.ok("beauty/comment/add", "{\"addPayPoint\":false,\"comment\":" + PostDetailTest.comment(22, 2, "我的视频评论") + "}");
		Activity detail = openVideoDetail();

		detail.findViewById(R.id.layout_follow).performClick();
		Starts.run(600);
		// The follow request names the post's author, userId 66.
		assertNotNull(server.requests().toString(), server.request("GET beauty/user/follow/add?userId=66"));
		assertEquals(detail.getString(R.string.post_detail_followed), ((android.widget.TextView) detail.findViewById(R.id.followText)).getText().toString());

		android.view.View praise = PostDetailTest.postRow(detail, CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem.class);
		praise.findViewById(R.id.layout_comment_detail_hide_praise).performClick();
		Starts.run(600);
		assertNotNull(server.requests().toString(), server.request("GET beauty/post/like?postId=7&postUserId=66"));
		// The count rises from the post's 4 likes to 5.
		assertEquals("5", ((android.widget.TextView) praise.findViewById(R.id.tv_comment_praise_count)).getText().toString());

		detail.findViewById(R.id.layout_share).performClick();
		Starts.run(600);
		assertNotNull(server.requests().toString(), server.request("GET video/getPostShareUrl?postId=7"));
		// Sharing starts another activity.
		assertNotNull(org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity());

		((android.widget.EditText) detail.findViewById(R.id.et_commentText)).setText("我的视频评论");
		detail.findViewById(R.id.btn_commit).performClick();
		Starts.run(1000);
		String sent = server.request("POST beauty/comment/add");
		assertNotNull(server.requests().toString(), sent);
		// The comment is sent with the post id 7 as parentId and the author 66 as notifyUserId.
		assertTrue(sent, sent.contains("\"content\":\"我的视频评论\"") && sent.contains("\"parentId\":7") && sent.contains("\"notifyUserId\":66"));
		List<String> rows = PostDetailTest.postRows(detail);
		assertTrue(rows.toString(), rows.contains("我的视频评论"));
	}

	/**
	 * Builds a property JSON with its id, its name and the given values.
	 */
	private static String property(int id, String name, String values) {
		return "{\"propertyId\":" + id + ",\"name\":\"" + name + "\",\"values\":[" + values + "]}";
	}

	/**
	 * Builds one property value; its pidvid is what the search sends as pidvids.
	 */
	private static String value(int id, String name, String pidvid) {
		return "{\"valueId\":" + id + ",\"name\":\"" + name + "\",\"pidvid\":\"" + pidvid + "\"}";
	}

	@Test
	public void videoListThenSearchByKeywordAndPropertyShowsTheResults() {
		// The search reply holds a video and a non-video post; the list must show only the video.
		server.ok("beauty/search", "{\"domain.upload.img\":\"http://u\",\"posts\":[" + SearchCommunityTest.video(7, "面膜教程")
				+ "," + BeautyGroupTest.post(8, "POST", "不是视频") + "]}");
		server.ok("videos/category", "{\"postCategory\":[{\"categoryId\":31,\"name\":\"护肤\"},{\"categoryId\":32,\"name\":\"彩妆\"}]}");
		server.ok("videos/category/property", "{\"properties\":[" + property(1, "肤质", value(11, "油性", "1:11") + "," + value(12, "干性", "1:12")
				+ "," + value(13, "混合", "1:13")) + "]}");
		server.ok("videos/postSearchResult", "{\"domain.upload.img\":\"http://u\",\"posts\":[" + SearchCommunityTest.video(9, "油皮护理") + "]}");
		Activity video = startVideo();
		assertNotNull(server.requests().toString(), server.request("GET beauty/search?pageNo=1&categoryId=13&showType=ALL"));
		List<String> rows = PostDetailTest.rowTexts(videoList(video));
		assertTrue(rows.toString(), rows.contains("彩妆 | 面膜教程") && !rows.toString().contains("不是视频"));

		video.findViewById(R.id.layout_search).performClick();
		// Peeking keeps the for-result intent so it can be fed back to the list with receiveResult
		// below.
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(video).peekNextStartedActivityForResult();
		assertNotNull(asked);
		Activity search = Starts.next(video);
		Starts.run(1000);
		assertTrue(Starts.fragment(search) instanceof com.tordevan.video.VideoSearchFragment);
		assertNotNull(server.requests().toString(), server.request("GET videos/category"));
		// Properties are asked for the first category, 31.
		assertNotNull(server.requests().toString(), server.request("POST videos/category/property?categoryId=31"));
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) search.findViewById(R.id.viewpager_video_category);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("彩妆", String.valueOf(pager.getAdapter().getPageTitle(1)));
		com.tordevan.video.VideoPropertyFragment page = (com.tordevan.video.VideoPropertyFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0);
		se.emilsjolander.stickylistheaders.StickyListHeadersListView properties = (se.emilsjolander.stickylistheaders.StickyListHeadersListView) page.getView().findViewById(R.id.list_video_property);
		android.widget.ListAdapter adapter = properties.getAdapter();
		// Three values give two rows; the assertions below find the third value in the left cell
		// of the second row.
		assertEquals(2, adapter.getCount());
		android.view.View row = adapter.getView(1, null, properties.getWrappedList());
		assertEquals("混合", ((android.widget.TextView) row.findViewById(R.id.tv_video_category_left)).getText().toString());
		row.findViewById(R.id.tv_video_category_left).performClick();
		((android.widget.EditText) search.findViewById(R.id.et_search_input)).setText("油皮");
		search.findViewById(R.id.layout_search_btn).performClick();
		// Tapping search finishes the search screen at once.
		assertTrue(search.isFinishing());

		org.robolectric.shadows.ShadowActivity done = org.robolectric.Shadows.shadowOf(search);
		// The test hands the finished search's result code and intent to the list itself.
		org.robolectric.Shadows.shadowOf(video).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
		Starts.run(1000);
		// The keyword typed is sent percent-encoded, with the chosen value's pidvid 1:13.
		assertNotNull(server.requests().toString(), server.request("POST videos/postSearchResult?pageSize=20&from=1&keyword=%E6%B2%B9%E7%9A%AE&pidvids=1:13"));
		rows = PostDetailTest.rowTexts(videoList(video));
		assertTrue(rows.toString(), rows.contains("彩妆 | 油皮护理") && !rows.contains("彩妆 | 面膜教程"));
		// The chosen value's name is shown on the list screen.
		assertTrue(Starts.texts(video).toString(), Starts.texts(video).contains("混合"));
	}
}
