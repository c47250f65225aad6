package com.tordevan.base.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes views in code, e.g. images scaled to the screen width.
 */
public class WidgetController {

	/**
	 * Sets the view's width and height in pixels, keeping its other layout parameters.
	 */
	public static void setViewSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}
}
