/*
 * Checks BaseActivity and BaseFragment inside MarsFullScreenWebWindow: adding fragments to a
 * container with back-stack entries, passing results to a receiver, popping and self-removal, and
 * the loading dialog on both fragment and activity. A second test opens
 * MainTabActivityProxyForFragment with InnerDemoFrag as its root fragment and checks the page it
 * loads and what it prints. Fragment transactions are committed asynchronously, so each step runs
 * executePendingTransactions before asserting.
 */
package platform.ryx.mars.frag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.ryx.R;
import platform.ryx.mars.act.MainTabActivityProxyForFragment;
import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.MarsWebViewFrag;

/** The fragment stack, result receiver and loading of BaseActivity and BaseFragment; InnerDemoFrag in a tab. */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {
    @Test
    public void fragmentStackResultsAndLoading() {
        MarsFullScreenWebWindow activity = Robolectric.buildActivity(MarsFullScreenWebWindow.class,
                new Intent().putExtra("_loadUrl_extras", "file:///android_asset/www/index.html")).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle in = new Bundle();
        in.putString("_loadUrl_extras", "file:///android_asset/www/index.html");
        // The bundle must reach the fragment as its arguments, and the add must create a
        // back-stack entry.
        BaseFragment first = (BaseFragment) activity.addFragment(R.id._fullScreenWebWindowRoot, MarsWebViewFrag.class, in);
        fm.executePendingTransactions();
        assertSame(first, fm.findFragmentById(R.id._fullScreenWebWindowRoot));
        assertSame(in, first.getArguments());
        assertEquals(1, fm.getBackStackEntryCount());

        // A fragment's own addFragment places the new fragment in the same container and adds a
        // second back-stack entry.
        BaseFragment second = (BaseFragment) first.addFragment(MarsWebViewFrag.class);
        fm.executePendingTransactions();
        assertSame(second, fm.findFragmentById(R.id._fullScreenWebWindowRoot));
        assertEquals(2, fm.getBackStackEntryCount());
        Bundle[] received = new Bundle[1];
        int[] code = {0};
        // Sending before any receiver is set must not throw, and must not reach the receiver set
        // afterwards.
        second.sendBackToReceiver(1, in); // nobody listens yet
        second.setResultReceiver((requestCode, value) -> {
            code[0] = requestCode;
            received[0] = value;
        });
        // The receiver gets the request code and the same bundle instance.
        second.sendBackToReceiver(7, in);
        assertEquals(7, code[0]);
        assertSame(in, received[0]);
        // Popping removes the top fragment and its back-stack entry, leaving first on top.
        second.popBackStack();
        fm.executePendingTransactions();
        assertFalse(second.isAdded());
        assertEquals(1, fm.getBackStackEntryCount());

        first.showLoading();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Hiding twice must be harmless.
        first.hiddenLoading();
        first.hiddenLoading();
        assertFalse(loading.isShowing());
        // The fragment removes itself from the manager.
        first.removeMySelfFragment();
        fm.executePendingTransactions();
        assertFalse(first.isAdded());

        activity.showLoading();
        Dialog activityLoading = ShadowDialog.getLatestDialog();
        // Repeated show and hide calls must still leave the first dialog shown, then hidden.
        activity.showLoading();
        assertTrue(activityLoading.isShowing());
        activity.hiddenLoading();
        activity.hiddenLoading();
        assertFalse(activityLoading.isShowing());
    }

    @Test
    public void innerDemoFragLoadsItsPageInATab() throws Exception {
        // InnerDemoFrag prints its incoming extras to System.out, so output is captured during
        // setup and restored in the finally block even if setup throws.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        MainTabActivityProxyForFragment tab;
        try {
            tab = Robolectric.buildActivity(MainTabActivityProxyForFragment.class, new Intent()
                    .putExtra("root_fragment_class", "InnerDemoFrag").putExtra("_loadUrl_extras", "demo/extras")).setup().get();
        } finally {
            System.setOut(out);
        }
        WebView page = (WebView) tab.findViewById(R.id.cordovaWebView);
        // Although the extras hold "demo/extras", the page loaded is the bundled index.
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        // The printed line must carry the extras value passed in the intent.
        assertTrue(printed.toString("UTF-8").contains("传入参数：demo/extras"));
    }
}
