package com.tordevan;

import com.tordevan.base.ui.ModuleActivity;

/**
 * Opens the target of a push notification (JPushUtils) over the running app: the fragment set in
 * FragmentSwitcher before the start, with its intent extras (e.g. the web page URL).
 */
public class PushPopupActivity extends ModuleActivity {
}
