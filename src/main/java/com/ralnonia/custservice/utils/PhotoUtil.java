package com.ralnonia.custservice.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * 照片工具
 */
public class PhotoUtil {

    /**
     * 读取图片，按显示控件的大小缩小采样
     *
     * @param path   图片路径
     * @param target 显示的控件
     */
    public static Bitmap getBitmapFromPath(String path, ImageView target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int reqWidth = 0;
        int reqHeight = 0;
        if (target != null) {
            reqWidth = target.getWidth();
            reqHeight = target.getHeight();
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            if (reqWidth <= 0 && lp != null) {
                reqWidth = lp.width;
            }
            if (reqHeight <= 0 && lp != null) {
                reqHeight = lp.height;
            }
            DisplayMetrics dm = target.getResources().getDisplayMetrics();
            if (reqWidth <= 0) {
                reqWidth = dm.widthPixels;
            }
            if (reqHeight <= 0) {
                reqHeight = dm.heightPixels;
            }
        }

        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 读取相册返回的图片路径，读不到时返回null
     *
     * @param context 上下文
     * @param uri     相册返回的图片Uri
     */
    public static String getPicturePath(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        cursor.close();
        return picturePath;
    }

    /**
     * 文件内容转为Base64字符串
     *
     * @param path 文件路径
     */
    public static String encodeBase64File(String path) throws Exception {
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }
}
