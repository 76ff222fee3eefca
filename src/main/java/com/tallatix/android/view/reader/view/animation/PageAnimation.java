package com.tallatix.android.view.reader.view.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Turns the page bitmaps the page view hands over: the finger drags the page, and on release the
 * turn runs to its end (or back, when the finger went the wrong way). Mode 0 covers the other page
 * with the turning one, mode 1 slides both pages, any other mode turns at once.
 */
public class PageAnimation {

    public interface OnFlipListener {
        /**
         * @param isNext    the direction of the turn
         * @param completed false when the page went back to where it was
         */
        void onFlipFinished(boolean isNext, boolean completed);
    }

    public static final int MODE_COVER = 0;
    public static final int MODE_SLIDE = 1;

    private static final int DURATION = 300;

    private final View view;
    private final Scroller scroller;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x66000000, 0x00000000});
    private OnFlipListener listener;
    private Bitmap current;
    private Bitmap prev;
    private Bitmap next;
    private int mode = MODE_COVER;
    private int width;
    private int height;
    private int touchSlop;
    private boolean isNext = true;
    private boolean running;
    // released: the scroller carries the page to its end
    private boolean settling;
    private boolean completed;
    private float downX;
    // how far the turning page has moved, 0 to width
    private float distance;

    public PageAnimation(View view) {
        this.view = view;
        this.scroller = new Scroller(view.getContext(), new DecelerateInterpolator());
        this.touchSlop = (int) (10 * view.getResources().getDisplayMetrics().density);
    }

    public void setListener(OnFlipListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPages(Bitmap current, Bitmap prev, Bitmap next) {
        this.current = current;
        this.prev = prev;
        this.next = next;
    }

    public void setDirection(boolean isNext) {
        this.isNext = isNext;
    }

    public boolean isRunning() {
        return running;
    }

    public void onDown(float x, float y) {
        if (running) {
            abort();
        }
        downX = x;
        distance = 0;
    }

    public void onMove(float x, float y) {
        running = true;
        distance = clamp(isNext ? downX - x : x - downX);
        view.invalidate();
    }

    /**
     * A tap, or a drag that went the turn's way, completes the turn; a drag back cancels it.
     */
    public void onUp(float x, float y) {
        running = true;
        float moved = isNext ? downX - x : x - downX;
        completed = Math.abs(x - downX) < touchSlop || moved > 0;
        distance = clamp(moved);
        if (mode != MODE_COVER && mode != MODE_SLIDE) {
            finish();
            return;
        }
        int target = completed ? width : 0;
        settling = true;
        scroller.startScroll((int) distance, 0, target - (int) distance, 0, DURATION);
        view.invalidate();
    }

    /**
     * Jumps to the end of the running turn.
     */
    public void abort() {
        if (!running) {
            return;
        }
        scroller.abortAnimation();
        finish();
    }

    /**
     * Advances the turn after release; the view calls it from computeScroll.
     */
    public void computeScroll() {
        if (!settling) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            distance = scroller.getCurrX();
            view.invalidate();
        } else {
            finish();
        }
    }

    private void finish() {
        running = false;
        settling = false;
        distance = 0;
        view.invalidate();
        if (listener != null) {
            listener.onFlipFinished(isNext, completed);
        }
    }

    public void draw(Canvas canvas) {
        if (current == null) {
            return;
        }
        if (!running || distance <= 0 || (mode != MODE_COVER && mode != MODE_SLIDE)) {
            canvas.drawBitmap(current, 0, 0, paint);
            return;
        }
        Bitmap other = isNext ? next : prev;
        if (mode == MODE_SLIDE) {
            if (isNext) {
                canvas.drawBitmap(current, -distance, 0, paint);
                drawIfPresent(canvas, other, width - distance);
            } else {
                drawIfPresent(canvas, other, distance - width);
                canvas.drawBitmap(current, distance, 0, paint);
            }
            return;
        }
        if (isNext) {
            drawIfPresent(canvas, other, 0);
            canvas.drawBitmap(current, -distance, 0, paint);
            drawShadow(canvas, width - distance);
        } else {
            canvas.drawBitmap(current, 0, 0, paint);
            drawIfPresent(canvas, other, distance - width);
            drawShadow(canvas, distance);
        }
    }

    private void drawIfPresent(Canvas canvas, Bitmap bitmap, float left) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, left, 0, paint);
        }
    }

    private void drawShadow(Canvas canvas, float edge) {
        int shadowWidth = touchSlop * 3;
        shadow.setBounds((int) edge, 0, (int) edge + shadowWidth, height);
        shadow.draw(canvas);
    }

    private float clamp(float value) {
        return Math.max(0, Math.min(width, value));
    }
}
