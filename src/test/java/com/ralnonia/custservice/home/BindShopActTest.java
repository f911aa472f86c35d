/*
 * Binds merchants through BindShopAct against a server reset before each test. open logs a user in
 * and builds the activity with flag and msg extras. submit fills three fields, taps submit and
 * returns the toast text, and bound checks the server's record, the finish and the MerchAuthAct
 * started with state 00. The test walks the form checks and an already-taken merchant under flag
 * 0, then under flag 1 a legal person differing from msg, refused without a request, and a
 * matching one.
 */
package com.ralnonia.custservice.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Binding a merchant, after login (flag "0") or as an added shop (flag "1"). */
@RunWith(RobolectricTestRunner.class)
public class BindShopActTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Before
    public void reset() {
        StandIn.call("POST", "_reset");
    }

    /**
     * Set by open and read by submit and bound, so each open replaces the activity under test.
     */
    BindShopAct act;

    BindShopAct open(String user, String flag, String msg) throws Exception {
        StandIn.login(user);
        return act = Robolectric.buildActivity(BindShopAct.class, new Intent().putExtra("flag", flag).putExtra("msg", msg)).setup().get();
    }

    /** Fills the form, taps submit and returns the toast shown (null when none). */
    String submit(String merch, String person, String id) {
        // Resetting ties the wait and the returned text to this tap; null comes back when the
        // activity finished without a toast.
        ShadowToast.reset();
        ((EditText) act.findViewById(R.id.et_merch_id)).setText(merch);
        ((EditText) act.findViewById(R.id.et_legal_person)).setText(person);
        ((EditText) act.findViewById(R.id.et_legal_person_id)).setText(id);
        act.findViewById(R.id.btn_submit).performClick();
        StandIn.await(() -> ShadowToast.getLatestToast() != null || act.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    Intent bound(String user, String merch) throws Exception {
        assertTrue(StandIn.state().getJSONObject("bindings").getJSONArray(user).toString().contains(merch));
        assertTrue(act.isFinishing());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MerchAuthAct.class.getName(), next.getComponent().getClassName());
        assertEquals("00", next.getStringExtra("state"));
        return next;
    }

    @Test
    public void bindsAndHandsOnToRealNameInfo() throws Exception {
        open("13800000001", "0", null);
        assertEquals("请输入商户编号！", submit("", "王芳", "44010119900303345X"));
        // A blank name is refused like an empty one.
        assertEquals("请输入法人姓名！", submit("M006", " ", "44010119900303345X"));
        assertEquals("请输入法人身份证号！", submit("M006", "王芳", ""));
        assertEquals("该商户已被其他用户绑定", submit("M001", "张伟", "110101198001011234"));
        assertNull(submit("M006", "王芳", "44010119900303345X"));
        Intent next = bound("13800000001", "M006");
        assertEquals("0", next.getStringExtra("flag"));
        assertEquals("", next.getStringExtra("authed"));
        // params carries the submitted form as JSON.
        JSONObject p = new JSONObject(next.getStringExtra("params"));
        assertEquals("M006|王芳|44010119900303345X", p.getString("merch_id") + "|" + p.getString("legal_person") + "|" + p.getString("legal_person_id"));

        open("13800000002", "1", "张伟&110101198001011234");
        // Counting the server's logged requests lets the next check show that the mismatch was
        // caught without calling the server.
        int sent = StandIn.state().getJSONArray("requests").length();
        assertEquals("法人信息与已绑定商户不一致，请核对！", submit("M006", "王芳", "44010119900303345X"));
        assertEquals(sent, StandIn.state().getJSONArray("requests").length());
        assertNull(submit("M005", "张伟", "110101198001011234"));
        next = bound("13800000002", "M005");
        assertEquals("1", next.getStringExtra("flag"));
        assertEquals("NN", next.getStringExtra("authed"));
    }
}
