package com.tordevan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test suite:
 * mvn -B -q test -Dtest=AppStart -Dstart=release|debug|video
 * prints the texts of the screen that shows and writes target/start-<start>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		String start = System.getProperty("start", "release");
		Activity activity = Starts.launch(start);
		System.out.println("=== " + start + " start: " + activity.getClass().getName());
		for (String text : Starts.texts(activity)) {
			System.out.println(text);
		}
		String png = "target/start-" + start + ".png";
		Starts.writePng(activity, png);
		System.out.println("=== screen written to " + png);
	}
}
