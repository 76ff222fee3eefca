/*
 * Shows a bottom popup that invites a user who has not logged in to sign in, then records false
 * under the guidToLogin preference. The confirm button starts LoginActivity and closes the popup,
 * while the cancel button only closes it. Every dismissal reports the action finished through the
 * listener, and onDestroy closes the popup if it is still showing.
 */
package com.tallatix.android.component.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.action.Action;
import com.tallatix.android.component.action.GuideAction;
import com.tallatix.android.view.account.LoginActivity;
import com.tallatix.android.view.dialog.PopupDialog;
import com.tallatix.xiangcunread.R;

public class LoginGuideAction extends Action<String> {
    public LoginGuideAction(Context mContext) {
        // This action takes no badge, so an empty string is passed to the base class.
        super(mContext, "");
    }

    private PopupDialog dialog;

    @Override
    public void onAction() {
        View exitInnerContainer = View.inflate(getMContext(), R.layout.dialog_bottom_layout, null);
        Button confirmBtn = (Button) exitInnerContainer.findViewById(R.id.dialog_bottom_certain_btn);
        //取消
        Button cancleBtn = (Button) exitInnerContainer.findViewById(R.id.dialog_bottom_cancel_btn);
        TextView noticeText = (TextView)exitInnerContainer.findViewById(R.id.dialog_exit_layout_tv);
        TextView contentText = (TextView)exitInnerContainer.findViewById(R.id.dialog_exit_layout_cotent_txt);
        dialog = new PopupDialog(getMContext(), exitInnerContainer, true, true, false);
        // Texts and listeners are set after show() within this same call, so they are in place
        // before the user can interact.
        dialog.show();
        // The preference is cleared as soon as the popup appears, whichever button is chosen
        // afterwards.
        PrefUtil.putBoolean("guidToLogin", false);

        noticeText.setText("亲爱的星河用户");
        contentText.setVisibility(View.VISIBLE);
        contentText.setText("您还未登录，登录后可享受更多星河特权，并方便找回您的信息");
        confirmBtn.setText("去登录");
        cancleBtn.setText("以后再说");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getListener().onActionFinish();
            }
        });

        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity from the action's context, then dismisses the popup, which
                // in turn triggers onActionFinish through the dismiss listener.
                Intent intentToLogin = new Intent(getMContext(), LoginActivity.class);
                getMContext().startActivity(intentToLogin);
                dialog.dismiss();
            }
        });

        cancleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public int createId() {
        // 7 << 12 = 28672.
        return 7 << 12;
    }

    @Override
    public GuideAction createConfig() {
        return null;
    }
}
