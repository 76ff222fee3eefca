/*
 * Guards saving the keep-screen-on time behind the system write-settings permission for
 * BookSettingActivity. requestWriteSettings either saves at once when the permission is held,
 * hands the activity a request object so it can show a rationale, or opens the system
 * write-settings screen with REQUEST_WRITE_SETTINGS. The activity must pass that result back
 * through onWriteSettingsResult, which checks again and then saves, reports the denial or retries
 * the selection.
 */
package com.tallatix.android.view.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BookSettingWritePermission {

    private BookSettingWritePermission() {
    }

    private static final String[] WRITE_SETTINGS_PERMISSIONS = new String[] { "android.permission.WRITE_SETTINGS" };

    private static final int REQUEST_WRITE_SETTINGS = 0;

    static void requestWriteSettings(BookSettingActivity target) {
        // A granted runtime permission or a true Settings.System.canWrite each count as allowed;
        // the user is asked only when both fail.
        if (!PermissionUtils.hasSelfPermissions((Context) target,
                WRITE_SETTINGS_PERMISSIONS) && !Settings.System.canWrite(target)) {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, WRITE_SETTINGS_PERMISSIONS)) {
                target.showScreenOffRationale(new WriteSettingsPermissionRequest(target));
            } else {
                target.startActivityForResult(
                        new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + target.getPackageName())),
                        REQUEST_WRITE_SETTINGS);
            }
        } else {
            target.saveKeepScreenOnTime();
        }
    }

    /**
     * Results with any other request code are ignored, so the activity can pass every result
     * through here.
     */
    static void onWriteSettingsResult(BookSettingActivity target, int requestCode) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (PermissionUtils.hasSelfPermissions((Context) target,
                    WRITE_SETTINGS_PERMISSIONS) || Settings.System.canWrite(target)) {
                target.saveKeepScreenOnTime();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, WRITE_SETTINGS_PERMISSIONS)) {
                target.onScreenOffPermissionDenied();
            } else {
                target.retryScreenOffSelection();
            }
        }
    }

    private static final class WriteSettingsPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale does not keep the activity alive; proceed and cancel
         * do nothing once it has been collected.
         */
        private final WeakReference<BookSettingActivity> weakTarget;

        private WriteSettingsPermissionRequest(BookSettingActivity target) {
            this.weakTarget = new WeakReference<BookSettingActivity>(target);
        }

        @Override
        public void proceed() {
            BookSettingActivity target = weakTarget.get();
            if (target == null) return;
            target.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + target.getPackageName())),
                    REQUEST_WRITE_SETTINGS);
        }

        @Override
        public void cancel() {
            BookSettingActivity target = weakTarget.get();
            if (target == null) return;
            target.onScreenOffPermissionDenied();
        }
    }
}
