/*
 * Robolectric tests cover TicketCollectionFrag, which the page opens over a full-screen web window
 * by calling getTicketMsg through its Sun JavaScript interface. openPage resets StandIn, logs in,
 * loads the first transaction from stubs/data.json and takes out its check_code, keeping it in
 * code for the tests to type. Helpers open the fragment, find its view after idling, take a camera
 * photo and press upload with an entered code. The page's answer is read back as the last loaded
 * javascript: URL.
 */
package com.ralnonia.custservice.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.delegate.BaseWebViewDelegate;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import android.support.v4.app.Fragment;

import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.MarsWebViewFrag;

/** The page's getTicketMsg opens the ticket collection over the web window. */
@RunWith(RobolectricTestRunner.class)
public class TicketCollectionFragTest {
    /**
     * Set again by openPage before every test; window is replaced after a recreate.
     */
    private ActivityController<MarsFullScreenWebWindow> ctl;
    private MarsFullScreenWebWindow window;
    private WebView page;
    private JSONObject ticket;
    private String code;

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Before
    public void openPage() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        StandIn.call("POST", "_reset");
        StandIn.login("13800000002");
        ticket = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"))
                .getJSONArray("transactions").getJSONObject(0);
        // remove returns the value it removes, so code holds the expected check code while the
        // ticket sent to the page no longer carries it.
        code = (String) ticket.remove("check_code");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MarsFullScreenWebWindow.class)
                .putExtra("_loadUrl_extras", "file:///android_asset/www/modules/dealquery/index.html")
                .putExtra("_marsFullScreenWebWindowBaseDelegate", BaseWebViewDelegate.class.getName());
        ctl = Robolectric.buildActivity(MarsFullScreenWebWindow.class, i).setup();
        window = ctl.get();
        page = (WebView) window.findViewById(R.id.cordovaWebView);
    }

    /** The page calls Sun.exec("getTicketMsg", ticket, callbackId). */
    private View open(String callbackId) {
        ((MarsWebViewFrag) shadowOf(page).getJavascriptInterface("Sun")).exec("getTicketMsg", ticket.toString(), callbackId);
        return view();
    }

    private View view() {
        // Idling commits pending fragment transactions; null means the fragment was removed or
        // never added.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = window.getSupportFragmentManager().findFragmentByTag(TicketCollectionFrag.class.toString());
        return f == null ? null : f.getView();
    }

    private static String answer(String msg, String code, String callbackId) {
        // For example, answer("x", "0000", "cb1") gives
        // javascript:Sun._exec('{"msg":"x","code":"0000","result":""}','cb1').
        return "javascript:Sun._exec('{\"msg\":\"" + msg + "\",\"code\":\"" + code + "\",\"result\":\"\"}','" + callbackId + "')";
    }

    /** Taps the photo, picks the camera and writes the JPEG it takes; returns the camera's intent. */
    private Intent camera(View v) throws Exception {
        v.findViewById(R.id.iv_ticket_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
        Intent camera = shadowOf(window).getNextStartedActivity();
        // The JPEG is written to the file that Media registered for the camera's output URI before
        // any result is delivered.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", Media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        return camera;
    }

    private String upload(View v, String entered) {
        ((EditText) v.findViewById(R.id.et_ticket_code)).setText(entered);
        v.findViewById(R.id.btn_upload).performClick();
        // ShadowToast is not reset here, so a press that toasts nothing returns an earlier toast;
        // results that arrive later are waited for with StandIn.await.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ticketCheckedUploadedSubmittedAndPageAnswered() throws Exception {
        View v = open("cb1");
        int[] ids = {R.id.tv_ticket_money, R.id.tv_ticket_invoiceno, R.id.tv_ticket_hostserial, R.id.tv_ticket_date};
        String[] shown = {ticket.getString("real_tran_amt"), ticket.getString("invoice_no"), ticket.getString("host_serial"), "日   期：2024-03-15 10:30:15"};
        for (int n = 0; n < 4; n++) {
            assertEquals(shown[n], ((TextView) v.findViewById(ids[n])).getText().toString());
        }
        v.findViewById(R.id.tv_ticket_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ll_widget_help));

        // Validation is checked in order: the photo first, then an empty code, then the code's
        // length, then the server's check.
        assertEquals("请完善小票照片！", upload(v, code));
        Intent camera = camera(v);
        File photo = Media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(window).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) v.findViewById(R.id.iv_ticket_photo)).getDrawable());

        assertEquals("请完善小票校验码信息！", upload(v, ""));
        // A code one character short is rejected before anything is sent.
        assertEquals("小票验证码为最后6位!", upload(v, code.substring(1)));
        // A wrong code of the right length, 000000 or 111111 whichever differs from code, is
        // rejected by the server, and no collectinfo is recorded.
        upload(v, code.equals("000000") ? "111111" : "000000");
        StandIn.await(() -> "请检查小票校验码是否正确！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, StandIn.state().getJSONArray("collectinfos").length());

        // The correct code answers the page with success, removes the fragment, and records the
        // photo's upload and the check_code.
        upload(v, code);
        StandIn.await(() -> shadowOf(page).getLastLoadedUrl().endsWith("','cb1')"));
        assertEquals(answer("上传信息成功！", "0000", "cb1"), shadowOf(page).getLastLoadedUrl());
        assertNull(view());
        JSONObject st = StandIn.state();
        JSONObject up = st.getJSONArray("uploads").getJSONObject(0);
        assertEquals(photo.getName(), up.getString("filename"));
        JSONObject sent = st.getJSONArray("collectinfos").getJSONObject(0).getJSONObject("params");
        assertTrue(sent.getString("bill_path").endsWith(up.getString("file_path")));
        assertEquals(code, sent.getString("check_code"));
    }

    @Test
    public void backAnswersInterrupted() {
        open("cb2");
        // Back while the fragment is shown answers the callback with code "0001" and removes the
        // fragment.
        window.onBackPressed();
        assertEquals(answer("操作中断！", "0001", "cb2"), shadowOf(page).getLastLoadedUrl());
        assertNull(view());
    }

    @Test
    public void cameraPhotoKeptWhenRecreated() throws Exception {
        Intent camera = camera(open("cb3"));
        // The camera result reaches the recreated window's fragment, and the photo taken is the
        // one uploaded.
        window = ctl.recreate().get();
        shadowOf(window).receiveResult(camera, Activity.RESULT_OK, null);
        upload(view(), code);
        StandIn.await(() -> StandIn.state().getJSONArray("collectinfos").length() == 1);
        assertEquals(Media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getName(),
                StandIn.state().getJSONArray("uploads").getJSONObject(0).getString("filename"));
    }
}
