package com.tallatix.android.view.customControls;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView that leaves out the blank space, spaces and line breaks, at the end of its text, so
 * a trailing newline does not add an empty line under it.
 */
public class ClearLastSpaceTextView extends AppCompatTextView {

    public ClearLastSpaceTextView(Context context) {
        super(context);
    }

    public ClearLastSpaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearLastSpaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null) {
            int end = text.length();
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            text = text.subSequence(0, end);
        }
        super.setText(text, type);
    }
}
