/*
 * Covers registration, the already-registered phone path and password recovery, each in its
 * full-screen form and its dialog form, against a FakeShopServer. setUp stubs the country list
 * before the debug home is created, so the register screens start with +86 taken from its
 * areaCode, and it marks the user as logged out. Each test walks through the screens using Starts,
 * whose click returns the activity the click opens. It then checks the bodies the server logged at
 * each step, in the order code, check, register or update, then login.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndPasswordTest {
	/**
	 * The only country; its areaCode of 86 is the code the register screens show and send.
	 */
	private static final String COUNTRIES = "{\"countries\":[{\"id\":1,\"status\":\"1\",\"createTime\":\"\",\"updateTime\":\"\","
			+ "\"name\":\"中国\",\"enName\":\"China\",\"localName\":\"中国\",\"code\":\"CN\",\"areaCode\":\"86\"}]}";
	private static final String PHONE = "13800138000";

	private FakeShopServer server;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
		server.ok("register/countries", COUNTRIES);
		// home is created after the countries stub, since the register area reads that reply.
		home = Starts.create("debug", server.url());
		// Starting logged out means getLoginStatus can only become true through the flow under
		// test.
		GlobalInfo.getInstance().setLoginStatus(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The login screen with its register area shown (the "register" tab of the login page). */
	private Activity openRegisterArea() {
		Activity login = Starts.click(home, R.id.login);
		login.findViewById(R.id.tv_register).performClick();
		Starts.run(500);
		// The register area is hidden until its tab is clicked, and the +86 check confirms the
		// countries reply arrived.
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_register).getVisibility());
		assertEquals("+86", Starts.text(login, R.id.tv_country_code));
		return login;
	}

	@Test
	public void registerByPhoneSendsCodeRegistersAndLogsIn() {
		server.ok("checkcode", "{}");
		server.ok("register", "{}");
		server.ok("applogin", "{\"userId\":9}");
		Activity login = openRegisterArea();
		Starts.type(login, R.id.register_et_userName, PHONE);
		login.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		// The code request must succeed before the register screen opens; that screen shows the
		// area code and the phone together.
		assertNotNull(server.request("POST checkcode"));

		Activity register = Starts.next(login);
		assertTrue(Starts.fragment(register) instanceof RegisterFragment);
		assertEquals("+86 " + PHONE, Starts.text(register, R.id.tv_userName));
		Starts.type(register, R.id.et_checkedCode, "5678");
		Starts.type(register, R.id.et_password, "secret1");
		Starts.type(register, R.id.et_confirmPassword, "secret1");
		register.findViewById(R.id.btn_next).performClick();
		// Extra time for the register request and the applogin that follows it.
		Starts.run(1500);
		String sent = server.request("POST register");
		assertNotNull(server.requests().toString(), sent);
		assertTrue(sent, sent.contains("\"areaCode\":\"86\"") && sent.contains("\"checkCode\":\"5678\"")
				&& sent.contains("\"username\":\"" + PHONE + "\""));
		String loginSent = server.request("POST applogin");
		// The login uses the password that was just registered.
		assertTrue(String.valueOf(loginSent), loginSent != null && loginSent.contains("\"password\":\"secret1\""));
		assertTrue(GlobalInfo.getInstance().getLoginStatus());
	}

	@Test
	public void registerChecksAndAlreadyRegisteredPhone() {
		// a phone that is registered already: the app offers the SMS-code login
		server.code("checkcode", LoginFragment.HASREGISTERCODE, "该手机号已注册");
		Activity login = openRegisterArea();
		Starts.type(login, R.id.register_et_userName, PHONE);
		login.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("该手机号已注册", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		// Accepting the dialog opens the SMS-code login with the phone already filled in.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Starts.run(300);
		Activity dynamic = Starts.next(login);
		assertTrue(Starts.fragment(dynamic) instanceof DynamicCodeLoginFragmentPre);
		assertEquals(PHONE, Starts.text(dynamic, R.id.et_userName));

		// the register step refuses a missing code, a short password and unequal passwords
		RegisterFragment fragment = new RegisterFragment();
		Bundle args = new Bundle();
		args.putString("phone", PHONE);
		args.putString("CountryCode", "86");
		fragment.setArguments(args);
		com.tordevan.base.ui.FragmentSwitcher.getInstance().pushFragmentInNewActivity(home, fragment);
		Activity register = Starts.next(home);
		// The rows pair by index with prompts (no code, a three-character password, then two
		// different passwords), and each must show its own toast.
		String[][] inputs = {{"", "secret1", "secret1"}, {"1", "123", "123"}, {"1", "secret1", "secret2"}};
		int[] prompts = {R.string.register_register_prompt_no_checked_code, R.string.register_register_prompt_password_incorrect,
				R.string.register_register_prompt_password_unmatched};
		for (int i = 0; i < inputs.length; i++) {
			Starts.type(register, R.id.et_checkedCode, inputs[i][0]);
			Starts.type(register, R.id.et_password, inputs[i][1]);
			Starts.type(register, R.id.et_confirmPassword, inputs[i][2]);
			register.findViewById(R.id.btn_next).performClick();
			Starts.run(200);
			assertEquals(register.getString(prompts[i]), ShadowToast.getTextOfLatestToast());
		}
		// No row passed the checks, so register was never posted.
		assertNull(server.request("POST register"));
	}

	@Test
	public void registerInTheDialogKeepsTheAreaCode() {
		server.ok("checkcode", "{}");
		server.ok("register", "{}");
		server.ok("applogin", "{\"userId\":9}");
		Activity dialog = Starts.click(home, R.id.dialog_register);
		assertTrue(Starts.fragment(dialog) instanceof DialogRegisterFragment);
		Starts.run(500);
		Starts.type(dialog, R.id.et_phone, PHONE);
		dialog.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		String sent = server.request("POST checkcode");
		// The dialog's code request carries the area code from the country list.
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"areaCode\":\"86\""));
		// After the code is sent, the same activity shows the phone on its second step.
		assertEquals(PHONE, Starts.text(dialog, R.id.tv_phone));
		Starts.type(dialog, R.id.et_input_code, "1111");
		Starts.type(dialog, R.id.et_input_password, "secret1");
		dialog.findViewById(R.id.btn_commit_register).performClick();
		Starts.run(1500);
		sent = server.request("POST register");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"areaCode\":\"86\"") && sent.contains("\"checkCode\":\"1111\""));
		// A successful registration in the dialog logs in straight away.
		assertNotNull(server.request("POST applogin"));
	}

	@Test
	public void forgottenPasswordIsResetByPhoneCode() {
		server.ok("retakePwd/mobile/verifyCode", "{}");
		server.ok("retakePwd/check", "{}");
		server.ok("retakePwd/update", "{}");
		Activity login = Starts.click(home, R.id.login);
		Activity back = Starts.click(login, R.id.tv_password_forgotten);
		assertTrue(Starts.fragment(back) instanceof GetPasswordBackFragment);
		Starts.type(back, R.id.et_userName, PHONE);
		back.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		String sent = server.request("POST retakePwd/mobile/verifyCode");
		// A phone number goes to the mobile verifyCode path under the key mobile.
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"mobile\":\"" + PHONE + "\""));

		Activity verify = Starts.next(back);
		assertTrue(Starts.fragment(verify) instanceof GetPasswordBackVerificationFragment);
		assertEquals(PHONE, Starts.text(verify, R.id.tv_userName));
		Starts.type(verify, R.id.et_checkCode, "2468");
		verify.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		sent = server.request("POST retakePwd/check");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"verifyCode\":\"2468\""));

		Activity change = Starts.next(verify);
		// The password screen opened from recovery hides the original-password field.
		assertTrue(change instanceof ChangePasswordActivity);
		assertTrue(Starts.fragment(change) instanceof ChangePasswordFragment);
		assertEquals(View.GONE, change.findViewById(R.id.layout_originPassword).getVisibility());
		Starts.type(change, R.id.et_newPassword, "newpass1");
		Starts.type(change, R.id.et_confirmNewPassword, "newpass1");
		change.findViewById(R.id.btn_confirm).performClick();
		Starts.run(1000);
		sent = server.request("POST retakePwd/update");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"newPassword\":\"newpass1\"")
				&& sent.contains("\"username\":\"" + PHONE + "\""));
		Activity again = Starts.next(change);
		assertTrue(Starts.fragment(again) instanceof LoginFragment);
		// After the update, the login screen opens with the phone filled in.
		assertEquals(PHONE, Starts.text(again, R.id.et_userName));
	}

	@Test
	public void forgottenPasswordByEmailAndRefusedCode() {
		// An e-mail address takes the email path, and the stub refuses it with code 1001 and a
		// message.
		server.code("retakePwd/email/verifyCode", 1001, "邮箱不存在");
		Activity login = Starts.click(home, R.id.login);
		Activity back = Starts.click(login, R.id.tv_password_forgotten);
		Starts.type(back, R.id.et_userName, "me@shop.example");
		back.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		String sent = server.request("POST retakePwd/email/verifyCode");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"email\":\"me@shop.example\""));
		assertNull(server.request("POST retakePwd/mobile"));
		// The server's message is shown and no verification screen opens.
		assertEquals("邮箱不存在", ShadowToast.getTextOfLatestToast());
		assertNull(Starts.next(back));
	}

	@Test
	public void forgottenPasswordInTheDialogResetsAndLogsIn() {
		server.ok("retakePwd/mobile/verifyCode", "{}");
		server.ok("retakePwd/check", "{}");
		server.ok("retakePwd/update", "{}");
		server.ok("applogin", "{\"userId\":3}");
		Activity dialog = Starts.click(home, R.id.dialog_login);
		Activity forget = Starts.click(dialog, R.id.tv_password_forgotten);
		assertTrue(Starts.fragment(forget) instanceof DialogForgetPasswordFragment);
		Starts.type(forget, R.id.et_phone, PHONE);
		forget.findViewById(R.id.btn_next).performClick();
		Starts.run(1000);
		// Unlike the full-screen flow, the dialog keeps code entry and the new password in one
		// activity.
		assertNotNull(server.request("POST retakePwd/mobile/verifyCode"));
		Starts.type(forget, R.id.et_input_code, "1357");
		Starts.type(forget, R.id.et_input_password, "newpass2");
		forget.findViewById(R.id.btn_commit_register).performClick();
		Starts.run(1500);
		String sent = server.request("POST retakePwd/check");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"verifyCode\":\"1357\""));
		sent = server.request("POST retakePwd/update");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"newPassword\":\"newpass2\""));
		sent = server.request("POST applogin");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"password\":\"newpass2\""));
		// Recovery in the dialog checks the code, updates the password and logs in with the new
		// one, and never registers.
		assertFalse(server.request("POST register") != null);
	}
}
