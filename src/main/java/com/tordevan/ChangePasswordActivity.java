package com.tordevan;

import android.os.Bundle;

import com.tordevan.base.ActivityManager;
import com.tordevan.base.ui.ModuleActivity;

/**
 * Hosts the password screens (login password, balance password steps). Each one registers with
 * ActivityManager so that the last step can close the whole chain at once.
 */
public class ChangePasswordActivity extends ModuleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityUtil().add(this);
    }
}
