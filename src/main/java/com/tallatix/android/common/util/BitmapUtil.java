/*
 * Decodes image files downsampled by a power of two and saves bitmaps as JPEG files.
 */
package com.tallatix.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的读取与保存
 */
public class BitmapUtil {

    /**
     * 按不小于目标尺寸的最大缩放比读取图片
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // If the bounds could not be read (for example, a missing file), the size stays 0 and the
        // sample size stays 1.
        if (options.outWidth > 0 && options.outHeight > 0) {
            // The sample size doubles while both halved dimensions still meet the request. For
            // 4000x3000 with a request of 1000x750, the size goes 2, then 4 (1000x750), and stops
            // before 8 (500 < 1000).
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 以 JPEG 保存，目录不存在时创建
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // A missing or unwritable target throws FileNotFoundException, which is an
            // IOException, so the method returns false.
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
