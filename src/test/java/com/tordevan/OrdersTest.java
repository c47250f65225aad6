/*
 * Robolectric tests of the orders list and an order's detail against a fresh FakeShopServer. item,
 * order and list build the JSON replies. openOrders pushes OrdersListFragment into a new activity,
 * as a payment does. rowView, listLoads and confirmLatestDialog read rows, count list loads and
 * confirm the dialog the last click opened. The tests cover the buttons per status with cancel and
 * delete reloading the list, re-payment with another method, the detail page's buy-again, comment
 * and refund, and the refund list.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.tordevan.base.ui.FragmentSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25 and 26: the orders list (tabs, re-pay, cancel, delete) and an order's detail. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	private FakeShopServer server;

	/**
	 * productId is id + 10 and skuId id + 100, so item(7) has skuId 107, which the buy-again check
	 * expects.
	 */
	static String item(int id, String name) {
		return "{\"id\":" + id + ",\"productId\":" + (id + 10) + ",\"skuId\":" + (id + 100) + ",\"productImgUrl\":\"p.jpg\",\"productName\":\"" + name
				+ "\",\"buyNum\":2,\"skuDesc\":\"50ml\",\"finalUnitPrice\":1990,\"unitPrice\":2990,\"afterSaleStatus\":\"AS_ENABLE\",\"liveShow\":false}";
	}

	/**
	 * orderStatusForUser is "状态" plus the order number, so each row's text identifies its order.
	 * The id is always 1 and the pay fee 3980.
	 */
	static String order(String no, String status, String payStatus, String payCode) {
		return "{\"id\":1,\"orderNo\":\"" + no + "\",\"orderStatusForUser\":\"状态" + no + "\",\"orderStatus\":\"" + status + "\",\"payStatus\":\"" + payStatus
				+ "\",\"shippingStatus\":\"SS_UNSHIPPED\",\"logisticsNo\":\"\",\"canFinished\":false,\"address\":{\"id\":5},"
				+ "\"shipping\":{\"shippingCode\":\"sf\"},\"payment\":{\"payCode\":\"" + payCode + "\"},\"feeWrapper\":{\"payFee\":3980},"
				+ "\"orderTime\":1500000000000,\"showShareButton\":false,\"orderItems\":[" + item(1, "玫瑰面霜") + "],"
				+ "\"supportPayments\":[{\"id\":1,\"payName\":\"支付宝\",\"payCode\":\"alipayApp\"},{\"id\":2,\"payName\":\"微信\",\"payCode\":\"wx_pay\"}]}";
	}

	static final String PAYMENTS = "[{\"id\":1,\"payName\":\"支付宝\",\"payCode\":\"alipayApp\"},{\"id\":2,\"payName\":\"微信\",\"payCode\":\"wx_pay\"}]";

	static String list(String... orders) {
		// hasNext false, so the list has no further page to load.
		return "{\"hasNext\":false,\"domain.product.img\":\"http://img\",\"payments\":" + PAYMENTS + ",\"orders\":[" + String.join(",", orders) + "]}";
	}

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the orders list as OrderFillingFragment does after a payment: the next fragment of a new ModuleActivity. */
	private Activity openOrders() {
		Activity home = Starts.create("debug", server.url());
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, new OrdersListFragment());
		Activity orders = Starts.next(home);
		Starts.run(800);
		return orders;
	}

	/** A view of the given order row (0-based) of the list. */
	private static View rowView(Activity a, int row, int id) {
		// getChildAt indexes the laid-out children, so row counts from the first visible row; both
		// test lists fit on screen.
		GridView grid = ((com.solrebex.pull.lib.PullToRefreshGridView) a.findViewById(R.id.gv_productDetail)).getRefreshableView();
		return grid.getChildAt(row).findViewById(id);
	}

	private int listLoads() {
		int n = 0;
		for (String r : server.requests()) {
			// Counts every list load whatever its query, the first load included.
			if (r.startsWith("GET order/list")) {
				n++;
			}
		}
		return n;
	}

	private static void confirmLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Starts.run(600) leaves time for the confirmed action's request and any reload it starts.
		Starts.run(600);
	}

	@Test
	public void listShowsOrdersAndCancelAndDeleteReloadIt() {
		server.ok("order/list", list(order("A100", "OS_CONFIRMED", "PS_UNPAID", "alipayApp"), order("B200", "OS_CANCELED", "PS_UNPAID", "alipayApp")));
		server.ok("order/cancel", "{\"success\":true}");
		server.ok("order/delete", "{\"success\":true}");
		Activity orders = openOrders();
		assertTrue(Starts.fragment(orders) instanceof OrdersListFragment);
		assertTrue(server.request("GET order/list?pageSize=10&page=1") != null);
		assertTrue(Starts.texts(orders).contains("状态A100"));
		assertTrue(Starts.texts(orders).contains("状态B200"));
		// an unpaid order offers cancel, a cancelled one delete
		assertEquals(View.VISIBLE, rowView(orders, 0, R.id.btn_cancel).getVisibility());
		assertEquals(View.GONE, rowView(orders, 0, R.id.iv_delete).getVisibility());
		assertEquals(View.VISIBLE, rowView(orders, 1, R.id.iv_delete).getVisibility());

		rowView(orders, 0, R.id.btn_cancel).performClick();
		confirmLatestDialog();
		assertTrue(server.request("POST order/cancel").contains("\"orderNo\":\"A100\""));
		// 2 is the first load plus the reload after cancelling, and the 3 below adds the reload
		// after deleting.
		assertEquals("a cancelled order reloads the list", 2, listLoads());

		rowView(orders, 1, R.id.iv_delete).performClick();
		confirmLatestDialog();
		assertTrue(server.request("POST order/delete").contains("\"orderNo\":\"B200\""));
		assertEquals("a deleted order reloads the list", 3, listLoads());
	}

	@Test
	public void rePayWithAnotherMethodSwitchesItAndAnUnpaidAnswerShowsNoSuccess() {
		server.ok("order/list", list(order("A100", "OS_CONFIRMED", "PS_UNPAID", "wx_pay")));
		// A failed switch of payment method gives the toast checked below.
		server.ok("order/rePay", "{\"success\":false}");
		Activity orders = openOrders();

		rowView(orders, 0, R.id.btn_checkout).performClick();
		// Item 0 is the first of supportPayments, id 1, which the rePay query carries as payId=1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// 支付宝, not the order's WeChat
		Starts.run(600);
		assertTrue(server.request("GET order/rePay?orderNo=A100&payId=1") != null);
		assertEquals("更换支付方式失败", ShadowToast.getTextOfLatestToast());

		// switched: Alipay starts, and its stand-in answers "not paid"
		server.ok("order/rePay", "{\"success\":true}");
		// Cleared so that the check below sees only what this payment sets.
		FragmentSwitcher.getInstance().setNextFragment(null);
		rowView(orders, 0, R.id.btn_checkout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Starts.run(600);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(FragmentSwitcher.getInstance().getNextFragment() instanceof OrdersListFragment);
	}

	@Test
	public void detailOpensFromTheListAndOffersCommentBuyAgainAndRefund() {
		server.ok("order/list", list(order("A100", "OS_FINISH", "PS_PAYED", "alipayApp")));
		// item's JSON has a single closing brace, so replace adds the flags at its end;
		// storageNumber 1 lets exactly one more be bought.
		String product = item(7, "玫瑰面霜").replace("}", ",\"canComment\":true,\"canRebuy\":true,\"canRefund\":true,\"storageNumber\":1}");
		server.ok("order/A100", "{\"domain.product.img\":\"http://img\",\"order\":" + order("A100", "OS_FINISH", "PS_PAYED", "alipayApp")
				.replace(item(1, "玫瑰面霜"), product).replace("{\"id\":5}", "{\"id\":5,\"consignee\":\"张三\",\"fullAddress\":\"上海市 浦东新区 世纪大道1号\"}") + "}");
		server.ok("cart", "{}");
		Activity orders = openOrders();
		rowView(orders, 0, R.id.layout_go_detail).performClick();
		Activity detail = Starts.next(orders);
		Starts.run(600);
		assertTrue(Starts.fragment(detail) instanceof OrderDetailFragment);
		assertTrue(server.request("GET order/A100") != null);
		assertTrue(Starts.texts(detail).contains("张三"));
		assertTrue(Starts.texts(detail).contains("玫瑰面霜"));
		// a paid order offers no payment
		assertEquals(View.GONE, detail.findViewById(R.id.layout_operation).getVisibility());

		View buyAgain = detail.findViewById(R.id.tv_bug_again);
		assertEquals(View.VISIBLE, buyAgain.getVisibility());
		buyAgain.performClick();
		Starts.run(600);
		String post = server.request("POST cart");
		// skuId 107 is item 7's skuId, 7 + 100, and buyNum 1 is a single unit.
		assertTrue(post, post.contains("\"skuId\":107") && post.contains("\"buyNum\":1"));
		// With storageNumber 1 bought, the button turns disabled.
		assertTrue("the last one in stock was bought again", !buyAgain.isEnabled());

		detail.findViewById(R.id.tv_comment).performClick();
		Activity comment = Starts.next(detail);
		assertTrue(Starts.fragment(comment) instanceof CommentEditFragment);

		detail.findViewById(R.id.tv_refund).performClick();
		Activity refund = Starts.next(detail);
		assertTrue(Starts.fragment(refund) instanceof RefundApplyFragment);
		// The reply is set after the refund page opens but before commit, which is when
		// refund/apply is sent.
		server.ok("refund/apply", "{\"backOrderNo\":\"T9\"}");
		refund.findViewById(R.id.btn_commit).performClick();
		Starts.run(600);
		// orderItemId 7 is the id of the item the refund was opened from.
		assertTrue(server.request("POST refund/apply").contains("\"orderItemId\":7"));
		assertTrue("applied: back to the order, which reloads", refund.isFinishing() && OrderDetailFragment.isNeedRefreshOrder);
	}

	@Test
	public void refundListShowsEachRefundWithItsServiceNumberAndLatestResult() {
		// replaceFirst swaps the item's final brace for these fields, whose own trailing braces
		// close both backOrder and the item.
		String backOrder = ",\"refunding\":true,\"backOrder\":{\"backOrderNo\":\"T9\",\"orderNo\":\"A100\",\"backAddress\":\"\","
				+ "\"backOrderItems\":[{\"backType\":\"REFUND\"}],\"backOrderHistories\":[{\"processResult\":\"等待商家处理\",\"afterSaleStatus\":\"AS_APPLYING\",\"backOrderNo\":\"T9\"}]}}";
		server.ok("refund/list", "{\"domain.product.img\":\"http://img\",\"items\":[" + item(7, "玫瑰面霜").replaceFirst("}$", backOrder) + "]}");
		// The refund list opens from a view on the home screen with id refund_list.
		Activity refunds = Starts.click(Starts.create("debug", server.url()), R.id.refund_list);
		Starts.run(600);
		assertTrue(server.request("GET refund/list") != null);
		// The service number is shown as "服务单号：" plus backOrderNo, and the result is the
		// processResult of the listed history entry.
		assertTrue(Starts.texts(refunds).containsAll(java.util.Arrays.asList("服务单号：T9", "玫瑰面霜", "等待商家处理")));
	}
}
