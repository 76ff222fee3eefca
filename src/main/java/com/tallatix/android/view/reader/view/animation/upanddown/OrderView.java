package com.tallatix.android.view.reader.view.animation.upanddown;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of book_updown_order_view: the order card row shown for a chapter that must be bought.
 */
public class OrderView extends BaseView {

    public OrderView(Context context) {
        super(context);
    }

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindLine(Line line) {
        this.line = line;
    }
}
