/*
 * Collects four card photos for a merchant (front and back of the ID card, front and back of the
 * bank card), uploads each one as Base64 to one endpoint, then posts the returned file paths and
 * merchant fields from the launching intent to a second endpoint. Tapping an image view opens a
 * dialog to take or pick a photo. onActivityResult sends the result to photoSelected, which shows
 * a thumbnail and marks the slot in arrImages, while the chosen file is kept in mapFiles. The
 * upload button runs commit, which starts the chained uploadPhotos(0). Each successful upload
 * stores its server path in arrUrls and moves to the next index, and index 4 calls uploadAuthMsgs.
 * When blAuthed is set, the two ID-card slots are skipped at every step.
 */
package com.ralnonia.custservice.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.logger.MyLogger;
import com.ralnonia.custservice.main.MainTabAct;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.DialogUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.PhotoUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;
import com.ralnonia.material.app.DialogFragment;
import com.ralnonia.material.app.SimpleDialog;
import com.ralnonia.material.widget.SnackBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商户身份证等信息录入
 */
public class MerchAuthAct extends FragmentActivity implements View.OnClickListener {

    /**
     * A new one is created by each popChooseDialog call and kept here so the dialog's own button
     * handlers can dismiss it.
     */
    private DialogFragment photoSelectDialog;
    private DialogFragment reasonDialog;
    private SnackBar mSnackBar;			//弹出消息
    private TextView reason_txt;
    private Button btnUpload;
    private Button btnBack;     //返回按钮

    /**
     * Target file of the latest camera capture. Its path is also saved in the photo_config
     * preferences, and photoSelected reads it back from there rather than from this field.
     */
    private File fileBase;

    private ImageView ivCardFront;
    private ImageView ivCardBack;
    private ImageView ivUserFront;
    private ImageView ivUserBack;

    /**
     * Keyed by slot index as a string ("0" to "3") and created lazily by whichever path stores a
     * file first. Choosing a slot again overwrites its entry. uploadPhotos reads files from here
     * by position.
     */
    private Map<String, File> mapFiles;

    private String callbackId;
    private Context context;
    private Dialog chooseDialog = null;

    /**
     * Ends with a slash so file names can be appended directly. initFileDir creates it on startup.
     */
    private String fileBaseDir = android.os.Environment.getExternalStorageDirectory().getPath() + "/RYX/T0APPLY/";

    /**
     * Slot indices 0 to 3. They serve as camera request codes, as gallery request codes minus 100,
     * as mapFiles keys, and as positions in arrImages and arrUrls.
     */
    private final int USERCARD_FRONT = 0;//身份证正面
    private final int USERCARD_BACK = 1;//身份证反面
    private final int BANKCARD_FRONT = 2;//银行卡正面
    private final int BANKCARD_BACK = 3;//银行卡背面
    /**
     * Read from the intent. "0" means leaving this screen (back key, title bar, or successful
     * submit) starts MainTabAct before finishing; any other value just finishes.
     */
    private String flag = "";
    /**
     * Parsed from the "params" extra. It stays null if parsing fails. uploadAuthMsgs reads
     * merch_id, legal_person_id and legal_person from it.
     */
    private JSONObject passjObj;

    private SharePreferenceUtil spUtil;

    /**
     * photoSelected sets a slot to 1. commit requires 1 in every slot it checks before any upload
     * starts.
     */
    int[] arrImages = new int[]{0, 0, 0, 0};    //拍照计数器
    String[] arrUrls = new String[]{"", "", "", ""};    //上传成功后服务端返回的照片路径（用于提交商户信息）
    private String state = "";             //未过审返回时的状态
    private String message = "";           //未过审返回时的原因
    /**
     * Set only when the "authed" extra equals "NN". In that case the ID-card section is hidden,
     * slots 0 and 1 are skipped by commit and uploadPhotos, and real_flag "01" is sent.
     */
    private Boolean blAuthed = false;    //是否已经是正常用户（正常用户不录入身份证相关信息）

    private MyLogger logger = MyLogger.initLogger(MerchAuthAct.class.getSimpleName());
    private DialogUtil dialogUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merch_auth_fragment);
        initView();
    }

    private void initView() {

        mSnackBar = (SnackBar) findViewById(R.id.auth_sn);
        spUtil = new SharePreferenceUtil(getApplicationContext(), "photo_config");
        // Must run before the state and blAuthed checks at the end of this method, because those
        // read fields that getIntentParams fills.
        initFileDir();
        getIntentParams();
        dialogUtil = new DialogUtil(this);
        ivUserFront = (ImageView) findViewById(R.id.iv_usercard_front);
        ivUserFront.setOnClickListener(this);
        ivUserBack = (ImageView) findViewById(R.id.iv_usercard_back);
        ivUserBack.setOnClickListener(this);
        ivCardFront = (ImageView) findViewById(R.id.iv_card_front);
        ivCardFront.setOnClickListener(this);
        ivCardBack = (ImageView) findViewById(R.id.iv_card_back);
        ivCardBack.setOnClickListener(this);
        btnUpload = (Button) findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.titlebar_btn);
        btnBack.setOnClickListener(this);
        // The warning row, and the click listener for the rejection reason, exist only when state
        // is "04". The reason snackbar is unreachable in any other state.
        if ("04".equals(state)) {
            findViewById(R.id.rl_warn_msg).setVisibility(View.VISIBLE);
            reason_txt = (TextView) findViewById(R.id.reason_txt);
            reason_txt.setOnClickListener(this);
        }
        if (blAuthed) {
            findViewById(R.id.ll_idcard).setVisibility(View.GONE);

        }
    }

    /**
     * 接收补件需要的参数
     */
    private void getIntentParams() {
        // Expects the launching intent to carry extras. With none, bundle is null and the
        // getString calls below throw.
        Bundle bundle = getIntent().getExtras();
        flag = bundle.getString("flag");
        try {
            // A missing or malformed "params" extra is caught here, leaving passjObj null.
            passjObj = new JSONObject(bundle.getString("params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        state = bundle.getString("state");
        message = bundle.getString("message");
        if ("NN".equals(bundle.getString("authed"))) {
            blAuthed = true;
        }
    }

    private void openCameraTakePhoto(int type) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmss");
        String str = formatter.format(new Date());
        String imgTempName = fileBaseDir + str + ".jpg";
        logger.e("imgTempName=" + imgTempName);
        File imgFile = new File(fileBaseDir, imgTempName);

        if (mapFiles == null) {
            mapFiles = new HashMap<String, File>();
        }

        mapFiles.put(String.valueOf(type), imgFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
        intent.putExtra("scale", true);

        startActivityForResult(intent, type);
    }

    /**
     * 弹出图片获取方式对话框
     */
    private void popChooseDialog(final int type) {
        // The Builder subclass overrides build to attach handlers to the two buttons in the
        // inflated content view. photoSelectDialog is assigned before show, so it is already set
        // by the time either button is clicked.
        com.ralnonia.material.app.Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

            @Override
            public com.ralnonia.material.app.Dialog build(Context context) {
                com.ralnonia.material.app.Dialog dialog = super.build(context);
                dialog.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        photoSelectDialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        fileBase = new File(fileBaseDir + System.currentTimeMillis() + ".jpg");
                        //文件不存在时创建其父目录
                        if (!fileBase.exists()) {
                            File vDirPath = fileBase.getParentFile();
                            vDirPath.mkdirs();
                        }

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileBase));
                        Log.e("tackPhoto", fileBase.getPath());
                        // Slot and path are saved before launching the camera. On return,
                        // onActivityResult passes -1, and photoSelected reads both values back
                        // from here.
                        spUtil.saveSharedPreferences("photo_index", type);
                        spUtil.saveSharedPreferences("photo_path", fileBase.getAbsolutePath());
                        startActivityForResult(intent, type);
                    }
                });
                dialog.findViewById(R.id.btn_select_photo).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        photoSelectDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Gallery request codes are offset by 100 so onActivityResult can tell
                        // them apart from camera codes 0 to 3. Picking for BANKCARD_FRONT uses
                        // 102, and 102 - 100 = 2 restores the slot.
                        startActivityForResult(intent, 100 + type);
                    }
                });
                return dialog;
            }

        };
        builder.title("请选择照片获取方式")
                .contentView(R.layout.widget_choose_photo_dialog);
        photoSelectDialog = DialogFragment.newInstance(builder);
        photoSelectDialog.show(getSupportFragmentManager(), null);
    }

    private void photoSelected(int type, String path) {
        // -1 signals a camera return: slot and path come from preferences, and the file is
        // registered in mapFiles here. The gallery caller has already registered its file before
        // calling.
        if (type == -1) {
            type = spUtil.loadIntSharedPreference("photo_index");
            path = spUtil.loadStringSharedPreference("photo_path");
            if (mapFiles == null) {
                mapFiles = new HashMap<String, File>();
            }
            mapFiles.put(String.valueOf(type), new File(path));
        }
        switch (type) {
            case USERCARD_FRONT:
                ivUserFront.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivUserFront));
                break;
            case USERCARD_BACK:
                ivUserBack.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivUserBack));
                break;
            case BANKCARD_FRONT:
                ivCardFront.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivCardFront));
                break;
            case BANKCARD_BACK:
                ivCardBack.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivCardBack));
                break;
        }

        // type must be 0 to 3 here, otherwise the array index throws. Marking happens only after
        // the thumbnail is set.
        arrImages[type] = 1;
    }

    /**
     * 提交之前检查信息是否完整
     */
    private void commit() {
        // Checks slots in order and stops at the first empty one, showing only that slot's toast.
        // For example, with slots 1 and 3 both empty, only the ID-card back message appears.
        for (int i = 0; i < arrImages.length; i++) {
            if (blAuthed && (i == USERCARD_FRONT || i == USERCARD_BACK)) {//非正常用户这四张照片需要上传，正常用户只传后两张
                continue;
            }
            if (arrImages[i] == 0) {
                switch (i) {
                    case USERCARD_FRONT:
                        Toast.makeText(getApplicationContext(), "请完善身份证正面照片！", Toast.LENGTH_SHORT).show();
                        break;
                    case USERCARD_BACK:
                        Toast.makeText(getApplicationContext(), "请完善身份证背面照片！", Toast.LENGTH_SHORT).show();
                        break;
                    case BANKCARD_FRONT:
                        Toast.makeText(getApplicationContext(), "请完善银行卡正面照片！", Toast.LENGTH_SHORT).show();
                        break;
                    case BANKCARD_BACK:
                        Toast.makeText(getApplicationContext(), "请完善银行卡背面照片！", Toast.LENGTH_SHORT).show();
                        break;
                }
                return;
            }
        }

        // Reached only when every required slot is marked, so each position uploadPhotos reads has
        // a file in mapFiles.
        uploadPhotos(0);
    }

    /**
     * 上传照片
     *
     * @param pos 要上传第几张照片
     */
    private void uploadPhotos(final int pos) {

        // Index 4 ends the chain. The progress dialog stays open into uploadAuthMsgs, which is
        // where it is hidden.
        if (pos == 4) {
            dialogUtil.setProgressDialogMessage("提交信息中，请稍后...");
            uploadAuthMsgs();
        } else if ((pos == USERCARD_FRONT || pos == USERCARD_BACK) && blAuthed) {
            uploadPhotos(pos + 1);
        } else {
            dialogUtil.showProgressDialog("", false);
            String total;
            if (blAuthed) {
                total = "2";
            } else {
                total = "4";
            }
            // Number shown to the user. A full set uses pos + 1, so pos 0 shows "1 of 4".
            // Authenticated uploads start at pos 2, so pos - 1 shows "1 of 2", and pos 3 shows "2
            // of 2".
            int i = blAuthed ? pos - 1 : pos + 1;
            dialogUtil.setProgressDialogMessage("正在上传照片第" + String.valueOf(i) + "张/共" + total + "张...");

            final String url = GlobalConfig.UPLOAD_BASE64_PHOTO;
            // Queues the request setup on the main thread's looper, after the current message
            // finishes.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RequestParams params = new RequestParams();
                    File file = mapFiles.get(String.valueOf(pos));
                    JSONObject jsObj = new JSONObject();
                    try {
                        // A failure while reading or encoding the file goes to the generic catch,
                        // which ends the whole chain with a toast and hides the dialog. A
                        // JSONException is only printed, and the object is sent as far as it was
                        // built.
                        jsObj.put("filecontent", PhotoUtil.encodeBase64File(file.getAbsolutePath()));
                        jsObj.put("filename", file.getName());
                        jsObj.put("upload_tag", "custService");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        dialogUtil.hideProgressDialog();
                        return;
                    }
                    params.put("params", jsObj.toString());
                    Log.e("uploadPhotos_params", file.getName());
                    HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
                        @Deprecated
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String content) {
                            try {
                                JSONObject jObj = new JSONObject(content);
                                String code = jObj.getString("code");
                                if (DataUtil.CODE_SUCCESS.equals(code)) {
                                    JSONObject jObjResult = new JSONObject(jObj.getString("result"));
                                    // The server path is stored by slot before the next position
                                    // starts. Because the chain continues only from this callback,
                                    // uploads run one at a time in slot order.
                                    arrUrls[pos] = jObjResult.getString("file_path");
                                    uploadPhotos(pos + 1);
                                } else {
                                    Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    dialogUtil.hideProgressDialog();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                                dialogUtil.hideProgressDialog();
                            }
                        }

                        @Deprecated
                        @Override
                        public void onFailure(Throwable error, String content) {
                            Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            dialogUtil.hideProgressDialog();
                        }
                    });
                }
            });
        }
    }

    /**
     * 提交商户信息
     */
    private void uploadAuthMsgs() {
        final String url = GlobalConfig.CUSTSERVICE_MERCH_UPLOAD_REAL;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                RequestParams params = new RequestParams();
                // The token comes from user_config preferences and is sent as its own parameter
                // next to the JSON.
                final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
                JSONObject jsObj = new JSONObject();
                try {
                    // A full set sends the ID-card URLs (FILE_UPLOAD_URL plus the returned path)
                    // with real_flag "00". An authenticated user sends "01" and empty ID-card
                    // images.
                    if(!blAuthed) {
                        jsObj.put("merch_img1", GlobalConfig.FILE_UPLOAD_URL + arrUrls[USERCARD_FRONT]);
                        jsObj.put("merch_img2", GlobalConfig.FILE_UPLOAD_URL + arrUrls[USERCARD_BACK]);
                        jsObj.put("real_flag", "00");
                    }else{
                        jsObj.put("real_flag", "01");
                        jsObj.put("merch_img1", "");
                        jsObj.put("merch_img2", "");
                    }
                    jsObj.put("card_img1", GlobalConfig.FILE_UPLOAD_URL + arrUrls[BANKCARD_FRONT]);
                    jsObj.put("card_img2", GlobalConfig.FILE_UPLOAD_URL + arrUrls[BANKCARD_BACK]);
                    // merch_id is uppercased before sending. Any exception in this block, such as
                    // a missing key or a null passjObj, is only printed, and the request still
                    // goes out with the fields put before it.
                    jsObj.put("merch_id", passjObj.getString("merch_id").toUpperCase());
                    jsObj.put("legal_person_id", passjObj.getString("legal_person_id"));
                    jsObj.put("legal_person", passjObj.getString("legal_person"));

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                params.add("token", userConfigUtil.loadStringSharedPreference("token"));
                params.put("params", jsObj.toString());
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
                    @Deprecated
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        Log.e("CUSTSERVICE_MERCH_UPLOAD_REAL_result", content);
                        try {
                            JSONObject jObj = new JSONObject(content);
                            String code = jObj.getString("code");
                            if (DataUtil.CODE_SUCCESS.equals(code)) {
                                Toast.makeText(getApplicationContext(), "提交信息成功！", Toast.LENGTH_SHORT).show();

                                // On success, isBindBack is set to "1" and the screen leaves
                                // according to flag. On a non-success code, the server's msg is
                                // shown and the user stays here.
                                userConfigUtil.saveSharedPreferences("isBindBack", "1");
                                if ("0".equals(flag)) {
                                    startActivity(new Intent(getApplicationContext(), MainTabAct.class));
                                    finish();
                                } else {
                                    finish();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "提交信息失败，" + jObj.getString("msg") + "请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "提交信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both the success and the error branch, so the progress dialog
                        // started in uploadPhotos is always closed.
                        dialogUtil.hideProgressDialog();
                    }

                    @Deprecated
                    @Override
                    public void onFailure(Throwable error, String content) {
                        Toast.makeText(getApplicationContext(), "提交信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        dialogUtil.hideProgressDialog();
                    }
                });
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Canceled or failed results are ignored, so the slot keeps its earlier photo and mark.
        if (resultCode == RESULT_OK) {
            if (requestCode >= 100) {
                Log.e("msgColl", "选择相册后返回" + resultCode);
                if (intent != null) {
                    // The returned content Uri is resolved to a file path. A null path drops the
                    // pick without marking the slot.
                    String picturePath = PhotoUtil.getPicturePath(this, intent.getData());
                    if (picturePath == null) {
                        return;
                    }

                    if (mapFiles == null) {
                        mapFiles = new HashMap<String, File>();
                    }

                    mapFiles.put(String.valueOf(requestCode - 100), new File(picturePath));

                    photoSelected(requestCode - 100, picturePath);
                }
            } else if (resultCode == RESULT_OK) {
                photoSelected(-1, "");
            }
        }
    }

    private void initFileDir() {
        File file = new File(fileBaseDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key leaves the same way the title bar does, but it does not set isBindBack.
        // super.onKeyDown still runs afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if ("0".equals(flag)) {
                startActivity(new Intent(getApplicationContext(), MainTabAct.class));
                finish();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn:
                if ("0".equals(flag)) {
                    startActivity(new Intent(getApplicationContext(), MainTabAct.class));
                    finish();
                } else {
                    finish();
                }
                // isBindBack is written after finish() has been requested. This still runs,
                // because finish does not end the current method.
                SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(getApplicationContext(), "user_config");
                userConfigUtil.saveSharedPreferences("isBindBack", "1");
                break;
            case R.id.reason_txt:
                // The snackbar appears only when the intent supplied a non-empty rejection
                // message.
                if (!TextUtils.isEmpty(message)) {
                    mSnackBar.applyStyle(R.style.SnackBarMultiLine)
                            .text("未通过原因：" + message).show(MerchAuthAct.this);
                }
                break;
            case R.id.iv_usercard_front:
                popChooseDialog(USERCARD_FRONT);
                break;

            case R.id.iv_usercard_back:
                popChooseDialog(USERCARD_BACK);
                break;

            case R.id.iv_card_front:
                popChooseDialog(BANKCARD_FRONT);
                break;

            case R.id.iv_card_back:
                popChooseDialog(BANKCARD_BACK);
                break;
            case R.id.btn_upload:
                commit();
                break;
        }
    }
}
