package com.tordevan.onekeyshare;

/**
 * Look of the one-key share chooser.
 */
public enum OnekeyShareTheme {
    CLASSIC
}
