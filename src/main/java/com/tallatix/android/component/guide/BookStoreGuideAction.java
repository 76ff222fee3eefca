/*
 * Shows a full-screen bookstore guide. A tap on the root layout dismisses it and posts the
 * execute_check_old_user_method string on the default EventBus, and the dismissal then reports the
 * action finished. Each time the guide is shown, it records true under isShowBookStoreGuide_v5_00.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

public class BookStoreGuideAction extends Action<String> {

    private BaseDialog dialog;
    private ImageView stepImage;

    public BookStoreGuideAction(Context mContext, String badge) {
        super(mContext, badge);
    }


    @Override
    public void onAction() {
        View view = View.inflate(getMContext(), R.layout.dialog_bookstore_guide_page, null);
        stepImage = (ImageView) view.findViewById(R.id.step_1);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root_view);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded so that a tap after dismissal still posts the event without dismissing a
                // second time.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                EventBus.getDefault().post("execute_check_old_user_method");
            }
        });
        // The dialog is built only on the first onAction. Later calls reshow that dialog with its
        // first view, so a view inflated on a later call is not displayed.
        if (dialog == null) {
            dialog = new BaseDialog(getMContext(), R.style.dialog_full_screen);
            dialog.setDialogView(view);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getListener().onActionFinish();
                }
            });

        }
        dialog.show();
        PrefUtil.putBoolean("isShowBookStoreGuide_v5_00", true);
    }

    private void adjustStepMargin(ImageView v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // One sixth of screen width minus 8 dp: with a 1080 px screen and dpToPx(8) = 24, this
        // gives 180 - 24 = 156 px. Only the params object is changed, and no relayout is requested
        // here.
        int margin = AppUtils.getScreenWidth() / 6 - AppUtils.dpToPx(8.0f);
        lp.leftMargin = margin;
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public int createId() {
        // 1 << 12 = 4096.
        return 1 << 12;
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }
}
