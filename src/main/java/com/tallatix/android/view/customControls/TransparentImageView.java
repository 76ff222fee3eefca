/*
 * An image view whose alpha drops to PRESSED_ALPHA while it is pressed and goes back to 1 when
 * released.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image button that turns half transparent while pressed.
 */
public class TransparentImageView extends AppCompatImageView {
    private static final float PRESSED_ALPHA = 0.5f;

    public TransparentImageView(Context context) {
        super(context);
    }

    public TransparentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // This overwrites any alpha set elsewhere: after a press the view is always fully opaque.
        setAlpha(pressed ? PRESSED_ALPHA : 1.0f);
    }
}
