package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A product/v3 reply: one colour property with the given values, each its own sku. */
	static String product(int productId, String name, boolean bonded, int[] stocks) {
		StringBuilder pvs = new StringBuilder();
		StringBuilder pvSku = new StringBuilder();
		StringBuilder skus = new StringBuilder();
		for (int i = 0; i < stocks.length; i++) {
			String sep = i == 0 ? "" : ",";
			pvs.append(sep).append("{\"propertyname\":\"颜色\",\"name\":\"色" + i + "\",\"id\":" + (101 + i) + ",\"bigPicture\":\"\",\"picture\":\"\"}");
			pvSku.append(sep).append("\"10:" + (101 + i) + "\":\"" + (5001 + i) + "\"");
			skus.append(sep).append("{\"id\":" + (5001 + i) + ",\"storageNums\":" + stocks[i] + ",\"tradeMaxNums\":5,\"price\":" + (12990 + i * 100)
					+ ",\"marketPrice\":15000,\"status\":0,\"skuPropertyValues\":[{\"valueId\":" + (101 + i) + "}]}");
		}
		return "{\"domain.product.img\":\"http://img\",\"domain.upload.img\":\"http://up\",\"rate\":1,\"firstPic\":\"f.jpg\","
				+ "\"collected\":false,\"isGroupProduct\":false,\"existWillStartGroupProduct\":false,"
				+ "\"detail\":{\"salesPerMonth\":12,\"bonded\":" + bonded + ",\"taxNote\":\"t\",\"warehouse\":\"w\",\"taxLogo1\":\"l1\",\"taxLogo2\":\"l2\",\"serviceBanner\":\"sb\","
				+ "\"perfectRate\":0.9,\"productCommentNum\":1,\"brand\":{\"name\":\"牌子\"},"
				+ "\"productPictures\":[{\"pictureUrl\":\"p1.jpg\"}],\"propertyValues\":[],"
				+ "\"realProductComments\":[{\"id\":1,\"userNick\":\"小美\",\"userHead\":\"h.jpg\",\"point\":5,\"commentTime\":\"2016-01-01\",\"content\":\"很好用\"}],"
				+ "\"PVS\":{\"10\":[" + pvs + "]},\"pvSkuJson\":{" + pvSku + "},"
				+ "\"defaultSku\":{\"id\":5001,\"storageNums\":" + stocks[0] + ",\"tradeMaxNums\":5,\"price\":12990,\"marketPrice\":15000},"
				+ "\"product\":{\"productId\":" + productId + ",\"name\":\"" + name + "\",\"sellCount\":30,\"skuList\":[" + skus + "]}}}";
	}

	/** Opens the product detail through the debug menu's button, as the app does. */
	private Activity openDetail() {
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.productDetail).performClick();
		Starts.run(200);
		Activity detail = Starts.next(home);
		Starts.run(1000);
		return detail;
	}

	/** The shown view whose text is the given one, or null. */
	static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text + " in " + Starts.texts(activity), view);
		view.performClick();
		Starts.run(600);
	}

	@Test
	public void detailShowsTheProductAndLoadsItsSideData() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		server.ok("product/serviceInfo", "{\"my\":{\"name\":\"包邮\",\"content\":\"全场包邮\"}}");
		server.ok("product/6796/preferential", "{\"activities\":[{\"label\":\"满减\",\"activityName\":\"满199减20\"}]}");
		Activity detail = openDetail();
		assertTrue(Starts.fragment(detail) instanceof ProductDetailFragment);
		List<String> texts = Starts.texts(detail);
		assertTrue(texts.toString(), texts.contains("保湿面霜"));
		assertTrue(texts.toString(), texts.contains("129.90"));
		assertTrue(texts.toString(), texts.contains("满199减20"));
		for (String call : new String[] {"GET product/serviceInfo", "GET product/association?productId=6796", "GET product/video/6796",
				"GET product/showme/6796", "GET product/liveshow/6796"}) {
			assertNotNull(call + " in " + server.requests(), server.request(call));
		}
		// the only sku is chosen by itself, so its own discounted price is asked for
		String discount = server.request("POST promotion/skuDiscountWithRate");
		assertTrue(discount, discount.contains("5001") && discount.contains("12990"));
		assertEquals(null, server.request("GET promotion/productDiscountWithRate"));
	}
}
