/*
 * Runs MarsAppUpdateUtils.updateNewVersion against a file served by StandIn. Confirming the prompt
 * downloads into the named directory under external storage with a progress dialog, then starts
 * the package installer on the saved file. A download that cannot be written ends in a failure
 * toast, with no installer started.
 */
package platform.ryx.mars.expose.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.ralnonia.custservice.StandIn;

import java.io.File;
import java.nio.file.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import platform.ryx.mars.util.SizeUtil;

/** The framework's update asks, downloads into the directory with progress and installs. */
@RunWith(RobolectricTestRunner.class)
public class MarsAppUpdateUtilsTest {
    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void updateNewVersionDownloadsAndInstalls() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        new MarsAppUpdateUtils(act).updateNewVersion(StandIn.url("ryx-payment/download/cust_service.apk"), "/marsdl", "mars.apk");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，请更新！", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Only the positive button starts the download; nothing is fetched before it.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The download runs asynchronously, so the test waits until the installer intent has been
        // started.
        StandIn.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent install = shadowOf(act).getNextStartedActivity();
        // "/marsdl" and "mars.apk" resolve to marsdl/mars.apk under the external storage root.
        File apk = new File(Environment.getExternalStorageDirectory(), "marsdl/mars.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        byte[] served = Files.readAllBytes(Paths.get("stubs/download/cust_service.apk"));
        // The saved file must match the served file byte for byte.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        String size = SizeUtil.convertSizeToString(served.length);
        // The final progress text shows the full size on both sides and 100%.
        assertEquals("下载进度：" + size + "/" + size + "　已完成：100%",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void downloadThatCannotBeWrittenSaysSo() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A directory at the target file's path makes the write fail.
        new File(Environment.getExternalStorageDirectory(), "marsdl/mars.apk").mkdirs();
        new MarsAppUpdateUtils(act).updateNewVersion(StandIn.url("ryx-payment/download/cust_service.apk"), "/marsdl", "mars.apk");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> "下载失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the progress dialog is closed and no install intent is sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
