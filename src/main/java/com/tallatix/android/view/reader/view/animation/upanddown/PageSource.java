/*
 * Declares what a rendered page exposes: its index, line count, width, title, bitmap, progress, a
 * visibility flag and invalidation.
 */
package com.tallatix.android.view.reader.view.animation.upanddown;

import android.graphics.Bitmap;

public interface PageSource {

    int getPageIndex();

    int getLineCount();

    int getWidth();

    String getTitle();

    Bitmap getBitmap();

    float getProgress();

    void setVisible(boolean visible);

    boolean isVisible();

    void invalidate();
}
