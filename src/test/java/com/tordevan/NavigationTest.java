package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FragmentSwitcher's navigation, the pull-to-refresh list and VarietyTypeAdapter's rows. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private FakeShopServer mServer;

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void screensOpenAsTheNextFragmentOfANewActivity() {
		Activity main = Starts.launch("debug");

		// a debug menu button pushes its screen: a new ModuleActivity shows it
		main.findViewById(R.id.login).performClick();
		Activity login = Starts.next(main);
		assertNotNull(login);
		assertTrue(String.valueOf(Starts.fragment(login)), Starts.fragment(login) instanceof LoginFragment);

		// a button whose screen the menu no longer has pushes nothing, and the app goes on
		main.findViewById(R.id.test_pull_refresh_list).performClick();
		assertNull(Starts.next(main));

		// 网页 opens the web page through JumpUtil and pushes nothing over it
		main.findViewById(R.id.Speedwebview).performClick();
		Activity web = Starts.next(main);
		assertTrue(String.valueOf(Starts.fragment(web)), Starts.fragment(web) instanceof WebViewFragment);

		// back on a screen other than the home feed opens the home feed in MainActivity, on top of the task
		main.onBackPressed();
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertNotNull(intent);
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity home = Starts.next(main);
		assertTrue(home instanceof MainActivity);
		assertTrue(String.valueOf(Starts.fragment(home)), Starts.fragment(home) instanceof VarietyHomeFragment);
	}

	private static void pull(PullToRefreshListView view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
	}

	/** The texts of the row that the list's adapter makes for the position. */
	private static String rowText(ListView list, int position) {
		StringBuilder out = new StringBuilder();
		collect(list.getAdapter().getView(position, null, list), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static String page(String... titles) {
		StringBuilder posts = new StringBuilder();
		for (int i = 0; i < titles.length; i++) {
			posts.append(i > 0 ? "," : "").append(NetworkTest.videoPost(i + 1, titles[i]));
		}
		return "{\"domain.upload.img\":\"\",\"posts\":[" + posts + "]}";
	}

	@Test
	public void pullingReloadsOrAppendsAndTheListShowsEachRowByItsHelper() throws Exception {
		mServer = new FakeShopServer();
		// the video list keeps only VIDEO posts, each a row made by its type helper
		String notVideo = NetworkTest.videoPost(9, "图文").replace("\"VIDEO\"", "\"IMAGE\"");
		mServer.ok("beauty/search", "{\"domain.upload.img\":\"\",\"posts\":[" + NetworkTest.videoPost(1, "视频一") + "," + notVideo + "," + NetworkTest.videoPost(2, "视频二") + "]}");
		Activity video = NetworkTest.openVideoList(Starts.create("debug", mServer.url()));
		PullToRefreshListView pull = (PullToRefreshListView) video.findViewById(R.id.list_video);
		ListView list = pull.getRefreshableView();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).contains("视频一"));
		assertTrue(rowText(list, 1), rowText(list, 1).contains("视频二"));

		// pulled from the bottom: the next page is appended
		mServer.ok("beauty/search", page("视频三"));
		// scrolled to the end of the list first
		list.setSelectionFromTop(1, list.getHeight() - list.getChildAt(0).getHeight());
		Starts.run(200);
		pull(pull, 400, -200);
		assertTrue(pull.isRefreshing());
		Starts.run(800);
		assertNotNull(mServer.requests().toString(), mServer.request("GET beauty/search?pageNo=2"));
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(pull.isRefreshing());

		// pulled from the top: page 1 again, replacing the list; the header is reset afterwards
		mServer.ok("beauty/search", page("视频四"));
		list.setSelection(0);
		Starts.run(200);
		pull(pull, 20, 600);
		TextView label = (TextView) pull.findViewById(R.id.pull_to_refresh_text);
		assertEquals(video.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		Starts.run(800);
		assertEquals(2, mServer.requests().size() - mServer.requests().indexOf(mServer.request("GET beauty/search?pageNo=2")));
		assertTrue(mServer.requests().get(mServer.requests().size() - 1).startsWith("GET beauty/search?pageNo=1"));
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(pull.isRefreshing());
		assertEquals(video.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
	}
}
