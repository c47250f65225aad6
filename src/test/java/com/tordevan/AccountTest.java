/*
 * Robolectric tests that walk the account center's screens against a FakeShopServer. Each test
 * registers canned JSON replies by path with server.ok, or an error code with server.code. It then
 * opens a screen through the Starts helpers, lets queued work and requests finish with Starts.run,
 * and checks shown text, toasts and the requests the server recorded. setUp leaves every test
 * logged in with the account center open as center.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.ModuleActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String COUNTRIES = "{\"countries\":[{\"id\":1,\"status\":\"1\",\"createTime\":\"\",\"updateTime\":\"\","
			+ "\"name\":\"中国\",\"enName\":\"China\",\"localName\":\"中国\",\"code\":\"CN\",\"areaCode\":\"86\"}]}";
	/**
	 * Shared end time for every coupon and bonus below.
	 */
	private static final long FUTURE = 4102444800000L; // 2100-01-01

	private FakeShopServer server;
	private Activity home;
	private Activity center;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
		// Registered before the app is created; its areaCode 86 also appears in the binding
		// requests checked later.
		server.ok("register/countries", COUNTRIES);
		home = Starts.create("debug", server.url());
		// Logged in before the account center is opened.
		GlobalInfo.getInstance().setLoginStatus(true);
		center = Starts.click(home, R.id.footer_layout_myAccount);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String money(Activity a) {
		return a.getString(R.string.money_symbol);
	}

	/** The row views of a grid or list, laid out by its adapter. */
	private static View row(AdapterView<?> list, int position) {
		// Builds the row fresh with no convertView, so it works whether or not the list has laid
		// out its children.
		return list.getAdapter().getView(position, null, (ViewGroup) list);
	}

	@Test
	public void balanceShowsTotalAndSignedHistory() {
		// Amounts come in cents: 1250 with type 1 shows as + 12.50 and 305 with type 2 as - 3.05,
		// while balance arrives as a ready string.
		server.ok("my/account/balance", "{\"balance\":\"15.50\",\"balanceRecords\":["
				+ "{\"updateTime\":1420070400000,\"changeDesc\":\"退款\",\"userMoney\":1250,\"type\":1},"
				+ "{\"updateTime\":1420070400000,\"changeDesc\":\"购物\",\"userMoney\":305,\"type\":2}]}");
		Activity balance = Starts.click(center, R.id.layout_my_balance);
		Starts.run(800);
		assertEquals(money(balance) + "15.50", Starts.text(balance.getWindow().getDecorView(), R.id.tv_totalAmount));
		GridView grid = (GridView) balance.findViewById(R.id.gv_history);
		assertEquals(3, grid.getAdapter().getCount()); // the prompt row, then the records in order
		View refund = row(grid, 1);
		assertEquals("退款", Starts.text(refund, R.id.tv_brief));
		assertEquals("+ " + money(balance) + "12.50", Starts.text(refund, R.id.tv_amount));
		assertEquals("- " + money(balance) + "3.05", Starts.text(row(grid, 2), R.id.tv_amount));
	}

	private static String coupon(int id, String status, long end, int denomination) {
		return "{\"status\":\"" + status + "\",\"startTime\":1420070400000,\"endTime\":" + end + ",\"couponId\":" + id
				+ ",\"coupon\":{\"condition\":\"满100可用\",\"price\":10000,\"subType\":\"CASH\",\"denomination\":"
				+ denomination + ",\"name\":\"券" + id + "\"}}";
	}

	@Test
	public void couponsFillTheirThreePagesAndACodeIsExchanged() {
		// Two usable coupons, one used and no expired ones, so the three pages hold 2, 1 and 0
		// rows.
		server.ok("user/coupons", "{\"userCoupons\":[" + coupon(1, "UNUSE", FUTURE, 1000) + "," + coupon(2, "UNUSE", FUTURE, 500)
				+ "],\"usedUserCoupons\":[" + coupon(3, "USE", FUTURE, 800) + "],\"expireUserCoupons\":[]}");
		Activity coupons = Starts.click(center, R.id.layout_my_coupon);
		Starts.run(800);
		assertTrue(Starts.fragment(coupons) instanceof MyCouponFragment);
		ViewPager pager = (ViewPager) coupons.findViewById(R.id.viewpager_my_coupon);
		int[] counts = new int[3];
		GridView usable = null;
		for (int i = 0; i < 3; i++) {
			View page = pager.getChildAt(i);
			// pages are laid out in pager order only once measured; find each page by its grid
			GridView grid = (GridView) page.findViewById(R.id.gv_content);
			counts[i] = grid.getAdapter().getCount();
			// The usable page is the only one with two rows.
			if (counts[i] == 2) {
				usable = grid;
			}
		}
		java.util.Arrays.sort(counts);
		// Sorting makes the check independent of page order.
		assertEquals("[0, 1, 2]", java.util.Arrays.toString(counts));
		assertNotNull(usable);
		View first = row(usable, 0);
		// Denomination 1000 shows as 10: whole units with no decimals.
		assertEquals(money(coupons) + "10", Starts.text(first, R.id.tv_coupon_price));
		assertEquals("券1", Starts.text(first, R.id.tv_coupon_name));
		// An unused coupon shows no status label.
		assertEquals(View.GONE, first.findViewById(R.id.tv_coupon_status).getVisibility());

		// the coupon code screen exchanges a code and closes
		server.ok("user/coupon/exchange", "{}");
		MyCouponCodeFragment codeFragment = new MyCouponCodeFragment();
		com.tordevan.base.ui.FragmentSwitcher.getInstance().pushFragmentInNewActivity(coupons, codeFragment);
		Activity code = Starts.next(coupons);
		// Clicking with an empty code only toasts the prompt; nothing is exchanged.
		code.findViewById(R.id.CouponBtn).performClick();
		Starts.run(300);
		assertEquals(code.getString(R.string.orders_filling_coupon_input_code), ShadowToast.getTextOfLatestToast());
		Starts.type(code, R.id.CouponText, "ABC123");
		code.findViewById(R.id.CouponBtn).performClick();
		Starts.run(800);
		// request gives the recorded body for that method and path; null means it was never sent.
		String sent = server.request("POST user/coupon/exchange");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"couponCode\":\"ABC123\""));
		// A successful exchange finishes the code screen.
		assertTrue(code.isFinishing());
	}

	/** The rows of each page of the coupon pager, sorted. */
	private static String pageCounts(Activity coupons) {
		ViewPager pager = (ViewPager) coupons.findViewById(R.id.viewpager_my_coupon);
		// Counts every page the pager holds as a child.
		int[] counts = new int[pager.getChildCount()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = ((GridView) pager.getChildAt(i).findViewById(R.id.gv_content)).getAdapter().getCount();
		}
		java.util.Arrays.sort(counts);
		return java.util.Arrays.toString(counts);
	}

	@Test
	public void couponsOpenAtTheirTargetPageAndARebuiltScreenKeepsItsPages() {
		server.ok("user/coupons", "{\"userCoupons\":[" + coupon(1, "UNUSE", FUTURE, 1000) + "," + coupon(2, "UNUSE", FUTURE, 500)
				+ "],\"usedUserCoupons\":[" + coupon(3, "USE", FUTURE, 800) + "],\"expireUserCoupons\":[]}");
		MyCouponFragment fragment = new MyCouponFragment();
		// Target 2 selects the third page, which the checked expired-coupon tab confirms.
		fragment.setTarget(2);
		FragmentSwitcher.getInstance().pushFragmentInNewActivity(center, fragment);
		// The started intent is run as a ModuleActivity under Robolectric's lifecycle controller,
		// so the same screen can be recreated below.
		ActivityController<ModuleActivity> screen = Robolectric.buildActivity(ModuleActivity.class, shadowOf(center).getNextStartedActivity()).setup();
		Starts.run(800);
		assertEquals(2, ((ViewPager) screen.get().findViewById(R.id.viewpager_my_coupon)).getCurrentItem());
		assertTrue(((CheckBox) screen.get().findViewById(R.id.layout_expire_user_coupon).findViewById(R.id.cb_item)).isChecked());

		// rebuilt by the system with no screen queued, as after a process restore: each page keeps its list
		FragmentSwitcher.getInstance().setNextFragment(null);
		// With no fragment queued, the rebuilt screen must restore its fragment and pages from
		// saved state; the lists must still count 0, 1 and 2.
		screen.recreate();
		Starts.run(800);
		assertEquals("[0, 1, 2]", pageCounts(screen.get()));
	}

	@Test
	public void pointsShowRulesProductsAndSignInCountsUp() {
		// Three rules: the UNKNOWN one is expected to be left out, and LIKE has num 0.
		server.ok("beauty/payPointRules", "{\"points\":["
				+ "{\"id\":1,\"payPoint\":5,\"type\":\"SIGN_IN\",\"num\":3,\"usedNum\":1},"
				+ "{\"id\":2,\"payPoint\":9,\"type\":\"UNKNOWN\",\"num\":1,\"usedNum\":0},"
				+ "{\"id\":3,\"payPoint\":2,\"type\":\"LIKE\",\"num\":0,\"usedNum\":0}]}");
		server.ok("exchange/products", "{\"domain.product.img\":\"http://img.example\",\"products\":["
				+ "{\"productId\":7,\"name\":\"面膜\",\"pictureUrl\":\"a.jpg\",\"payPoints\":300}]}");
		server.ok("index/addPayPoint", "{}");
		Activity points = Starts.click(center, R.id.layout_my_points);
		Starts.run(1000);
		// The product list is requested from page 1 with 10 per page.
		assertNotNull(server.request("GET exchange/products?from=1&pageSize=10"));
		ViewGroup earn = (ViewGroup) points.findViewById(R.id.layout_earn_points);
		assertEquals(2, earn.getChildCount()); // the unknown type is left out
		View signIn = earn.getChildAt(0);
		assertEquals(points.getString(R.string.earn_point_sign_in), Starts.text(signIn, R.id.tv_earn_point_type));
		assertEquals("+ 5", Starts.text(signIn, R.id.tv_earn_point_point));
		// The count shows usedNum/num, here 1 of 3.
		assertEquals("1/3", Starts.text(signIn, R.id.tv_earn_point_count));
		// The LIKE rule, with num 0, keeps its space but hides the count.
		assertEquals(View.INVISIBLE, earn.getChildAt(1).findViewById(R.id.tv_earn_point_count).getVisibility());
		assertEquals(1, ((com.tordevan.base.ui.HorizontalListView) points.findViewById(R.id.lv_points_product)).getAdapter().getCount());

		signIn.performClick();
		Starts.run(800);
		assertNotNull(server.request("POST index/addPayPoint"));
		// A successful addPayPoint raises usedNum by one on the same row: 1/3 becomes 2/3.
		assertEquals("2/3", Starts.text(signIn, R.id.tv_earn_point_count));
	}

	@Test
	public void redPacketsListAndNoneAt1404() {
		server.ok("my/bonuses", "{\"bonuses\":[{\"status\":\"UNUSE\",\"bonus\":{\"name\":\"新人红包\",\"price\":1999,"
				+ "\"endTime\":" + FUTURE + ",\"orderLimitPrice\":10000}},"
				+ "{\"status\":\"USE\",\"bonus\":{\"name\":\"旧红包\",\"price\":500,\"endTime\":" + FUTURE + ",\"orderLimitPrice\":0}}]}");
		Activity packets = Starts.click(center, R.id.layout_my_redpacket);
		Starts.run(800);
		GridView grid = (GridView) packets.findViewById(R.id.gv_content);
		assertEquals(2, grid.getAdapter().getCount());
		View first = row(grid, 0);
		assertEquals("新人红包", Starts.text(first, R.id.tv_brief));
		// A price of 1999 shows as 19: cents are cut to whole units, not rounded to 20.
		assertEquals(money(packets) + "19", Starts.text(first, R.id.tv_worth));
		View used = row(grid, 1);
		assertEquals(packets.getString(R.string.my_coupon_used), Starts.text(used, R.id.cb_usage));
		// A used bonus shows the used label on a disabled checkbox.
		assertFalse(used.findViewById(R.id.cb_usage).isEnabled());

		// Error code 1404 on the same path means there are no bonuses; the reopened screen answers
		// with the no-data toast.
		server.code("my/bonuses", 1404, "没有红包");
		packets.finish();
		Activity none = Starts.click(center, R.id.layout_my_redpacket);
		Starts.run(800);
		assertEquals(none.getString(R.string.orders_list_no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void consultationsListThreadsAndOpenTheDetail() {
		server.ok("my/consultations", "{\"domain.product.img\":\"http://img.example\",\"consultations\":["
				+ "{\"productId\":1,\"productName\":\"口红\",\"productImgUrl\":\"a.jpg\",\"price\":9900,\"contents\":["
				+ "{\"askContent\":\"有货吗\",\"askTime\":1420070400000,\"answerContent\":\"有\",\"answerTime\":1420070500000}]},"
				+ "{\"productId\":2,\"productName\":\"空\",\"productImgUrl\":\"b.jpg\",\"contents\":[]}]}");
		Activity consult = Starts.click(center, R.id.layout_my_consult);
		Starts.run(800);
		assertTrue(Starts.fragment(consult) instanceof MyConsultationFragment);
		AdapterView<?> list = (AdapterView<?>) consult.findViewById(R.id.list_consult);
		assertEquals(1, list.getAdapter().getCount()); // the empty thread is left out
		View item = row(list, 0);
		assertEquals("口红", Starts.text(item, R.id.text_product_name));
		item.performClick();
		Starts.run(200);
		Activity detail = Starts.next(consult);
		assertTrue(Starts.fragment(detail) instanceof MyConsulationDetailFragment);
		// The detail screen shows the ask text of the chosen thread.
		assertTrue(Starts.texts(detail).toString(), Starts.texts(detail).contains("有货吗"));
	}

	@Test
	public void securityShowsBindingsAndBindsAMobile() {
		// An empty mobile shows as unbound; the missing pay password is what the end of the test
		// relies on.
		server.ok("my/account/security", "{\"mobile\":\"\",\"email\":\"me@shop.example\",\"isSetPayPassword\":false}");
		server.ok("captcha/auth/sendMobileVerifyCaptcha", "{}");
		server.ok("my/account/bindMobile", "{}");
		Activity setting = Starts.click(center, R.id.layout_setting);
		Activity security = Starts.click(setting, R.id.layout_account_security);
		Starts.run(800);
		assertTrue(Starts.fragment(security) instanceof AccountSecurityFragment);
		assertEquals(security.getString(R.string.account_unbind), Starts.text(security.getWindow().getDecorView(), R.id.tv_bind_mobile_status));
		assertEquals("me@shop.example", Starts.text(security.getWindow().getDecorView(), R.id.tv_bind_email_status));

		Activity bind = Starts.click(security, R.id.layout_bind_mobile);
		assertTrue(Starts.fragment(bind) instanceof AccountAuthenticateFragment);
		Starts.run(500);
		bind.findViewById(R.id.btn_confirm).performClick(); // no code asked for yet
		Starts.run(200);
		assertEquals(bind.getString(R.string.tip_to_request_code), ShadowToast.getTextOfLatestToast());
		Starts.type(bind, R.id.et_phone, "13800138000");
		bind.findViewById(R.id.tv_getCheckedCode).performClick();
		Starts.run(800);
		// The captcha request carries the area code and the typed number in its query.
		assertNotNull(server.request("POST captcha/auth/sendMobileVerifyCaptcha?areaCode=86&mobile=13800138000"));
		Starts.type(bind, R.id.et_checkedCode, "4321");
		bind.findViewById(R.id.btn_confirm).performClick();
		Starts.run(800);
		String sent = server.request("POST my/account/bindMobile");
		// The bind body pairs the typed code with country code 86.
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"captcha\":\"4321\"") && sent.contains("\"countryCode\":\"86\""));
		// After binding, the next screen is the security page again.
		Activity back = Starts.next(bind);
		assertTrue(Starts.fragment(back) instanceof AccountSecurityFragment);

		// no balance password yet: setting one starts with its input step
		Activity pay = Starts.click(security, R.id.modify_balance_password);
		assertTrue(pay instanceof ChangePasswordActivity);
		assertTrue(Starts.fragment(pay) instanceof BalancePasswordInputFragment);
	}

	@Test
	public void settingsClearTheCacheAndLogOut() throws Exception {
		GlobalInfo.setSharePreference(home, "userName", "13800138000");
		File cached = new File(home.getCacheDir(), "big.bin");
		FileOutputStream out = new FileOutputStream(cached);
		// 3 * 1024 bytes, so the size label reads 3.0 followed by K.
		out.write(new byte[3 * 1024]);
		out.close();
		Activity setting = Starts.click(center, R.id.layout_setting);
		Starts.run(500);
		String size = Starts.text(setting.getWindow().getDecorView(), R.id.tv_cache_size);
		assertTrue(size, size.startsWith("3.0") && size.endsWith("K"));
		setting.findViewById(R.id.layout_clear_cache).performClick();
		Starts.run(500);
		assertFalse(cached.exists());
		// Clearing deletes the file, and the label drops to 0K.
		assertEquals("0K", Starts.text(setting.getWindow().getDecorView(), R.id.tv_cache_size));

		assertEquals(View.VISIBLE, setting.findViewById(R.id.btn_logout).getVisibility());
		setting.findViewById(R.id.btn_logout).performClick();
		Starts.run(300);
		assertFalse(GlobalInfo.getInstance().getLoginStatus());
		// Logout also empties the stored user name and closes the settings screen.
		assertEquals("", GlobalInfo.getSharePreference(home, "userName"));
		assertTrue(setting.isFinishing());
	}

	@Test
	public void feedbackNeedsATypeThenIsPosted() {
		server.ok("feedback", "{}");
		Activity suggest = Starts.click(center, R.id.layout_user_suggestion);
		assertTrue(Starts.fragment(suggest) instanceof UserSuggestionFragment);
		Starts.type(suggest, R.id.et_questionText, "闪退");
		Starts.type(suggest, R.id.et_userName, "小明");
		Starts.type(suggest, R.id.et_contact, "13800138000");
		suggest.findViewById(R.id.btn_commit).performClick();
		Starts.run(300);
		// With no type chosen, commit sends nothing.
		assertNull(server.request("POST feedback"));

		com.tordevan.base.ui.ComboBox combo = (com.tordevan.base.ui.ComboBox) suggest.findViewById(R.id.comboBox_type);
		combo.performClick();
		Starts.run(200);
		android.widget.ListPopupWindow popup = null;
		try {
			// The popup is a private field of ComboBox, read by reflection so an item can be
			// clicked; any failure fails the test.
			java.lang.reflect.Field f = com.tordevan.base.ui.ComboBox.class.getDeclaredField("mPopup");
			f.setAccessible(true);
			popup = (android.widget.ListPopupWindow) f.get(combo);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Index 1 is the item whose text is the question type string, as the next check confirms.
		popup.performItemClick(1);
		Starts.run(100);
		String question = suggest.getString(R.string.user_suggestion_type_question);
		assertEquals(question, combo.getText().toString());
		suggest.findViewById(R.id.btn_commit).performClick();
		Starts.run(800);
		String sent = server.request("POST feedback");
		// The body carries the type's shown text along with the typed content and contact.
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"feedbackType\":\"" + question + "\"")
				&& sent.contains("\"feedbackContent\":\"闪退\"") && sent.contains("\"contact\":\"13800138000\""));
		assertEquals(suggest.getString(R.string.user_suggestion_commit_success), ShadowToast.getTextOfLatestToast());
	}
}
