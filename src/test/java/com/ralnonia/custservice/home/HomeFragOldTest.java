/*
 * Hosts HomeFragOld in MainTabActivityProxyForFragment against a server reset once for the class.
 * home logs a user in, opens the screen and waits for a merchant id. shown folds the merchant
 * fields, terminal rows and T+0 visibility into one string, and tap clicks a view and waits for a
 * started activity or a toast. The first test covers a user's merchant, switching shops from the
 * drawer, the entries with their saved preferences, and the add button for two users. The second
 * covers no merchants and an expired token.
 */
package com.ralnonia.custservice.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.widget.dialog.CustomProgressDialog;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.ryx.mars.act.MainTabActivityProxyForFragment;

/** The old home screen in a tab's proxy activity: merchants, terminals, drawer, entries, add shop. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragOldTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
        StandIn.call("POST", "_reset");
    }

    Activity h;

    void home(String user) throws Exception {
        StandIn.login(user);
        open();
        // The merchant id is filled only after the load answers, so empty text means not loaded
        // yet.
        StandIn.await(() -> !text(R.id.tv_march_id).isEmpty());
    }

    void open() {
        h = Robolectric.buildActivity(MainTabActivityProxyForFragment.class, new Intent(RuntimeEnvironment.getApplication(),
                MainTabActivityProxyForFragment.class).putExtra("root_fragment_class", HomeFragOld.class.getName())).setup().get();
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_config", 0);
    }

    String text(int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    /** The merchant shown, its terminals and whether the T+0 entry shows. */
    String shown() {
        // Rows are built straight from the adapter, so terminal ids are read without layout; a
        // merchant with two terminals yields its four fields, both ids, then T+0 if the entry is
        // visible.
        AdapterView<?> pos = (AdapterView<?>) h.findViewById(R.id.lv_pos);
        String s = text(R.id.tv_march_id) + " " + text(R.id.tv_march_name) + " " + text(R.id.tv_contact) + " " + text(R.id.tv_march_binddate);
        for (int i = 0; i < pos.getAdapter().getCount(); i++) {
            s += " " + ((TextView) pos.getAdapter().getView(i, null, pos).findViewById(R.id.tv_term_id)).getText();
        }
        return s + (h.findViewById(R.id.ll_apply).getVisibility() == View.VISIBLE ? " T+0" : "");
    }

    Intent tap(int id) {
        ShadowToast.reset();
        h.findViewById(id).performClick();
        // Waits for either outcome; the returned intent is null when the tap only raised a toast.
        StandIn.await(() -> shadowOf(h).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(h).getNextStartedActivity();
    }

    @Test
    public void showsMerchantsTerminalsDrawerAndEntries() throws Exception {
        home("13800000003");
        assertEquals("M004 李记水果 李娜 13900000002 入网日期：18-05-05 T0004001 T0004002 T+0", shown());
        assertEquals(View.VISIBLE, h.findViewById(R.id.ll_sliding).getVisibility());
        assertEquals(View.VISIBLE, h.findViewById(R.id.rl_list).getVisibility());
        AdapterView<?> shops = (AdapterView<?>) h.findViewById(R.id.lv_shops);
        assertEquals(3, shops.getAdapter().getCount());

        Intent i = tap(R.id.ll_apply);
        assertEquals("file:///android_asset/www/modules/todayapply/index.html T+0申请", i.getStringExtra("_loadUrl_extras") + " " + i.getStringExtra("_titleText"));
        assertEquals("01", prefs().getString("auth_status", ""));

        // Clicks the first drawer row; await(() -> true) runs one 100 ms looper pass so work
        // posted by the click runs before the check.
        shops.performItemClick(null, 0, 0);
        StandIn.await(() -> true);
        assertEquals("M002 福满楼餐馆 李娜 13900000002 入网日期：16-07-01 T0002001", shown());
        i = tap(R.id.ll_query);
        assertEquals("file:///android_asset/www/modules/dealquery/index.html", i.getStringExtra("_loadUrl_extras"));
        assertEquals("M002", prefs().getString("merch_id", ""));
        i = tap(R.id.ll_terminal);
        assertEquals(MerchAuthAct.class.getName(), i.getComponent().getClassName());
        // This tap both opens MerchAuthAct and shows a toast, checked below.
        assertEquals("1 NN 00 M002", i.getStringExtra("flag") + " " + i.getStringExtra("authed") + " " + i.getStringExtra("state") + " "
                + new JSONObject(i.getStringExtra("params")).getString("merch_id"));
        assertEquals("请完善用户信息！", ShadowToast.getTextOfLatestToast());

        assertNull(tap(R.id.ib_add));
        assertEquals("已达到最大商户绑定限额！", ShadowToast.getTextOfLatestToast());
        // A new home for a second user replaces h.
        home("13800000002");
        i = tap(R.id.ib_add);
        assertEquals(BindShopAct.class.getName() + " 1 张伟&110101198001011234",
                i.getComponent().getClassName() + " " + i.getStringExtra("flag") + " " + i.getStringExtra("msg"));
    }

    @Test
    public void noMerchantsOrFailedLoadLeaveNoSpinnerAndAddSaysSo() throws Exception {
        StandIn.login("13800000001");
        open();
        // This user has no merchant, so home's wait for an id would never end; instead it waits
        // until no progress dialog is showing.
        StandIn.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomProgressDialog && d.isShowing()));
        // An invalid token makes the next load fail, which shows a toast.
        prefs().edit().putString("token", "expired").commit();
        open();
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertNull(tap(R.id.ib_add));
        assertEquals("获取绑定商户失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
    }
}
