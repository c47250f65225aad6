package com.tordevan.base;

/**
 * An item that a list shows as one text (a reply, an image URL ...).
 */
public interface ICommonText {
	CharSequence getCommonText();
}
