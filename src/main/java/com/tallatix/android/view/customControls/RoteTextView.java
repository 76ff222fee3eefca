/*
 * Draws an AppCompatTextView's text turned 45 degrees about the view's centre by rotating the
 * canvas around the normal text drawing and undoing the rotation afterwards.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A corner label whose text is drawn turned by 45 degrees about its centre.
 */
public class RoteTextView extends AppCompatTextView {
    private static final float DEGREES = 45f;

    public RoteTextView(Context context) {
        super(context);
    }

    public RoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save and restore pair keeps the rotation to this view's own drawing; without restore
        // the turned canvas would carry on into whatever is drawn on it next.
        canvas.save();
        canvas.rotate(DEGREES, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
