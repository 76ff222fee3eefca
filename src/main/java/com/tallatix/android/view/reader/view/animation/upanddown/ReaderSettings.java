/*
 * Process-wide singleton holding reader layout metrics and paints computed from a BookSettingInfo.
 * It is filled from saved preferences when the class initializes and recomputed by applySettings
 * when the service applies new settings. Its fields are public and read directly, for example
 * contentHeight by ReaderService and textPaint by TimeAndBatteryView.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.BookSettingInfo;

public class ReaderSettings {

    private static ReaderSettings INSTANCE = new ReaderSettings(PrefUtil.loadSettings());

    public int contentHeight;
    public int lineWidth;
    public int lineSpacing;
    public int charSpacing;
    public int fontSize;
    public int bottomSpace = AppUtils.dpToPx(40);


    public int lineStride, paragraphGap;
    public Paint textPaint, titlePaint, headerPaint;


    public int titleHeight;
    public int columnSpacing;

    /**
     * Indexed by info.getLineSpace() together with paragraphScales; both hold four entries, so the
     * index must be 0 to 3. Any other value throws and the catch below leaves the later fields
     * unchanged.
     */
    public final float[] lineSpaceScales = {(float) 0.4, (float) 0.6, (float) 0.8, (float) 1};
    private final float[] paragraphScales = {(float) 2, (float) 2.5, (float) 3, (float) 3.5};

    private final static int DEFAULT_STYLE = 1;

    private ReaderSettings(BookSettingInfo info) {
        // textPaint is created once and changed in place, while titlePaint and headerPaint are
        // rebuilt as copies on each apply.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        applySettings(info);
    }

    public static ReaderSettings getInstance() {
        return INSTANCE;
    }


    void applySettings(BookSettingInfo info) {
        try {
            int statusBarHeight = 0;
            if (info.isStatebar()) {
                statusBarHeight = getStatusBarHeight();
            }
            lineWidth = AppUtils.getScreenWidth() -
                    AppUtils.dpToPx(22 * 2);

            int activiyHeight = PrefUtil.getInt("real_activity_height", 0);
            // Falls back to the screen height when the stored height is missing or not positive.
            if (activiyHeight <= 0) {
                activiyHeight = AppUtils.getScreenHeight();
            }
            // Removes the status bar, when shown, and a fixed 64dp.
            contentHeight = activiyHeight - statusBarHeight -
                    AppUtils.dpToPx(40 + 24);

            fontSize = AppUtils.dpToPx(info.getFontSize());
            textPaint.setTextSize(fontSize);
            textPaint.setColor(info.getFontColor());
            if (TextUtils.equals(info.getFontStyle(), "default")) {
                textPaint.setTypeface(Typeface.SANS_SERIF);
            } else {
                try {
                    textPaint.setTypeface(Typeface.createFromFile(AppPaths.getFontDir() + info.getFontStyle() + ".ttf"));
                } catch (Exception e) {
                    // On a font load failure the style is reset to default and saved, so the file
                    // is not tried again; the paint keeps its previous typeface.
                    e.printStackTrace();
                    info.setFontStyle("default");
                    PrefUtil.saveSettings(info);
                }
            }
            titlePaint = new Paint(textPaint);
            titlePaint.setTextSize(fontSize * 1.5f);
            titlePaint.setColor(info.getFontColor());
            headerPaint = new Paint(textPaint);
            headerPaint.setTextSize(AppUtils.dpToPx(20) * 1.5f);

            // 字符间距
            int wordCount = (lineWidth / fontSize) - 1;
            // Worked example: lineWidth 1000 and fontSize 48 give wordCount 19 and charSpacing
            // (1000 - 912) / 18 = 4.
            charSpacing = (lineWidth - (wordCount * fontSize)) / (wordCount - 1);
            // 列间距
            wordCount = (lineWidth / (int) headerPaint.getTextSize()) - 1;
            // If the width holds only two header characters, wordCount is 1 and this divides by
            // zero; the catch below absorbs the error.
            columnSpacing = (lineWidth - ((int) headerPaint.getTextSize() * wordCount)) / (wordCount - 1);
            // 行间距
            lineSpacing = (int) (lineSpaceScales[info.getLineSpace()] * fontSize);
            titleHeight = (int) (0.8 * (AppUtils.dpToPx(20) * 1.5f));
            paragraphGap = (int) (fontSize * paragraphScales[info.getLineSpace()]);
            lineStride = fontSize + lineSpacing;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the system status bar dimension and returns 0 when the resource is not found.
     */
    private static int getStatusBarHeight() {
        int result = 0;
        int resourceId =Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        System.out.println("标题栏高度  = " + result);
        return result;
    }
}
