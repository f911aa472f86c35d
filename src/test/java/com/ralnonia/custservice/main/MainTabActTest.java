/*
 * Drives MainTabAct end to end, with StandIn started once for the class because the activity
 * starts an update check by itself. The one test runs in a set order. It first checks both tab
 * specs, then taps tabs in the bar, then waits for the update dialog. Only then does it close the
 * activity by broadcast, so that the earlier steps still have a live activity to act on.
 */
package com.ralnonia.custservice.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.about.AboutFrag;
import com.ralnonia.custservice.home.HomeFrag;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.ryx.R;
import platform.ryx.mars.act.MainTabActivityProxyForFragment;

/** The main screen's tabs, their selection, closing by broadcast and the automatic update check. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Test
    public void tabsSelectionCloseAndUpdateCheck() throws Exception {
        MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        Class<?>[] frags = {HomeFrag.class, AboutFrag.class};
        for (int i = 0; i < 2; i++) {
            // Tab tags are the fragment class name followed by the tab index, e.g. HomeFrag's name
            // plus 0. Each spec's content is an intent to the proxy activity, carrying the
            // fragment class in root_fragment_class.
            Intent content = shadowOf(shadowOf(tabs).getSpecByTag(frags[i].getName() + i)).getContentAsIntent();
            assertEquals(MainTabActivityProxyForFragment.class.getName(), content.getComponent().getClassName());
            assertEquals(frags[i].getName(), content.getStringExtra("root_fragment_class"));
        }
        ViewGroup bar = (ViewGroup) main.findViewById(R.id._mainTabRealTabBar);
        assertEquals(2, bar.getChildCount());
        // Index 1 is tapped first, so the second tap proves that selection returns to 0 and not
        // merely that 0 was the default.
        for (int tap : new int[] {1, 0}) {
            bar.getChildAt(tap).performClick();
            assertEquals(tap, tabs.getCurrentTab());
            // Both the tab view and its second child must carry the selected state, and the other
            // tab must carry neither.
            assertTrue(bar.getChildAt(tap).isSelected() && ((ViewGroup) bar.getChildAt(tap)).getChildAt(1).isSelected());
            assertFalse(bar.getChildAt(1 - tap).isSelected() || ((ViewGroup) bar.getChildAt(1 - tap)).getChildAt(1).isSelected());
        }

        // The dialog only appears once the update check answers, so the test polls instead of
        // checking right after setup.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("软件更新", shadowOf(ask).getTitle().toString());
        // The dialog must follow a request naming ryxcust_update.html in the request list StandIn
        // keeps.
        assertTrue(StandIn.state().getJSONArray("requests").toString().contains("ryxcust_update.html"));

        assertFalse(main.isFinishing());
        main.sendBroadcast(new Intent("com.ralnonia.closemain"));
        // The broadcast may reach the receiver only after sendBroadcast returns, so finishing is
        // awaited.
        StandIn.await(main::isFinishing);
    }
}
