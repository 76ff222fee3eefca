/*
 * Shows two permission dialogs built on MessageDialog. The storage and phone guide cannot be
 * cancelled: the user either opens this app's system details page, with a request code the calling
 * activity receives when it returns, or quits the app. The write-settings dialog only explains why
 * the permission is needed and passes a positive answer on to the caller's listener; cancelling
 * just closes it.
 */
package com.tallatix.android.component.navigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.tallatix.android.common.util.AppExitUtil;
import com.tallatix.android.view.dialog.MessageDialog;

/**
 * 权限引导: 缺少权限时说明原因, 并引导用户到系统设置中授予.
 */
public class LoginNavigator {

    /**
     * 从应用详情设置页返回时的 requestCode, 由 LoadingActivity.onActivityResult 处理.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 2580;

    /**
     * 存储与电话权限被拒绝后提示: 去设置中开启, 或退出应用.
     */
    public static void showPermissionGuide(final Activity activity) {
        // A null or finishing activity gets no dialog, so no window is attached to an activity
        // that is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle("权限申请");
        dialog.setMessage("阅读需要存储和电话权限来保存书籍与识别设备，请在设置-应用-权限中开启后再使用。");
        // Not cancelable, so back or an outside tap cannot close the dialog without a choice.
        dialog.setCancelable(false);
        dialog.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
            }
        });
        dialog.setNegativeButton("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The activity is finished before the app-wide exit call.
                activity.finish();
                AppExitUtil.exitApp();
            }
        });
        dialog.show();
    }

    /**
     * 修改系统设置权限的说明, 确认后交给 listener 继续申请.
     */
    public static void showWriteSettingsDialog(Activity activity, final DialogInterface.OnClickListener listener) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage("设置屏幕常亮时间需要允许修改系统设置，是否前往开启？");
        dialog.setPositiveButton("去开启", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // The listener receives the dialog itself and BUTTON_POSITIVE; choosing cancel
                    // never calls it.
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
