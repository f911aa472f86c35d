package com.ralnonia.custservice.logger;

import android.util.Log;

/**
 * 日志工具：按标签（及用户）输出日志
 */
public class MyLogger {

    private String tag;
    private String user;

    private MyLogger(String tag, String user) {
        this.tag = tag;
        this.user = user;
    }

    public static MyLogger initLogger(String tag) {
        return new MyLogger(tag, null);
    }

    public static MyLogger initLogger(String tag, String user) {
        return new MyLogger(tag, user);
    }

    public void e(String msg) {
        if (user == null || "".equals(user)) {
            Log.e(tag, msg);
        } else {
            Log.e(tag, "[" + user + "] " + msg);
        }
    }
}
