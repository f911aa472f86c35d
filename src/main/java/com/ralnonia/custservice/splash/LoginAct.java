/*
 * Opens the local login page in a full-screen web window with a title, then finishes itself, so
 * this activity only launches that window.
 */
package com.ralnonia.custservice.splash;

import android.os.Bundle;

import com.ralnonia.custservice.delegate.BaseWebViewDelegate;

import platform.ryx.mars.expose.MarsBaseActivity;

public class LoginAct extends MarsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //打开登录窗口
        startFullScreenWebWindowWithTitle("file:///android_asset/www/modules/userlogin/index.html", "", BaseWebViewDelegate.class,
                "返回", "", 0,
                "用户登录", "");

        //关闭当前窗口
        finish();
    }
}
