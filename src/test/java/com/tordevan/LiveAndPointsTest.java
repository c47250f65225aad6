/*
 * Robolectric tests for the live stream's cart-bar popup and for the points mall, each run against
 * a new FakeShopServer. productSku reshapes the product detail that ProductDetailTest.product
 * builds into a product/sku reply carrying yuan prices. openFromMenu opens a debug menu screen and
 * returns the activity it started. click taps a text by passing the tap to the nearest ancestor
 * that has a click listener. The points tests go from the mall list to the product, then to the
 * order form, and check the requests sent at each step.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordevan.base.UIHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveAndPointsTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A product/sku reply: the product's skus as the detail gives them, with its yuan prices. */
	static String productSku(int productId, int[] stocks) throws Exception {
		// Reuses the detail object of a normal product reply, so the skus and their ids match the
		// product detail tests.
		JSONObject detail = new JSONObject(ProductDetailTest.product(productId, "直播面霜", false, stocks)).getJSONObject("detail");
		JSONObject product = detail.getJSONObject("product");
		// The popup shows minPriceYuan until a sku is chosen, which is the ¥129.90 the second test
		// expects.
		product.put("discount", "9.5").put("minPriceYuan", "129.90").put("maxPriceYuan", "131.90");
		// The reply nests the detail under product next to an imgPath.
		return new JSONObject().put("imgPath", "http://img").put("product", detail).toString();
	}

	private Activity openFromMenu(int button) {
		Activity home = Starts.create("debug", server.url());
		home.findViewById(button).performClick();
		// Lets the click start its activity before Starts.next picks it up, then waits for the
		// screen's first request.
		Starts.run(200);
		Activity opened = Starts.next(home);
		Starts.run(800);
		return opened;
	}

	private static void click(View root, String text) {
		View view = ProductDetailTest.find(root, text);
		assertNotNull(text, view);
		// the row or button that the text sits in takes the tap
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		Starts.run(600);
	}

	@Test
	public void liveCartBarPopupAddsTheChosenSkuToTheCart() throws Exception {
		// The stock array {3, 4} gives the product two skus.
		server.ok("product/sku/5273", productSku(5273, new int[] {3, 4}));
		server.ok("cart", "{}");
		server.ok("cart/count", "{\"quantity\":7}");
		Activity bar = openFromMenu(R.id.shoppingcart_bar);
		assertTrue(String.valueOf(Starts.fragment(bar)), Starts.fragment(bar) instanceof ShoppingcartBarFragment);
		bar.findViewById(R.id.btn_add_shoppingcart).performClick();
		Starts.run(800);
		assertNotNull(server.requests().toString(), server.request("GET product/sku/5273"));
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		// no sku chosen yet: nothing is posted
		content.findViewById(R.id.btn_add_shoppingcart).performClick();
		Starts.run(300);
		assertEquals(null, server.request("POST cart"));
		click(content, "色1");
		// the chosen sku's own price
		assertEquals("¥130.90", ((TextView) content.findViewById(R.id.text_price)).getText().toString());
		content.findViewById(R.id.btn_add_shoppingcart).performClick();
		Starts.run(1500);
		String post = server.request("POST cart");
		assertNotNull(server.requests().toString(), post);
		// The post carries the chosen sku's id and a quantity of 1.
		assertTrue(post, post.contains("\"skuId\":5002") && post.contains("\"buyNum\":1"));
		assertNotNull(server.request("GET cart/count"));
		assertTrue(ShadowToast.showedToast(bar.getString(R.string.add2cart_success)));
		// After adding, the popup's own badge shows the cart/count reply of 7.
		assertEquals("7", ((TextView) content.findViewById(R.id.tv_number)).getText().toString());
	}

	@Test
	public void liveCartBarPopupShowsTheLivePriceWithItsCents() throws Exception {
		// A single sku is enough, because only the price before any choice is checked.
		server.ok("product/sku/5273", productSku(5273, new int[] {3}));
		Activity bar = openFromMenu(R.id.shoppingcart_bar);
		bar.findViewById(R.id.btn_add_shoppingcart).performClick();
		Starts.run(800);
		View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// the live prices 129.90 to 131.90 yuan: the lower one is shown
		assertEquals("¥129.90", ((TextView) content.findViewById(R.id.text_price)).getText().toString());
	}

	@Test
	public void pointsMallProductIsExchangedThroughTheOrderForm() throws Exception {
		// The mall list holds one product, 77, priced at 500 points.
		server.ok("exchange/products", "{\"domain.product.img\":\"http://img\",\"products\":[{\"productId\":77,\"name\":\"积分面膜\",\"pictureUrl\":\"m.jpg\",\"payPoints\":500}]}");
		JSONObject detail = new JSONObject(ProductDetailTest.product(77, "积分面膜", false, new int[] {3})).getJSONObject("detail");
		// The user's 20000 points are well above the price, so the exchange goes ahead.
		detail.put("domain.product.img", "http://img").put("payPoints", 20000);
		server.ok("exchange/product", detail.toString());
		Activity home = Starts.create("debug", server.url());
		// The mall is opened through UIHelper rather than from a menu button.
		UIHelper.goToPointsMallProductList(home);
		Activity mall = Starts.next(home);
		Starts.run(800);
		assertTrue(String.valueOf(Starts.fragment(mall)), Starts.fragment(mall) instanceof BonusPointsMallFragment);
		assertNotNull(server.requests().toString(), server.request("GET exchange/products?from="));
		click(mall.getWindow().getDecorView(), "积分面膜");
		Activity product = Starts.next(mall);
		Starts.run(800);
		assertTrue(String.valueOf(Starts.fragment(product)), Starts.fragment(product) instanceof ProductDetailOfBonusPointsFragment);
		assertNotNull(server.requests().toString(), server.request("GET exchange/product?productId=77"));
		// Exchanging opens the order form, which asks to confirm sku 5001 with a quantity of 1.
		product.findViewById(R.id.btn_exchange).performClick();
		Starts.run(300);
		Activity form = Starts.next(product);
		assertNotNull(form);
		Starts.run(800);
		assertTrue(String.valueOf(Starts.fragment(form)), Starts.fragment(form) instanceof OrderFillingForBonusPointsFragment);
		assertNotNull(server.requests().toString(), server.request("GET exchange/order/confirm?skuId=5001&buyNum=1"));
	}

	@Test
	public void pointsProductShowsItsWholePriceAndNeedsThatManyPoints() throws Exception {
		// a sku of 120 points, a user with 110
		JSONObject detail = new JSONObject(ProductDetailTest.product(77, "积分面膜", false, new int[] {3}).replace("12990", "120")).getJSONObject("detail");
		// The user has 110 points, 10 short of the 120 the sku needs.
		server.ok("exchange/product", detail.put("domain.product.img", "http://img").put("payPoints", 110).toString());
		Activity home = Starts.create("debug", server.url());
		UIHelper.goToPointsMallProductDetail(home, "77");
		Activity product = Starts.next(home);
		Starts.run(800);
		// The points price is shown as a whole number with no cents.
		assertEquals("120", Starts.text(product, R.id.price));
		product.findViewById(R.id.btn_exchange).performClick();
		Starts.run(300);
		assertTrue(ShadowToast.showedToast(product.getString(R.string.bonus_points_not_enough)));
		// With too few points, only the toast appears and no activity is started.
		assertEquals(null, Starts.next(product));
	}
}
