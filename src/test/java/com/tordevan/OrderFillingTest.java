/*
 * Robolectric tests of the order form, against a FakeShopServer whose order/confirm and
 * order/buyNow both answer with CONFIRM. They cover payment choice, red packets checked with the
 * server, the paid result page and its share data, the ID number a bonded order asks for, and
 * coupons at checkout. openOrder opens OrderFillingFragment in a new activity, without arguments
 * as the cart's checkout does or with skuId, buyNum and isBonded as buy now does. Results are read
 * from recorded requests, toasts, log lines and FragmentSwitcher's next fragment.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevan.base.ui.FragmentSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22-24: fill an order and pay, coupons at checkout, the payment result and its sharing. */
@RunWith(RobolectricTestRunner.class)
public class OrderFillingTest {
	private FakeShopServer server;

	/**
	 * One item, 2 × 1990 = 3980 fen; payments with ids 1 and 3; an available 500 coupon;
	 * shippingFee 1000 with postageFree true.
	 */
	static final String CONFIRM = "{\"domain.product.img\":\"http://img\","
			+ "\"defaultAddress\":{\"id\":5,\"consignee\":\"张三\",\"mobile\":\"13800000000\",\"countrieAddress\":\"上海市 浦东新区\",\"location\":\"世纪大道1号\"},"
			+ "\"items\":[{\"id\":1,\"productId\":11,\"skuId\":111,\"productName\":\"玫瑰面霜\",\"productImgUrl\":\"a.jpg\",\"buyNum\":2,\"price\":1990,\"selected\":true}],"
			+ "\"payments\":[{\"id\":1,\"payName\":\"支付宝\",\"payCode\":\"alipayApp\"},{\"id\":3,\"payName\":\"余额支付\",\"payCode\":\"balance\"}],"
			+ "\"productIds\":\"11\",\"productPriceMap\":\"11:3980\",\"activityFee\":0,\"shippingFee\":1000,"
			+ "\"userCoupons\":[{\"id\":9,\"available\":true,\"coupon\":{\"name\":\"满30减5\",\"denomination\":500}}],\"userUnAvailableCoupons\":[],"
			+ "\"bonuses\":[],\"subtotal\":3980,\"postageFree\":true}";

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
		server.ok("order/confirm", CONFIRM);
		server.ok("order/buyNow", CONFIRM);
		// cart/count is answered so the page's cart badge request gets a reply.
		server.ok("cart/count", "{\"quantity\":0}");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the order form as the cart's checkout (no arguments) or product detail's buy now (arguments) does. */
	private Activity openOrder(Bundle args) {
		Activity home = Starts.create("debug", server.url());
		OrderFillingFragment fragment = new OrderFillingFragment();
		fragment.setArguments(args);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, fragment);
		Activity order = Starts.next(home);
		Starts.run(800);
		return order;
	}

	private static String total(Activity order) {
		// The total is read from the checkout bar, as tv_totalPrice is looked up inside
		// layout_checkout_bar.
		return ((TextView) order.findViewById(R.id.layout_checkout_bar).findViewById(R.id.tv_totalPrice)).getText().toString();
	}

	@Test
	public void cartOrderPaidByAlipayThatAnswersUnpaidShowsNoSuccess() {
		server.ok("order", "{\"orderNo\":\"A100\",\"orderTotalFee\":3980,\"payMethod\":\"alipayApp\",\"hasPaid\":false,\"balancePayFee\":0}");
		Activity order = openOrder(null);
		assertTrue(server.request("GET order/confirm ") != null);
		assertTrue(Starts.texts(order).contains("张三"));
		assertTrue(Starts.texts(order).contains("共2件"));
		// 3980 fen shows as ¥39.80, so the 1000 shipping fee is not in the expected total.
		assertEquals("¥39.80", total(order));

		// no payment chosen yet: the order is not sent
		order.findViewById(R.id.btn_checkout).performClick();
		Starts.run(300);
		// Checkout is clicked before any payment is chosen, and no order may be posted.
		assertEquals(null, server.request("POST order "));

		order.findViewById(R.id.layout_alipay).performClick();
		// Cleared so the next-fragment checks below can only see what this checkout sets.
		FragmentSwitcher.getInstance().setNextFragment(null);
		order.findViewById(R.id.btn_checkout).performClick();
		Starts.run(800);
		String post = server.request("POST order ");
		assertNotNull(post);
		// addressId 5 is defaultAddress's id and payId 1 is the alipayApp payment's id.
		assertTrue(post, post.contains("\"addressId\":5") && post.contains("\"payId\":1"));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(FragmentSwitcher.getInstance().getNextFragment() instanceof PaymentSuccessFragment);
		assertTrue(FragmentSwitcher.getInstance().getNextFragment() instanceof OrdersListFragment);
	}

	@Test
	public void redPacketThatTheServerRefusesIsNotSentWithTheOrder() {
		// One red packet, id 7, worth 500.
		server.ok("order/confirm", CONFIRM.replace("\"bonuses\":[]", "\"bonuses\":[{\"id\":7,\"type\":\"NORMAL\",\"startTime\":0,"
				+ "\"endTime\":4102444800000,\"price\":500,\"bonus\":{\"name\":\"五元红包\"}}]"));
		server.ok("order/checkBonus", "{\"success\":false}");
		server.ok("order", "{\"orderNo\":\"A101\",\"orderTotalFee\":3980,\"payMethod\":\"alipayApp\",\"hasPaid\":false,\"balancePayFee\":0}");
		Activity order = openOrder(null);
		((ViewGroup) order.findViewById(R.id.layout_redpacketItems)).getChildAt(0).performClick();
		Starts.run(500);
		assertNotNull(server.request("GET order/checkBonus?bonusIds=7"));

		order.findViewById(R.id.layout_alipay).performClick();
		order.findViewById(R.id.btn_checkout).performClick();
		Starts.run(800);
		String post = server.request("POST order ");
		assertNotNull(post);
		// After checkBonus answered success false, the posted order must carry no userBonusIds at
		// all.
		assertFalse(post, post.contains("userBonusIds"));
	}

	@Test
	public void buyNowPaidOrderShowsThePaymentResultAndItsShare() {
		// hasPaid true with the balance pay code.
		server.ok("order", "{\"orderNo\":\"B200\",\"orderTotalFee\":3980,\"payMethod\":\"balance\",\"hasPaid\":true,\"balancePayFee\":3980}");
		server.ok("order/share/v3/B200", "{\"domain.product.img\":\"http://img\",\"orderNo\":\"B200\",\"orderTotalFee\":3980,\"productNum\":2,"
				+ "\"shareUrl\":\"http://s/B200\",\"shareV2RuleFirst\":\"分享得红包\",\"shareTips\":\"t\",\"content\":\"c\",\"shareV2RuleSecond\":\"好友也得红包\",\"products\":[]}");
		Bundle args = new Bundle();
		// These arguments reach buyNow as skuId=5&buyNum=2&bonded=true, the isBonded key being
		// sent as bonded.
		args.putLong("skuId", 5);
		args.putInt("buyNum", 2);
		args.putBoolean("isBonded", true);
		Activity order = openOrder(args);
		assertTrue(server.request("GET order/buyNow?skuId=5&buyNum=2&bonded=true") != null);

		order.findViewById(R.id.layout_alipay).performClick();
		order.findViewById(R.id.btn_checkout).performClick();
		Starts.run(800);
		// The result page is only queued here; Starts.next then picks up the activity that shows
		// it.
		assertTrue(FragmentSwitcher.getInstance().getNextFragment() instanceof PaymentSuccessFragment);
		Activity result = Starts.next(order);
		Starts.run(600);
		assertTrue(Starts.fragment(result) instanceof PaymentSuccessFragment);
		assertTrue(server.request("GET order/share/v3/B200") != null);
		assertTrue(Starts.texts(result).toString(), Starts.texts(result).contains("B200"));
		// the payment is reported with the sum paid in fen, not the count of items
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tordevan")) {
			// Any one matching log line is enough, so later lines cannot clear the flag.
			reported |= item.msg.contains("act=/pay") && item.msg.contains("pay_sum=3980");
		}
		assertTrue(reported);
	}

	@Test
	public void bondedBuyNowAsksForTheConsigneesIdNumberThenOrders() {
		// The default address gains region ids but no ID number; replaceFirst swaps the reply's
		// final brace for bonded, the tip and a new closing brace, so both land at the top level.
		server.ok("order/buyNow", CONFIRM.replace("\"location\":\"世纪大道1号\"", "\"location\":\"世纪大道1号\",\"countryId\":1,\"provinceId\":2,\"cityId\":3,\"districtId\":4")
				.replaceFirst("\\}$", ",\"bonded\":true,\"idCodeTips\":\"保税商品需填写收货人身份证号\"}"));
		server.ok("address/update", "{}");
		server.ok("order", "{\"orderNo\":\"C300\",\"orderTotalFee\":3980,\"payMethod\":\"alipayApp\",\"hasPaid\":false,\"balancePayFee\":0}");
		Bundle args = new Bundle();
		args.putLong("skuId", 5);
		args.putInt("buyNum", 2);
		args.putBoolean("isBonded", true);
		Activity order = openOrder(args);
		order.findViewById(R.id.layout_alipay).performClick();
		order.findViewById(R.id.btn_checkout).performClick();
		Starts.run(300);
		// the address has no ID number: the tip, then the address editor, before any order
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("保税商品需填写收货人身份证号", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals(null, server.request("POST order "));
		// Confirming the tip opens the address editor.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Starts.run(300);
		Activity edit = Starts.next(order);
		assertTrue(Starts.fragment(edit) instanceof AddAddressFragment);
		Starts.type(edit, R.id.et_pid, "110101199001011234");
		edit.findViewById(R.id.btn_save).performClick();
		Starts.run(800);
		// Saving the address sends the ID number and then posts the order with no further checkout
		// click, which the order check below relies on.
		assertTrue(server.request("POST address/update").contains("\"idCode\":\"110101199001011234\""));
		String post = server.request("POST order ");
		assertNotNull(post);
		assertTrue(post, post.contains("\"bonded\":true") && post.contains("\"orderType\":\"BUY_NOW\"") && post.contains("\"skuId\":5") && post.contains("\"buyNum\":2"));
	}

	@Test
	public void couponChosenOrExchangedAtCheckoutLowersTheTotal() {
		// The exchanged coupon is worth 1000.
		server.ok("user/coupon/exchange", "{\"userCoupon\":{\"id\":12,\"available\":true,\"coupon\":{\"name\":\"新人券\",\"denomination\":1000}}}");
		Activity order = openOrder(null);
		order.findViewById(R.id.layout_coupon).performClick();
		Activity coupons = Starts.next(order);
		assertTrue(Starts.fragment(coupons) instanceof CouponSelectionFragment);
		assertTrue(Starts.texts(coupons).toString(), Starts.texts(coupons).contains("满30减5"));

		((EditText) coupons.findViewById(R.id.et_coupon_code)).setText("NEW10");
		coupons.findViewById(R.id.tv_coupon_code_commit).performClick();
		Starts.run(800);
		String post = server.request("POST user/coupon/exchange");
		assertNotNull(post);
		// productIds "11" is taken from CONFIRM's productIds.
		assertTrue(post, post.contains("\"couponCode\":\"NEW10\"") && post.contains("\"productIds\":\"11\""));
		// A successful exchange closes the coupon page and returns to the order.
		assertTrue(coupons.isFinishing());
		// 1000 fen shows as -10.00, and the total is 3980 - 1000 = 2980, shown as ¥29.80.
		assertEquals("-10.00", ((TextView) order.findViewById(R.id.tv_coupon_price)).getText().toString());
		assertEquals("¥29.80", total(order));
	}
}
