package com.tordevan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.tordevan.base.ui.FragmentSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27: write a product review from an order's detail and send it (POST order/comment). */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void reviewWrittenFromTheOrderDetailIsPostedAndClosesTheDetail() {
		String product = OrdersTest.item(7, "玫瑰面霜").replace("}", ",\"canComment\":true}");
		server.ok("order/A100", "{\"domain.product.img\":\"http://img\",\"order\":"
				+ OrdersTest.order("A100", "OS_FINISH", "PS_PAYED", "alipayApp").replace(OrdersTest.item(1, "玫瑰面霜"), product) + "}");
		server.ok("order/comment", "{}");
		Activity home = Starts.create("debug", server.url());
		OrderDetailDataCache.getInstance().setOrderNumber("A100");
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, new OrderDetailFragment());
		Activity detail = Starts.next(home);
		Starts.run(600);
		detail.findViewById(R.id.tv_comment).performClick();
		Activity edit = Starts.next(detail);
		assertTrue(Starts.fragment(edit) instanceof CommentEditFragment);
		assertTrue(Starts.texts(edit).contains("玫瑰面霜"));

		// an empty review is not sent
		edit.findViewById(R.id.tv_commit).performClick();
		Starts.run(300);
		assertNull(server.request("POST order/comment"));

		((EditText) edit.findViewById(R.id.et_commentText)).setText("很好用");
		edit.findViewById(R.id.tv_commit).performClick();
		Starts.run(800);
		String post = server.request("POST order/comment");
		assertNotNull(post);
		assertTrue(post, post.contains("\"orderItemId\":7") && post.contains("\"productId\":17") && post.contains("\"content\":\"很好用\"")
				&& post.contains("\"point\":5") && post.contains("\"imageJson\":\"[]\""));
		assertTrue(detail.isFinishing());
	}
}
