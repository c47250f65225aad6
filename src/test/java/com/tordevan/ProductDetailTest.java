/*
 * Drives the product detail screen under Robolectric against a FakeShopServer, one scenario per
 * test. Each test stubs the replies it needs (mostly a product/v3/6796 reply built by product),
 * opens the detail from the debug home through openDetail, and then checks three things: the shown
 * texts, the requests the server logged, and the screens opened next. find and click locate and
 * press views by their exact text, and count tallies logged requests by prefix. A new server is
 * made before each test and stopped after it, so stubs and logged requests do not carry over from
 * one test to the next.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.ui.HorizontalListView;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
	/**
	 * Holds the stubbed replies and the log of received requests; recreated for every test.
	 */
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
		// Sku i gets value id 101+i, sku id 5001+i and price 12990+100·i, and is labelled 色i. For
		// stocks {3, 0, 4}, sku 5003 has value 103, price 13190 and label 色2, and the pvSkuJson
		// entry maps "10:103" to "5003" because the property id is 10.
		StringBuilder pvs = new StringBuilder();
		StringBuilder pvSku = new StringBuilder();
		StringBuilder skus = new StringBuilder();
		// stocks must not be empty, since the default sku reads stocks[0]; the default is always
		// sku 5001 at price 12990.
		for (int i = 0; i < stocks.length; i++) {
			// The separator is empty only for the first entry, which keeps each array and the
			// pvSkuJson object valid JSON.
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
		// The short run lets the click open the next activity; the longer one lets the detail's
		// requests get their replies before any test looks at the screen.
		Starts.run(200);
		Activity detail = Starts.next(home);
		Starts.run(1000);
		return detail;
	}

	/** The shown view whose text is the given one, or null. */
	static View find(View view, String text) {
		// isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
		// and a hidden TextView with matching text is never returned.
		if (!view.isShown()) {
			return null;
		}
		// The match is on the whole text, so "色1" does not match "色10".
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The search is depth-first in child order and the first match wins, so a duplicated
			// text resolves to its earliest occurrence in layout order.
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
		// The failure message lists the activity's texts, showing what was on screen instead.
		assertNotNull(text + " in " + Starts.texts(activity), view);
		view.performClick();
		// Gives the click's requests and screen updates time to finish before the caller checks
		// them.
		Starts.run(600);
	}

	@Test
	public void detailShowsTheProductAndLoadsItsSideData() {
		// There is a single sku with stock 3; the serviceInfo and preferential stubs feed the side
		// data.
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		server.ok("product/serviceInfo", "{\"my\":{\"name\":\"包邮\",\"content\":\"全场包邮\"}}");
		server.ok("product/6796/preferential", "{\"activities\":[{\"label\":\"满减\",\"activityName\":\"满199减20\"}]}");
		Activity detail = openDetail();
		assertTrue(Starts.fragment(detail) instanceof ProductDetailFragment);
		List<String> texts = Starts.texts(detail);
		assertTrue(texts.toString(), texts.contains("保湿面霜"));
		// The reply's price 12990 shows as 129.90, since prices are in hundredths.
		assertTrue(texts.toString(), texts.contains("129.90"));
		assertTrue(texts.toString(), texts.contains("满199减20"));
		for (String call : new String[] {"GET product/serviceInfo", "GET product/association?productId=6796", "GET product/video/6796",
				"GET product/showme/6796", "GET product/liveshow/6796"}) {
			// Each side request must have been sent, whether or not it has a stub.
			assertNotNull(call + " in " + server.requests(), server.request(call));
		}
		// the only sku is chosen by itself, so its own discounted price is asked for
		String discount = server.request("POST promotion/skuDiscountWithRate");
		assertTrue(discount, discount.contains("5001") && discount.contains("12990"));
		// With a sku already chosen, the product-wide range request is not made.
		assertEquals(null, server.request("GET promotion/productDiscountWithRate"));
	}

	@Test
	public void guessYouLikeShowsEachProductsNameAndPriceOnly() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		server.ok("product/association", "{\"domain.product.img\":\"http://img\",\"recommendProducts\":[{\"id\":\"7001\",\"name\":\"爽肤水\","
				+ "\"price\":5900,\"marketPrice\":8000,\"pictureUrlList\":[\"a.jpg\"]}]}");
		Activity detail = openDetail();
		GridView grid = (GridView) detail.findViewById(R.id.gv_productDetail);
		View block = null;
		// Walks every adapter item and builds the view of the guess-you-like block directly, so
		// the check does not depend on what the grid has laid out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i) instanceof ProductDetailGuessULikeBlockViewTypeHelper.GuessULikeBlockData) {
				block = grid.getAdapter().getView(i, null, grid);
			}
		}
		assertNotNull(block);
		HorizontalListView strip = (HorizontalListView) block.findViewById(R.id.hlv_ulike);
		View item = strip.getAdapter().getView(0, null, strip);
		assertEquals("爽肤水", Starts.text(item, R.id.tv_brief));
		// A price of 5900 shows as ¥59.00; the marketPrice of 8000 is not turned into a discount
		// label.
		assertEquals("¥59.00", Starts.text(item, R.id.tv_price));
		// the recommendations carry no discount, so none is shown
		ArrayList<View> discounts = new ArrayList<View>();
		item.findViewsWithText(discounts, detail.getString(R.string.home_sold_discount), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(discounts.isEmpty());
	}

	@Test
	public void choosingASkuAsksForItsPriceAndSoldOutValuesAreHidden() {
		// With stocks {3, 0, 4}, 色1 has no stock, which leaves two choosable values and no
		// automatic choice.
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3, 0, 4}));
		// One stub answers the product range request and the other answers the single-sku request.
		server.ok("promotion/productDiscountWithRate", "{\"maxPrice\":13190,\"minPrice\":12990,\"isDiscount\":0}");
		server.ok("promotion/skuDiscountWithRate", "{\"activityFee\":9900}");
		Activity detail = openDetail();
		List<String> texts = Starts.texts(detail);
		// two values in stock: none is chosen, the product's price range is asked for
		assertTrue(texts.toString(), texts.contains("色0") && texts.contains("色2"));
		assertTrue(texts.toString(), !texts.contains("色1"));
		assertNotNull(server.requests().toString(), server.request("GET promotion/productDiscountWithRate?productId=6796"));
		assertEquals(null, server.request("POST promotion/skuDiscountWithRate"));
		click(detail, "色2");
		String discount = server.request("POST promotion/skuDiscountWithRate");
		assertNotNull(discount);
		// The body carries the sku as escaped JSON text, hence the \" around skuId and 5003. 13190
		// is the price of sku 5003 (12990 + 2·100).
		assertTrue(discount, discount.contains("\\\"skuId\\\":\\\"5003\\\"") && discount.contains("13190"));
		// The stub's activityFee of 9900 shows as 99.00.
		assertTrue(Starts.texts(detail).toString(), Starts.texts(detail).contains("99.00"));
	}

	/** The detail's prices of skus 5001 and 5002 in another currency, keyed by sku id. */
	private static String skuCurrency(String key, String area, String label, String sign, int price5001, int price5002) {
		// Both skus share every field except fromPrice; toPrice and exchangeRate are fixed.
		String currency = "{\"fromCurrency\":\"X\",\"fromCurrencyAreaName\":\"" + area + "\",\"label\":\"" + label + "\",\"toPrice\":12990,"
				+ "\"fromCurrencySign\":\"" + sign + "\",\"fromCurrencyFlagUrl\":\"f.png\",\"exchangeRate\":1.09,\"fromPrice\":";
		// The closing braces end sku 5002's entry and the keyed object. The trailing comma lets
		// the result be spliced in front of the detail object's first key.
		return "\"" + key + "\":{\"5001\":" + currency + price5001 + "},\"5002\":" + currency + price5002 + "}},";
	}

	@Test
	public void otherCurrencyRowsShowThePriceRangeThenTheChosenSkusPrices() {
		// The replace puts both currency objects at the start of detail and leaves the rest of the
		// bonded reply intact.
		server.ok("product/v3/6796", product(6796, "保湿面霜", true, new int[] {3, 4}).replace("\"detail\":{", "\"detail\":{"
				+ skuCurrency("primarySkuCurrency", "香港", "售价", "HK$", 14200, 14300) + skuCurrency("compareSkuCurrency", "日本", "专柜价", "円", 307500, 400000)));
		Activity detail = openDetail();
		List<String> texts = Starts.texts(detail);
		// a bonded product's page has both rows; no sku chosen: each shows the range of the skus in stock
		assertTrue(texts.toString(), texts.contains("售价") && texts.contains("HK$142~143") && texts.contains("日本专柜价") && texts.contains("円3075~4000"));
		// 色1 chosen: its own single price in the page and in each row
		click(detail, "色1");
		texts = Starts.texts(detail);
		// 色1 is sku 5002, so its price of 13090 shows as ¥130.90 and its currency prices as HK$143
		// and 円4000.
		assertTrue(texts.toString(), texts.contains("¥130.90") && texts.contains("HK$143") && texts.contains("円4000"));
	}

	@Test
	public void addToCartNeedsASkuThenPostsItAndShowsTheCount() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3, 4}));
		server.ok("cart", "{}");
		server.ok("cart/count", "{\"quantity\":150}");
		Activity detail = openDetail();
		// There are two skus and none is chosen, so the app refuses with a toast and posts
		// nothing.
		click(detail, "加入购物车");
		assertEquals(null, server.request("POST cart"));
		assertEquals(detail.getString(R.string.product_detail_select_sku), ShadowToast.getTextOfLatestToast());
		click(detail, "色1");
		click(detail, "加入购物车");
		// Extra time for the cart POST and the cart/count request that follows it.
		Starts.run(1500);
		String post = server.request("POST cart");
		assertNotNull(server.requests().toString(), post);
		// 色1 maps to sku 5002, and one unit is added.
		assertTrue(post, post.contains("\"skuId\":5002") && post.contains("\"buyNum\":1"));
		assertNotNull(server.request("GET cart/count"));
		TextView number = (TextView) detail.findViewById(R.id.layoutOfPurchaseBar).findViewById(R.id.tv_number);
		// The server's quantity of 150 shows as 99 in the purchase bar.
		assertEquals("99", number.getText().toString());
	}

	@Test
	public void buyNowOfABondedProductOpensTheOrderForm() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", true, new int[] {3}));
		Activity detail = openDetail();
		// A bonded product hides this bar. Since find skips hidden views, the 立即购买 found below
		// lies elsewhere on the screen.
		assertEquals(View.GONE, detail.findViewById(R.id.layout_purchase_bar).getVisibility());
		click(detail, "立即购买");
		Activity form = Starts.next(detail);
		assertNotNull(form);
		Object fragment = Starts.fragment(form);
		assertTrue(String.valueOf(fragment), fragment instanceof OrderFillingFragment);
		Bundle args = ((OrderFillingFragment) fragment).getArguments();
		// The only sku is chosen by itself, so 5001 and one unit reach the order form together
		// with the bonded flag.
		assertEquals(5001L, args.getLong("skuId"));
		assertEquals(1, args.getInt("buyNum"));
		assertTrue(args.getBoolean("isBonded"));
	}

	@Test
	public void goToCartOpensTheCart() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		Activity detail = openDetail();
		detail.findViewById(R.id.layout_goShopcart).performClick();
		Starts.run(300);
		Activity cart = Starts.next(detail);
		// The cart may open as a new activity or inside the detail's own, and both the filled and
		// the empty cart fragment are accepted.
		Object fragment = Starts.fragment(cart == null ? detail : cart);
		assertTrue(String.valueOf(fragment), fragment instanceof ShoppingcartFragment || fragment instanceof ShoppingcartEmptyFragment);
	}

	private static int count(List<String> requests, String start) {
		// Counts the requests that begin with start; for example, "GET product/v3/6796" matches
		// both the first load and the reload.
		int n = 0;
		for (String r : requests) {
			if (r.startsWith(start)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void favouriteCollectsThenUncollectsAndReloadsTheProduct() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		server.ok("product/collect", "{}");
		server.ok("my/account/unCollect", "{}");
		Activity detail = openDetail();
		// The product reply is restubbed after the first load, so the reload that follows
		// collecting reports the product as collected.
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}).replace("\"collected\":false", "\"collected\":true"));
		detail.findViewById(R.id.iv_addFavourite).performClick();
		Starts.run(1000);
		String collect = server.request("POST product/collect");
		assertNotNull(server.requests().toString(), collect);
		assertTrue(collect, collect.contains("\"productId\":6796"));
		assertTrue(ShadowToast.showedToast(detail.getString(R.string.add2favourite_success)));
		// The first load plus the reload that follows the collect.
		assertEquals(2, count(server.requests(), "GET product/v3/6796"));
		// the reloaded product is in the favourites: a second click takes it out
		detail.findViewById(R.id.iv_addFavourite).performClick();
		Starts.run(1000);
		assertNotNull(server.requests().toString(), server.request("POST my/account/unCollect"));
		// The second click uncollects and does not post a second collect.
		assertEquals(1, count(server.requests(), "POST product/collect"));
		assertTrue(ShadowToast.showedToast(detail.getString(R.string.deletefavourite_success)));
	}

	@Test
	public void shareAsksForTheShareUrlAndOpensTheShareScreen() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		server.ok("product/shareUrl", "{\"shareUrl\":\"http://s/1\",\"domain.product.img\":\"http://img\",\"productUrl\":\"a.jpg\",\"yongjin\":\"赚5元\"}");
		Activity detail = openDetail();
		detail.findViewById(R.id.layout_share).performClick();
		Starts.run(800);
		// The share reply's texts, such as yongjin, must reach the share screen.
		assertNotNull(server.requests().toString(), server.request("GET product/shareUrl?productId=6796"));
		Activity share = Starts.next(detail);
		assertNotNull(share);
		assertTrue(share.getClass().getName(), share instanceof ShareEntryModuleActivity);
		assertTrue(Starts.texts(share).toString(), Starts.texts(share).contains("赚5元"));
	}

	@Test
	public void addToCartRefusedShowsTheServersMessageOrAsksToLogIn() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3}));
		// code stubs a refusal with the given code and message for the cart request.
		server.code("cart", 8010, "库存不足");
		Activity detail = openDetail();
		click(detail, "加入购物车");
		Starts.run(600);
		assertNotNull(server.request("POST cart"));
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		// A refused add does not refresh the cart count.
		assertEquals(null, server.request("GET cart/count"));
		// A different refusal code, which this time sends the user to the login screen.
		server.code("cart", 8002, "请先登录");
		click(detail, "加入购物车");
		Starts.run(600);
		Activity login = Starts.next(detail);
		assertNotNull(login);
		assertTrue(String.valueOf(Starts.fragment(login)), Starts.fragment(login) instanceof LoginFragment);
		assertEquals(null, server.request("GET cart/count"));
	}

	@Test
	public void liveShowCardAndBlockShowTheShoppeAndTheProductsOfTheLiveShow() {
		server.ok("product/v3/6796", product(6796, "保湿面霜", false, new int[] {3, 4}));
		// The current show's shoppe and brand, together with the related product, feed the card
		// and the block.
		server.ok("product/liveshow/6796", "{\"liveshowInfo\":{\"relateLiveshowProducts\":[{\"productMainPic\":\"l.jpg\",\"productName\":\"直播口红\",\"productId\":88}],"
				+ "\"currentLiveshowProduct\":{\"productId\":6796,\"businessId\":5,\"shoppe\":\"铜锣湾店\",\"address\":\"香港\",\"headUrl\":\"h.jpg\","
				+ "\"bussinessFlagUrl\":\"f.png\",\"brandName\":\"牌子\",\"brandCountryName\":\"日本\",\"brandCountryUrl\":\"jp.png\","
				+ "\"onlineStatus\":\"offline\",\"startTime\":0,\"endTime\":0,\"productImgs\":[\"p1.jpg\"]}}}");
		Activity detail = openDetail();
		android.widget.GridView grid = ((ProductDetailFragment) Starts.fragment(detail)).getGridView();
		// scrolled down to the show's card and block, below the big image, the brief and the comments
		grid.setSelection(3);
		Starts.run(600);
		List<String> texts = Starts.texts(detail);
		// The brand line joins the country name and the brand name with a dot.
		assertTrue(texts.toString(), texts.contains("铜锣湾店") && texts.contains("日本.牌子") && texts.contains("直播口红"));
	}
}
