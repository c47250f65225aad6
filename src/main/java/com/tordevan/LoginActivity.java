package com.tordevan;

import com.tordevan.base.ui.ModuleActivity;

/**
 * Hosts the login screen that LoginFragment.popupLoginActivity hands over through
 * FragmentSwitcher; results (the Alipay login page) reach LoginFragment through ModuleActivity.
 */
public class LoginActivity extends ModuleActivity {
}
