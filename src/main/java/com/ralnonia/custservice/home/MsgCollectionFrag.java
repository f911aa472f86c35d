/*
 * Collects six photos for one transaction and sends them, with transaction fields passed in as
 * JSON, to the server. onAttach keeps the context, and onCreateView runs init, which parses the
 * fragment arguments, creates the camera folder and binds the views. Tapping a picture opens a
 * camera-or-gallery dialog for that slot; onActivityResult files the chosen image in mapFiles and
 * marks the slot in arrImages. The upload button runs commit, which checks all six slots and then
 * calls uploadPhotos once per slot, in order, each call starting from the previous success
 * callback. When the sixth upload succeeds, uploadTicketMsgs posts the returned paths and
 * transaction fields, reports success through sendBackToReceiver and leaves the screen.
 */
package com.ralnonia.custservice.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.main.CustServiceFrag;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.DateUtil;
import com.ralnonia.custservice.utils.DialogUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.PhotoUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slots are numbered 1 to 6 by the int constants below, and the same number serves as the request
 * code, the mapFiles key and the array index.
 */
public class MsgCollectionFrag extends CustServiceFrag implements View.OnClickListener {

    /**
     * Rebuilt on every popChooseDialog call, so it always refers to the dialog most recently
     * shown.
     */
    private Dialog chooseDialog = null;
    private Button btnBack, btnUpload;
    /**
     * Set in onAttach, which runs before onCreateView, so init and the dialogs can use it.
     */
    private Context context;
    private DialogUtil dialogUtil;
    private ImageView ivTicketPhoto, ivIdcardFront, ivIdcardBack, ivCustPhoto, ivCardFront, ivCardBack;
    private TextView tvTicketMoney, tvTicketDate, tvTicketTerminalId, tvTicketLs;
    private View view;
    /**
     * Parsed from the "params" argument string; it stays null if parsing fails.
     */
    private JSONObject passParams;
    /**
     * Read from the "callbackId" argument alongside the parameters.
     */
    private String callbackId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is stored before init runs, because init looks up every child through it.
        view = inflater.inflate(R.layout.msg_collection_frag, container, false);
        init();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * getParams must run before the text views are filled, since they read passParams.
     */
    private void init() {
        dialogUtil = new DialogUtil(context);
        getParams();
        initFileDir();

        ivTicketPhoto = (ImageView) view.findViewById(R.id.iv_ticket_photo);
        ivTicketPhoto.setOnClickListener(this);

        ivIdcardFront = (ImageView) view.findViewById(R.id.iv_idcard_front);
        ivIdcardFront.setOnClickListener(this);

        ivIdcardBack = (ImageView) view.findViewById(R.id.iv_idcard_back);
        ivIdcardBack.setOnClickListener(this);

        ivCustPhoto = (ImageView) view.findViewById(R.id.iv_cust_photo);
        ivCustPhoto.setOnClickListener(this);

        ivCardFront = (ImageView) view.findViewById(R.id.iv_card_front);
        ivCardFront.setOnClickListener(this);

        ivCardBack = (ImageView) view.findViewById(R.id.iv_card_back);
        ivCardBack.setOnClickListener(this);

        btnUpload = (Button) view.findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(this);

        btnBack = (Button) view.findViewById(R.id.titlebar_btn);
        btnBack.setOnClickListener(this);

        tvTicketMoney = (TextView) view.findViewById(R.id.tv_ticket_money);
        tvTicketDate = (TextView) view.findViewById(R.id.tv_ticket_date);
        tvTicketTerminalId = (TextView) view.findViewById(R.id.tv_ticket_terminalid);
        tvTicketLs = (TextView) view.findViewById(R.id.tv_ticket_ls);

        // Each getString throws on a missing key, so the first absent field stops the remaining
        // text views from being set.
        try {
            tvTicketMoney.setText(passParams.getString("tran_amt"));
            tvTicketDate.setText("日期：" + formatDate());
            tvTicketTerminalId.setText(passParams.getString("term_id"));
            tvTicketLs.setText(passParams.getString("tran_ls"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips "-" and ":" from tran_date and tran_time, then hands the digits to DateUtil with the
     * "MM-dd" and "HH:mm" patterns. For example, a tran_time of "14:05:09" becomes "140509" before
     * formatting. Any exception, JSON or otherwise, yields the fixed text "00-00 00:00".
     */
    private String formatDate() {
        String result;
        try {
            String date = passParams.getString("tran_date").replace("-", "");
            String time = passParams.getString("tran_time").replace(":", "");
            date = DateUtil.getDateToString(date, "MM-dd");
            time = DateUtil.getTimeToString(time, "HH:mm");
            result = date + " " + time;
        } catch (JSONException e) {
            e.printStackTrace();
            result = "00-00 00:00";
        } catch (Exception e) {
            e.printStackTrace();
            result = "00-00 00:00";
        }
        return result;
    }

    /**
     * Camera shots are written here; initFileDir creates the folder, with its parents, if it is
     * missing.
     */
    private String fileBaseDir = Environment.getExternalStorageDirectory().getPath() + "/RYX/T0APPLY/";
    /**
     * The target file of the most recent camera intent; the camera branch of onActivityResult
     * reads it back.
     */
    private File fileBase;

    private void initFileDir() {
        File file = new File(fileBaseDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Slot numbers 1 to 6; index 0 of arrImages and arrUrls is never used.
     */
    private final int TICKET_PHOTO = 1;
    private final int IDCARD_FRONT = 2;
    private final int IDCARD_BACK = 3;
    private final int CUST_PHOTO = 4;
    private final int CARD_FRONT = 5;
    private final int CARD_BACK = 6;

    /**
     * Expects a "params" string holding JSON and a "callbackId" string in the arguments; a JSON
     * parse error is only printed.
     */
    private void getParams() {
        Bundle arg = getArguments();
        String params = arg.getString("params");
        callbackId = arg.getString("callbackId");
        try {
            passParams = new JSONObject(params);
            Log.e("msgcollection", "网页传递参数" + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出拍照选项对话框
     */
    private Map<String , File> mapFiles;
    /**
     * The dialog content is the screen width minus 32 pixels wide; on a screen 1080 pixels wide it
     * is 1048. The camera button writes to a new file named by the current milliseconds and uses
     * the slot as the request code. The gallery button adds 100, so CARD_BACK (6) becomes 106, and
     * onActivityResult can tell the two sources apart.
     */
    private void popChooseDialog(final int type) {
        final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        View layout = inflater.inflate(R.layout.widget_choose_photo_dialog, null);
        chooseDialog = new Dialog(context);
        chooseDialog.setCanceledOnTouchOutside(false);
        chooseDialog.addContentView(layout, new ViewGroup.LayoutParams(width - 32, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDialog.dismiss();
                Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                fileBase = new File(fileBaseDir + System.currentTimeMillis() + ".jpg");
                intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileBase));
                startActivityForResult(intentPhoto, type);
            }
        });
        layout.findViewById(R.id.btn_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDialog.dismiss();
                Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentPhoto, type + 100);
            }
        });
        chooseDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Gallery codes are 101 to 106, and subtracting 100 gives back the slot: 103 gives
            // IDCARD_BACK.
            if (requestCode > 100) {
                Log.e("msgColl", "选择相册后返回" + resultCode);
                if (data != null) {
                    String picturePath = PhotoUtil.getPicturePath(context, data.getData());
                    // If the picked image has no resolvable path, the slot is not recorded and
                    // stays unmarked.
                    if (picturePath == null) {
                        return;
                    }
                    // The map is created on first use; a put on an existing key replaces it, so
                    // choosing again for a slot overwrites the earlier file.
                    if (mapFiles == null) {
                        mapFiles = new HashMap<>();
                    }
                    mapFiles.put(String.valueOf(requestCode - 100), new File(picturePath));
                    photoSelected(requestCode - 100, picturePath);
                }
            } else {
                Log.e("msgColl", "拍照后返回" + resultCode);
                // Camera codes are the slot itself, and the file is the one fileBase named before
                // the camera started.
                if (fileBase != null) {
                    if (mapFiles == null) {
                        mapFiles = new HashMap<>();
                    }
                    mapFiles.put(String.valueOf(requestCode), fileBase);
                    photoSelected(requestCode, fileBase.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Flags for slots 1 to 6, set to 1 by photoSelected; commit reads them.
     */
    int arrImages[] = new int[]{0,0,0,0,0,0,0};
    /**
     * Server file paths for slots 1 to 6, filled in by uploadPhotos and read by uploadTicketMsgs.
     */
    String arrUrls[] = new String[]{"","","","","","",""};

    /**
     * Scans the slots in ascending order and shows a toast only for the first empty one, then
     * stops. For example, if slots 2 and 5 are empty, only the slot 2 message appears. The upload
     * chain starts at slot 1 only when all six are set.
     */
    private void commit() {
        for (int i = 1; i < arrImages.length; i ++) {
            if (arrImages[i] == 0) {
                switch (i) {
                    case TICKET_PHOTO:
                        Toast.makeText(getApplicationContext(), "请完善小票照片！", Toast.LENGTH_SHORT).show();break;
                    case IDCARD_FRONT:
                        Toast.makeText(getApplicationContext(), "请完善身份证正面照片！", Toast.LENGTH_SHORT).show();break;
                    case IDCARD_BACK:
                        Toast.makeText(getApplicationContext(), "请完善身份证背面照片！", Toast.LENGTH_SHORT).show();break;
                    case CUST_PHOTO:
                        Toast.makeText(getApplicationContext(), "请完善消费者持证照片！", Toast.LENGTH_SHORT).show();break;
                    case CARD_FRONT:
                        Toast.makeText(getApplicationContext(), "请完善银行卡正面照片！", Toast.LENGTH_SHORT).show();break;
                    case CARD_BACK:
                        Toast.makeText(getApplicationContext(), "请完善银行卡背面照片！", Toast.LENGTH_SHORT).show();break;
                }
                return;
            }
        }
        uploadPhotos(1);
    }

    /**
     * Runs at pos 7, after the six uploads, and is posted to the main looper. Each image URL is
     * FILE_UPLOAD_URL followed by the path stored for that slot. The token is read from the
     * "user_config" preferences. If a put throws, the puts after it are skipped, and the request
     * goes out with the fields already added.
     */
    private void uploadTicketMsgs(){
        final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(context, "user_config");
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("bill_path", GlobalConfig.FILE_UPLOAD_URL + arrUrls[TICKET_PHOTO]);
                    jsObj.put("consumer_img1", GlobalConfig.FILE_UPLOAD_URL + arrUrls[IDCARD_FRONT]);
                    jsObj.put("consumer_img2", GlobalConfig.FILE_UPLOAD_URL + arrUrls[IDCARD_BACK]);
                    jsObj.put("consumer_img3", GlobalConfig.FILE_UPLOAD_URL + arrUrls[CUST_PHOTO]);
                    jsObj.put("card_img1", GlobalConfig.FILE_UPLOAD_URL + arrUrls[CARD_FRONT]);
                    jsObj.put("card_img2", GlobalConfig.FILE_UPLOAD_URL + arrUrls[CARD_BACK]);
                    jsObj.put("tran_amt", passParams.get("tran_amt"));
                    jsObj.put("term_id", passParams.get("term_id"));
                    jsObj.put("merch_id", passParams.get("merch_id"));
                    jsObj.put("tran_ls", passParams.get("tran_ls"));
                    jsObj.put("tran_date", passParams.get("tran_date"));
                    jsObj.put("tran_time", passParams.get("tran_time"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.add("token", userConfigUtil.loadStringSharedPreference("token"));
                params.put("params", jsObj.toString());
                Log.e("CUSTSERVICE_T0_COLLECTINFO_params", jsObj.toString());
                String url = GlobalConfig.CUSTSERVICE_T0_COLLECTINFO;
                HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler(){
                    @Override
                    @Deprecated
                    public void onSuccess(int statusCode, String content) {
                        Log.e("CUSTSERVICE_T0_COLLECTINFO_result", content);
                        try {
                            JSONObject jObj = new JSONObject(content);
                            String code = jObj.getString("code");
                            // On the success code, a JSON message with msg, code and an empty
                            // result is passed to sendBackToReceiver with code 2, and then the
                            // fragment is popped. Any other code shows the server's msg in a
                            // toast, and the user stays on the screen.
                            if (DataUtil.CODE_SUCCESS.equals(code)) {
                                Bundle bundle1 = new Bundle();
                                JSONObject jObjPass = new JSONObject();
                                jObjPass.put("msg", "上传信息成功！");
                                jObjPass.put("code", DataUtil.CODE_SUCCESS);
                                jObjPass.put("result", "");
                                bundle1.putString("message", jObjPass.toString());
                                sendBackToReceiver(2, bundle1);
                                popBackStack();
                            } else {
                                Toast.makeText(getApplicationContext(), "提交信息失败，" + jObj.getString("msg") + "请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after both outcomes above and after a JSON parse error, so the
                        // progress dialog started by uploadPhotos is closed in each case.
                        dialogUtil.hideProgressDialog();
                    }
                    @Override
                    @Deprecated
                    public void onFailure(Throwable error, String content) {
                        Toast.makeText(getApplicationContext(), "提交信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        dialogUtil.hideProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * pos runs from 1 to 6, one photo per call, and pos 7 switches to the final submit. The next
     * call happens only in the success callback, so the uploads are strictly sequential. Any
     * failure shows a toast, hides the progress dialog and ends the chain. A new commit starts
     * again from slot 1 and re-uploads every photo.
     */
    private void uploadPhotos(final int pos) {
        if (pos == 7) {
            dialogUtil.setProgressDialogMessage("提交信息中，请稍后...");
            uploadTicketMsgs();
        } else {
            dialogUtil.showProgressDialog("", false);
            // Shows progress as "photo pos of 6", for example 3 of 6 on the third call.
            dialogUtil.setProgressDialogMessage("正在上传照片第" + String.valueOf(pos) + "张/共6张...");
            final String url = GlobalConfig.UPLOAD_BASE64_PHOTO;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RequestParams params = new RequestParams();
                    // The map key is the slot number as a string, matching what onActivityResult
                    // stored.
                    File file = mapFiles.get(String.valueOf(pos));
                    JSONObject jsObj = new JSONObject();
                    try {
                        // The whole image is sent as Base64 inside the JSON. An exception here,
                        // other than a JSONException, reports failure and returns before any
                        // request is made.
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
                    Log.e("uploadPhotos_params", jsObj.optString("filename"));
                    HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
                        @Override
                        @Deprecated
                        public void onSuccess(int statusCode, Header[] headers, String content) {
                            try {
                                JSONObject jObj = new JSONObject(content);
                                String code = jObj.getString("code");
                                if (DataUtil.CODE_SUCCESS.equals(code)) {
                                    // The "result" field is itself a JSON string, parsed a second
                                    // time to reach file_path.
                                    JSONObject jObjResult = new JSONObject(jObj.getString("result"));
                                    arrUrls[pos] = jObjResult.getString("file_path");
                                    // Stores this slot's path before moving to the next slot, so
                                    // by pos 7 slots 1 to 6 are filled.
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
                        @Override
                        @Deprecated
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
     * Loads the image from the path, sized through PhotoUtil for the target view, and shows it in
     * that slot's view. It then sets the slot flag that commit checks, even for a type outside 1
     * to 6.
     */
    private void photoSelected(int type, String path) {
        switch (type) {
            case TICKET_PHOTO:
                ivTicketPhoto.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivTicketPhoto));
                break;
            case IDCARD_FRONT:
                ivIdcardFront.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivIdcardFront));
                break;
            case IDCARD_BACK:
                ivIdcardBack.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivIdcardBack));
                break;
            case CUST_PHOTO:
                ivCustPhoto.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivCustPhoto));
                break;
            case CARD_FRONT:
                ivCardFront.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivCardFront));
                break;
            case CARD_BACK:
                ivCardBack.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivCardBack));
                break;
        }
        arrImages[type] = 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn:
                popBackStack();break;
            case R.id.iv_ticket_photo:
                popChooseDialog(TICKET_PHOTO);break;
            case R.id.iv_idcard_front:
                popChooseDialog(IDCARD_FRONT);break;
            case R.id.iv_idcard_back:
                popChooseDialog(IDCARD_BACK);break;
            case R.id.iv_cust_photo:
                popChooseDialog(CUST_PHOTO);break;
            case R.id.iv_card_front:
                popChooseDialog(CARD_FRONT);break;
            case R.id.iv_card_back:
                popChooseDialog(CARD_BACK);break;
            case R.id.btn_upload:
                commit();break;
        }
    }
}
