/*
 * Exercises the beauty post editor: adding vote, product and video modules, the checks made before
 * sending, and the points shown after a post. openEditor reaches the editor from the debug home's
 * beauty tab. add goes through the module chooser, which finishes once a module is picked and
 * leaves that module's own screen on top of the editor. The tests then read the body of the
 * beauty/post/add request to see every module's data together.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrebex.pull.lib.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleasePostTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Debug start, footer beauty tab, its "send post" button. */
	private Activity openEditor() {
		// The category stub lets the beauty tab load with no categories.
		server.ok("beauty/category", "{\"categories\":[]}");
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.footer_layout_beauty).performClick();
		Starts.run(200);
		Activity opened = Starts.next(home);
		// The beauty tab may open its own activity or switch within home; either way, the
		// send-post button is looked up there.
		Activity beauty = opened == null ? home : opened;
		Starts.run(300);
		beauty.findViewById(R.id.layout_send_post).performClick();
		Activity editor = Starts.next(beauty);
		assertTrue(Starts.fragment(editor) instanceof ReleasePostFragment);
		return editor;
	}

	/** The editor's add step: the module chooser, then the screen that the module opens. */
	private static Activity add(Activity editor, int module) {
		editor.findViewById(R.id.tv_add_module).performClick();
		Activity modules = Starts.next(editor);
		modules.findViewById(module).performClick();
		// The chooser closes itself after a pick, so the next activity started from the editor is
		// the module's screen.
		assertTrue(modules.isFinishing());
		return Starts.next(editor);
	}

	/**
	 * One bought product, with id 5001 and name 丝绒口红; hasNext false limits the list to a single
	 * page.
	 */
	static final String BOUGHT = "{\"domain.product.img\":\"http://p\",\"hasNext\":false,\"products\":[{\"id\":\"5001\",\"name\":\"丝绒口红\","
			+ "\"pictureUrlList\":[\"a.jpg\"],\"marketPrice\":\"12000\",\"price\":\"9900\",\"sell\":3}]}";

	@Test
	public void releaseAPostWithAVoteAProductAndAVideo() {
		server.ok("my/account/buyProducts", BOUGHT);
		server.ok("beauty/post/add", "{\"addPayPoint\":false}");
		// A page with og:title and og:image meta tags, served to the video chooser's WebView.
		server.reply("youku.com/v_show/id_XMTIzNDU2.html", "<meta property=\"og:title\" content=\"口红试色\"><meta property=\"og:image\" content=\"http://i/c.jpg\">");
		Activity editor = openEditor();

		Activity vote = add(editor, R.id.tv_module_vote);
		((EditText) vote.findViewById(R.id.et_vote_title)).setText("哪个色号好看");
		LinearLayout options = (LinearLayout) vote.findViewById(R.id.layout_vote_options);
		((EditText) options.getChildAt(0)).setText("豆沙色");
		((EditText) options.getChildAt(1)).setText("正红色");
		vote.findViewById(R.id.tv_commit).performClick();
		assertTrue(vote.isFinishing());
		editor.findViewById(R.id.tv_vote).performClick();
		assertTrue(Starts.texts(Starts.next(editor)).contains("哪个色号好看"));

		Activity choose = add(editor, R.id.tv_module_product);
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("GET my/account/buyProducts?pageSize=20&page=1"));
		ListView list = ((PullToRefreshListView) choose.findViewById(R.id.my_product_pinnedListView)).getRefreshableView();
		// Header rows come first in the list, so the first product sits at the index equal to the
		// header count.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		choose.findViewById(R.id.choose_product_button).performClick();
		assertTrue(choose.isFinishing());
		assertTrue(Starts.texts(editor).contains("丝绒口红"));

		Activity chooser = add(editor, R.id.tv_module_video);
		// Taken before the chooser finishes, so its result can be handed back to the editor later.
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
		((android.webkit.WebView) chooser.findViewById(R.id.webview_choose_video)).loadUrl(server.url() + "youku.com/v_show/id_XMTIzNDU2.html");
		chooser.findViewById(R.id.tv_choose_video).performClick();
		// Waits up to 30 rounds of 100 for the chooser to read the page and finish.
		for (int t = 0; t < 30 && !chooser.isFinishing(); t++) {
			Starts.run(100);
		}
		// Delivers the chooser's result code and intent to the editor, paired with the request the
		// editor started.
		shadowOf(editor).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertTrue(Starts.texts(editor).contains("口红试色"));

		((EditText) editor.findViewById(R.id.et_post_title)).setText("新帖");
		// Clicking the content field opens a separate text screen, and its commit fills in the
		// post's content.
		editor.findViewById(R.id.et_post_content).performClick();
		Activity text = Starts.next(editor);
		((EditText) text.findViewById(R.id.et_comment)).setText("分享两支口红");
		text.findViewById(R.id.tv_commit).performClick();
		editor.findViewById(R.id.tv_commit).performClick();
		Starts.run(800);
		String sent = server.request("POST beauty/post/add");
		assertNotNull(sent);
		// The video id comes from the page's address and its title from the og:title tag.
		assertTrue(sent, sent.contains("\"title\":\"新帖\"") && sent.contains("\"content\":\"分享两支口红\"")
				&& sent.contains("\"productIds\":[5001]") && sent.contains("\"options\":[\"豆沙色\",\"正红色\"]")
				&& sent.contains("\"id\":\"XMTIzNDU2\"") && sent.contains("\"title\":\"口红试色\""));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aPostNeedsTitleAndTextAndAVoteTwoOptions() {
		Activity editor = openEditor();
		((EditText) editor.findViewById(R.id.et_post_content)).setText("只有正文");
		// The post has no title, so nothing is posted.
		editor.findViewById(R.id.tv_commit).performClick();
		Starts.run(300);
		assertNull(server.request("POST beauty/post/add"));

		Activity vote = add(editor, R.id.tv_module_vote);
		((EditText) vote.findViewById(R.id.et_vote_title)).setText("只有一个选项");
		((EditText) ((LinearLayout) vote.findViewById(R.id.layout_vote_options)).getChildAt(0)).setText("A");
		vote.findViewById(R.id.tv_commit).performClick();
		// A single option is refused: the vote screen stays open and no vote appears in the
		// editor.
		assertTrue(!vote.isFinishing());
		assertEquals(android.view.View.GONE, editor.findViewById(R.id.tv_vote).getVisibility());
	}

	@Test
	public void releasingAPostShowsThePointsItEarned() {
		// With addPayPoint true, the app shows the points earned; the point rules are loaded
		// before sending so the amount shown can be checked.
		server.ok("beauty/post/add", "{\"addPayPoint\":true}");
		Activity editor = openEditor();
		PostDetailTest.loadPointRules(server, editor);
		((EditText) editor.findViewById(R.id.et_post_title)).setText("新帖");
		((EditText) editor.findViewById(R.id.et_post_content)).setText("第一次发帖");
		editor.findViewById(R.id.tv_commit).performClick();
		Starts.run(800);
		assertNotNull(server.request("POST beauty/post/add"));
		assertEquals("+20", PostDetailTest.pointsShown());
	}
}
