/*
 * Hosts the dialog-style login fragments. It registers itself with ActivityManager so other
 * screens can close it by class, and makes its main layout transparent.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.View;

import com.tordevan.base.ActivityManager;
import com.tordevan.base.ui.ModuleActivity;

public class DialogLoginActivity extends ModuleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.getActivityUtil().add(this);

        View layout = findViewById(R.id.layout_main);

        layout.setBackgroundColor(0x00000000);

    }

}
