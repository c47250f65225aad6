/*
 * Robolectric tests that drive the home feed screen against a FakeShopServer. Each test registers
 * canned replies by path, opens the feed through the debug menu with openHome and lets queued work
 * run with Starts.run. It then checks the grid adapter's item classes, the texts on screen,
 * toasts, dialogs and the requests the server recorded. setUp makes a new server and tearDown
 * stops it, so canned replies and recorded requests never carry from one test to the next. The
 * JSON constants are built from one another: TILE goes into NAVIGATION, DOMAINS and NAVIGATION go
 * into FEED, and COMPARE goes into PRODUCTS.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshGridView;
import com.tordevan.base.ui.ItemViewTypeHelperManager.ItemViewData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the home feed (index/v2), its follow-up calls, the sign-in tile and the cart badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
	/**
	 * Canned answers are set with ok, code or reply for a path. request gives back what the app
	 * sent for a method and path, or null when nothing matched; requests lists everything sent.
	 */
	private FakeShopServer server;

	/**
	 * This is only a key and value fragment with no braces, so each reply splices it right after
	 * its own opening brace.
	 */
	static final String DOMAINS = "\"domain.product.img\":\"http://img.example\",\"domain.upload.img\":\"http://up.example\"";
	/**
	 * One navigation tile with a background image and a link, reused for six of the seven
	 * navigation keys.
	 */
	static final String TILE = "{\"backgroundImg\":\"t.png\",\"url\":\"http://m.example/t\"}";
	/**
	 * The taxFree tile alone differs, with the text null as its url and its own image.
	 */
	static final String NAVIGATION = "\"navigationSection\":{\"navigation\":{\"sign\":" + TILE + ",\"everyday\":" + TILE
			+ ",\"navigate\":" + TILE + ",\"freeTry\":" + TILE + ",\"customService\":" + TILE + ",\"live\":" + TILE
			+ ",\"taxFree\":{\"url\":\"null\",\"backgroundImg\":\"x.png\"}}}";
	/**
	 * One of each section, so the first test expects eight grid items from it. The live show's
	 * toPrice of 9950 is what the screen must show as ¥99.50.
	 */
	static final String FEED = "{" + DOMAINS + ","
			+ "\"banners\":[{\"imgURL\":\"b1.jpg\",\"link\":\"http://x\",\"productId\":12}],"
			+ "\"topMenus\":[{\"title\":\"面膜\",\"img\":\"m.png\",\"cid\":3,\"type\":\"NATIVE\"}]," + NAVIGATION + ","
			+ "\"liveShowsSection\":{\"title\":\"直播精选\",\"liveShows\":[{\"follow\":false,\"business\":{\"id\":5,\"shoppe\":\"东京店\","
			+ "\"businessFlagUrl\":\"f.png\",\"headPicUrl\":\"/h.png\",\"address\":\"东京\"},\"liveShowProducts\":[{\"productId\":7,"
			+ "\"produceName\":\"口红\",\"firstPicture\":\"p.jpg\",\"sellPrice\":{\"toCurrencySign\":\"¥\",\"toPrice\":9950}}]}]},"
			+ "\"brandGroupsSection\":{\"title\":\"品牌特卖\",\"brandGroups\":[{\"brandGroupId\":8,\"brandPicUrl\":\"l.png\",\"picUrl\":\"b.png\","
			+ "\"shortName\":\"资生堂专场\",\"discount\":\"5\",\"startTime\":0,\"endTime\":4102444800000}]},"
			+ "\"menus\":[{\"categoryId\":3,\"wechatPic\":\"w\",\"title\":\"护肤\"}]}";
	/**
	 * A price comparison block that the single product in PRODUCTS carries.
	 */
	static final String COMPARE = "{\"fromCurrency\":\"HKD\",\"fromCurrencyAreaName\":\"香港\",\"label\":\"专柜价\",\"fromPrice\":30000,"
			+ "\"toPrice\":26000,\"fromCurrencySign\":\"HK$\",\"fromCurrencyFlagUrl\":\"hk.png\",\"exchangeRate\":0.86}";
	/**
	 * The index/products reply: one product whose activityPrice of 16000 is below its price of
	 * 20000.
	 */
	static final String PRODUCTS = "{" + DOMAINS + ",\"products\":[{\"productId\":21,\"productName\":\"精华水\",\"newPictureUrl\":\"n.jpg\","
			+ "\"price\":20000,\"activityPrice\":16000,\"startTime\":0,\"endTime\":4102444800000,"
			+ "\"compareCurrency\":" + COMPARE + "}]}";

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the home feed as the debug menu does. */
	private Activity openHome() {
		// Starts.create opens the debug menu with the server's address as the second argument.
		Activity menu = Starts.create("debug", server.url());
		menu.findViewById(R.id.variety_new_home).performClick();
		// The first run lets the click start the feed activity before Starts.next looks for it.
		Starts.run(200);
		Activity home = Starts.next(menu);
		// The longer run gives the index/v2 reply and its follow-up calls time to arrive before
		// any test asserts.
		Starts.run(1000);
		return home;
	}

	/**
	 * Returns the class of each adapter item in order, which is a list that is empty when the feed
	 * failed.
	 */
	private static List<Class<?>> itemTypes(Activity home) {
		GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.list_pre)).getRefreshableView();
		ListAdapter adapter = grid.getAdapter();
		List<Class<?>> out = new ArrayList<Class<?>>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getItem(i).getClass());
		}
		return out;
	}

	/**
	 * The count badge sits inside the footer's cart layout, so it is looked up there.
	 */
	private static TextView badge(Activity a) {
		return (TextView) a.findViewById(R.id.footer_layout_shoppingcart).findViewById(R.id.tv_number);
	}

	@Test
	public void homeFeedShowsItsSectionsInOrderThenLoadsProductsAndCounts() {
		// ok returns the server, so replies for several paths chain in one statement.
		server.ok("index/v2", FEED).ok("index/products", PRODUCTS).ok("cart/count", "{\"quantity\":3}");
		Activity home = openHome();
		assertTrue(Starts.fragment(home) instanceof VarietyHomeFragment);
		// The grid order the feed must produce: head, navigation, live title and show, brand title
		// and group, then a title and the product block.
		List<Class<?>> expected = new ArrayList<Class<?>>();
		expected.add(VarietyHomeHeadItemViewTypeHelper.HeadItemInfo.class);
		expected.add(VarietyHomeNavigationItemViewHelper.NavigationData.class);
		expected.add(VarietyHomeSectionTitleItemViewHelper.SectionTitleItem.class);
		expected.add(VarietyHomeLiveItemViewHelper.LiveShowItem.class);
		expected.add(VarietyHomeSectionTitleItemViewHelper.SectionTitleItem.class);
		expected.add(VarietyHomeBrandItemViewTypeHelper.CouponOfBrandData.class);
		expected.add(BrandSpecialBlockTitleItemViewTypeHelper.TitleItemInfo.class);
		expected.add(VarietyHomeProductItemViewTypeHelper.CategoryProductInfo.class);
		assertEquals(expected, itemTypes(home));
		List<String> texts = Starts.texts(home);
		assertTrue(texts.toString(), texts.contains("面膜"));
		// the live show's product price, 9950 fen
		List<String> rows = PostDetailTest.rowTexts(((PullToRefreshGridView) home.findViewById(R.id.list_pre)).getRefreshableView());
		assertTrue(rows.toString(), rows.contains("¥99.50"));
		// These four requests only follow a feed that loaded; the failure test checks that two of
		// them are absent.
		assertNotNull(server.request("GET index/products?categoryId=0&page=1"));
		assertNotNull(server.request("GET notify/unreadCount"));
		assertNotNull(server.request("GET user/isLogin"));
		assertNotNull(server.request("GET cart/count"));
		// A quantity of 3 is below the cap, so the badge shows the number as sent.
		assertEquals(View.VISIBLE, badge(home).getVisibility());
		assertEquals("3", badge(home).getText().toString());
	}

	@Test
	public void videoSectionShowsFourVideosAndOpensTheTappedOnesDetail() {
		StringBuilder videos = new StringBuilder();
		// Builds four videos with hostId 40 + i, so they are 41 to 44, and details 视频1 to 视频4.
		for (int i = 1; i <= 4; i++) {
			videos.append(i > 1 ? "," : "").append("{\"hostId\":").append(40 + i).append(",\"feed\":{\"detail\":\"视频").append(i)
					.append("\",\"imgs\":[{\"src\":\"v.jpg\"}]}}");
		}
		server.ok("index/v2", "{" + DOMAINS + ",\"videosSection\":{\"title\":\"美妆视频\",\"videos\":[" + videos + "]}}");
		Activity home = openHome();
		List<String> texts = Starts.texts(home);
		assertTrue(texts.toString(), texts.contains("美妆视频") && texts.contains("视频1") && texts.contains("视频4"));

		// The second video layout holds i = 2, so its hostId is 40 + 2 = 42, which the detail
		// request below expects.
		home.findViewById(R.id.layout_video_two).performClick();
		Starts.run(200);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// A confirmation may or may not appear first; its positive button is tapped only when one
		// is showing.
		if (prompt != null && prompt.isShowing()) {
			prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			Starts.run(100);
		}
		Activity detail = Starts.next(home);
		Starts.run(500);
		assertTrue(Starts.fragment(detail) instanceof VideoDetailFragment);
		assertNotNull(server.requests().toString(), server.request("GET beauty/post/42"));
	}

	@Test
	public void failedFeedShowsTheMessageAndLoadsNothingElse() {
		// A non-success apiCode of 1500 with a message, so the feed fails.
		server.code("index/v2", 1500, "服务器忙");
		Activity home = openHome();
		assertEquals("服务器忙", ShadowToast.getTextOfLatestToast());
		// No items and no follow-up requests: a failed feed stops the cart count and product
		// loads.
		assertEquals(new ArrayList<Class<?>>(), itemTypes(home));
		assertNull(server.request("GET cart/count"));
		assertNull(server.request("GET index/products"));
	}

	@Test
	public void headKeepsKnownBannerTypesAndAtMostEightMenus() {
		StringBuilder menus = new StringBuilder();
		// Nine menus, 菜单1 to 菜单9, one more than the head keeps.
		for (int i = 1; i <= 9; i++) {
			menus.append(i > 1 ? "," : "").append("{\"title\":\"菜单").append(i).append("\",\"img\":\"m.png\",\"cid\":").append(i).append("}");
		}
		// Two banners, one with a known systemType and one with an unknown one.
		server.ok("index/v2", "{" + DOMAINS + ",\"bannersV2\":[{\"imgURL\":\"a.jpg\",\"systemType\":\"product\",\"link\":\"3\"},"
				+ "{\"imgURL\":\"b.jpg\",\"systemType\":\"unknownType\",\"link\":\"4\"}],\"topMenus\":[" + menus + "]}");
		Activity home = openHome();
		GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.list_pre)).getRefreshableView();
		VarietyHomeHeadItemViewTypeHelper.HeadItemInfo head = (VarietyHomeHeadItemViewTypeHelper.HeadItemInfo) grid.getAdapter().getItem(0);
		// The banner with the unknown systemType is dropped and only the product banner stays.
		assertEquals(1, head.mAdvertisedImageList.size());
		assertEquals("product", head.mAdvertisedImageList.get(0).mType);
		List<String> texts = Starts.texts(home);
		// The first eight menus stay, so 菜单8 shows and 菜单9 does not.
		assertTrue(texts.toString(), texts.contains("菜单8"));
		assertTrue(texts.toString(), !texts.contains("菜单9"));
	}

	@Test
	public void signInTileAddsPayPointsAndShowsTheResult() {
		server.ok("index/v2", FEED).ok("index/addPayPoint", "{\"point\":\"签到成功 +5\"}");
		Activity home = openHome();
		home.findViewById(R.id.image_sign).performClick();
		Starts.run(500);
		assertNotNull(server.request("POST index/addPayPoint"));
		assertEquals("签到成功 +5", ShadowToast.getTextOfLatestToast());

		// Registering the path again replaces the earlier success reply, and this failure is shown
		// in a dialog rather than a toast.
		server.code("index/addPayPoint", 1600, "今天已经签到");
		home.findViewById(R.id.image_sign).performClick();
		Starts.run(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("今天已经签到", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void cartBadgeIsCappedAt99AndHiddenAtZero() {
		// 150 is over the cap, so the badge must read 99.
		server.ok("index/v2", FEED).ok("cart/count", "{\"quantity\":150}");
		Activity home = openHome();
		assertEquals("99", badge(home).getText().toString());
		assertEquals(View.VISIBLE, badge(home).getVisibility());

		server.ok("cart/count", "{\"quantity\":0}");
		// Reloads the count through the shared reader directly, without reopening the screen; the
		// null argument is passed as is.
		FooterBar.ShopcartProductCountReader.getInstance().load(null);
		Starts.run(500);
		// A zero count hides the badge as INVISIBLE, which still keeps its space, not GONE.
		assertEquals(View.INVISIBLE, badge(home).getVisibility());
	}
}
