/*
 * Exercises MarsMainFrameworkTabAct through the subclass Tabs, whose two MarsTabInfo entries must
 * become two tabs in the layout's TabHost and bar. runTab launches the current tab's intent and
 * returns the arguments given to its fragment. assertSelected checks that the host and every bar
 * view agree on the selected index. The static allow flag, read by marsTabActSelectChanged,
 * decides whether a tap may change tabs, and it is reset before the activity is built.
 */
package platform.ryx.mars.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.ryx.R;
import platform.ryx.mars.expose.mainTab.MarsLaunchInfo;
import platform.ryx.mars.expose.mainTab.MarsMainFrameworkTabAct;
import platform.ryx.mars.expose.mainTab.MarsTabInfo;

/** MarsLaunchInfo becomes tabs, each tab's fragment gets its parameters, selection follows taps and calls. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsActTest {
    /**
     * A fragment with no view; it only needs to be a class that a tab can name and runTab can
     * check for.
     */
    public static class Frag extends Fragment {
    }

    public static class Tabs extends MarsMainFrameworkTabAct {
        /**
         * Static so the test can change the answer after the activity exists; every instance
         * shares it.
         */
        static boolean allow = true;

        @Override
        public MarsLaunchInfo setMainFrameworkTabLaunchInfo() {
            Bundle in = new Bundle();
            in.putString("shop", "M001");
            MarsLaunchInfo info = new MarsLaunchInfo();
            // The first tab gets a Bundle and a URL, and the second gets only a URL, so runTab can
            // show that parameters do not pass from one tab to the other.
            info.setTabInfoList(Arrays.asList(tab(in, "www/home.html"), tab(null, "www/about.html")));
            return info;
        }

        static MarsTabInfo tab(Bundle in, String url) {
            MarsTabInfo t = new MarsTabInfo();
            t.setTabContentFragImplmentClass(Frag.class);
            t.setTabContentInParamBundle(in);
            t.setTabContentLoadUrl(url);
            return t;
        }

        /**
         * Returning true lets a tap on the bar change tab, and returning false keeps the current
         * one.
         */
        @Override
        public Boolean marsTabActSelectChanged(int selectIndex) {
            return allow;
        }
    }

    @Test
    public void tabsFromLaunchInfo() {
        // Tabs is a test class absent from the manifest, so it is registered with the package
        // manager before being built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), Tabs.class));
        Tabs.allow = true;
        Tabs act = Robolectric.buildActivity(Tabs.class).setup().get();
        // Robolectric's TabActivity.getTabHost() is a stand-alone one: take the layout's
        TabHost host = (TabHost) act.findViewById(android.R.id.tabhost);
        ViewGroup bar = (ViewGroup) act.findViewById(R.id._mainTabRealTabBar);
        assertSelected(host, bar, 0);
        Bundle first = runTab(host);
        assertEquals("M001", first.getString("shop"));
        // The load URL arrives under _loadUrl_extras, in the same arguments Bundle as the tab's
        // own parameters.
        assertEquals("www/home.html", first.getString("_loadUrl_extras"));

        bar.getChildAt(1).performClick();
        assertSelected(host, bar, 1);
        Bundle second = runTab(host);
        assertEquals("www/about.html", second.getString("_loadUrl_extras"));
        assertNull(second.getString("shop"));

        // With allow false, a tap on tab 0 must leave tab 1 selected.
        Tabs.allow = false;
        bar.getChildAt(0).performClick();
        assertSelected(host, bar, 1);

        // setTabActSelected still changes tab while allow is false, with or without its second
        // argument and with tab animation on.
        act.setTabActSelected(0);
        assertSelected(host, bar, 0);
        act.setTabActSelected(1, true);
        assertSelected(host, bar, 1);
        act.setTabAnimation(true);
        act.setTabActSelected(0);
        assertSelected(host, bar, 0);
    }

    /** Runs the current tab's intent as Android would and returns the arguments its fragment got. */
    private static Bundle runTab(TabHost host) {
        // This is the content intent of the current spec, the one TabHost would start, and it must
        // target MainTabActivityProxyForFragment.
        Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(MainTabActivityProxyForFragment.class.getName(), intent.getComponent().getClassName());
        MainTabActivityProxyForFragment proxy = Robolectric.buildActivity(MainTabActivityProxyForFragment.class, intent)
                .setup().get();
        // After setup the proxy must hold an instance of the tab's fragment class in
        // _mainTabRealContentWrapperForFragment.
        Fragment f = proxy.getSupportFragmentManager().findFragmentById(R.id._mainTabRealContentWrapperForFragment);
        assertTrue(f instanceof Frag);
        return f.getArguments();
    }

    private static void assertSelected(TabHost host, ViewGroup bar, int index) {
        assertEquals(index, host.getCurrentTab());
        // Each tab view and every child of it must be selected exactly when its index matches, so
        // a stale selection on any child fails.
        for (int i = 0; i < bar.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) bar.getChildAt(i);
            assertEquals(i == index, tab.isSelected());
            for (int j = 0; j < tab.getChildCount(); j++) {
                assertEquals(i == index, tab.getChildAt(j).isSelected());
            }
        }
    }
}
