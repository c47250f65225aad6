package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the cart screen, opened from the footer's cart tab. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
	private FakeShopServer server;

	static final String CART = "{\"domain.product.img\":\"http://img\",\"postageFree\":true,\"activities\":[\"满199减20\"],"
			+ "\"items\":["
			+ "{\"id\":1,\"productId\":11,\"skuId\":111,\"productName\":\"玫瑰面霜\",\"productImgUrl\":\"a.jpg\",\"buyNum\":2,\"price\":1990,\"selected\":true,\"storageNumber\":3},"
			+ "{\"id\":2,\"productId\":12,\"skuId\":121,\"productName\":\"清爽乳液\",\"productImgUrl\":\"b.jpg\",\"buyNum\":1,\"price\":5000,\"selected\":false}]}";

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the cart the way the user does: the footer's cart tab of the debug start. */
	private Activity openCart() {
		Activity home = Starts.create("debug", server.url());
		Starts.run(300);
		home.findViewById(R.id.footer_layout_shoppingcart).performClick();
		Starts.run(200);
		Activity cart = Starts.next(home);
		Starts.run(800);
		return cart;
	}

	@Test
	public void cartShowsItsLinesSamplesAndTheSelectedTotalAndChecksOut() {
		server.ok("cart", CART.replaceFirst("\\}$", ",\"samples\":{\"maxCount\":1,\"items\":[{\"id\":9,\"skuId\":131,\"productId\":13,"
				+ "\"productName\":\"试用精华\",\"productImgUrl\":\"s.jpg\",\"price\":2500}]}}"));
		server.ok("cart/recommend", "{\"domain.product.img\":\"http://img\",\"products\":[]}");
		Activity cart = openCart();
		assertTrue(Starts.fragment(cart) instanceof ShoppingcartFragment);
		assertTrue(Starts.texts(cart).contains("玫瑰面霜"));
		assertTrue(Starts.texts(cart).contains("清爽乳液"));
		// only the selected line counts: 2 x 19.90
		assertTrue(Starts.texts(cart).contains("¥39.80"));
		// below the lines and the summary: the trial samples to pick, under their title with the allowed count
		((ListView) cart.findViewById(R.id.lv_shoppingcart)).setSelection(3);
		Starts.run(300);
		assertTrue(Starts.texts(cart).toString(), Starts.texts(cart).contains("可选试用装（最多1件）") && Starts.texts(cart).contains("试用精华"));

		// the sample picked goes to the order form by its SKU, stays there as the reply lists it, and is ordered by its id
		cart.findViewById(R.id.iv_checkedImage).performClick();
		server.ok("order/confirm", OrderFillingTest.CONFIRM.replaceFirst("\\}$", ",\"presents\":{\"info\":[{\"id\":131}]}}"));
		server.ok("order", "{\"orderNo\":\"A101\",\"orderTotalFee\":3980,\"payMethod\":\"alipayApp\",\"hasPaid\":false,\"balancePayFee\":0}");
		cart.findViewById(R.id.btn_checkout).performClick();
		Activity order = Starts.next(cart);
		assertNotNull(order);
		assertTrue(Starts.fragment(order) instanceof OrderFillingFragment);
		Starts.run(800);
		assertNotNull(server.request("GET order/confirm?skuIds=131 "));
		assertTrue(Starts.texts(order).toString(), Starts.texts(order).contains("试用精华"));
		order.findViewById(R.id.layout_alipay).performClick();
		order.findViewById(R.id.btn_checkout).performClick();
		Starts.run(800);
		assertTrue(server.request("POST order "), server.request("POST order ").contains("\"presentIds\":[9]"));
	}

	@Test
	public void aTappedQuantityIsPostedOnce() {
		server.ok("cart", CART).ok("cart/update", "{}");
		Activity cart = openCart();
		// the cart's reload after the change is held, so the line keeps its quantity control meanwhile
		CountDownLatch reload = server.hold("cart");
		ListView list = (ListView) cart.findViewById(R.id.lv_shoppingcart);
		list.getChildAt(0).findViewById(R.id.btnAdd).performClick();
		Starts.run(1600);
		assertEquals(server.requests().toString(), 1, PostDetailTest.count(server.requests(), "POST cart/update"));
		reload.countDown();
	}

	@Test
	public void quantityChangeIsPostedAndAnEmptiedCartShowsTheEmptyScreen() {
		server.ok("cart", CART);
		server.ok("cart/update", "{}");
		Activity cart = openCart();
		ListView list = (ListView) cart.findViewById(R.id.lv_shoppingcart);
		// after the change the cart reloads; the server's cart is empty by then
		server.ok("cart", "{\"domain.product.img\":\"http://img\",\"items\":[]}");
		// line 1: 2 -> 3
		list.getChildAt(0).findViewById(R.id.btnAdd).performClick();
		Starts.run(800);
		assertTrue(server.request("POST cart/update").contains("\"buyNum\":3"));
		Activity empty = Starts.next(cart);
		Object shown = empty == null ? Starts.fragment(cart) : Starts.fragment(empty);
		assertTrue(String.valueOf(shown), shown instanceof ShoppingcartEmptyFragment);
	}
}
