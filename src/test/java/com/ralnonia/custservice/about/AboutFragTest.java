/*
 * Hosts AboutFrag in MainTabActivityProxyForFragment through the root_fragment_class extra and
 * drives its rows by clicking them. Each click is checked through the next started intent. Three
 * rows open MarsFullScreenWebWindow on a bundled page with BaseWebViewDelegate, the contact row
 * dials the number the screen shows, and logout empties user_config, opens the login page and
 * finishes the activity. No server is needed.
 */
package com.ralnonia.custservice.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.delegate.BaseWebViewDelegate;
import com.ralnonia.custservice.utils.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ryx.mars.act.MainTabActivityProxyForFragment;
import platform.ryx.mars.expose.MarsFullScreenWebWindow;

/** The About tab. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragTest {
    @Test
    public void aboutShowsVersionOpensModulesCallsAndLogsOut() {
        Intent tab = new Intent().putExtra("root_fragment_class", AboutFrag.class.getName());
        Activity act = Robolectric.buildActivity(MainTabActivityProxyForFragment.class, tab).setup().get();
        assertEquals("1.0", text(act, R.id.tv_version));

        // ids and modules are parallel arrays, so i = 1 clicks layout_about_us and expects
        // aboutus.html.
        int[] ids = {R.id.layout_service_agreement, R.id.layout_about_us, R.id.layout_pwd_setting};
        String[] modules = {"agreement", "aboutus", "changepwd"};
        for (int i = 0; i < ids.length; i++) {
            act.findViewById(ids[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass sees only its own click's.
            Intent w = shadowOf(act).getNextStartedActivity();
            assertEquals(MarsFullScreenWebWindow.class.getName(), w.getComponent().getClassName());
            assertEquals("file:///android_asset/www/modules/about/" + modules[i] + ".html", w.getStringExtra("_loadUrl_extras"));
            assertEquals(BaseWebViewDelegate.class.getName(), w.getStringExtra("_marsFullScreenWebWindowBaseDelegate"));
        }

        act.findViewById(R.id.layout_contact_us).performClick();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + text(act, R.id.tv_telnumber), call.getDataString());

        // Saving a token first lets the emptiness check prove that logout cleared the file.
        new SharePreferenceUtil(act, "user_config").saveSharedPreferences("token", "tk1");
        act.findViewById(R.id.btn_logout).performClick();
        assertTrue(act.getSharedPreferences("user_config", 0).getAll().isEmpty());
        Intent login = shadowOf(act).getNextStartedActivity();
        assertEquals("file:///android_asset/www/modules/userlogin/index.html", login.getStringExtra("_loadUrl_extras"));
        assertEquals("用户登录", login.getStringExtra("_titleText"));
        assertTrue(act.isFinishing());
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }
}
