package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A row of the scrolling reader that shows one Line.
 */
public class BaseView extends RelativeLayout {
    protected Line line;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Line getLine() {
        return line;
    }
}
