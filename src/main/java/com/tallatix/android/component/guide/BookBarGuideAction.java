/*
 * Shows a full-screen book-bar guide overlay that closes when tapped anywhere on its root layout,
 * and whose dismiss listener reports the action finished. It writes false under
 * isShowBookBarGuideKey right after showing, so the flag is cleared even if the user never taps.
 * onDestroy closes the overlay if it is still showing.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

public class BookBarGuideAction extends Action<String> {

    private BaseDialog dialog;

    public BookBarGuideAction(Context mContext, String badge) {
        super(mContext, badge);
    }


    @Override
    public void onAction() {
        View view = View.inflate(getMContext(), R.layout.dialog_bookbar_guide_page, null);
        RelativeLayout mBookBarGuild = (RelativeLayout) view.findViewById(R.id.book_bar_guild);
        mBookBarGuild.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is assigned below, before show(), so it is already set by the
                // time a tap can arrive.
                dialog.dismiss();
            }
        });
        dialog = new BaseDialog(getMContext(), R.style.dialog_full_screen);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onActionFinish();
            }
        });
        dialog.setDialogView(view);
        dialog.show();
        PrefUtil.putBoolean("isShowBookBarGuideKey", false);
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public int createId() {
        // 1 << 13 = 8192.
        return 1 << 13;
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }
}
