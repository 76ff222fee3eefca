package com.tallatix.android.view.dialog;

import android.content.Context;

import com.tallatix.android.common.util.AppUtils;

/**
 * 红包对话框 of the reader. While the reader hides the status bar, the dialog's window hides it
 * too, so opening the dialog does not bring it back.
 */
public class RedPaperDialog extends BaseDialog {
    private final boolean statusBarShown;

    public RedPaperDialog(Context context, int themeResId, boolean statusBarShown) {
        super(context, themeResId);
        this.statusBarShown = statusBarShown;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!statusBarShown) {
            AppUtils.applySystemUiVisibility(getWindow(), false);
        }
    }
}
