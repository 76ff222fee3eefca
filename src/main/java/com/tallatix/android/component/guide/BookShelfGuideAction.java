/*
 * Shows a full-screen bookshelf guide whose image depends on the IS_FIRST_INSTALLED preference.
 * Tapping the root layout cancels the dialog and posts the execute_check_old_user_method string on
 * the default EventBus; the dismiss listener then reports the action finished. Once the guide is
 * shown, it records true under isShowBookShelfGuide.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;

public class BookShelfGuideAction extends Action<String> {

    private BaseDialog dialog;

    public BookShelfGuideAction(Context mContext, String badge) {
        super(mContext, badge);
    }

    @Override
    public void onAction() {
        View content = View.inflate(getMContext(), R.layout.dialog_bookshelf_guide_page, null);
        ImageView image = (ImageView) content.findViewById(R.id.image_tip);
        // An unset preference counts as false, which selects the old-user image.
        boolean isNewUser = PrefUtil.getBoolean("IS_FIRST_INSTALLED", false);
        if (isNewUser) {
            image.setImageResource(R.drawable.guide_bookshelf_new_user);
        } else {
            image.setImageResource(R.drawable.guide_bookshelf_old_user);
        }
        RelativeLayout root = (RelativeLayout) content.findViewById(R.id.root_view);
        root.setOnClickListener(view -> onRootClicked(view));

        dialog = new BaseDialog(getMContext(), R.style.dialog_full_screen);
        dialog.setOnDismissListener(di -> onDismissed(di));
        dialog.setDialogView(content);
        dialog.show();

        PrefUtil.putBoolean("isShowBookShelfGuide", true);
    }

    private void onRootClicked(View view) {
        // Android's cancel() also dismisses, so onDismissed runs and finishes the action; the
        // event is posted even if the dialog had already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        EventBus.getDefault().post("execute_check_old_user_method");
    }

    private void onDismissed(DialogInterface di) {
        getListener().onActionFinish();
    }

    @Override
    public int createId() {
        // 3 << 12 = 12288.
        return 3 << 12;
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
