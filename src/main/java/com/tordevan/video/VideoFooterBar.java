/*
 * Adds nothing to FooterBar; the constructor only passes the activity to its superclass.
 */
package com.tordevan.video;

import com.tordevan.FooterBar;
import com.tordevan.base.ui.ModuleActivity;

/**
 * 视频详情页签
 *
 */
public class VideoFooterBar extends FooterBar
{

    //使用初始化的方法创建底部类
    public VideoFooterBar(ModuleActivity activity)
    {

        super(activity);
    }

}
