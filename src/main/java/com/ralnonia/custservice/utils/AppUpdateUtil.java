/*
 * Checks a remote endpoint for a newer build of the app and, if there is one, downloads the APK
 * and hands it to the system installer once its package name and signing certificates match the
 * installed app. checkUpdate starts checkVersion on a thread, and getVersion parses the reply into
 * the version fields and posts a message code to the handler. That handler turns each code into a
 * toast or the update dialog. Accepting the dialog creates pBar and runs downloadApk, which
 * streams the file on a background thread and posts progress and the install step back through the
 * handler. download() with DownloadCompleteReceiver is a separate route through the system
 * DownloadManager, and the last two methods keep a last-updated version code in SharedPreferences.
 */
package com.ralnonia.custservice.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import platform.ryx.mars.util.SizeUtil;

public class AppUpdateUtil {
    private final String TAG = "AppUpdate";
    /**
     * True for a check the user asked for; only then are the up-to-date and check-failed messages
     * shown, so an automatic check stays silent unless an update exists.
     */
    private boolean handCheck = false;
    private Activity activity = null;
    /**
     * newVerCode, newVerName and apkDownloadUrl are written by getVersion from the server reply
     * and read later by the UI thread and the download code.
     */
    private int newVerCode;
    private String newVerName;
    private String apkDownloadUrl;
    /**
     * Text for the update dialog; it stays empty when the reply has no updateContent, and
     * doNewVersionUpdate then replaces it with a default prompt.
     */
    String updateContent = "";
    /**
     * Created in the dialog's positive-button handler just before downloadApk, which shows it;
     * setProgress writes into it and the download thread's posted runnables cancel it.
     */
    protected ProgressDialog pBar;
    private String appName = "商服宝";
    /**
     * Used both as a directory name under the external storage root and as the file's base name,
     * so the APK lands at <root>/cust_service.apk/cust_service.apk.apk.
     */
    private String apkName = "cust_service.apk";
    /**
     * Set by download() and read by DownloadCompleteReceiver when the completion broadcast
     * arrives.
     */
    private File file;
    /**
     * Package looked up for the installed version and signatures, and required as the package name
     * inside the downloaded archive.
     */
    private String apkPackageName = "com.ralnonia.custservice";

    /**
     * 构造
     *
     * @param activity
     */
    public AppUpdateUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * 构造
     *
     * @param activity:    当前窗口
     * @param handCheck：是否手动检查
     */
    public AppUpdateUtil(Activity activity, boolean handCheck) {
        this.activity = activity;
        this.handCheck = handCheck;
    }

    /**
     * 开启线程校验版本信息
     */
    public void checkUpdate() {
        // The thread only starts the request; results reach the UI through handler messages sent
        // from getVersion or onFailure.
        new Thread() {
            public void run() {
                checkVersion();
            }
        }.start();
    }

    /**
     * 调用远程接口，获取最新版本信息
     */
    public void checkVersion() {
        String url = GlobalConfig.APP_UPDATE_URL;
        // No query parameters are sent; the raw response body goes to getVersion, and any network
        // failure is reported as message 3.
        HttpUtil.get(url, null, new RYXAsyncHttpResponseHandler() {
            @Override
            @Deprecated
            public void onSuccess(String content) {
                super.onSuccess(content);
                Log.i("onSuccess", content);
                getVersion(content);
            }

            @Override
            @Deprecated
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.i("onFailure", String.valueOf(error.getMessage()));
                handler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Expects JSON with verCode, verName and apkUrl, plus an optional updateContent. A missing key
     * or a non-numeric verCode throws, and the catch below turns that into message 3.
     */
    private void getVersion(String verjson) {
        try {
            JSONObject obj = new JSONObject(verjson);
            newVerCode = Integer.parseInt(obj.getString("verCode"));
            newVerName = obj.getString("verName");
            apkDownloadUrl = obj.getString("apkUrl");

            if (obj.has("updateContent")) {
                updateContent = obj.getString("updateContent");
            }

            // A relative path is joined to the base URL; for example "files/app.apk" becomes
            // BASE_URL + "/files/app.apk", while a full http or https URL is kept as is.
            if (!apkDownloadUrl.startsWith("http://") && !apkDownloadUrl.startsWith("https://")) {
                apkDownloadUrl = GlobalConfig.BASE_URL + "/" + apkDownloadUrl;
            }

            // getVerCode returns -1 when the package lookup fails, so in that case any remote code
            // of 0 or more counts as newer.
            int versionCode = getVerCode();

            //判断本地版本和远程接口的版本编号，远程编号大于本地编号，则提示用户更新APK
            if (versionCode < newVerCode) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            // Resets the parsed version to -1 and "" so a failed parse leaves no half-read version
            // behind.
            newVerCode = -1;
            newVerName = "";
            handler.sendEmptyMessage(3);
        }
    }

    //handler处理内容，包括：提示已最新版，下载更新包
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that built this object, because the Handler is made
        // without a looper argument; the object should therefore be built on the UI thread for the
        // dialogs and toasts to work.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:                  //已经是最新版本
                    if (handCheck) {
                        notNewVersionShow();
                    }
                    break;
                case 1:                  //提醒更新
                    doNewVersionUpdate();
                    break;
                case 2:                  //下载过程中
                    // Expects a Bundle holding the long values "max" (total bytes) and "size"
                    // (bytes downloaded so far).
                    Bundle b = msg.getData();
                    setProgress(b.getLong("max"), b.getLong("size"));
                    break;
                case 3:                  //获取版本信息失败
                    if (handCheck) {
                        Toast.makeText(activity, "校验版本信息失败！", 3).show();
                    }
                    break;
            }
        }
    };

    //提示用户当前已是最新版
    private void notNewVersionShow() {
        String verName = getVerName();
        Toast.makeText(activity, "当前版本：" + verName + "，已是最新版，无需更新！", Toast.LENGTH_SHORT).show();
    }

    //提示用户发现新版本并提供更新选择
    private void doNewVersionUpdate() {

        if ("".equals(updateContent)) {
            updateContent = "发现新版本，请更新！";
        }

        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle("软件更新")
                .setMessage(updateContent)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //打开下载中窗口
                        pBar = new ProgressDialog(activity);
                        pBar.setTitle("正在下载");
                        pBar.setMessage("请稍候...");
                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                        // pBar has to be assigned before this call, since downloadApk shows it at
                        // once.
                        downloadApk();

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog and keeps no record, so the next
                        // checkUpdate prompts again.
                        dialog.dismiss();
                    }
                })
                .create();

        // Back and outside touches are ignored, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * DownloadManager下载APK
     */
    @SuppressLint("NewApi")
    public void download() {

        //注册下载完广播
        BroadcastReceiver receiver = new DownloadCompleteReceiver();
        // The receiver is registered before the request is enqueued, so the completion broadcast
        // cannot arrive before anyone is listening.
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        //设置下载管理
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(apkDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setShowRunningNotification(true);
        //设置描述
        request.setDescription(appName);
        request.setTitle(apkName + ".apk");

        String path = Environment.getExternalStorageDirectory().getPath() + "/" + apkName;

        //下载到外部存储公共目录下的文件夹中
        request.setDestinationInExternalPublicDir(apkName, apkName + ".apk");

        // Kept in a field so that DownloadCompleteReceiver can pass the same path to update.
        file = new File(path, apkName + ".apk");
        downloadManager.enqueue(request);
    }

    /**
     * DownloadManager下载完成后，安装下载的APK
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Unregistering first means a later completion broadcast does not trigger a second
                // install.
                activity.unregisterReceiver(this);
                update(file);
            }
        }
    }

    /**
     * 更新下载过程中进度条
     *
     * @param max  总大小
     * @param size 已下载大小
     */
    private void setProgress(long max, long size) {
        // The product is computed in long before the cast, so large sizes cannot overflow int; for
        // example 2,621,440 of 10,485,760 bytes gives 262,144,000 / 10,485,760 = 25. max is
        // expected to be positive.
        int percent = (int) (size * 100 / max);
        StringBuffer sb = new StringBuffer();
        sb.append("下载进度：").append(SizeUtil.convertSizeToString(size)).append("/").append(SizeUtil.convertSizeToString(max));
        sb.append("　已完成：").append(percent).append("%");
        pBar.setMessage(sb.toString());
    }

    private void downloadApk() {
        //下载文件
        pBar.show();
        pBar.setCancelable(false);
        pBar.setCanceledOnTouchOutside(false);
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(apkDownloadUrl);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // Apache HttpEntity reports -1 when the server sends no length; this value is
                    // passed to setProgress as the total.
                    final long length = entity.getContentLength();

                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {

                        // Creates the single directory level named apkName under the external
                        // storage root, which already exists, so mkdir is enough.
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + apkName);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + apkName, apkName + ".apk");
                        // createNewFile does nothing if the file exists, and FileOutputStream then
                        // truncates it, so an older download is overwritten.
                        file.createNewFile();
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[10240];
                        int ch;
                        int count = 0;

                        // Reads 10 KB chunks and posts a progress update after each one, so
                        // progress is shown on the UI thread.
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            // The running count is copied into a final local because the anonymous
                            // Runnable can only capture final variables.
                            final long s = count;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setProgress(length, s);
                                }
                            });
                        }
                        is.close();
                    }

                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // Posted so that closing pBar and starting the installer activity happen on
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pBar.cancel();
                            update(new File(Environment.getExternalStorageDirectory().getPath() + "/" + apkName, apkName + ".apk"));
                        }
                    });
                    //apk下载完成后，调用安装方法安装程序

                } catch (ClientProtocolException e) {
                    // Protocol errors are only logged; other I/O errors also close the progress
                    // dialog and show a failure toast.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pBar.cancel();
                            Toast.makeText(activity, "下载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * 安装程序
     *
     * @param file：apk文件路径
     */
    private void update(File file) {
        // The installer is never launched for an archive that fails the package and signature
        // check.
        if (!hasSameSignature(file)) {
            Toast.makeText(activity, "安装包校验失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type makes the system open its package installer for this
        // file.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * 校验安装包的包名和签名与当前应用一致
     *
     * @param file：apk文件路径
     */
    private boolean hasSameSignature(File file) {
        // Returns false for a missing file, an unreadable archive, a different package name, or an
        // archive with no signatures.
        if (file == null || !file.exists()) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !apkPackageName.equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(apkPackageName, PackageManager.GET_SIGNATURES).signatures;
            if (installed == null || installed.length == 0) {
                return false;
            }
            // Compares the two signature sets without regard to order; installed {A} against
            // archive {A, B} is false, and only identical sets pass.
            return new HashSet<Signature>(Arrays.asList(installed))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * 获取当前应用的版本编号
     */
    private int getVerCode() {
        // -1 is returned when the lookup throws.
        int verCode = -1;
        try {
            verCode = activity.getPackageManager().getPackageInfo(apkPackageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }

    /**
     * 获取当前应用的版本名称
     */
    public String getVerName() {
        // An empty string is returned when the lookup throws.
        String verName = "";
        try {
            verName = activity.getPackageManager().getPackageInfo(apkPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }

    /**
     * 获取最后更新的版本信息
     */
    public int getUpdateVersionCode() {
        // Reads from a private preferences file, returning 0 when no code has been stored yet.
        SharedPreferences sp = activity.getSharedPreferences("UPDATE_SP", Context.MODE_PRIVATE);
        return sp.getInt("update_version_code", 0);
    }

    /**
     * 设置最后更新的版本信息
     */
    public void setUpdateVersionCode(int code) {
        SharedPreferences sp = activity.getSharedPreferences("UPDATE_SP", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt("update_version_code", code);
        // commit writes synchronously and returns a success flag, which this method does not
        // check.
        editor.commit();
    }

}
