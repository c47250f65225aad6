/*
 * Drives the personal center screen under Robolectric against a FakeShopServer, which answers each
 * path with a registered body or error code and records the requests it gets. Each test starts
 * from the debug home created in setUp, sets the login flag and opens the center through its
 * footer tab with openCenter. It then clicks entries and checks views, toasts, started activities
 * and the recorded requests. Profile data flows from the server into the center's views and into
 * the PersonalCenterFragment.UserInfo singleton, and the nickname save sends the profile's phone
 * back from there. The server is stopped after every test.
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
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevan.base.GlobalInfo;
import com.tordevan.video.PersonalCenterFragment;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
	private static final String PROFILE = "{\"user\":{\"nickname\":\"小美\",\"userName\":\"u1\",\"phone\":\"13800138000\","
			+ "\"headPicUrl\":\"\"},\"userGradeName\":\"金卡会员\",\"encryptNickname\":\"小*\"}";

	private FakeShopServer server;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		server = new FakeShopServer();
		home = Starts.create("debug", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The login flag is set before the click so the center sees it when it opens, and the helper
	 * fails at once if the tab does not host a PersonalCenterFragment; callers assert on the
	 * profile request right after it returns.
	 */
	private Activity openCenter(boolean logined) {
		GlobalInfo.getInstance().setLoginStatus(logined);
		Activity center = Starts.click(home, R.id.footer_layout_myAccount);
		assertTrue(Starts.fragment(center) instanceof PersonalCenterFragment);
		Starts.run(800);
		return center;
	}

	@Test
	public void loggedInCenterShowsTheProfile() {
		server.ok("my/account/profile", PROFILE);
		Activity center = openCenter(true);
		assertNotNull(server.request("GET my/account/profile"));
		assertEquals(View.VISIBLE, center.findViewById(R.id.layout_personalInfo).getVisibility());
		assertEquals(View.GONE, center.findViewById(R.id.layout_personal_login).getVisibility());
		// The name view shows encryptNickname, 小*, from the profile rather than the nickname 小美.
		assertEquals("小*", Starts.text(center, R.id.tv_userName));
		assertEquals("金卡会员", Starts.text(center, R.id.text_level));
		assertEquals(View.VISIBLE, center.findViewById(R.id.image_camera).getVisibility()); // no avatar yet
		// The phone lands in the UserInfo singleton as mMobile; the nickname save later sends this
		// value as mobile.
		assertEquals("13800138000", PersonalCenterFragment.UserInfo.getInstance().mMobile);
	}

	@Test
	public void expiredSessionAndLoggedOutShowTheLoginButton() {
		// Code 8002 on the profile clears the login flag that openCenter had set, and the center
		// falls back to its login layout.
		server.code("my/account/profile", 8002, "请先登录");
		Activity center = openCenter(true);
		assertFalse(GlobalInfo.getInstance().getLoginStatus());
		assertEquals(View.VISIBLE, center.findViewById(R.id.layout_personal_login).getVisibility());
		assertEquals(View.GONE, center.findViewById(R.id.layout_personalInfo).getVisibility());

		Activity login = Starts.click(center, R.id.btn_login_register);
		assertTrue(Starts.fragment(login) instanceof LoginFragment);
	}

	@Test
	public void entriesOpenTheirScreens() {
		Activity center = openCenter(true);
		// ids and screens are parallel arrays: entry ids[i] must open a screen hosting screens[i],
		// so both keep the same order of 11 entries.
		int[] ids = {R.id.layout_my_orders, R.id.layout_my_coupon, R.id.layout_my_balance, R.id.layout_my_points,
				R.id.layout_my_redpacket, R.id.layout_my_comments, R.id.layout_my_notify, R.id.layout_my_consult,
				R.id.layout_setting, R.id.layout_user_suggestion, R.id.layout_head};
		Class<?>[] screens = {OrdersListFragment.class, MyCouponFragment.class, MyBalanceFragment.class, MyPointsFragment.class,
				MyRedPacketFragment.class, CommentListFragment.class, NotifyFragment.class, MyConsultationFragment.class,
				SettingFragment.class, UserSuggestionFragment.class, PersonalInfoFragment.class};
		for (int i = 0; i < ids.length; i++) {
			center.findViewById(ids[i]).performClick();
			Starts.run(100);
			Activity opened = Starts.next(center);
			assertNotNull(screens[i].getSimpleName(), opened);
			assertEquals(screens[i], Starts.fragment(opened).getClass());
			opened.finish();
		}
	}

	@Test
	public void beautyGroupEntryOpensMyCommunityPage() {
		Activity center = openCenter(true);
		Activity page = Starts.click(center, R.id.layout_my_beautygroup);
		assertNotNull(page);
		assertTrue(String.valueOf(Starts.fragment(page)), Starts.fragment(page) instanceof UserInfoJumpFragment);
		Starts.run(300);
		// On failure the message lists every recorded request, to show what was sent instead.
		assertNotNull(server.requests().toString(), server.request("GET beauty/user/info"));
	}

	@Test
	public void personalInfoSavesTheNickname() {
		server.ok("my/account/profile", PROFILE);
		Activity center = openCenter(true);
		Activity info = Starts.click(center, R.id.layout_head);
		assertTrue(Starts.fragment(info) instanceof PersonalInfoFragment);
		info.findViewById(R.id.layout_userName).performClick();
		EditText edit = (EditText) info.findViewById(R.id.edit_userName);
		// A nickname of only spaces counts as empty: the save shows the nickname_is_empty toast
		// and no POST reaches the server.
		edit.setText("  ");
		info.findViewById(R.id.layout_save).performClick();
		Starts.run(200);
		assertEquals(info.getString(R.string.nickname_is_empty), ShadowToast.getTextOfLatestToast());
		assertNull(server.request("POST my/account/profile"));

		// With a real name, the POST carries the new nickname and the profile's phone; on success
		// both the singleton and the center's name view take the new name, replacing the encrypted
		// one shown before.
		server.ok("my/account/profile", "{}");
		edit.setText("新名字");
		info.findViewById(R.id.layout_save).performClick();
		Starts.run(800);
		String sent = server.request("POST my/account/profile");
		assertTrue(String.valueOf(sent), sent != null && sent.contains("\"nickname\":\"新名字\"")
				&& sent.contains("\"mobile\":\"13800138000\""));
		assertEquals("新名字", PersonalCenterFragment.UserInfo.getInstance().mNickName);
		assertEquals("新名字", Starts.text(center, R.id.tv_userName));
		assertTrue(info.isFinishing());
	}

	@Test
	public void videoAppOpensThePersonalCenter() {
		// Logged out before launch, so the center reached from the video app must show its login
		// layout.
		GlobalInfo.getInstance().setLoginStatus(false);
		Activity video = Starts.launch("video");
		video.findViewById(R.id.layout_user_center).performClick();
		Starts.run(300);
		Activity center = Starts.next(video);
		assertNotNull(center);
		assertTrue(Starts.fragment(center) instanceof PersonalCenterFragment);
		assertEquals(View.VISIBLE, center.findViewById(R.id.layout_personal_login).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarPickedIsCroppedAndSent() throws Exception {
		server.ok("my/account/profile", PROFILE);
		server.ok("my/updateHeadPic", "{}");
		Activity info = Starts.click(openCenter(true), R.id.layout_head);
		info.findViewById(R.id.layout_modify_avatar).performClick();
		File picture = ReviewTest.pickPicture(info);
		// Picking a picture starts the crop screen for a result, with the picked file's Uri as the
		// intent data.
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(Uri.fromFile(picture), crop.getData());
		// Robolectric does not run the started crop screen, so the picked file is copied to
		// getOutputPath() before the OK result is delivered, leaving a file there for the
		// fragment.
		Files.copy(picture.toPath(), Paths.get(PhotoChooseDialogFragment.getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Starts.run(1000);
		// The avatar change ends in a GET of my/updateHeadPic with a headPicUrl query.
		assertNotNull(server.requests().toString(), server.request("GET my/updateHeadPic?headPicUrl="));

		// a second avatar that the server refuses after the screen has gone ends quietly
		server.code("my/updateHeadPic", 1500, "保存失败");
		// The latch from hold keeps the next my/updateHeadPic reply back until it is counted down,
		// so the screen can be taken away while the request is in flight.
		java.util.concurrent.CountDownLatch held = server.hold("my/updateHeadPic");
		info.findViewById(R.id.layout_modify_avatar).performClick();
		ReviewTest.pickPicture(info);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		Starts.run(500);
		android.support.v4.app.FragmentManager manager = ((android.support.v4.app.FragmentActivity) info).getSupportFragmentManager();
		// Removing the fragment before countDown makes the refused reply arrive with no fragment
		// attached; the test passes only if that path throws nothing and both uploads were sent.
		manager.beginTransaction().remove((android.support.v4.app.Fragment) Starts.fragment(info)).commit();
		manager.executePendingTransactions();
		held.countDown();
		Starts.run(800);
		assertEquals(2, PostDetailTest.count(server.requests(), "GET my/updateHeadPic?"));
	}

	@Test
	public void pointsTitleShowsTheProfilesPoints() {
		// payPoints 320 is added inside the profile's user object by replacing its headPicUrl
		// entry, and the points screen's title then reads 我的积分(320).
		server.ok("my/account/profile", PROFILE.replace("\"headPicUrl\":\"\"", "\"headPicUrl\":\"\",\"payPoints\":320"));
		Activity points = Starts.click(openCenter(true), R.id.layout_my_points);
		assertEquals("我的积分(320)", Starts.text(points, R.id.tv_my_points_title));
	}
}
