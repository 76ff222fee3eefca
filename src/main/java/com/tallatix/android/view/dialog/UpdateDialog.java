/*
 * Adds to the message card a close mark at its top and a horizontal progress bar, hidden at first,
 * just below the message. A forced update turns off cancelling, so only the close and button
 * listeners set by the caller can end it. The caller shows the bar, updates it through
 * getProgressBar, and can hide the buttons during a download.
 */
package com.tallatix.android.view.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 升级对话框: the message dialog with a close mark in its corner and a download progress bar that
 * shows while the new version downloads. A forced update cannot be cancelled by the system.
 */
public class UpdateDialog extends MessageDialog {
    private final TextView closeView;
    private final ProgressBar progressBar;

    public UpdateDialog(Context context, boolean forceUpdate) {
        super(context);
        // In a forced update the back key does not close the dialog, and an outside tap never
        // does.
        setCancelable(!forceUpdate);
        setCanceledOnTouchOutside(false);

        LinearLayout root = getRootLayout();
        closeView = new TextView(context);
        closeView.setText("×");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        closeView.setTextColor(0xff999999);
        closeView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(40), dp(32));
        closeParams.gravity = Gravity.END;
        // Index 0 places the close mark above the title.
        root.addView(closeView, 0, closeParams);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Progress values run from 0 to 100, so 45 fills 45% of the bar.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        progressParams.setMargins(dp(20), 0, dp(20), dp(20));
        // Inserting just after the message puts the bar between the message and the divider line.
        root.addView(progressBar, root.indexOfChild(getMessageView()) + 1, progressParams);
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        // The close mark has no default action; until a listener is set, a tap does nothing.
        closeView.setOnClickListener(listener);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonsVisible(boolean visible) {
        // A later setPositiveButton or setNegativeButton makes the bar visible again.
        getButtonBar().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
