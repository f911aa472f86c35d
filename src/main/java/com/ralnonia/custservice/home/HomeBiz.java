package com.ralnonia.custservice.home;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.model.ResData;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;

import org.apache.http.Header;

/**
 * 首页业务
 */
public class HomeBiz {

    private static HomeBiz instance = null;

    private HomeBiz() {
    }

    public static synchronized HomeBiz getInstance() {
        if (instance == null) {
            instance = new HomeBiz();
        }
        return instance;
    }

    /**
     * 获取未读公告数，有未读时向handler发送what
     */
    public void getUnreadMsg(Context context, final Handler handler, final int what) {
        SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(context, "user_config");
        RequestParams params = new RequestParams();
        params.add("token", userConfigUtil.loadStringSharedPreference("token"));
        HttpUtil.post(GlobalConfig.CUSTSERVICE_AFFICHE_UNREAD, params, new RYXAsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Log.e("getUnreadMsg", content);
                ResData data = DataUtil.changeToObject(content);
                if (data.isSuccess() && data.result != null) {
                    try {
                        if (Integer.parseInt(data.result.toString().trim()) > 0) {
                            handler.sendEmptyMessage(what);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                Log.e("getUnreadMsg", "网络请求失败：statusCode=" + statusCode + ", content=" + content);
            }
        });
    }
}
