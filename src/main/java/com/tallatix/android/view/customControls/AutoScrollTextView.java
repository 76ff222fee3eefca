package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.support.v7.widget.AppCompatTextView;

/**
 * 跑马灯: a one-line notice that scrolls from right to left without end. init measures the text
 * against the screen; startScroll sets it moving.
 */
public class AutoScrollTextView extends AppCompatTextView {
    /**
     * Pixels moved per frame.
     */
    private static final float STEP = 1.0f;

    private String text = "";
    private float textLength;
    private float viewWidth;
    private float step;
    private float y;
    private float baseX;
    private float maxStep;
    private boolean scrolling;

    public AutoScrollTextView(Context context) {
        super(context);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measures the current text; call after setText and before startScroll.
     */
    public void init(WindowManager windowManager) {
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        text = getText().toString();
        textLength = paint.measureText(text);
        viewWidth = getWidth();
        if (viewWidth == 0 && windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            viewWidth = metrics.widthPixels;
        }
        step = textLength;
        baseX = viewWidth + textLength;
        maxStep = viewWidth + textLength * 2;
        y = getTextSize() + getPaddingTop();
    }

    public void startScroll() {
        scrolling = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrolling) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // The text enters at the right edge and leaves at the left, then starts over.
        canvas.drawText(text, baseX - step, y, paint);
        step += STEP;
        if (step > maxStep) {
            step = textLength;
        }
        invalidate();
    }
}
