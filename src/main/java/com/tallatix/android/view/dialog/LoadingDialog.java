/*
 * Builds a rounded, translucent black card that holds an optional spinner above a message, and
 * shows it at the end of the constructor. Sizes are given in dp and scaled by the screen density.
 */
package com.tallatix.android.view.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框: a message under an optional spinning head. It is shown as soon as it is made;
 * the caller closes it with cancel or dismiss.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Activity activity, String message, boolean hasHead, boolean cancelable) {
        super(activity);
        setCancelable(cancelable);
        // A tap outside never closes it; the back key closes it only when cancelable is true.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // With a transparent window background, only the rounded card is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The density turns dp into pixels: at 2.0 the padding is 32 px, the spinner 72 px and the
        // corner radius 16 px.
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xcc000000);
        background.setCornerRadius(8 * density);
        layout.setBackgroundDrawable(background);

        if (hasHead) {
            ProgressBar head = new ProgressBar(activity);
            int size = (int) (36 * density);
            layout.addView(head, new LinearLayout.LayoutParams(size, size));
        }
        TextView messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(message);
        // A null or empty message hides the text, so only the spinner shows.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (hasHead) {
            // The gap is added only when a spinner sits above the text.
            textParams.topMargin = (int) (10 * density);
        }
        layout.addView(messageView, textParams);
        setContentView(layout);

        // While the activity is finishing, the dialog is built but never shown.
        if (!activity.isFinishing()) {
            show();
        }
    }
}
