/*
 * Shows a dialog that asks whether the bookshelf or the bookstore should be the main position. The
 * choice is stored as the int preference themainposition, with 0 for bookshelf and 1 for
 * bookstore. The radio group starts from the stored value and writes each change straight to the
 * preference, so the choice stays even if the user then cancels. Confirm tracks the stored value,
 * dismisses, and calls resetApplicationData on the activity; cancel only tracks and dismisses. In
 * both cases the dismiss listener ends the action.
 */
package com.tallatix.android.component.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.component.log.behavior.EventTracker;
import com.tallatix.android.view.dialog.BaseDialog;
import com.tallatix.xiangcunread.R;

/**
 * 退出时选择首页位置的对话框
 */
public class MainPositionPopup extends Action<String> {

    private BaseDialog dialog;

    public MainPositionPopup(Context context) {
        super(context, "");
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }

    @Override
    public void onAction() {

        dialog = new BaseDialog(getMContext());
        View view = View.inflate(getMContext(), R.layout.dialog_chose_mainposition, null);
        dialog.setDialogView(view);
        // Not cancelable, so only the confirm and cancel buttons close it.
        dialog.setCancelable(false);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_group);
        // 设置默认值
        switch (PrefUtil.getInt("themainposition", 1)) {
            case 0:
                group.check(R.id.radio_bookshelf);
                break;
            case 1:
                group.check(R.id.radio_bookstore);
                break;
            default:
                break;
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The preference is written on every change, not on confirm.
                switch (checkedId){
                    case R.id.radio_bookshelf :
                        PrefUtil.putInt("themainposition", 0);
                        break;
                    case R.id.radio_bookstore :
                        PrefUtil.putInt("themainposition", 1);
                        break;
                    default:
                        break;
                }
            }
        });

        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads back what the change listener stored. If the user never touched the group,
                // the earlier stored value is tracked.
                switch (PrefUtil.getInt("themainposition")){
                    case 0:
                        EventTracker.track("Exitpopup_bookshelf_confirm");
                        break;
                    case 1:
                        EventTracker.track("Exitpopup_bookstore_confirm");
                        break;
                    default:
                        break;
                }
                // Dismissing also ends the action through the dismiss listener, whichever button
                // closed the dialog.
                dialog.dismiss();
                AppDialogUtil.resetApplicationData((Activity) getMContext());
            }
        });

        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.track("Exitpopup_cancel");
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onActionFinish();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public int createId() {
        // Id returned for this action, distinct from the other popups here.
        return 24576;
    }

}
