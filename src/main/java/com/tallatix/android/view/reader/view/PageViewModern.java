package com.tallatix.android.view.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.tallatix.android.view.reader.view.animation.PageAnimation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The paged reader for screens at least 480 px wide: page turns follow the flip mode of the
 * settings, and a placeholder page can stand in while a chapter is fetched.
 */
public class PageViewModern extends PageView implements PageAnimation.OnFlipListener {

    public PageViewModern(Context context) {
        super(context);
        // The surface only shows the page colour; the pages are drawn over it in onDraw.
        setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                int color = activity.getRenderer() == null ? Color.WHITE : activity.getRenderer().backgroundColor;
                GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        pageAnimation = new PageAnimation(this);
        pageAnimation.setListener(this);
    }

    @Override
    public void updatePageView(boolean forced) {
        if (forced) {
            requestRender();
        }
        postInvalidate();
    }

    @Override
    public void onSettingsChanged() {
        pageAnimation.setMode(activity.getSettings().getFlipPageModel());
        pageAnimation.setSize((int) activity.getRenderer().pageWidth, (int) activity.getRenderer().pageHeight);
        updatePageView(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pageAnimation.draw(canvas);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        pageAnimation.computeScroll();
    }

    @Override
    public void onFlipFinished(boolean isNext, boolean completed) {
        isFlipping = false;
        if (!completed) {
            updatePageView(false);
            return;
        }
        if (isNext) {
            activity.getReaderSession().turnToNextPage();
        } else {
            activity.getReaderSession().turnToPrevPage();
        }
        try {
            drawPages(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callBack != null) {
            callBack.callBack(null);
        }
    }

    /**
     * Shows an empty page with the chapter number while that chapter is being fetched.
     */
    public void showChapterPlaceholder(int chapterNum) {
        if (background == null) {
            return;
        }
        Bitmap page = Bitmap.createBitmap(background);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(activity.getRenderer().titlePaint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("第" + chapterNum + "章", activity.getRenderer().pageWidth / 2, activity.getRenderer().pageHeight / 3, paint);
        pageAnimation.setPages(page, null, null);
        updatePageView(true);
    }
}
