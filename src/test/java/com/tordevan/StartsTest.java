/*
 * Checks that each start mode lands on its first screen and that the footer tabs open the expected
 * screens. The Starts helpers set up process state, point the app at an address where nothing
 * listens, and step the main looper in 100 ms slices. The release and video tests build their
 * activities by hand so the startup fragment can be seen before the rest of the lifecycle runs.
 */
package com.tordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordevan.base.ui.ModuleActivity;
import com.tordevan.video.PersonalCenterFragment;
import com.tordevan.video.VideoMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartsTest {

	private static ModuleActivity module(Activity activity) {
		return (ModuleActivity) activity;
	}

	@Test
	public void releaseShowsTheStartupPageThenTheHome() {
		// Only create() runs at first so the startup fragment can be checked. The 4000 ms that
		// follow (40 looper steps) let the startup page give way to the home.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Starts.prepare("release", Starts.NO_SERVER)).create();
		Activity activity = controller.get();
		assertTrue(module(activity).getFragment() instanceof StartupFragment);
		controller.start().postCreate(null).resume().visible();
		Starts.run(4000);
		assertTrue(module(activity).getFragment() instanceof VarietyHomeFragment);
		assertTrue(Starts.texts(activity).contains("首页"));
	}

	@Test
	public void debugShowsTheMenu() {
		Activity activity = Starts.launch("debug");
		assertTrue(module(activity).getFragment() instanceof HomeFragment);
		assertTrue(Starts.texts(activity).contains("服务器地址"));
	}

	@Test
	public void videoAppShowsItsList() {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Starts.prepare("video", Starts.NO_SERVER)).create();
		Activity activity = controller.get();
		assertTrue(module(activity).getFragment() instanceof com.tordevan.video.StartupFragment);
		controller.start().postCreate(null).resume().visible();
		Starts.run(4000);
		assertTrue(module(activity).getFragment() instanceof VideoMainFragment);
	}

	/** Clicks a footer tab and returns the fragment of the screen that it opens. */
	private static Object openTab(Activity activity, int tab) {
		// A tab may start a new activity or only switch the current activity's fragment. When
		// nothing was started, the current activity's fragment is read.
		activity.findViewById(tab).performClick();
		Starts.run(200);
		Activity opened = Starts.next(activity);
		return Starts.fragment(opened == null ? activity : opened);
	}

	@Test
	public void footerTabsOpenTheirScreensInBothModes() {
		for (String start : new String[] {"release", "debug"}) {
			Activity activity = Starts.launch(start);
			assertEquals(start, BeautyGroupMainFragment.class, openTab(activity, R.id.footer_layout_beauty).getClass());
			// Each tab gets a freshly launched activity so one tab's screen cannot affect the
			// next.
			Object cart = openTab(Starts.launch(start), R.id.footer_layout_shoppingcart);
			// Either the filled or the empty cart fragment is accepted.
			assertTrue(start, cart instanceof ShoppingcartFragment || cart instanceof ShoppingcartEmptyFragment);
			assertEquals(start, PersonalCenterFragment.class, openTab(Starts.launch(start), R.id.footer_layout_myAccount).getClass());
			assertEquals(start, LiveFragment.class, openTab(Starts.launch(start), R.id.footer_layout_live).getClass());
		}
	}
}
