/*
 * Drives the group-buy subscription flow under Robolectric against a FakeShopServer that each test
 * gets fresh in setUp and stops in tearDown. openSubscribe opens product 6796 through the debug
 * start, taps its notify button, and checks that the subscribe screen asked the server for the
 * subscription state. The two tests differ by that check reply. With a bound phone, the
 * subscription is sent with the reply's phone and area code, and the product screen's button is
 * updated. With an unbound phone, the user must enter a valid number, ask for a code and type it
 * before anything is sent. Replies are registered before openSubscribe because its screens make
 * their requests while opening.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
	/**
	 * One country with area code 852, which is why both tests expect "+852" in the country code
	 * field.
	 */
	private static final String COUNTRIES = "{\"countries\":[{\"id\":2,\"status\":\"1\",\"createTime\":\"\",\"updateTime\":\"\","
			+ "\"name\":\"香港\",\"enName\":\"Hong Kong\",\"localName\":\"香港\",\"code\":\"HK\",\"areaCode\":\"852\"}]}";
	private static final long FUTURE = 4102444800000L; // 2100-01-01

	private FakeShopServer server;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Product 6796 as a group product whose next group is still to start. */
	private static String groupProduct(boolean hasSubscribed) {
		// Marks the product as a group product whose next group is still to start, beginning at
		// FUTURE and ending one day (86400000 ms) later, so the product screen shows
		// btn_group_notify. hasSubscribed is copied into the JSON as given.
		return "{\"domain.product.img\":\"http://p\",\"domain.upload.img\":\"http://u\",\"rate\":1.0,\"firstPic\":\"a.jpg\",\"collected\":false,"
				+ "\"isGroupProduct\":true,\"existWillStartGroupProduct\":true,\"hasSubscribed\":" + hasSubscribed + ","
				+ "\"groupBuyProduct\":{\"startTime\":" + FUTURE + ",\"endTime\":" + (FUTURE + 86400000L) + "},"
				+ "\"detail\":{\"salesPerMonth\":5,\"propertyValues\":[],"
				+ "\"PVS\":{\"10\":[{\"propertyname\":\"规格\",\"name\":\"50ml\",\"id\":101,\"bigPicture\":\"\",\"picture\":\"\"}]},\"pvSkuJson\":{\"10:101\":\"5001\"},"
				+ "\"defaultSku\":{\"id\":5001,\"storageNums\":0,\"tradeMaxNums\":5,\"price\":9900,\"marketPrice\":12000},"
				+ "\"product\":{\"name\":\"团购面霜\",\"sellCount\":9,\"productId\":6796,\"skuList\":[{\"id\":5001,\"storageNums\":0,\"tradeMaxNums\":5,"
				+ "\"price\":9900,\"marketPrice\":12000,\"status\":0,\"skuPropertyValues\":[{\"valueId\":101}]}]}}}";
	}

	/** Debug start, the debug menu's product detail (6796), then its subscribe button. */
	private Activity openSubscribe(Activity[] productOut) {
		// Set before the start, since the product and country requests go out while the screens
		// open.
		server.ok("product/v3/6796", groupProduct(false));
		server.ok("register/countries", COUNTRIES);
		Activity home = Starts.create("debug", server.url());
		home.findViewById(R.id.productDetail).performClick();
		Starts.run(200);
		Activity product = Starts.next(home);
		Starts.run(1000);
		// The product activity is handed back through the array because the method returns the
		// subscribe screen; subscribeWithTheBoundPhone later reads the product's button from it.
		productOut[0] = product;
		// The message is the list of requests made, so a failure shows what was asked instead.
		assertNotNull(server.requests().toString(), server.request("GET product/v3/6796"));
		View notify = product.findViewById(R.id.btn_group_notify);
		assertTrue(notify.isShown());
		notify.performClick();
		Activity subscribe = Starts.next(product);
		Starts.run(800);
		assertTrue(Starts.fragment(subscribe) instanceof SubscribeNotifyFragment);
		// The check request carries the product id 6796 as subjectId.
		assertNotNull(server.requests().toString(), server.request("GET subscribeNotify/check?subjectId=6796"));
		return subscribe;
	}

	@Test
	public void subscribeWithTheBoundPhone() {
		// phoneBound true with phone 13800001111 and area code 86: the bound layout shows, and
		// these values are the ones sent.
		server.ok("subscribeNotify/check", "{\"phone\":\"13800001111\",\"subscribe\":false,\"areaCode\":\"86\",\"phoneBound\":true}");
		server.ok("subscribeNotify/groupByProduct", "{}");
		// The countries reply is withheld until countDown, so it arrives only after the check
		// reply.
		CountDownLatch countries = server.hold("register/countries");
		Activity[] product = new Activity[1];
		Activity subscribe = openSubscribe(product);
		assertTrue(subscribe.findViewById(R.id.layout_has_bound).isShown());
		assertTrue(!subscribe.findViewById(R.id.layout_not_bound).isShown());
		assertEquals("13800001111", ((TextView) subscribe.findViewById(R.id.text_verify_phone)).getText().toString());
		// the country list answers after the check reply: its first country (852) is shown, not sent
		countries.countDown();
		Starts.run(800);
		assertEquals("+852", ((TextView) subscribe.findViewById(R.id.tv_country_code)).getText().toString());

		subscribe.findViewById(R.id.btn_subscribe_confirm).performClick();
		Starts.run(1500);
		String sent = server.request("POST subscribeNotify/groupByProduct");
		assertNotNull(server.requests().toString(), sent);
		// The area code sent is still 86 from the check reply, not the 852 shown, and the check
		// code is empty because no code is asked of a bound phone.
		assertTrue(sent, sent.contains("\"subjectId\":6796") && sent.contains("\"subjectDesc\":\"团购面霜\"") && sent.contains("\"mobile\":\"13800001111\"")
				&& sent.contains("\"areaCode\":\"86\"") && sent.contains("\"checkCode\":\"\""));
		// On success, the subscribe screen finishes, and the product's button shows the notified
		// text and no longer takes clicks.
		assertTrue(subscribe.isFinishing());
		Button notify = (Button) product[0].findViewById(R.id.btn_group_notify);
		assertEquals(product[0].getString(R.string.product_detail_group_is_notify), notify.getText().toString());
		assertTrue(!notify.isClickable());
	}

	@Test
	public void anUnboundPhoneNeedsAValidNumberAndACheckCode() {
		// phoneBound false with an empty phone and area code: the number entry shows, and its area
		// code comes from the country list.
		server.ok("subscribeNotify/check", "{\"phone\":\"\",\"subscribe\":false,\"areaCode\":\"\",\"phoneBound\":false}");
		server.ok("subscribeNotify/checkcode", "{}");
		// The subscribe POST is answered with error code 1404 and that message, which the test
		// later expects in a toast.
		server.code("subscribeNotify/groupByProduct", 1404, "验证码错误");
		Activity subscribe = openSubscribe(new Activity[1]);
		assertTrue(subscribe.findViewById(R.id.layout_not_bound).isShown());
		assertTrue(subscribe.findViewById(R.id.btn_subscribe_confirm).isShown());
		assertEquals("+852", ((TextView) subscribe.findViewById(R.id.tv_country_code)).getText().toString());

		((EditText) subscribe.findViewById(R.id.et_phone)).setText("12a");
		subscribe.findViewById(R.id.tv_getCheckedCode).performClick();
		Starts.run(300);
		assertNull(server.request("POST subscribeNotify/checkcode"));

		((EditText) subscribe.findViewById(R.id.et_phone)).setText("61234567");
		subscribe.findViewById(R.id.tv_getCheckedCode).performClick();
		Starts.run(600);
		String code = server.request("POST subscribeNotify/checkcode");
		assertNotNull(server.requests().toString(), code);
		assertTrue(code, code.contains("\"mobile\":\"61234567\"") && code.contains("\"areaCode\":\"852\""));

		// Confirming with the code field still empty sends no subscription.
		subscribe.findViewById(R.id.btn_subscribe_confirm).performClick();
		Starts.run(300);
		assertNull(server.request("POST subscribeNotify/groupByProduct"));

		((EditText) subscribe.findViewById(R.id.et_checkedCode)).setText("4321");
		subscribe.findViewById(R.id.btn_subscribe_confirm).performClick();
		Starts.run(1500);
		String sent = server.request("POST subscribeNotify/groupByProduct");
		assertNotNull(server.requests().toString(), sent);
		assertTrue(sent, sent.contains("\"checkCode\":\"4321\"") && sent.contains("\"mobile\":\"61234567\"") && sent.contains("\"areaCode\":\"852\""));
		// The error reply leaves the screen open.
		assertTrue(!subscribe.isFinishing());
		assertEquals("验证码错误", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
