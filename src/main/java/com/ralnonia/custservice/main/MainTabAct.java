package com.ralnonia.custservice.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralnonia.custservice.about.AboutFrag;
import com.ralnonia.custservice.home.HomeFrag;
import com.ralnonia.custservice.utils.AppUpdateUtil;

import java.util.ArrayList;
import java.util.List;

import platform.ryx.mars.expose.mainTab.MarsLaunchInfo;
import platform.ryx.mars.expose.mainTab.MarsMainFrameworkTabAct;
import platform.ryx.mars.expose.mainTab.MarsTabInfo;

/**
 * 主界面：首页、关于两个标签
 */
public class MainTabAct extends MarsMainFrameworkTabAct {

    private BroadcastReceiver closeReceiver;

    @Override
    public MarsLaunchInfo setMainFrameworkTabLaunchInfo() {
        List<MarsTabInfo> tabs = new ArrayList<MarsTabInfo>();

        MarsTabInfo homeTab = new MarsTabInfo();
        homeTab.setTabContentFragImplmentClass(HomeFrag.class);
        tabs.add(homeTab);

        MarsTabInfo aboutTab = new MarsTabInfo();
        aboutTab.setTabContentFragImplmentClass(AboutFrag.class);
        tabs.add(aboutTab);

        MarsLaunchInfo info = new MarsLaunchInfo();
        info.setTabInfoList(tabs);
        return info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 收到关闭广播时关闭主界面
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(closeReceiver, new IntentFilter("com.ralnonia.closemain"));

        // 自动检查更新
        new AppUpdateUtil(this).checkUpdate();
    }

    @Override
    protected void onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }
}
