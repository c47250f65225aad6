package com.tordevan;

import android.content.Context;

/**
 * A points-mall product in the horizontal strip of the "my points" screen: the points-mall cell in
 * a smaller layout.
 */
public class MyPointProductItemViewTypeHelper extends BonusPointsMallProductItemViewTypeHelper {

	public MyPointProductItemViewTypeHelper(Context context, int layoutId) {
		super(context, layoutId);
	}
}
