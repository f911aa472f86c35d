/*
 * Calls the Cordova plugins of a MarsFullScreenWebWindow page through its PluginManager, as the
 * page's JavaScript would. openPage builds a new window and page before each test and keeps the
 * page's plugin manager. cordovaJsReady must run before any exec whose answer is checked, because
 * answered reads answers from the last URL the page loaded. The tests cover ToastPlugin,
 * ShareDataPlugin and CallActivityPlugin, including a call from another thread and failing calls.
 */
package platform.ryx.mars.cordova.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.*;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import platform.ryx.R;
import platform.ryx.mars.cordova.InnerWebViewInFragment;
import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.util.MarsBaseData;

/** Cordova plugins of config.xml reached from the page of a MarsWebViewFrag (a BaseFragment) in a window. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The page loaded in every window, and also the URL expected in the navigation intent.
     */
    private static final String URL = "file:///android_asset/www/index.html";
    private MarsFullScreenWebWindow window;
    private InnerWebViewInFragment page;
    private PluginManager plugins;

    @Before
    public void openPage() {
        window = Robolectric.buildActivity(MarsFullScreenWebWindow.class, new Intent().putExtra("_loadUrl_extras", URL)).setup().get();
        page = (InnerWebViewInFragment) window.findViewById(R.id.cordovaWebView);
        // Tests call exec on this manager directly, in place of the JavaScript bridge.
        plugins = page.pluginManager;
    }

    /** cordova.js starts its native-to-JS bridge in LOAD_URL mode ("gap_init" prompt): answers come as javascript: URLs. */
    private void cordovaJsReady() {
        // The prompt result gets a callback that does nothing; only the switch to LOAD_URL mode
        // matters.
        page.getWebChromeClient().onJsPrompt(page, URL, "", "gap_init:1", new JsPromptResult(result -> { }));
    }

    /** The page got this answer through cordova.callbackFromNative(callbackId, success, status, [message]...). */
    private void answered(String callback) {
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.contains("cordova.callbackFromNative(" + callback));
    }

    @Test
    public void pageLoadingToastAndShareData() throws Exception {
        // The page's first child is the loading view. It must hide after onPageFinished and show
        // again on each onPageStarted.
        View loading = page.getChildAt(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, URL, null);
        client.onPageFinished(page, URL);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        client.onPageStarted(page, URL, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(page, URL);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        cordovaJsReady();

        plugins.exec("ToastPlugin", "showToast", "T1", "[\"已复制\",0]");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // Status 1 with no message: showToast succeeds with an empty answer.
        answered("'T1',true,1,");
        // A call from another thread must still show its toast once the thread has ended and the
        // main looper has run its queued work.
        Thread bridge = new Thread(() -> plugins.exec("ToastPlugin", "showToast", "T2", "[\"已保存\",0]"));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // The first argument names the preferences file, and the second holds the pairs to store
        // in it.
        plugins.exec("ShareDataPlugin", "setSharePreferences", "S1", "[{\"fileName\":\"plug_file\"},{\"k\":\"v\"}]");
        assertEquals("v", window.getSharedPreferences("plug_file", 0).getString("k", null));
        plugins.exec("ShareDataPlugin", "getSharePreferences", "S2", "[{\"fileName\":\"plug_file\"}]");
        answered("'S2',true,1,[{\"k\":\"v\"}]");
        plugins.exec("ShareDataPlugin", "setShareData", "S3", "[{\"shop\":\"M007\"}]");
        // setShareData stores into MarsBaseData, which getShareData then reads by key.
        assertEquals("M007", MarsBaseData.getShareData("shop"));
        plugins.exec("ShareDataPlugin", "getShareData", "S4", "[\"shop\"]");
        answered("'S4',true,1,[\"M007\"]");
        plugins.exec("ShareDataPlugin", "getSharePreferences", "S5", "[{}]");
        // Without fileName the call fails with status 8 and no message.
        answered("'S5',false,8,");
    }

    @Test
    public void callActivityPluginAndResults() {
        cordovaJsReady();
        // config.xml maps CallActivityPlugin to this class. The entry is then replaced with
        // Recording under the same name so that activity results can be observed.
        assertTrue(plugins.getPlugin("CallActivityPlugin") instanceof CallActivityPlugin);
        Recording call = new Recording();
        plugins.addService(new PluginEntry("CallActivityPlugin", call));

        // The arguments, in order, are an empty value, the title, the URL and the delegate class
        // name. The last three must each appear in the intent as an extra.
        plugins.exec("CallActivityPlugin", "startNavActivity", "C1", "[\"\",\"明细\",\"file:///android_asset/www/index.html\",\"x.Delegate\"]");
        // The window is started for a result, which is how results later reach the plugin.
        Intent nav = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(MarsFullScreenWebWindow.class.getName(), nav.getComponent().getClassName());
        assertEquals(URL, nav.getStringExtra("_loadUrl_extras"));
        assertEquals("明细", nav.getStringExtra("_titleText"));
        assertEquals("x.Delegate", nav.getStringExtra("_marsFullScreenWebWindowBaseDelegate"));
        answered("'C1',true,1,[\"success\"]");

        plugins.exec("CallActivityPlugin", "popActivity", "C2", "[\"" + MarsFullScreenWebWindow.class.getName() + "\"]");
        Intent pop = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(MarsFullScreenWebWindow.class.getName(), pop.getComponent().getClassName());
        // A result delivered to the window must reach the plugin that started the activity, here
        // Recording.
        shadowOf(window).receiveResult(pop, Activity.RESULT_OK, new Intent().putExtra("change01", "x"));
        assertEquals(Activity.RESULT_OK, call.result);

        // An unknown class name must fail with status 7 and start nothing.
        plugins.exec("CallActivityPlugin", "popActivity", "C3", "[\"no.such.Activity\"]");
        answered("'C3',false,7,");
        assertNull(shadowOf(window).getNextStartedActivityForResult());

        // pushActivity with no arguments finishes the window.
        plugins.exec("CallActivityPlugin", "pushActivity", "C4", "[]");
        assertTrue(window.isFinishing());
    }

    /** The app's CallActivityPlugin, noting the activity results that reach it. */
    public static class Recording extends CallActivityPlugin {
        int result = -1;

        @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            result = resultCode;
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
