/*
 * Declares the video detail activity, inheriting all its behavior from ModuleActivity.
 */
package com.tordevan.video;

import com.tordevan.base.ui.ModuleActivity;

public class VideoDetailModuleActivity extends ModuleActivity {
}
