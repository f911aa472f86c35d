/*
 * Opens MarsFullScreenWebWindow from three starting points: MarsBaseActivity, MainTabAct, and a
 * window's own MarsWebViewFrag. It checks what each one passes on: the URL, the title bar, the
 * colours and the delegate. open accepts only intents aimed at the window and builds it, and page
 * finds the window's WebView. The second test also covers back handling, which tries a fragment
 * over the page first, then the page's history, and finishes the window last.
 */
package platform.ryx.mars.expose;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.main.MainTabAct;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.ryx.R;
import platform.ryx.mars.frag.BaseFragment;

/** The full-screen web window as BaseActivity, MainTabsAct and BaseFragment open it. */
@RunWith(RobolectricTestRunner.class)
public class MarsFullScreenWebWindowTest {
    @BeforeClass
    public static void server() {
        StandIn.start(); // MainTabAct checks for updates on start
    }

    private static MarsFullScreenWebWindow open(Intent intent) {
        assertEquals(MarsFullScreenWebWindow.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MarsFullScreenWebWindow.class, intent).setup().get();
    }

    private static WebView page(Activity window) {
        return (WebView) window.findViewById(R.id.cordovaWebView);
    }

    @Test
    public void fromBaseActivityWithTitleAndDelegate() {
        MarsBaseActivity app = Robolectric.buildActivity(MarsBaseActivity.class).setup().get();
        // The arguments, in order, are a URL without a scheme, JSON parameters, the delegate
        // class, the back button text and colour, an int left at 0, and the title text and colour.
        app.startFullScreenWebWindowWithTitle("www.example.com/shop", "{}", Probe.class, "返回", "#FF0000", 0, "店铺", "#00FF00");
        MarsFullScreenWebWindow window = open(shadowOf(app).getNextStartedActivity());
        assertEquals("http://www.example.com/shop", shadowOf(page(window)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, window.findViewById(R.id._fullScreenWebWindowTitleBar).getVisibility());
        Button back = (Button) window.findViewById(R.id._fullScreenWebWindowRtnBtn);
        TextView title = (TextView) window.findViewById(R.id._fullScreenWebWindowTitle);
        assertEquals("返回", back.getText().toString());
        // Hex colours are parsed, so #FF0000 gives Color.RED and #00FF00 gives Color.GREEN.
        assertEquals(Color.RED, back.getCurrentTextColor());
        assertEquals("店铺", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());

        // The window creates the delegate from its class itself, so Probe.last is that instance
        // and it must know this window.
        assertSame(window, Probe.last.getMarsFullScreenWebWindow());
        MarsWebViewFrag sun = (MarsWebViewFrag) shadowOf(page(window)).getJavascriptInterface("Sun");
        // Sun.exec calls the delegate method named by its first argument, passes it the JSON and
        // returns the result, here "hello" plus the JSON.
        assertEquals("hello {\"a\":1}", sun.exec("hello", "{\"a\":1}", null));
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        window.startActivityForResult(pick, 9);
        // Results of activities started by the window reach the delegate with the request code and
        // result code intact.
        shadowOf(window).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(9, Probe.last.request);
        assertEquals(Activity.RESULT_OK, Probe.last.result);

        back.performClick();
        assertTrue(window.isFinishing());
    }

    @Test
    public void fromMainTabsAndFragmentAndBackHandling() {
        MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
        main.startFullScreenWebWindow("file:///android_asset/www/index.html");
        MarsFullScreenWebWindow window = open(shadowOf(main).getNextStartedActivity());
        WebView page = page(window);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        // Opened without a title the title bar is gone, and opened without a delegate no Sun
        // interface is registered.
        assertEquals(View.GONE, window.findViewById(R.id._fullScreenWebWindowTitleBar).getVisibility());
        assertNull(shadowOf(page).getJavascriptInterface("Sun"));

        // The invalid colour "red?" must fall back to the default Button text colour, as the check
        // on close shows.
        window.getWebViewFrag().startFullScreenWebWindowWithTitle("m.example.com", null, null, "关闭", "red?", 0, "二级", null);
        MarsFullScreenWebWindow next = open(shadowOf(window).getNextStartedActivity());
        assertEquals("http://m.example.com", shadowOf(page(next)).getLastLoadedUrl());
        Button close = (Button) next.findViewById(R.id._fullScreenWebWindowRtnBtn);
        assertEquals("关闭", close.getText().toString());
        assertEquals(new Button(next).getCurrentTextColor(), close.getCurrentTextColor());
        assertEquals("二级", ((TextView) next.findViewById(R.id._fullScreenWebWindowTitle)).getText().toString());

        FragmentManager fm = window.getSupportFragmentManager();
        // Over is added over the page in the window's root, and pending transactions run so it
        // exists before back is pressed.
        Over over = (Over) window.addFragment(R.id._fullScreenWebWindowRoot, Over.class, null);
        fm.executePendingTransactions();
        // While keep is true, Over handles back, so both Over and the window stay. Once keep is
        // false, the next press removes Over.
        window.onBackPressed();
        fm.executePendingTransactions();
        assertTrue(over.keys == 1 && over.isAdded());
        over.keep = false;
        window.onBackPressed();
        fm.executePendingTransactions();
        assertEquals(2, over.keys);
        assertFalse(over.isAdded());

        // With no fragment left, back goes through the WebView's history while it can go back, and
        // finishes the window only when it cannot.
        shadowOf(page).setCanGoBack(true);
        window.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(window.isFinishing());
        shadowOf(page).setCanGoBack(false);
        window.onBackPressed();
        assertTrue(window.isFinishing());
    }

    /** An app's delegate. */
    public static class Probe extends MarsFullScreenWebWindowBaseDelegate {
        /**
         * Static and set by the constructor, so the test can reach the instance the window
         * created.
         */
        static Probe last;
        int request, result;

        public Probe() {
            last = this;
        }

        /**
         * Reached from the page by name through Sun.exec.
         */
        public String hello(String json) {
            return "hello " + json;
        }

        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            request = requestCode;
            result = resultCode;
        }
    }

    /** A fragment over the page, handling back while keep is set. */
    public static class Over extends BaseFragment {
        boolean keep = true;
        int keys;

        /**
         * Counts every back press passed to it, and returns keep to tell the window whether the
         * press was handled.
         */
        @Override public boolean onKeyDownPressed() {
            keys++;
            return keep;
        }

        /**
         * A bare layout is enough for Over to be added and removed.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getActivity());
        }
    }
}
