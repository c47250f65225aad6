/*
 * Exercises the community post detail screen, opened from the debug menu as post 2863, against a
 * FakeShopServer. Static builders produce the post and comment JSON, and rowTexts, collect,
 * postRows and postRow draw the post grid's adapter rows afresh so tests can read texts and click
 * views in rows that were never scrolled into view. A test registers the replies it needs, opens
 * the post, then acts on rows, the comment box or the more menu. It then checks recorded request
 * lines and bodies, redrawn rows and toasts. loadPointRules, pointsShown and count are static so
 * other tests can share them.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {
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
	 * Builds the detail reply for post 2863 by user 77 with 5 likes; votes is raw JSON array text
	 * spliced in unquoted, while isCollect and canEdit decide whether the tests see collect or
	 * cancel and whether the edit entry is offered.
	 */
	static String postDetail(String votes, boolean isCollect, boolean canEdit) {
		return "{\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\",\"isFollow\":false,\"commentNum\":1,"
				+ "\"isCollect\":" + isCollect + ",\"canEdit\":" + canEdit + ",\"followNum\":3,\"browse\":20,\"commentNum\":1,\"isLike\":false,"
				+ "\"post\":{\"id\":2863,\"userId\":77,\"categoryId\":3,\"showType\":\"POST\",\"realBuy\":false,\"like\":5,"
				+ "\"publishTime\":\"2016-01-01 10:00:00\",\"title\":\"帖子标题\",\"content\":\"帖子正文\","
				+ "\"user\":{\"id\":77,\"nickname\":\"楼主\",\"headPicUrl\":\"h.jpg\",\"gradeDesc\":\"L2\"},"
				+ "\"pictures\":[],\"postSubs\":[],\"videos\":[],\"products\":[],\"notifyUsers\":[],\"votes\":" + votes + "}}";
	}

	/**
	 * Builds one comment under post 2863 by user 88; its author name is 网友 followed by the id, so
	 * comment(11, …) shows 网友11.
	 */
	static String comment(int id, int floor, String content) {
		return "{\"id\":" + id + ",\"floor\":" + floor + ",\"userId\":88,\"parentId\":2863,\"content\":\"" + content + "\","
				+ "\"postUser\":{\"userName\":\"网友" + id + "\",\"headPicUrl\":\"\",\"gradeDesc\":\"L1\"},"
				+ "\"pictures\":[],\"postSubs\":[],\"videos\":[],\"products\":[],\"notifyUsers\":[],\"postComments\":[],"
				+ "\"click\":false,\"like\":0,\"createTime\":1450000000000}";
	}

	/** The texts of every row of a list's adapter, each row drawn as the list would draw it. */
	static List<String> rowTexts(android.widget.AdapterView<?> list) {
		List<String> out = new java.util.ArrayList<String>();
		android.widget.Adapter adapter = list.getAdapter();
		// Each position is drawn with a null convertView, which builds a new row even for
		// positions the list has not laid out.
		for (int i = 0; i < adapter.getCount(); i++) {
			collect(adapter.getView(i, null, list), out);
		}
		return out;
	}

	/**
	 * Walks a view tree depth first, adding the text of each non-empty TextView in child order.
	 */
	private static void collect(android.view.View view, List<String> out) {
		// INVISIBLE and GONE views are skipped together with their whole subtree.
		if (view.getVisibility() != android.view.View.VISIBLE) {
			return;
		}
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
			out.add(((android.widget.TextView) view).getText().toString());
		}
		// A nested AdapterView contributes its adapter's rows, drawn afresh, instead of its
		// current children; one with no adapter is walked as an ordinary ViewGroup.
		if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
			out.addAll(rowTexts((android.widget.AdapterView<?>) view));
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static List<String> postRows(Activity post) {
		// The content grid is a pull-to-refresh wrapper, and the adapter sits on its inner
		// GridView.
		com.solrebex.pull.lib.PullToRefreshGridView grid = (com.solrebex.pull.lib.PullToRefreshGridView) post.findViewById(R.id.gv_content);
		return rowTexts(grid.getRefreshableView());
	}

	/** Debug start and the debug menu's "post detail" button (post 2863). */
	private Activity openPost() {
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.post_detail).performClick();
		Starts.run(200);
		Activity post = Starts.next(home);
		Starts.run(1200);
		return post;
	}

	/**
	 * Serves a plain post, with no votes, not collected and not editable, plus one first-floor
	 * comment, id 11, reading 沙发评论.
	 */
	private void servePost() {
		server.ok("beauty/post/2863", postDetail("[]", false, false));
		server.ok("beauty/comments/2863", "{\"totalCount\":1,\"hasNext\":false,\"comments\":[" + comment(11, 1, "沙发评论") + "]}");
	}

	@Test
	public void postDetailShowsThePostAndItsComments() {
		servePost();
		Activity post = openPost();
		assertTrue(Starts.fragment(post) instanceof PostDetailFragment);
		assertNotNull(server.request("GET beauty/post/2863"));
		assertNotNull(server.request("GET beauty/comments/2863?pageNo=1&pageSize=20&isHost=false&compositor=ASC"));
		// The author's nickname is looked for among all of the activity's texts, while the title,
		// body and comment are looked for in the grid's rows.
		assertTrue(Starts.texts(post).contains("楼主"));
		List<String> texts = postRows(post);
		assertTrue(texts.toString(), texts.contains("帖子标题"));
		assertTrue(texts.toString(), texts.contains("帖子正文"));
		assertTrue(texts.toString(), texts.contains("网友11"));
		assertTrue(texts.toString(), texts.contains("沙发评论"));
	}

	/** Loads the points rules as the startup does, afresh (the cache outlives a test). */
	static void loadPointRules(FakeShopServer server, Activity activity) {
		// CREATE_POST pays 20 points and CREATE_COMMENT pays 2, so both comment tests expect the
		// animation to show +2.
		server.ok("beauty/payPointRules", "{\"points\":[{\"id\":3,\"type\":\"CREATE_POST\",\"payPoint\":20,\"num\":2,\"usedNum\":0},"
				+ "{\"id\":4,\"type\":\"CREATE_COMMENT\",\"payPoint\":2,\"num\":10,\"usedNum\":0}]}");
		PayPointsDataCache.getInstance().getPayPoints(null, activity, true);
		Starts.run(500);
	}

	/** The points that the last points animation showed, or null. */
	static String pointsShown() {
		// The points animation is a toast with a custom view; with no toast, or a toast without a
		// custom view, the result is null.
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		android.view.View value = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.tv_point_value);
		return value == null ? null : ((android.widget.TextView) value).getText().toString();
	}

	@Test
	public void commentOnThePostSendsItShowsItAndThePointsEarned() {
		servePost();
		// The add reply returns comment 12 on floor 2 with addPayPoint true, so the page lists it
		// and plays the points animation.
		server.ok("beauty/comment/add", "{\"addPayPoint\":true,\"comment\":" + comment(12, 2, "我的评论") + "}");
		Activity post = openPost();
		loadPointRules(server, post);
		((EditText) post.findViewById(R.id.et_commentText)).setText("我的评论");
		post.findViewById(R.id.btn_commit).performClick();
		Starts.run(1000);
		String sent = server.request("POST beauty/comment/add");
		assertNotNull(server.requests().toString(), sent);
		// A first-level comment names the post as parentId 2863 and notifies the post's author,
		// user 77.
		assertTrue(sent, sent.contains("\"content\":\"我的评论\"") && sent.contains("\"parentId\":2863") && sent.contains("\"notifyUserId\":77"));
		List<String> texts = postRows(post);
		assertTrue(texts.toString(), texts.contains("我的评论"));
		assertEquals("+2", pointsShown());
	}

	/** The grid row (drawn afresh) whose data is of the given class. */
	static android.view.View postRow(Activity post, Class<?> type) {
		com.solrebex.pull.lib.PullToRefreshGridView grid = (com.solrebex.pull.lib.PullToRefreshGridView) post.findViewById(R.id.gv_content);
		android.widget.GridView view = grid.getRefreshableView();
		// Returns the first row whose item is of the given type, drawn with a null convertView, so
		// it is a fresh view outside the grid.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (type.isInstance(view.getAdapter().getItem(i))) {
				return view.getAdapter().getView(i, null, view);
			}
		}
		// If no row matches, the test fails with the type in the message.
		throw new AssertionError("no row of " + type);
	}

	@Test
	public void replyToACommentSendsTheSecondLevelReplyAndShowsIt() {
		servePost();
		// Comment 11 with one second-level reply, id 31, by 我; the comment served at first has no
		// replies, so this reply can only appear through the add reply.
		String withReply = comment(11, 1, "沙发评论").replace("\"postComments\":[]",
				"\"postComments\":[{\"id\":31,\"parentId\":0,\"content\":\"同意楼上\",\"replyName\":\"网友11\",\"userNick\":\"我\",\"userId\":5}]");
		// a reply's comment, which the page hands on, carries the points flag
		server.ok("beauty/comment/second/add", "{\"addPayPoint\":true,\"comment\":" + withReply.replace("{\"id\":11,", "{\"addPayPoint\":true,\"id\":11,") + "}");
		Activity post = openPost();
		loadPointRules(server, post);
		// Tapping the reply area of the comment's content row makes the next commit a reply within
		// comment 11, as rootId 11 in the sent body shows.
		postRow(post, CommentDetailReplyContentItemViewTypeHelper.CommentDetailReplyContentItem.class)
				.findViewById(R.id.layout_comment_detail_reply).performClick();
		((EditText) post.findViewById(R.id.et_commentText)).setText("同意楼上");
		post.findViewById(R.id.btn_commit).performClick();
		Starts.run(1000);
		String sent = server.request("POST beauty/comment/second/add");
		assertNotNull(server.requests().toString(), sent);
		// rootId 11 and notifyUserId 88 name the top comment and its author, where a first-level
		// comment sends the post and user 77.
		assertTrue(sent, sent.contains("\"postId\":2863") && sent.contains("\"rootId\":11") && sent.contains("\"parentId\":0")
				&& sent.contains("\"notifyUserId\":88") && sent.contains("\"replyName\":\"网友11\"") && sent.contains("\"content\":\"同意楼上\""));
		List<String> texts = postRows(post);
		// The reply row joins the replier's nick and the content with a space: 我 and 同意楼上 give 我
		// 同意楼上.
		assertTrue(texts.toString(), texts.contains("我 同意楼上"));
		assertEquals("+2", pointsShown());
	}

	@Test
	public void followLikeCollectReportAndShareThePost() {
		servePost();
		server.ok("beauty/user/follow/add", "{}");
		server.ok("beauty/post/like", "{\"imgPath\":\"http://u\",\"userHeadUrl\":\"me.jpg\"}");
		server.ok("beauty/post/collect/add", "{}");
		server.ok("beauty/post/collect/cancel", "{}");
		server.ok("beauty/listReportType", "{\"types\":[{\"id\":1,\"name\":\"广告\"},{\"id\":2,\"name\":\"色情\"}]}");
		server.ok("beauty/postReport", "{}");
		server.ok("beauty/post/share/2863", "{\"domain.upload.img\":\"http://u\",\"coverPicUrl\":\"\",\"defaultCover\":\"http://u/d.jpg\","
				+ "\"shareUrl\":\"http://m/p/2863\",\"title\":\"帖子标题\",\"content\":\"帖子正文\",\"notifyUsers\":[]}");
		Activity post = openPost();

		// Following targets the post's author, user 77.
		post.findViewById(R.id.layout_follow).performClick();
		Starts.run(600);
		assertNotNull(server.request("GET beauty/user/follow/add?userId=77"));
		assertEquals(post.getString(R.string.post_detail_followed), ((android.widget.TextView) post.findViewById(R.id.followText)).getText().toString());

		android.view.View praise = postRow(post, CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem.class);
		praise.findViewById(R.id.layout_comment_detail_hide_praise).performClick();
		Starts.run(600);
		// The praise row was drawn before the click and is read again afterwards, so the like
		// updates that same view, raising the count from the post's 5 to 6.
		assertNotNull(server.request("GET beauty/post/like?postId=2863&postUserId=77"));
		assertEquals("6", ((android.widget.TextView) praise.findViewById(R.id.tv_comment_praise_count)).getText().toString());
		// the liker's avatar joins the row, which still lays out
		praise.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), 0);

		// A fresh menu list is fetched before each choice; positions used are 0 for collect or
		// cancel, 5 for report and 1 for share.
		android.widget.ListView more = moreMenu(post);
		more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
		Starts.run(600);
		// The post was served with isCollect false, so the first choice at position 0 adds it and
		// the second, at the same position, cancels.
		assertNotNull(server.request("GET beauty/post/collect/add?postId=2863&postType=POST"));
		more = moreMenu(post);
		more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
		Starts.run(600);
		assertNotNull(server.request("GET beauty/post/collect/cancel?postId=2863"));

		more = moreMenu(post);
		// Position 5 first loads the report types, then offers them in an alert dialog.
		more.performItemClick(more.getAdapter().getView(5, null, more), 5, 0);
		Starts.run(600);
		assertNotNull(server.request("GET beauty/listReportType"));
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second type, id 2, hence reportTypeId 2 in the report body.
		org.robolectric.Shadows.shadowOf(dialog).clickOnItem(1);
		Starts.run(600);
		String report = server.request("POST beauty/postReport");
		assertNotNull(report);
		assertTrue(report, report.contains("\"postId\":2863") && report.contains("\"reportTypeId\":2"));

		more = moreMenu(post);
		// Position 1 fetches the share data, then starts an activity.
		more.performItemClick(more.getAdapter().getView(1, null, more), 1, 0);
		Starts.run(600);
		assertNotNull(server.request("GET beauty/post/share/2863"));
		assertNotNull(org.robolectric.Shadows.shadowOf(post).getNextStartedActivity());
	}

	/** Opens the "more" menu and returns its list. */
	private static android.widget.ListView moreMenu(Activity post) {
		post.findViewById(R.id.layout_more).performClick();
		Starts.run(100);
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (android.widget.ListView) popup.getContentView().findViewById(R.id.blv_list);
	}

	private static String vote(boolean selected) {
		// One radio subject with options 101 and 102; selected true is the state after voting,
		// with voteTotal up from 3 to 4 and option 102's selectTotal up from 2 to 3.
		return "[{\"selectType\":\"RADIO\",\"title\":\"你最爱哪款\",\"location\":0,\"voteTotal\":" + (selected ? 4 : 3) + ",\"selected\":" + selected + ",\"postId\":2863,"
				+ "\"postVoteOptions\":[{\"id\":101,\"number\":1,\"name\":\"口红\",\"subjectId\":9,\"selectTotal\":1},"
				+ "{\"id\":102,\"number\":2,\"name\":\"粉底\",\"subjectId\":9,\"selectTotal\":" + (selected ? 3 : 2) + "}]}]";
	}

	@Test
	public void singleChoicePollSendsTheLastChosenOptionAndReloads() {
		server.ok("beauty/post/2863", postDetail(vote(false), false, false));
		server.ok("beauty/comments/2863", "{\"totalCount\":0,\"hasNext\":false,\"comments\":[]}");
		server.ok("beauty/post/vote/optionSelect", "{}");
		Activity post = openPost();
		android.view.View poll = postRow(post, PostDetailPollViewTypeHelper.PostDetailPollInfo.class);
		// Option rows read as number, 、 and name, so option 1 shows 1、口红.
		assertTrue(rowTexts((android.widget.AdapterView<?>) poll.findViewById(R.id.list)).contains("1、口红"));
		android.widget.ListView options = (android.widget.ListView) poll.findViewById(R.id.list);
		// Both options are ticked in turn; on this radio subject only the last one ticked, 102, is
		// sent.
		options.getAdapter().getView(0, null, options).findViewById(R.id.selectbar).performClick();
		options.getAdapter().getView(1, null, options).findViewById(R.id.selectbar).performClick();
		// Re-registered before submitting, so the reload after the vote gets the selected version,
		// whose poll row hides its submit button.
		server.ok("beauty/post/2863", postDetail(vote(true), false, false));
		poll.findViewById(R.id.submit).performClick();
		Starts.run(1200);
		String sent = server.request("POST beauty/post/vote/optionSelect");
		assertNotNull(sent);
		// The chosen options travel as a JSON string inside the body, hence the escaped quotes
		// around optionId.
		assertTrue(sent, sent.contains("\\\"optionId\\\":102") && !sent.contains("101"));
		// Two GETs of the post: the first load and the reload after voting.
		assertEquals(2, count(server.requests(), "GET beauty/post/2863"));
		poll = postRow(post, PostDetailPollViewTypeHelper.PostDetailPollInfo.class);
		assertEquals(android.view.View.GONE, poll.findViewById(R.id.submit).getVisibility());
	}

	/**
	 * Counts request lines that begin with start, so a bare path also counts the same path with
	 * any query.
	 */
	static int count(List<String> requests, String start) {
		int n = 0;
		for (String r : requests) {
			if (r.startsWith(start)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void editMyPostSendsTheEditAndReloadsThePost() {
		// canEdit true gives the praise row its edit entry.
		server.ok("beauty/post/2863", postDetail("[]", false, true));
		server.ok("beauty/comments/2863", "{\"totalCount\":0,\"hasNext\":false,\"comments\":[]}");
		server.ok("beauty/post/edit", "{}");
		Activity post = openPost();
		postRow(post, CommentDetailPraiseItemViewTypeHelper.CommentDetailPraiseItem.class).findViewById(R.id.layout_comment_edit).performClick();
		Activity editor = Starts.next(post);
		assertTrue(Starts.fragment(editor) instanceof ReleasePostFragment);
		assertEquals("帖子标题", ((EditText) editor.findViewById(R.id.et_post_title)).getText().toString());
		((EditText) editor.findViewById(R.id.et_post_content)).setText("改过的正文");
		editor.findViewById(R.id.tv_commit).performClick();
		Starts.run(1000);
		String sent = server.request("POST beauty/post/edit");
		assertNotNull(sent);
		// Only the body text was changed; the sent edit keeps the loaded title and notifies the
		// author, user 77.
		assertTrue(sent, sent.contains("\"id\":2863") && sent.contains("\"notifyUserId\":77") && sent.contains("\"content\":\"改过的正文\"")
				&& sent.contains("\"title\":\"帖子标题\""));
		// After a successful edit the editor finishes and the post is fetched a second time.
		assertTrue(editor.isFinishing());
		assertEquals(2, count(server.requests(), "GET beauty/post/2863"));
	}

	@Test
	public void aPostsThirdPartyVideoShowsItsTitleAndOpensTheChooserAtItsPage() {
		String page = "http://www.tudou.com/programs/view/abc/";
		// Adds one video with a description and a playKey holding a page address; tapping its
		// picture opens the chooser with that same address in ChooseVideoDataCache.
		server.ok("beauty/post/2863", postDetail("[]", false, false).replace("\"videos\":[]", "\"videos\":[{\"location\":0,"
				+ "\"description\":\"三分钟底妆\",\"pictureUrl\":\"v.jpg\",\"videoType\":\"TUDOU\",\"playKey\":\"" + page + "\",\"sourcePostId\":0}]"));
		server.ok("beauty/comments/2863", "{\"totalCount\":0,\"hasNext\":false,\"comments\":[]}");
		Activity post = openPost();
		android.view.View row = postRow(post, PostDetailVideoViewTypeHelper.PostDetailVideoInfo.class);
		assertEquals("三分钟底妆", ((android.widget.TextView) row.findViewById(R.id.tv_detail)).getText().toString());
		row.findViewById(R.id.iv_image).performClick();
		Activity chooser = Starts.next(post);
		assertTrue(String.valueOf(Starts.fragment(chooser)), Starts.fragment(chooser) instanceof ChooseVideoFragment);
		assertEquals(page, ChooseVideoDataCache.getInstance().getUrl());
	}
}
