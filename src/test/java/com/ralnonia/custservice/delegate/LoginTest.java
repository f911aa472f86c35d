/*
 * Drives the login page's httpRequest against a server that is reset once for the class. login
 * opens a fresh login window, sends the form as the page would, checks that the spinner shows and
 * then hides once the reply is loaded, and returns the window. next waits for the screen that
 * window opens. The test tries a wrong password, then two users whose logins lead to BindShopAct
 * and MainTabAct.
 */
package com.ralnonia.custservice.delegate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.home.BindShopAct;
import com.ralnonia.custservice.main.MainTabAct;
import com.ralnonia.custservice.splash.LoginAct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.MarsWebViewFrag;

/** The login page's httpRequest logs in and moves on; a wrong password stays on the page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
        StandIn.call("POST", "_reset");
    }

    /** Submits the login form as the page does; returns the window once the page got its answer. */
    static MarsFullScreenWebWindow login(String name, String password) {
        Intent opened = shadowOf(Robolectric.buildActivity(LoginAct.class).setup().get()).getNextStartedActivity();
        MarsFullScreenWebWindow w = Robolectric.buildActivity(MarsFullScreenWebWindow.class, opened).setup().get();
        WebView page = (WebView) w.findViewById(R.id.cordovaWebView);
        ((MarsWebViewFrag) shadowOf(page).getJavascriptInterface("Sun")).exec("httpRequest",
                "{\"url\":\"public/custservice/login\",\"data\":{\"login_name\":\"" + name + "\",\"password\":\"" + password + "\"}}", "login1");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // String.valueOf turns a null, before any load, into the text null, so the check cannot
        // throw.
        StandIn.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("','login1')"));
        assertFalse(spinner.isShowing());
        return w;
    }

    static Intent next(MarsFullScreenWebWindow w) {
        // peek leaves the intent in place for the get below; waiting is needed because the window
        // opens its next screen only after further requests.
        StandIn.await(() -> shadowOf(w).peekNextStartedActivity() != null);
        return shadowOf(w).getNextStartedActivity();
    }

    static String token(MarsFullScreenWebWindow w) {
        // An empty string means no token is stored.
        return w.getSharedPreferences("user_config", 0).getString("token", "");
    }

    @Test
    public void loginOpensBindingOrMainScreen() throws Exception {
        MarsFullScreenWebWindow w = login("13800000002", "wrong");
        String answer = shadowOf((WebView) w.findViewById(R.id.cordovaWebView)).getLastLoadedUrl();
        assertTrue(answer, answer.contains("1003") && answer.contains("用户名或密码错误"));
        assertEquals("", token(w));
        assertNull(shadowOf(w).getNextStartedActivity());
        assertFalse(w.isFinishing());

        w = login("13800000001", "pass1234");
        assertTrue(shadowOf((WebView) w.findViewById(R.id.cordovaWebView)).getLastLoadedUrl().contains("登录成功"));
        Intent next = next(w);
        assertEquals(BindShopAct.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("flag"));
        assertTrue(w.isFinishing());
        String t = token(w);
        // The server maps each issued token to its login name.
        assertEquals("13800000001", StandIn.state().getJSONObject("tokens").getString(t));
        // org.json writes slashes as \/, so they are turned back before searching for paths.
        String seen = StandIn.state().getJSONArray("requests").toString().replace("\\/", "/");
        assertTrue(seen.contains("public/cstoken/refresh") && seen.contains("custservice/user/merch/count"));

        w = login("13800000002", "pass1234");
        assertEquals(MainTabAct.class.getName(), next(w).getComponent().getClassName());
        // The second login replaces the stored token.
        assertNotEquals(t, token(w));
    }
}
