package com.tallatix.android.view.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The paged reader for screens at least 480 px wide: page turns follow the flip mode of the
 * settings, and a placeholder page can stand in while a chapter is fetched.
 */
public class PageViewModern extends PageViewLegacy {

    public PageViewModern(Context context) {
        super(context);
    }

    @Override
    public void onSettingsChanged() {
        pageAnimation.setMode(activity.getSettings().getFlipPageModel());
        super.onSettingsChanged();
    }

    /**
     * The reader covers this view with its background until the first pages are drawn.
     */
    @Override
    public synchronized void drawPages(boolean forced) throws Exception {
        super.drawPages(forced);
        activity.removeOverlay();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        pageAnimation.computeScroll();
    }

    /**
     * Shows an empty page with the chapter number while that chapter is being fetched.
     */
    public void showChapterPlaceholder(int chapterNum) {
        if (background == null) {
            return;
        }
        Bitmap page = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(activity.getRenderer().titlePaint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("第" + chapterNum + "章", activity.getRenderer().pageWidth / 2, activity.getRenderer().pageHeight / 3, paint);
        pageAnimation.setPages(page, null, null);
        updatePageView(true);
    }
}
