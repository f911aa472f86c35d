/*
 * Covers the update flow, started by hand from the About tab and automatically by MainTabAct, with
 * StandIn started once for the class. Each test registers package signatures and archive info with
 * Robolectric's package manager, triggers the check and accepts the dialog through accept. It then
 * waits for one outcome: an install intent, a toast, or nothing started. The work finishes after
 * the triggering call returns, so outcomes are polled with StandIn.await.
 */
package com.ralnonia.custservice.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.about.AboutFrag;
import com.ralnonia.custservice.main.MainTabAct;

import java.io.File;
import java.nio.file.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import platform.ryx.mars.act.MainTabActivityProxyForFragment;
import platform.ryx.mars.util.SizeUtil;

/** Update check by hand (About) and automatic (MainTabAct). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateUtilTest {
    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    private static Activity about() {
        // MainTabActivityProxyForFragment builds the fragment named in root_fragment_class, so
        // this activity shows AboutFrag by itself.
        Intent tab = new Intent().putExtra("root_fragment_class", AboutFrag.class.getName());
        return Robolectric.buildActivity(MainTabActivityProxyForFragment.class, tab).setup().get();
    }

    /** The installed package is signed "aa"; the downloaded archive is registered as our package signed sig. */
    private static File archive(Activity act, String sig) {
        // Both the installed package and the archive get signatures so the check has two sides to
        // compare. Matching strings (aa and aa) pass, while bb against aa is refused.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures = new Signature[]{new Signature("aa")};
        // The download must land at this path: a cust_service.apk directory in external storage
        // holding cust_service.apk.apk.
        File apk = new File(Environment.getExternalStorageDirectory(), "cust_service.apk/cust_service.apk.apk");
        PackageInfo info = new PackageInfo();
        info.packageName = act.getPackageName();
        info.signatures = new Signature[]{new Signature(sig)};
        shadowOf(act.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        return apk;
    }

    /** Waits for the update dialog showing the stand-in's update text and taps 更新. */
    private static void accept() throws Exception {
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is read from version.updateContent in stubs/data.json, so the test
        // follows any edit to that file.
        String content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"))
                .getJSONObject("version").getString("updateContent");
        assertEquals(content, ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the download.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void byHandNewerVersionDownloadsChecksAndInstalls() throws Exception {
        Activity act = about();
        File apk = archive(act, "aa");
        act.findViewById(R.id.layout_check_to_update).performClick();
        accept();
        StandIn.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the file that archive returned, so the download
        // location and the registered archive path must agree.
        assertEquals(Uri.fromFile(apk), install.getData());
        byte[] served = Files.readAllBytes(Paths.get("stubs/download/cust_service.apk"));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // Once the whole file is read, the progress text shows the same size on both sides and
        // 100%, e.g. 2048 bytes gives 2.00KB/2.00KB.
        String size = SizeUtil.convertSizeToString(served.length);
        assertEquals("下载进度：" + size + "/" + size + "　已完成：100%",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void byHandDownloadThatCannotBeWrittenSaysSo() throws Exception {
        Activity act = about();
        // A directory at the archive's path stops the download from being written as a file. That
        // must end in the failure toast, a closed progress dialog and no install.
        archive(act, "aa").mkdirs();
        act.findViewById(R.id.layout_check_to_update).performClick();
        accept();
        StandIn.await(() -> "下载失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void automaticCheckRefusesForeignlySignedPackage() throws Exception {
        // There is no tap here because MainTabAct starts the check itself during setup.
        Activity main = Robolectric.buildActivity(MainTabAct.class).setup().get();
        // The archive is signed bb while the installed package is signed aa, so installing must be
        // refused.
        archive(main, "bb");
        accept();
        StandIn.await(() -> "安装包校验失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void byHandSameVersionAndBadAnswerAreSaid() {
        Activity act = about();
        // Raising the installed versionCode to 2 must make the same answer count as not newer, so
        // only the up-to-date toast appears.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionCode = 2;
        act.findViewById(R.id.layout_check_to_update).performClick();
        StandIn.await(() -> "当前版本：1.0，已是最新版，无需更新！".equals(ShadowToast.getTextOfLatestToast()));
        String url = GlobalConfig.APP_UPDATE_URL;
        // Pointing the update URL at the apk download gives an answer that is not version data,
        // which must give the version-check failure toast. The finally block restores the URL for
        // later tests.
        GlobalConfig.APP_UPDATE_URL = StandIn.url("ryx-payment/download/cust_service.apk");
        try {
            act.findViewById(R.id.layout_check_to_update).performClick();
            StandIn.await(() -> "校验版本信息失败！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            GlobalConfig.APP_UPDATE_URL = url;
        }
        // Neither answer may open the update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
