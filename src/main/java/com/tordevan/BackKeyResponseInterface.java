package com.tordevan;

/**
 * Implemented by fragments that want the back key before ModuleActivity handles it.
 */
public interface BackKeyResponseInterface {
	/**
	 * Returns true when the key is consumed.
	 */
	public boolean onBackPressed();
}
