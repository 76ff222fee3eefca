package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of book_updown_nonet_view: the row shown for a chapter that could not be loaded offline.
 */
public class NoNetView extends BaseView {

    public NoNetView(Context context) {
        super(context);
    }

    public NoNetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindLine(Line line) {
        this.line = line;
    }
}
