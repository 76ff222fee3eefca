/*
 * A paged view that draws through a PageAnimation set to a fixed mode, on a GL surface whose
 * renderer only clears the screen to the renderer's background colour. onDraw paints the pages
 * through PageAnimation on the canvas. When PageAnimation reports a finished flip, the session
 * turns the page, the pages are redrawn and the callback is told.
 */
package com.tallatix.android.view.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.tallatix.android.view.reader.view.animation.PageAnimation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The paged reader for small screens: pages change at once, without a turn animation, so no
 * second page bitmap is drawn while turning.
 */
public class PageViewLegacy extends PageView implements PageAnimation.OnFlipListener {

    private static final int MODE_INSTANT = -1;

    public PageViewLegacy(Context context) {
        super(context);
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
                // Falls back to white until the activity has a renderer. The colour's alpha is
                // ignored, so the clear is always opaque.
                int color = activity.getRenderer() == null ? Color.WHITE : activity.getRenderer().backgroundColor;
                GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        // GL frames are drawn only on requestRender, which updatePageView calls when forced.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        pageAnimation = new PageAnimation(this);
        pageAnimation.setMode(MODE_INSTANT);
        pageAnimation.setListener(this);
    }

    @Override
    public void updatePageView(boolean forced) {
        if (forced) {
            requestRender();
        }
        // postInvalidate repaints the canvas pages whether or not the GL surface is redrawn, and
        // it can be called off the UI thread.
        postInvalidate();
    }

    @Override
    public void onSettingsChanged() {
        // The page size comes from the renderer, truncated to whole pixels.
        pageAnimation.setSize((int) activity.getRenderer().pageWidth, (int) activity.getRenderer().pageHeight);
        updatePageView(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pageAnimation.draw(canvas);
    }

    @Override
    public void onFlipFinished(boolean isNext, boolean completed) {
        isFlipping = false;
        // An unfinished flip keeps the current page and only repaints it.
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
            // Pages are redrawn after the session has moved, so they show the new position. A draw
            // failure is logged, and the callback still runs.
            drawPages(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callBack != null) {
            callBack.callBack(null);
        }
    }
}
