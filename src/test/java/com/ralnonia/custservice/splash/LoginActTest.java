/*
 * Checks the start of the app. LoginAct must be the launcher activity, hand over at once to
 * MarsFullScreenWebWindow and finish. That window must then load the bundled login page with its
 * title and the Sun JavaScript interface. The window is built from the very intent LoginAct
 * started, so every extra it reads is one LoginAct set.
 */
package com.ralnonia.custservice.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.delegate.BaseWebViewDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.frag.SysConst;

/** The launcher opens the login window and closes. */
@RunWith(RobolectricTestRunner.class)
public class LoginActTest {
    @Test
    public void launcherOpensLoginWindow() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher query is limited to this package, so its first match must be LoginAct.
        assertEquals(LoginAct.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name);
        // The global context must already be set before any activity is built in this test.
        assertTrue(SysConst.globalContext != null);

        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        // Only the first activity LoginAct started is examined, and getNextStartedActivity removes
        // it from the queue.
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertTrue(login.isFinishing());
        assertEquals(MarsFullScreenWebWindow.class.getName(), opened.getComponent().getClassName());
        // The delegate class travels by name in the _marsFullScreenWebWindowBaseDelegate extra.
        assertEquals(BaseWebViewDelegate.class.getName(), opened.getStringExtra("_marsFullScreenWebWindowBaseDelegate"));

        MarsFullScreenWebWindow window = Robolectric.buildActivity(MarsFullScreenWebWindow.class, opened).setup().get();
        WebView page = (WebView) window.findViewById(R.id.cordovaWebView);
        assertEquals("file:///android_asset/www/modules/userlogin/index.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("用户登录", ((TextView) window.findViewById(R.id._fullScreenWebWindowTitle)).getText().toString());
        // Sun must be registered on the page when the intent names a delegate.
        assertTrue(shadowOf(page).getJavascriptInterface("Sun") != null);
    }
}
