package com.ralnonia.custservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
