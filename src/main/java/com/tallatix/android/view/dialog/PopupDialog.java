/*
 * Wraps the caller's view in a dialog with a clear window, the caller's cancel rules, and
 * optionally a window stretched over the whole screen.
 */
package com.tallatix.android.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog around the caller's view, which brings its own look: the window itself is clear.
 */
public class PopupDialog extends BaseDialog {

    public PopupDialog(Context context, View contentView, boolean cancelable, boolean canceledOnTouchOutside, boolean fullScreen) {
        super(context);
        // With cancelable false, the back key does not close the dialog.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(contentView);
        // Without fullScreen, the window keeps the size given by the dialog theme.
        if (fullScreen && window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
