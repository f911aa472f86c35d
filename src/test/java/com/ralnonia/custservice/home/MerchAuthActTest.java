/*
 * Robolectric tests cover MerchAuthAct, the screen where a merchant supplies ID and bank card
 * photos for real-name review. Before each test the Media provider is registered, StandIn is reset
 * and logged in, and user opens the same user_config preferences that the app writes. photo
 * answers the chooser through the camera or the gallery with a real JPEG, upload presses the
 * button and checks the progress text, and sent compares StandIn's recorded state with the file
 * names that photo collected.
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
import android.widget.*;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.main.MainTabAct;
import com.ralnonia.custservice.utils.SharePreferenceUtil;
import com.ralnonia.material.widget.SnackBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The merchant's real-name photos, uploads and submission. */
@RunWith(RobolectricTestRunner.class)
public class MerchAuthActTest {
    /**
     * File names in the order their photos were supplied; sent pairs them with the last uploads,
     * so photos must be taken in the order of the keys passed to it.
     */
    private final List<String> names = new ArrayList<>();
    private SharePreferenceUtil user;

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Before
    public void login() throws Exception {
        // Registered before each test so that the camera's output URIs and gallery picks resolve
        // through Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        StandIn.call("POST", "_reset");
        StandIn.login("13800000003");
        user = new SharePreferenceUtil(RuntimeEnvironment.getApplication(), "user_config");
    }

    /**
     * flag, state, message and authed become string extras, and params is JSON naming the legal
     * person and the given merchant id.
     */
    private static ActivityController<MerchAuthAct> open(String flag, String merch, String state, String message, String authed) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchAuthAct.class).putExtra("flag", flag)
                .putExtra("params", "{\"legal_person\":\"李娜\",\"legal_person_id\":\"310101198502022345\",\"merch_id\":\"" + merch + "\"}")
                .putExtra("state", state).putExtra("message", message).putExtra("authed", authed);
        return Robolectric.buildActivity(MerchAuthAct.class, i).setup();
    }

    /** Taps the photo view, picks camera or gallery and answers it with a real JPEG. */
    private void photo(Activity act, int view, boolean camera) throws Exception {
        act.findViewById(view).performClick();
        // Idling the main looper lets the chooser dialog show before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.btn_photo : R.id.btn_select_photo).performClick();
        Intent asked = shadowOf(act).getNextStartedActivity();
        // For the camera, the output URI the activity requested maps through Media to the file to
        // write; for the gallery, a new temp file is written and then registered as the result's
        // data.
        File f = camera ? Media.files.get(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)) : File.createTempFile("pick", ".jpg");
        // An 8x8 RGB JPEG is a real image the activity can decode, so the view must end up with a
        // drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        names.add(f.getName());
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(Media.add(f)));
        assertNotNull(((ImageView) act.findViewById(view)).getDrawable());
    }

    private static void upload(Activity act, String progress) {
        act.findViewById(R.id.btn_upload).performClick();
        assertEquals(progress, ((TextView) ShadowDialog.getLatestDialog().findViewById(platform.ryx.R.id._customProgressDialogMessage)).getText().toString());
    }

    /** The submission the stand-in recorded names the last uploads, in order, under keys. */
    private void sent(String merch, String realFlag, String... keys) throws Exception {
        // Expects the merchant's recorded status to be "01" and the first recorded real-name
        // submission to carry realFlag.
        JSONObject st = StandIn.state();
        assertEquals("01", st.getJSONObject("statuses").getJSONObject(merch).getString("status"));
        JSONArray up = st.getJSONArray("uploads");
        JSONObject sent = st.getJSONArray("realnames").getJSONObject(0).getJSONObject("params");
        assertEquals(realFlag, sent.getString("real_flag"));
        // last indexes the first of the final keys.length uploads; with 4 keys after 4 uploads it
        // is 0, so upload i pairs with names[i] and keys[i], and the submitted value must end with
        // that upload's file_path.
        for (int i = 0, last = up.length() - keys.length; i < keys.length; i++) {
            assertEquals(names.get(i), up.getJSONObject(last + i).getString("filename"));
            assertTrue(sent.getString(keys[i]).endsWith(up.getJSONObject(last + i).getString("file_path")));
        }
        // Expects isBindBack to be "1", the same flag that HomeFragTest's reload sets to make the
        // home screen fetch its merchants again.
        assertEquals("1", user.loadStringSharedPreference("isBindBack"));
    }

    @Test
    public void fourPhotosUploadedInOrderSubmittedThenMainOpens() throws Exception {
        // The merchant id goes in as lower-case "m002", while sent expects "M002".
        MerchAuthAct act = open("0", "m002", "00", "", "").get();
        int[] views = {R.id.iv_usercard_front, R.id.iv_usercard_back, R.id.iv_card_front, R.id.iv_card_back};
        String[] missing = {"身份证正面", "身份证背面", "银行卡正面", "银行卡背面"};
        // Each press before a photo toasts the first one missing, in the order ID front, ID back,
        // card front, card back; i % 2 alternates between camera and gallery.
        for (int i = 0; i < 4; i++) {
            act.findViewById(R.id.btn_upload).performClick();
            assertEquals("请完善" + missing[i] + "照片！", ShadowToast.getTextOfLatestToast());
            photo(act, views[i], i % 2 == 0);
        }
        upload(act, "正在上传照片第1张/共4张...");
        // On success the activity finishes, toasts success and starts MainTabAct.
        StandIn.await(act::isFinishing);
        sent("M002", "00", "merch_img1", "merch_img2", "card_img1", "card_img2");
        assertEquals("提交信息成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(MainTabAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authedUserSendsCardPhotosReasonShownFailureSaid() throws Exception {
        String reason = "营业执照照片不清晰，请重新上传";
        // With flag "1" and authed "NN" the ID section is hidden, so only the two card photos are
        // required.
        ActivityController<MerchAuthAct> c = open("1", "M003", "04", reason, "NN");
        MerchAuthAct act = c.get();
        assertEquals(View.GONE, act.findViewById(R.id.ll_idcard).getVisibility());
        // Clicking the reason text shows a snackbar holding the rejection message.
        act.findViewById(R.id.reason_txt).performClick();
        SnackBar bar = (SnackBar) act.findViewById(R.id.auth_sn);
        assertEquals("未通过原因：" + reason, bar.getText().toString());
        assertEquals(SnackBar.STATE_SHOWN, bar.getState());
        act.findViewById(R.id.btn_upload).performClick();
        assertEquals("请完善银行卡正面照片！", ShadowToast.getTextOfLatestToast());
        // the camera is open for the card's back while the activity is recreated
        act.findViewById(R.id.iv_card_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photo).performClick();
        Intent camera = shadowOf(act).getNextStartedActivity();
        File back = Media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", back);
        // The camera result is delivered after the activity is recreated, so the new instance must
        // still know the photo's path; the back's file name is added after the front's to keep the
        // order of the keys.
        act = c.recreate().get();
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
        photo(act, R.id.iv_card_front, false);
        names.add(back.getName());
        String token = user.loadStringSharedPreference("token");
        // Without a token the submission fails with a toast, the activity stays open and
        // isBindBack stays empty.
        user.removeKey("token");
        act.findViewById(R.id.btn_upload).performClick();
        StandIn.await(() -> "提交信息失败，token无效请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(act.isFinishing());
        assertEquals("", user.loadStringSharedPreference("isBindBack"));

        user.saveSharedPreferences("token", token);
        // With the token restored, two photos are uploaded, and this time the activity finishes
        // without starting another one.
        upload(act, "正在上传照片第1张/共2张...");
        StandIn.await(act::isFinishing);
        assertNull(shadowOf(act).getNextStartedActivity());
        sent("M003", "01", "card_img1", "card_img2");
    }
}
