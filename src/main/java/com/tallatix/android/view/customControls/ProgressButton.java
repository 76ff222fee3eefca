/*
 * Draws a rounded outline whose left part is filled in proportion to progress, with the label
 * centred on top. setProgress and setUsingState store state and recolour the paints and text
 * through updateColors, then onDraw paints fill, border and text. While the bar is partly filled
 * the text is drawn in its own layer so the part over the fill turns white.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.tallatix.xiangcunread.R;

/**
 * 进度按钮: a rounded outline button filled from the left as far as its progress (0 to 100), with
 * its text on top. A button in use is drawn grey and unfilled.
 */
public class ProgressButton extends AppCompatTextView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Colour of border, fill and text when not in use.
     */
    private final int color;
    /**
     * Corner radius of 4 dp; the border is 1 dp wide.
     */
    private final float radius;
    private int progress;
    private boolean using;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = ContextCompat.getColor(context, R.color.comm_color);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        fillPaint.setStyle(Paint.Style.FILL);
        setGravity(Gravity.CENTER);
        updateColors();
    }

    public void setProgress(int progress) {
        // Values are clamped to 0..100, so 150 shows a full bar and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        updateColors();
        invalidate();
    }

    public void setProgressText(String text) {
        setText(text);
    }

    /**
     * Marks the button in use or not and sets its text.
     */
    public void setUsingState(boolean using, String text) {
        this.using = using;
        setText(text);
        updateColors();
        invalidate();
    }

    public boolean isUsing() {
        return using;
    }

    private void updateColors() {
        int lineColor = using ? Color.LTGRAY : color;
        borderPaint.setColor(lineColor);
        fillPaint.setColor(lineColor);
        // A full bar carries white text; otherwise the text takes the line colour, drawn white over the fill.
        setTextColor(!using && progress >= 100 ? Color.WHITE : using ? Color.GRAY : color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole border inside the view.
        float inset = borderPaint.getStrokeWidth() / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (!using && progress > 0) {
            canvas.save();
            // The fill is clipped to the progress share of the width: 30 on a 200-pixel button
            // fills 60 pixels.
            canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            canvas.restore();
        }
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
        if (!using && progress > 0 && progress < 100) {
            // The text goes into a separate layer; SRC_IN then turns only the text pixels inside
            // the filled width white, leaving the rest in the line colour.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            canvas.restoreToCount(layer);
        } else {
            // With no fill or a full bar, the text colour set in updateColors is enough.
            super.onDraw(canvas);
        }
    }
}
