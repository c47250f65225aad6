package com.tordevan.base;

/**
 * The plain ICommonText over one string.
 */
public class CommonTextImpl implements ICommonText {
	private String mText;

	public CommonTextImpl(String text) {
		mText = text;
	}

	@Override
	public CharSequence getCommonText() {
		return mText;
	}
}
