/*
 * A Robolectric test covers MsgCollectionFrag, which opens over a full-screen web window when the
 * page's Sun interface runs getCollectionMsg with a transaction from stubs/data.json. The test
 * walks through an unresolvable gallery pick, six gallery photos and a cancelled camera retake. It
 * then goes through an upload endpoint that answers with HTML, and a retry whose result reaches
 * the page's callback. The uploads and collectinfos that StandIn records are compared with the
 * picked file names, and a camera result is finally delivered after the window is recreated.
 */
package com.ralnonia.custservice.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.delegate.BaseWebViewDelegate;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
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

/** Detail collection over a web window: six photos uploaded, submitted, the page answered. */
@RunWith(RobolectricTestRunner.class)
public class MsgCollectionFragTest {
    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void sixPhotosUploadedSubmittedAndPageAnswered() throws Exception {
        // Registered so that gallery URIs resolve to files through Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        StandIn.call("POST", "_reset");
        StandIn.login("13800000002");
        JSONObject tran = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"))
                .getJSONArray("transactions").getJSONObject(1);
        tran.remove("check_code");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MarsFullScreenWebWindow.class)
                .putExtra("_loadUrl_extras", "file:///android_asset/www/modules/dealquery/index.html")
                .putExtra("_marsFullScreenWebWindowBaseDelegate", BaseWebViewDelegate.class.getName());
        ActivityController<MarsFullScreenWebWindow> ctl = Robolectric.buildActivity(MarsFullScreenWebWindow.class, i).setup();
        MarsFullScreenWebWindow window = ctl.get();
        WebView page = (WebView) window.findViewById(R.id.cordovaWebView);

        ((MarsWebViewFrag) shadowOf(page).getJavascriptInterface("Sun")).exec("getCollectionMsg", tran.toString(), "cb3");
        // Idling commits the fragment transaction that exec started, so the fragment can then be
        // found by its class's toString tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment frag = window.getSupportFragmentManager().findFragmentByTag(MsgCollectionFrag.class.toString());
        View v = frag.getView();
        assertEquals(tran.getString("tran_amt"), ((TextView) v.findViewById(R.id.tv_ticket_money)).getText().toString());

        v.findViewById(R.id.iv_ticket_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_photo).performClick();
        // Media answers this unknown URI with an empty cursor; the upload press that follows still
        // toasts that the ticket photo is missing.
        shadowOf(window).receiveResult(shadowOf(window).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/none")));
        v.findViewById(R.id.btn_upload).performClick();
        assertEquals("请完善小票照片！", ShadowToast.getTextOfLatestToast());
        int[] views = {R.id.iv_ticket_photo, R.id.iv_idcard_front, R.id.iv_idcard_back, R.id.iv_cust_photo, R.id.iv_card_front, R.id.iv_card_back};
        String[] names = new String[6];
        // The order of the views matches the keys checked below (ticket, ID front, ID back,
        // customer, card front, card back), and names[n] records each file.
        for (int n = 0; n < 6; n++) {
            v.findViewById(views[n]).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_photo).performClick();
            File f = File.createTempFile("pick", ".jpg");
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
            names[n] = f.getName();
            shadowOf(window).receiveResult(shadowOf(window).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Media.add(f)));
        }
        // a retake with the camera, cancelled, keeps the photo
        v.findViewById(views[0]).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
        shadowOf(window).receiveResult(shadowOf(window).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // A local server on a free port answers every path with status 200 and "<html>";
        // UPLOAD_BASE64_PHOTO points at it, and the first submission ends in the failure toast.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html>".getBytes());
            x.close();
        });
        html.start();
        String upload = GlobalConfig.UPLOAD_BASE64_PHOTO;
        GlobalConfig.UPLOAD_BASE64_PHOTO = "http://127.0.0.1:" + html.getAddress().getPort() + "/";
        // The finally block restores the static URL and stops the server even if the wait throws,
        // since GlobalConfig is shared with later code.
        try {
            v.findViewById(R.id.btn_upload).performClick();
            StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            GlobalConfig.UPLOAD_BASE64_PHOTO = upload;
            html.stop(0);
        }
        assertEquals("上传信息失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
        // The retry goes to the restored endpoint, and the progress text counts six photos.
        v.findViewById(R.id.btn_upload).performClick();
        assertEquals("正在上传照片第1张/共6张...", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(platform.ryx.R.id._customProgressDialogMessage)).getText().toString());
        // The page is answered through a javascript: URL that calls Sun._exec with the JSON reply
        // and the callback id given to exec.
        StandIn.await(() -> shadowOf(page).getLastLoadedUrl().endsWith("','cb3')"));
        assertEquals("javascript:Sun._exec('{\"msg\":\"上传信息成功！\",\"code\":\"0000\",\"result\":\"\"}','cb3')", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the fragment is no longer attached.
        assertFalse(frag.isAdded());

        JSONObject st = StandIn.state();
        JSONArray up = st.getJSONArray("uploads");
        JSONObject sent = st.getJSONArray("collectinfos").getJSONObject(0).getJSONObject("params");
        String[] keys = {"bill_path", "consumer_img1", "consumer_img2", "consumer_img3", "card_img1", "card_img2"};
        // The failed attempt posted to the local server, so StandIn's uploads hold only the
        // retry's six photos, in view order.
        for (int n = 0; n < 6; n++) {
            assertEquals(names[n], up.getJSONObject(n).getString("filename"));
            assertTrue(sent.getString(keys[n]).endsWith(up.getJSONObject(n).getString("file_path")));
        }

        // the window recreated while the camera is open: its answer reaches the new screen
        ((MarsWebViewFrag) shadowOf(page).getJavascriptInterface("Sun")).exec("getCollectionMsg", tran.toString(), "cb4");
        shadowOf(Looper.getMainLooper()).idle();
        window.getSupportFragmentManager().findFragmentByTag(MsgCollectionFrag.class.toString()).getView().findViewById(R.id.iv_ticket_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
        Intent camera = shadowOf(window).getNextStartedActivity();
        // The camera result goes to the recreated window; nothing was written to the camera's
        // output file, and the upload press there still asks for the ticket photo.
        window = ctl.recreate().get();
        shadowOf(window).receiveResult(camera, Activity.RESULT_OK, null);
        window.getSupportFragmentManager().findFragmentByTag(MsgCollectionFrag.class.toString()).getView().findViewById(R.id.btn_upload).performClick();
        assertEquals("请完善小票照片！", ShadowToast.getTextOfLatestToast());
    }
}
