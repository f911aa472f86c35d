/*
 * Opens MarsFullScreenWebWindow on the bundled index page, takes the object its WebView registered
 * under "Sun_public" and calls its methods as page script would. UI effects such as history
 * clearing and the loading dialog only show after the main looper runs its queued work, so the
 * tests call idle() before checking them. The scan test follows the whole round trip: marScanning
 * starts MarsCaptureActivity, that activity asks the camera for a photo, and the decoded result
 * returns to the page as a javascript: URL naming the callback id.
 */
package platform.ryx.mars.expose;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import platform.ryx.R;

/** The page's calls on "Sun_public" (MarsWebViewInterface). */
@RunWith(RobolectricTestRunner.class)
public class MarsWebViewInterfaceTest {
    private MarsFullScreenWebWindow window;
    private WebView page;
    private MarsWebViewInterface sunPublic;

    @Before
    public void openWindow() {
        window = Robolectric.buildActivity(MarsFullScreenWebWindow.class,
                new Intent().putExtra("_loadUrl_extras", "file:///android_asset/www/index.html")).setup().get();
        page = (WebView) window.findViewById(R.id.cordovaWebView);
        // Robolectric's WebView shadow exposes objects added with addJavascriptInterface by name;
        // the cast fixes the test to that class.
        sunPublic = (MarsWebViewInterface) shadowOf(page).getJavascriptInterface("Sun_public");
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work completes before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareDataPreferencesHistoryLoadingAndToast() throws Exception {
        sunPublic.setShareData("{\"shop\":\"M001\",\"count\":2}");
        // Invalid JSON must leave the previously stored share data untouched.
        sunPublic.setShareData("not json");
        assertEquals("M001", sunPublic.getShareData("shop"));
        // A numeric value is read back as the string "2".
        assertEquals("2", sunPublic.getShareData("count"));
        assertNull(sunPublic.getShareData("absent"));

        sunPublic.setSharePreferences("mars_page", "{\"a\":\"x\",\"b\":\"y\"}");
        // Broken JSON must leave the earlier keys in place, so the file still holds exactly a and
        // b.
        sunPublic.setSharePreferences("mars_page", "{broken");
        // The pairs land in the platform SharedPreferences file of the same name.
        assertEquals("y", window.getSharedPreferences("mars_page", 0).getString("b", null));
        JSONObject all = new JSONObject(sunPublic.getSharePreferences("mars_page"));
        assertEquals(2, all.length());
        assertEquals("x", all.getString("a"));
        assertEquals("x", sunPublic.getSharePreferences("mars_page", "a"));
        // A missing key gives an empty string here, whereas getShareData gives null.
        assertEquals("", sunPublic.getSharePreferences("mars_page", "absent"));
        sunPublic.deleteSharePreferences("mars_page");
        // After deletion, reading the whole file yields an empty JSON object rather than null.
        assertEquals(0, new JSONObject(sunPublic.getSharePreferences("mars_page")).length());

        sunPublic.clearHistory();
        idle();
        assertTrue(shadowOf(page).wasClearHistoryCalled());

        sunPublic.showLoading();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        TextView message = (TextView) loading.findViewById(R.id._customProgressDialogMessage);
        assertTrue(loading.isShowing());
        // Without a message argument the dialog's message view is hidden.
        assertEquals(View.GONE, message.getVisibility());
        sunPublic.dismissLoading();
        idle();
        assertFalse(loading.isShowing());
        // The same dialog instance is shown again, now with the given text.
        sunPublic.showLoading("正在提交");
        idle();
        assertTrue(loading.isShowing());
        assertEquals("正在提交", message.getText().toString());

        sunPublic.showToast("已保存", Toast.LENGTH_LONG);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marScanningAnswersTheDecodedQrCode() throws Exception {
        // Encodes a known payload into a 240 by 240 matrix and paints it pixel by pixel into a
        // bitmap used as the camera photo.
        BitMatrix code = new QRCodeWriter().encode("MARS-QR-0042", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap photo = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                photo.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        assertEquals("javascript:Sun._exec('{\"status\":\"1\",\"scanResult\":\"MARS-QR-0042\"}','scan1')",
                scan("scan1", Activity.RESULT_OK, photo));

        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A photo with no code and a cancelled capture both answer status 0.
        assertTrue(scan("scan2", Activity.RESULT_OK, blank).contains("{\"status\":\"0\""));
        assertTrue(scan("scan3", Activity.RESULT_CANCELED, null).contains("{\"status\":\"0\""));
    }

    /** The page scans, the camera answers with the photo: what the page got. */
    private String scan(String callbackId, int resultCode, Bitmap photo) {
        // Scanning must start MarsCaptureActivity; once built, it must request
        // ACTION_IMAGE_CAPTURE, and feeding back a result with the bitmap in the "data" extra must
        // make it finish.
        sunPublic.marScanning(callbackId);
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(MarsCaptureActivity.class.getName(), started.getComponent().getClassName());
        MarsCaptureActivity capture = Robolectric.buildActivity(MarsCaptureActivity.class, started).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(capture).receiveResult(camera, resultCode, new Intent().putExtra("data", photo));
        assertTrue(capture.isFinishing());
        idle();
        // After idling, the page's last loaded URL is the javascript: callback, which must end
        // with this callback id.
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.endsWith("','" + callbackId + "')"));
        return js;
    }
}
