/*
 * Checks the actions a web page triggers through the object its WebView registers under the name
 * Sun. Before each test, LoginAct's started intent opens a MarsFullScreenWebWindow, and the tests
 * call exec(action, json, callbackId) on that object directly, as the page would. Replies arrive
 * as a loaded javascript: URL handing escaped JSON and the callback id to Sun._exec, which answer
 * unpacks. The server is started once for the class.
 */
package com.ralnonia.custservice.delegate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.WebView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.main.MainTabAct;
import com.ralnonia.custservice.splash.LoginAct;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.MarsWebViewFrag;

/** The page's calls on "Sun" reach BaseWebViewDelegate through MarsWebViewFrag.exec. */
@RunWith(RobolectricTestRunner.class)
public class BaseWebViewDelegateTest {
    private MarsFullScreenWebWindow window;
    private WebView page;

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Before
    public void openLoginWindow() {
        window = open(shadowOf(Robolectric.buildActivity(LoginAct.class).setup().get()).getNextStartedActivity());
        page = (WebView) window.findViewById(R.id.cordovaWebView);
    }

    private static MarsFullScreenWebWindow open(Intent intent) {
        return Robolectric.buildActivity(MarsFullScreenWebWindow.class, intent).setup().get();
    }

    /**
     * The cast relies on the window registering a MarsWebViewFrag as its Sun interface.
     */
    private static MarsWebViewFrag sun(MarsFullScreenWebWindow w) {
        return (MarsWebViewFrag) shadowOf((WebView) w.findViewById(R.id.cordovaWebView)).getJavascriptInterface("Sun");
    }

    /** What the page got through Sun._exec('data','callbackId'). */
    private JSONObject answer(String callbackId) throws Exception {
        String js = shadowOf(page).getLastLoadedUrl();
        // Fails, showing the loaded URL, unless the last load is a Sun._exec call for this
        // callback id.
        assertTrue(js, js.startsWith("javascript:Sun._exec('") && js.endsWith("','" + callbackId + "')"));
        // 22 is the length of the javascript:Sun._exec(' prefix; the replace drops each backslash
        // before a character, so {\"code\":\"0000\"} becomes {"code":"0000"}.
        return new JSONObject(js.substring(22, js.length() - callbackId.length() - 4).replaceAll("\\\\(.)", "$1"));
    }

    private SharedPreferences userConfig() {
        return window.getSharedPreferences("user_config", 0);
    }

    @Test
    public void httpRequestAnswersThePageAfterTheSpinner() throws Exception {
        // Logging in first puts a token in user_config, which the request's form must then carry.
        String token = StandIn.login("13800000002");

        sun(window).exec("httpRequest", "{\"url\":\"custservice/user/merch/count\",\"data\":{\"from\":\"page\"}}", "cb1");
        // exec shows the spinner synchronously, before any reply.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        StandIn.await(() -> shadowOf(page).getLastLoadedUrl().endsWith("'cb1')"));
        assertFalse(spinner.isShowing());
        JSONObject answer = answer("cb1");
        assertEquals("0000", answer.getString("code"));
        assertEquals("1", answer.getString("result"));
        // The page sent a relative url, but the server logs the full path; this loop finds the
        // last request to that path and its form fields, so both the login token and the page's
        // own data can be checked.
        JSONArray requests = StandIn.state().getJSONArray("requests");
        JSONObject form = null;
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("path").equals("ryx-payment/custservice/user/merch/count")) {
                form = requests.getJSONObject(i).getJSONObject("form");
            }
        }
        assertEquals(token, form.getString("token"));
        assertEquals("page", form.getString("from"));

        // A path the server does not know still answers the page, with code 1001, and the spinner
        // is gone.
        sun(window).exec("httpRequest", "{\"url\":\"custservice/no/such/call\",\"data\":{}}", "cb2");
        StandIn.await(() -> shadowOf(page).getLastLoadedUrl().endsWith("'cb2')"));
        assertEquals("1001", answer("cb2").getString("code"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void systemInfoAndPickedContactReachThePage() throws Exception {
        // idle runs any work exec posted to the main looper before the reply is read.
        sun(window).exec("getSystemInfo", null, "cb3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", answer("cb3").getString("version_name"));
        assertEquals("1", answer("cb3").getString("version_code"));

        // Registers Contacts under the contacts authority so the query for the picked Uri reaches
        // it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        sun(window).exec("getContact", "", "cb4");
        Intent pick = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick sends nothing to the page: the last load is still the cb3 reply.
        shadowOf(window).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("'cb3')"));
        // Phone.CONTENT_URI/7 is the one Uri for which Contacts returns a row.
        shadowOf(window).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        assertEquals("张三", answer("cb4").getString("name"));
        assertEquals("13912345678", answer("cb4").getString("phone"));
    }

    @Test
    public void reloginAndClosingWindows() {
        userConfig().edit().putString("token", "tk-old").commit();
        String before = shadowOf(page).getLastLoadedUrl();
        // An unknown action returns null and loads nothing into the page.
        assertNull(sun(window).exec("noSuchCall", "{}", "cb5"));
        assertEquals(before, shadowOf(page).getLastLoadedUrl());

        // relogin clears the token and opens the login page but leaves this window open;
        // closeWindow then finishes it.
        sun(window).exec("relogin", "", null);
        assertFalse(userConfig().contains("token"));
        Intent login = shadowOf(window).getNextStartedActivity();
        assertEquals("file:///android_asset/www/modules/userlogin/index.html", login.getStringExtra("_loadUrl_extras"));
        assertFalse(window.isFinishing());
        sun(window).exec("closeWindow", "{}", "cb6");
        assertTrue(window.isFinishing());

        // MainTabAct is built first so closeAllWindow has another activity to close; its finish
        // shows only after the main looper runs pending work.
        MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
        MarsFullScreenWebWindow second = open(login);
        sun(second).exec("closeAllWindow", null, null);
        assertTrue(second.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** The device's contacts: the picked phone entry answers with its name and number. */
    public static class Contacts extends ContentProvider {
        /**
         * Fills one row to match whatever columns are asked for, with number and display name set
         * and the rest null, and adds it only when the Uri ends in 7; any other Uri gets an empty
         * cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = Phone.NUMBER.equals(columns[i]) ? "13912345678" : Phone.DISPLAY_NAME.equals(columns[i]) ? "张三" : null;
            }
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
