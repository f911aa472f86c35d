/*
 * Robolectric tests run the Home tab's fragment inside a proxy activity, launched from the intent
 * that MainTabAct's tab spec holds, against StandIn, which is started once per class and reset
 * before each test. Each test logs a user in, opens the tab and waits for merchant text to appear.
 * Helpers then read the merchant header, the function grid's names and the shop list, and tap
 * entries while waiting on a toast, a started activity or a dialog. The api helper changes server
 * data during a test, and reload makes the screen fetch merchants again.
 */
package com.ralnonia.custservice.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.main.MainTabAct;
import com.ralnonia.custservice.widget.dialog.CustomProgressDialog;
import com.ralnonia.material.widget.SnackBar;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import platform.ryx.mars.act.MainTabActivityProxyForFragment;

/** The home screen, its functions and adding a shop: HomeFrag run from MainTabAct's Home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragTest {
    /**
     * StandIn is started once for the class, while reset runs before every test, so data changed
     * through api in one test does not carry into the next.
     */
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Before
    public void reset() {
        StandIn.call("POST", "_reset");
    }

    /**
     * Every call to home or open overwrites ctl and h, and every call to home overwrites token, so
     * after a second login the earlier activity is no longer reachable through them.
     */
    ActivityController<MainTabActivityProxyForFragment> ctl;
    Activity h;
    String token;

    /**
     * Sends a fixed password, the given token and the params JSON, URL-encoded as UTF-8, then
     * parses the reply as a JSON object; the JSONObject constructor throws if the reply is not
     * one.
     */
    static JSONObject api(String path, String token, String params) throws Exception {
        return new JSONObject(StandIn.call("POST", path + "?password=pass1234&token=" + token + "&params=" + URLEncoder.encode(params, "UTF-8")));
    }

    /** Logs the user in and opens the Home tab as the main screen defines it; waits for the merchants. */
    void home(String user) throws Exception {
        // The token is kept for later api calls and for the check that no log line contains it.
        token = StandIn.login(user);
        open();
        // shown() joins three fields with spaces, so an empty header still holds two spaces; the
        // trim makes the wait last until real merchant text arrives.
        StandIn.await(() -> !shown().trim().isEmpty());
    }

    void open() {
        // MainTabAct is built only to read its tab host; the spec tagged with HomeFrag's class
        // name plus "0" supplies the intent that launches the proxy activity hosting the fragment.
        TabHost tabs = (TabHost) Robolectric.buildActivity(MainTabAct.class).setup().get().findViewById(android.R.id.tabhost);
        ctl = Robolectric.buildActivity(MainTabActivityProxyForFragment.class,
                shadowOf(shadowOf(tabs).getSpecByTag(HomeFrag.class.getName() + "0")).getContentAsIntent()).setup();
        h = ctl.get();
    }

    void pref(String key, String value) {
        // Writes to the same user_config file that the app and pref(String) read; commit writes
        // synchronously, so the value is stored before the next step.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_config", 0).edit().putString(key, value).commit();
    }

    String pref(String key) {
        // Returns null for a key that was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_config", 0).getString(key, null);
    }

    String text(int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    String shown() {
        // Joins the id, name and contact fields with single spaces, for example "M004 <name>
        // <contact>".
        return text(R.id.tv_march_id) + " " + text(R.id.tv_march_name) + " " + text(R.id.tv_contact);
    }

    String grid() {
        AdapterView<?> gv = (AdapterView<?>) h.findViewById(R.id.gv_home);
        String names = "";
        // Each adapter item is a map, and its funName values are collected in grid order; an empty
        // adapter gives an empty string after the trim.
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            names += ((Map<?, ?>) gv.getAdapter().getItem(i)).get("funName") + " ";
        }
        return names.trim();
    }

    void pick(int shop) {
        AdapterView<?> lv = (AdapterView<?>) h.findViewById(R.id.lv_shops);
        // Clicks the shop at this position with a null view, passing the position as the id too.
        lv.performItemClick(null, shop, shop);
        StandIn.await(() -> true);
    }

    /** Taps a grid entry (or, for -1, the + button) and waits until the outcome shows. */
    void tap(int entry, Callable<Boolean> until) {
        // Reset first so that a toast condition only matches toasts raised by this tap and not an
        // identical one from earlier.
        ShadowToast.reset();
        if (entry < 0) {
            h.findViewById(R.id.ib_add).performClick();
        } else {
            ((AdapterView<?>) h.findViewById(R.id.gv_home)).performItemClick(null, entry, entry);
        }
        StandIn.await(until);
    }

    Callable<Boolean> toast(String text) {
        return () -> text.equals(ShadowToast.getTextOfLatestToast());
    }

    Intent opened(int entry) {
        // Waits until an activity start is queued, then consumes it with getNextStartedActivity so
        // that a later call sees only its own start.
        tap(entry, () -> shadowOf(h).peekNextStartedActivity() != null);
        return shadowOf(h).getNextStartedActivity();
    }

    /** The web module a started full-screen window loads, with its title. */
    static String module(Intent i) {
        return i.getStringExtra("_loadUrl_extras").replace("file:///android_asset/www/modules/", "") + " " + i.getStringExtra("_titleText");
    }

    static Dialog help() {
        // Returns the first shown dialog that contains the help layout, or null when none has been
        // shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.ll_widget_help) != null) {
                return d;
            }
        }
        return null;
    }

    void reload(String merch) throws Exception {
        // The test expects the resumed fragment to reload the merchants when isBindBack is "1",
        // and the last assertion checks that the fragment sets the flag back to "0".
        pref("isBindBack", "1");
        ctl.pause().resume();
        StandIn.await(() -> shown().startsWith(merch));
        assertEquals("0", pref("isBindBack"));
    }

    @Test
    public void homeShowsMerchantsDrawerGridAndNotices() throws Exception {
        home("13800000003");
        // This user has three shops, so the list is visible and the grid changes with the selected
        // shop.
        assertEquals("M004 李记水果 李娜 13900000002", shown());
        assertEquals(View.VISIBLE, h.findViewById(R.id.rl_list).getVisibility());
        assertEquals(3, ((AdapterView<?>) h.findViewById(R.id.lv_shops)).getAdapter().getCount());
        // No log message may contain the session token or the ID number that this user's shops
        // carry, the same one that reaches MerchAuthAct's params in
        // functionsCheckRuleAndRealNameStatus.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(token) || log.msg.contains("310101198502022345"));
        }
        assertEquals("店铺详情 交易查询 假日通 申请明细", grid());
        pick(0);
        assertEquals("M002 福满楼餐馆 李娜 13900000002", shown());
        assertEquals("店铺详情 交易查询", grid());
        pick(1);
        assertEquals("M003 顺风快修 李娜 13900000002", shown());
        assertEquals("店铺详情 交易查询 日结通 及时通 假日通 申请明细", grid());

        // A user with one shop sees the shop list hidden.
        home("13800000002");
        assertEquals("M001 鑫源便利店 张伟 13900000001", shown());
        assertEquals(View.GONE, h.findViewById(R.id.rl_list).getVisibility());
        View msg = h.findViewById(R.id.ib_msg);
        // The message button takes the unread background once notices load; tapping it opens the
        // notices module and switches it to the no-message background.
        StandIn.await(() -> shadowOf(msg.getBackground()).getCreatedFromResId() == R.drawable.main_iconmsg_background);
        msg.performClick();
        assertEquals("affiche/index.html 系统公告", module(shadowOf(h).getNextStartedActivity()));
        assertEquals(R.drawable.main_iconnomsg_background, shadowOf(msg.getBackground()).getCreatedFromResId());

        // Binding another merchant through the API gives this user a second shop, so after reload
        // the list holds two entries and is visible.
        api("ryx-payment/custservice/merchInfo/count", token, "{\"merch_id\":\"M005\",\"legal_person\":\"张伟\",\"legal_person_id\":\"110101198001011234\"}");
        reload("M005");
        assertEquals("店铺详情 交易查询 日结通 假日通 申请明细", grid());
        assertEquals(2, ((AdapterView<?>) h.findViewById(R.id.lv_shops)).getAdapter().getCount());
        assertEquals(View.VISIBLE, h.findViewById(R.id.rl_list).getVisibility());
    }

    @Test
    public void failingAnswerToastsAndCloses() {
        // With an expired token the merchant request fails: the fragment toasts the exit message,
        // the add button toasts the failure, and the activity finishes.
        pref("token", "expired");
        open();
        StandIn.await(toast("获取绑定商户失败，请稍后再试,程序将自动退出！"));
        h.findViewById(R.id.ib_add).performClick();
        assertEquals("获取绑定商户失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
        StandIn.await(h::isFinishing);

        StandIn.login("13800000001");
        open();
        // After a fresh login the test waits until no progress dialog is showing, then expects the
        // merchant id field to stay empty.
        StandIn.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomProgressDialog && d.isShowing()));
        assertEquals("", text(R.id.tv_march_id));
    }

    @Test
    public void functionsCheckRuleAndRealNameStatus() throws Exception {
        home("13800000003");
        // After a function opens, the preferences hold the selected shop's merch_id, org_id and
        // shop JSON.
        assertEquals("dealquery/index.html 交易查询", module(opened(1)));
        assertEquals("M004", pref("merch_id"));
        assertEquals("ORG02", pref("org_id"));
        assertTrue(pref("shop").contains("李记水果"));
        assertEquals("storeinfo/index.html 店铺详情", module(opened(0)));
        // For this shop, entry 2 only toasts that review is pending and stores auth_status "01";
        // no activity is started.
        tap(2, toast("您的信息正在审核，请耐心等待！"));
        assertEquals("01", pref("auth_status"));

        // For the second shop, entry 3 shows a not-opened snackbar, and entry 2 opens MerchAuthAct
        // with the flag, authed, rejection state and reason, and params naming the legal person
        // and the merchant.
        pick(1);
        SnackBar snack = (SnackBar) h.findViewById(R.id.main_sn);
        tap(3, () -> snack.getState() == SnackBar.STATE_SHOWN);
        assertEquals("该业务暂未开通", snack.getText().toString());
        Intent auth = opened(2);
        assertEquals(MerchAuthAct.class.getName(), auth.getComponent().getClassName());
        assertEquals("1 NN 04 营业执照照片不清晰，请重新上传", auth.getStringExtra("flag") + " " + auth.getStringExtra("authed") + " "
                + auth.getStringExtra("state") + " " + auth.getStringExtra("message"));
        JSONObject p = new JSONObject(auth.getStringExtra("params"));
        assertEquals("李娜 310101198502022345 M003", p.getString("legal_person") + " " + p.getString("legal_person_id") + " " + p.getString("merch_id"));
        assertEquals("T0", pref("business_type"));

        home("13800000002");
        assertEquals("storeinfo/index.html 店铺详情", module(opened(0)));

        // For this user entry 0 shows the help dialog, and nothing is started.
        home("13800000004");
        tap(0, () -> help() != null);
        assertTrue(help().isShowing());
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    @Test
    public void addShopReportsOrOpensBinding() throws Exception {
        home("13800000002");
        // With one shop the + button opens BindShopAct with flag "1" and a msg that joins the
        // legal person's name and ID number with '&'.
        Intent bind = opened(-1);
        assertEquals(BindShopAct.class.getName(), bind.getComponent().getClassName());
        assertEquals("1 张伟&110101198001011234", bind.getStringExtra("flag") + " " + bind.getStringExtra("msg"));

        api("ryx-payment/custservice/merchInfo/count", token, "{\"merch_id\":\"M005\",\"legal_person\":\"张伟\",\"legal_person_id\":\"110101198001011234\"}");
        reload("M005");
        // The newly bound shop has incomplete details, so + only toasts that.
        tap(-1, toast("张记面馆:尚未完善信息，请先完善！"));

        // real is left as an unclosed JSON object; each loop pass appends a card_img key holding
        // the file_path returned by the upload, and the closing brace is added in the submit call.
        String real = "{\"merch_id\":\"M005\",\"legal_person\":\"张伟\",\"legal_person_id\":\"110101198001011234\",\"real_flag\":\"01\"";
        for (int i = 1; i <= 2; i++) {
            real += ",\"card_img" + i + "\":\"" + api("master/public/file/uploadBase64", token, "{\"filecontent\":\"aGk=\",\"filename\":\"c.jpg\"}")
                    .getJSONObject("result").getString("file_path") + "\"";
        }
        assertEquals("0000", api("ryx-payment/custservice/merch/upload/real", token, real + "}").getString("code"));
        // Once the real-name record is submitted, + reports that the shop is under review.
        tap(-1, toast("张记面馆:正在审核，请耐心等待！"));

        api("ryx-payment/custservice/merchInfo/count", token, "{\"merch_id\":\"M006\",\"legal_person\":\"王芳\",\"legal_person_id\":\"44010119900303345X\"}");
        reload("M006");
        // A third bound shop reaches the binding limit: + toasts that and starts nothing.
        tap(-1, toast("已达到最大商户绑定限额！"));
        assertNull(shadowOf(h).getNextStartedActivity());
    }
}
