/*
 * Starts the server and builds LoginAct, then prints the target and extras of the activity it
 * launched. It next opens MarsFullScreenWebWindow with that same intent and prints the URL its
 * WebView last loaded. Nothing is asserted, so the test fails only by throwing.
 */
package com.ralnonia.custservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ralnonia.custservice.splash.LoginAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ryx.mars.expose.MarsFullScreenWebWindow;

/** The app's start for this machine: the server stand-in, then MarsApplication and LoginAct under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        StandIn.start();
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        // Null when LoginAct started nothing, in which case the prints below throw.
        Intent opened = shadowOf(login).getNextStartedActivity();
        System.out.println("server stand-in: " + GlobalConfig.BASE_URL);
        System.out.println("opens: " + opened.getComponent().getClassName());
        System.out.println("url: " + opened.getStringExtra("_loadUrl_extras"));
        System.out.println("title: " + opened.getStringExtra("_titleText"));
        System.out.println("delegate: " + opened.getStringExtra("_marsFullScreenWebWindowBaseDelegate"));
        System.out.println("LoginAct finished: " + login.isFinishing());
        // Builds the window from the very intent LoginAct sent, as the system would.
        MarsFullScreenWebWindow window = Robolectric.buildActivity(MarsFullScreenWebWindow.class, opened).setup().get();
        System.out.println("window shows: " + shadowOf((WebView) window.findViewById(R.id.cordovaWebView)).getLastLoadedUrl());
    }
}
