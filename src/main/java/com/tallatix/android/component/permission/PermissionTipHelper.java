/*
 * Shows a camera-permission dialog. Its positive button opens the app's page in the system
 * settings, where the user can grant the permission by hand, and cancelling just dismisses it.
 */
package com.tallatix.android.component.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 权限被拒绝时提示用户到系统设置中打开
 */
public class PermissionTipHelper {

    public static void showPermissionTip(final Activity activity) {
        // A dialog needs a live window, so a null or finishing activity gets nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("权限提示")
                .setMessage("需要相机权限才能拍照，请在系统设置中为应用打开该权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI built from the app's own package name selects which
                        // app's details page the settings screen opens.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
