/*
 * Draws a laid-out view into a bitmap, saves it as a JPEG in the given directory, and can then add
 * that file to the system media store. saveToAlbum takes the file that captureToFile returned and
 * reports success as a boolean, never throwing.
 */
package com.tallatix.android.common.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

/**
 * 界面截图
 */
public class ScreenshotUtils {

    /**
     * 把视图画成图片保存到目录下，返回文件；失败返回 null
     */
    public static File captureToFile(Activity activity, String dir, View view) {
        // A view that has not been measured has zero width or height, so nothing is drawn and null
        // is returned.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The name carries the current time in milliseconds, and BitmapUtil saves the image at
        // quality 90.
        File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".jpg");
        boolean saved = BitmapUtil.saveBitmap(bitmap, file.getAbsolutePath(), 90);
        // The bitmap is recycled after the save attempt whether or not it succeeded, and the
        // result then depends on that outcome.
        bitmap.recycle();
        return saved ? file : null;
    }

    /**
     * 把图片加入系统相册
     */
    public static boolean saveToAlbum(Activity activity, File file) {
        try {
            String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(),
                    file.getName(), null);
            // insertImage returns null when the insert fails, which becomes false here. Any
            // exception also ends in false.
            if (url == null) {
                return false;
            }
            // The scan broadcast is sent only after a successful insert.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
