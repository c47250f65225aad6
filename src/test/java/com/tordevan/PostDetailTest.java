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

	static String postDetail(String votes, boolean isCollect, boolean canEdit) {
		return "{\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\",\"isFollow\":false,\"commentNum\":1,"
				+ "\"isCollect\":" + isCollect + ",\"canEdit\":" + canEdit + ",\"followNum\":3,\"browse\":20,\"commentNum\":1,\"isLike\":false,"
				+ "\"post\":{\"id\":2863,\"userId\":77,\"categoryId\":3,\"showType\":\"POST\",\"realBuy\":false,\"like\":5,"
				+ "\"publishTime\":\"2016-01-01 10:00:00\",\"title\":\"帖子标题\",\"content\":\"帖子正文\","
				+ "\"user\":{\"id\":77,\"nickname\":\"楼主\",\"headPicUrl\":\"h.jpg\",\"gradeDesc\":\"L2\"},"
				+ "\"pictures\":[],\"postSubs\":[],\"videos\":[],\"products\":[],\"notifyUsers\":[],\"votes\":" + votes + "}}";
	}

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
		for (int i = 0; i < adapter.getCount(); i++) {
			collect(adapter.getView(i, null, list), out);
		}
		return out;
	}

	private static void collect(android.view.View view, List<String> out) {
		if (view.getVisibility() != android.view.View.VISIBLE) {
			return;
		}
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
			out.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static List<String> postRows(Activity post) {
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
		assertTrue(Starts.texts(post).contains("楼主"));
		List<String> texts = postRows(post);
		assertTrue(texts.toString(), texts.contains("帖子标题"));
		assertTrue(texts.toString(), texts.contains("帖子正文"));
		assertTrue(texts.toString(), texts.contains("网友11"));
		assertTrue(texts.toString(), texts.contains("沙发评论"));
	}

	@Test
	public void commentOnThePostSendsItAndShowsIt() {
		servePost();
		server.ok("beauty/comment/add", "{\"addPayPoint\":false,\"comment\":" + comment(12, 2, "我的评论") + "}");
		Activity post = openPost();
		((EditText) post.findViewById(R.id.et_commentText)).setText("我的评论");
		post.findViewById(R.id.btn_commit).performClick();
		Starts.run(1000);
		String sent = server.request("POST beauty/comment/add");
		assertNotNull(server.requests().toString(), sent);
		assertTrue(sent, sent.contains("\"content\":\"我的评论\"") && sent.contains("\"parentId\":2863") && sent.contains("\"notifyUserId\":77"));
		List<String> texts = postRows(post);
		assertTrue(texts.toString(), texts.contains("我的评论"));
	}
}
