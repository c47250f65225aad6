/*
 * Robolectric tests of the login flows against a FakeShopServer: password login, SMS code login in
 * both the full screen and the dialog, and third-party sign-in, where Sina is cancelled and Alipay
 * returns through LoginWebActivity. They also check what each kind of login leaves in the shared
 * preferences, and that apiCode 8002 and 8056 replies open the login and verification screens.
 * setUp opens the debug menu as home and sets the login status to false, so every test starts
 * logged out. Screens are opened with Starts.click, or with Starts.next after a click, and the
 * tests then read the request bodies the server recorded.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * One country with area code 86, which the SMS tests expect to see as +86 on screen and as
	 * "areaCode":"86" in the request.
	 */
	private static final String COUNTRIES = "{\"countries\":[{\"id\":1,\"status\":\"1\",\"createTime\":\"\",\"updateTime\":\"\","
			+ "\"name\":\"中国\",\"enName\":\"China\",\"localName\":\"中国\",\"code\":\"CN\",\"areaCode\":\"86\"}]}";

	private FakeShopServer server;
	/**
	 * The debug menu that each flow starts from; it is also the context used to read the saved
	 * preferences.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
		home = Starts.create("debug", server.url());
		// Login status is reached through GlobalInfo.getInstance, so it is set to logged out
		// before each test.
		GlobalInfo.getInstance().setLoginStatus(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Clicks a view of the given activity and opens the activity that the click started. */
	private Activity openLogin() {
		// Clicks the menu's login button and returns the activity that click started.
		Activity login = Starts.click(home, R.id.login);
		assertTrue(Starts.fragment(login) instanceof LoginFragment);
		return login;
	}

	@Test
	public void passwordLoginPostsToTheLoginDomainAndLogsIn() {
		Activity login = passwordLogin("13800138000");

		// The body of the login post holds the typed user name and password, and rememberMe as on,
		// although the test never sets it.
		String sent = server.request("POST applogin");
		assertNotNull(server.requests().toString(), sent);
		assertTrue(sent, sent.contains("\"username\":\"13800138000\""));
		assertTrue(sent, sent.contains("\"password\":\"secret\""));
		assertTrue(sent, sent.contains("\"rememberMe\":\"on\""));
		assertTrue(GlobalInfo.getInstance().getLoginStatus());
		// The user id comes from the userId of 42 in the canned reply.
		assertEquals("42", GlobalInfo.getInstance().getAccountInfo().mUserId);
		assertTrue(login.isFinishing());
		// after login the app posts the device info
		assertNotNull(server.request("POST user/device"));
	}

	@Test
	public void passwordLoginChecksAndFailures() {
		Activity login = openLogin();
		// empty user name: nothing sent
		Starts.type(login, R.id.et_userName, "");
		login.findViewById(R.id.btn_login).performClick();
		Starts.run(300);
		assertNull(server.request("POST applogin"));

		// server refuses: message shown, still logged out, screen stays
		server.code("applogin", 1001, "密码错误");
		Starts.type(login, R.id.et_userName, "13800138000");
		Starts.type(login, R.id.et_password, "bad");
		login.findViewById(R.id.btn_login).performClick();
		Starts.run(1000);
		assertNotNull(server.request("POST applogin"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("密码错误"));
		assertFalse(GlobalInfo.getInstance().getLoginStatus());
		assertFalse(login.isFinishing());
	}

	@Test
	public void thirdPartySignInCancelledAndAlipayBindsMobile() {
		Activity login = openLogin();
		// Sina sign-in ends in the cancel toast here and posts nothing to the server.
		login.findViewById(R.id.layout_login_sina).performClick();
		Starts.run(300);
		assertEquals(login.getString(R.string.auth_cancel), ShadowToast.getTextOfLatestToast());
		assertNull(server.request("POST thirdPartyLogin/v2"));

		// Alipay: the web sign-in page returns the account, the app asks the server
		server.ok("thirdPartyLogin/v2", "{\"success\":true,\"isPhoneBound\":false}");
		login.findViewById(R.id.layout_login_zhifubao).performClick();
		Starts.run(200);
		// Alipay starts LoginWebActivity for a result; the test then returns an id and name as if
		// that page had finished.
		Intent web = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(LoginWebActivity.class.getName(), web.getComponent().getClassName());
		Intent result = new Intent().putExtra("id", "2088").putExtra("name", "ali");
		shadowOf(login).receiveResult(web, Activity.RESULT_OK, result);
		Starts.run(1000);
		String sent = server.request("POST thirdPartyLogin/v2");
		assertNotNull(sent);
		// The returned id 2088 is sent as outerId, with Alipay as the account type.
		assertTrue(sent, sent.contains("\"accountType\":\"Alipay\"") && sent.contains("\"outerId\":\"2088\""));
		// isPhoneBound is false, so the app goes on to the bind-mobile screen.
		Activity bind = Starts.next(login);
		assertNotNull(bind);
		assertTrue(Starts.fragment(bind) instanceof LoginBindMobileFragment);
	}

	@Test
	public void smsCodeLoginSendsCodeThenLogsIn() {
		server.ok("register/countries", COUNTRIES);
		server.ok("login/checkcode", "{}");
		server.ok("login/dynamic", "{\"userId\":7}");
		Activity login = openLogin();
		Activity pre = Starts.click(login, R.id.tv_dynamicCodeLogin);
		assertTrue(Starts.fragment(pre) instanceof DynamicCodeLoginFragmentPre);
		Starts.run(500);
		// The area code comes from the register/countries reply, which the run of 500 ms lets
		// arrive.
		assertEquals("+86", ((TextView) pre.findViewById(R.id.tv_country_code)).getText().toString());
		Starts.type(pre, R.id.et_userName, "13800138000");
		pre.findViewById(R.id.layout_next).performClick();
		Starts.run(1000);
		String sent = server.request("POST login/checkcode");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"areaCode\":\"86\"") && sent.contains("13800138000"));

		Activity code = Starts.next(pre);
		assertTrue(Starts.fragment(code) instanceof DynamicCodeLoginFragment);
		// The phone number typed on the first step is carried into the code screen.
		assertEquals("13800138000", ((TextView) code.findViewById(R.id.et_userName)).getText().toString());
		Starts.type(code, R.id.et_checkedCode, "1234");
		code.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		sent = server.request("POST login/dynamic");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"checkCode\":\"1234\""));
		assertTrue(GlobalInfo.getInstance().getLoginStatus());
	}

	/** Logs in by password as the user with the password secret (user id 42) and returns the login screen. */
	private Activity passwordLogin(String userName) {
		// The reply's userId of 42 is what the first test checks.
		server.ok("applogin", "{\"userId\":42}");
		Activity login = openLogin();
		Starts.type(login, R.id.et_userName, userName);
		Starts.type(login, R.id.et_password, "secret");
		login.findViewById(R.id.btn_login).performClick();
		Starts.run(1000);
		// A successful password login saves the password in the preferences.
		assertEquals("secret", GlobalInfo.getSharePreference(home, "password"));
		return login;
	}

	@Test
	public void loginsWithoutAPasswordDoNotSaveThePreviousAccount() {
		// Starts from a password login, so a user name and password are already saved.
		passwordLogin("13900000000");
		// isPhoneBound is true here, so the Alipay login finishes at once as user 77.
		server.ok("thirdPartyLogin/v2", "{\"success\":true,\"isPhoneBound\":true,\"userId\":77}");
		Activity login = openLogin();
		login.findViewById(R.id.layout_login_zhifubao).performClick();
		Starts.run(200);
		Intent web = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("id", "2088").putExtra("name", "ali"));
		Starts.run(1000);
		assertEquals("77", GlobalInfo.getSharePreference(home, "userId"));
		// A third-party login clears the saved user name and password to empty strings.
		assertEquals("", GlobalInfo.getSharePreference(home, "userName"));
		assertEquals("", GlobalInfo.getSharePreference(home, "password"));

		// Saves a password again, to check that an SMS login also clears it.
		passwordLogin("13900000000");
		server.ok("register/countries", COUNTRIES).ok("login/checkcode", "{}").ok("login/dynamic", "{\"userId\":7}");
		Activity pre = Starts.click(openLogin(), R.id.tv_dynamicCodeLogin);
		Starts.run(500);
		Starts.type(pre, R.id.et_userName, "13800138000");
		pre.findViewById(R.id.layout_next).performClick();
		Starts.run(1000);
		Activity code = Starts.next(pre);
		Starts.type(code, R.id.et_checkedCode, "1234");
		code.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		// An SMS login saves the new user id and the phone number as user name, but no password.
		assertEquals("7", GlobalInfo.getSharePreference(home, "userId"));
		assertEquals("13800138000", GlobalInfo.getSharePreference(home, "userName"));
		assertEquals("", GlobalInfo.getSharePreference(home, "password"));
	}

	@Test
	public void dialogSmsCodeLoginKeepsTheAreaCodeForTheResend() {
		server.ok("register/countries", COUNTRIES);
		server.ok("login/checkcode", "{}");
		// The dialog variant of login has its own SMS fragments.
		Activity dialog = Starts.click(home, R.id.dialog_login);
		assertTrue(Starts.fragment(dialog) instanceof DialogLoginFragment);
		Activity pre = Starts.click(dialog, R.id.tv_dynamicCodeLogin);
		assertTrue(Starts.fragment(pre) instanceof DialogDynamicCodeLoginFragmentPre);
		Starts.run(500);
		Starts.type(pre, R.id.et_userName, "13800138000");
		pre.findViewById(R.id.layout_next).performClick();
		Starts.run(1000);
		// The code step opens inside the same activity, so its commit button is looked up on pre.
		assertNotNull(pre.findViewById(R.id.btn_commit_dynamic_login));
		// the second step asks for the code again with the same area code
		int before = server.requests().size();
		pre.findViewById(R.id.btn_get_code).performClick();
		Starts.run(1000);
		// The newest request must be the resend, and it still carries the area code.
		String resend = server.requests().get(server.requests().size() - 1);
		assertTrue(server.requests().size() > before);
		assertTrue(resend, resend.startsWith("POST login/checkcode") && resend.contains("\"areaCode\":\"86\""));
	}

	/** Opens my balance from the personal center, as the user does. */
	private Activity openBalance(Activity center) {
		Activity balance = Starts.click(center, R.id.layout_my_balance);
		assertTrue(Starts.fragment(balance) instanceof MyBalanceFragment);
		Starts.run(800);
		return balance;
	}

	@Test
	public void replies8002OpenLoginAnd8056OpenVerification() {
		// apiCode 8002 on the balance request must open the login screen.
		server.code("my/account/balance", 8002, "请先登录");
		Activity center = Starts.click(home, R.id.footer_layout_myAccount);
		openBalance(center);
		Activity opened = Starts.next(home);
		assertNotNull(server.requests().toString(), opened);
		assertTrue(Starts.fragment(opened) instanceof LoginFragment);
		// The login screen opened this way sets LoginFragment.isBackFromLogin.
		assertTrue(LoginFragment.isBackFromLogin);

		// reply sends the raw body, so the 8056 code can carry a data object with domain, verify
		// and encode.
		server.reply("my/account/balance", "{\"apiCode\":8056,\"msg\":\"请验证\",\"data\":"
				+ "{\"encode\":\"e1\",\"verify\":\"v2\",\"domain\":\"http://verify.example\"}}");
		openBalance(center);
		Activity verify = Starts.next(home);
		assertNotNull(verify);
		assertTrue(Starts.fragment(verify) instanceof WebVerifyFragment);
		assertEquals("http://verify.example/v2/e1",
				shadowOf((android.webkit.WebView) verify.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
