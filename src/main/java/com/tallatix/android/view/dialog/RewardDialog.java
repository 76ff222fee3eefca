package com.tallatix.android.view.dialog;

import android.content.Context;

import com.tallatix.android.common.util.AppUtils;

/**
 * 领取奖励对话框. Opened over the reader with its status bar hidden, the dialog's window hides it
 * too.
 */
public class RewardDialog extends BaseDialog {
    private final boolean statusBarShown;

    public RewardDialog(Context context, int themeResId, boolean statusBarShown) {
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
