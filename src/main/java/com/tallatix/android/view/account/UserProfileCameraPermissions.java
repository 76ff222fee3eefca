/*
 * Runs the camera permission flow for UserProfileActivity: requestCameraPermission opens the
 * camera when access is already granted, hands a rationale request to the activity when the system
 * wants one shown, and otherwise asks the system directly. The system's answer must then be passed
 * to onCameraPermissionResult, which checks REQUEST_CAMERA and reports grant, denial or
 * never-ask-again back to the activity.
 */
package com.tallatix.android.view.account;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class UserProfileCameraPermissions {
    /**
     * Used by both request paths and by the result check, so any other request in the activity
     * that used 2 would be taken for this one.
     */
    private static final int REQUEST_CAMERA = 2;
    private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};

    private UserProfileCameraPermissions() {
    }

    static void requestCameraPermission(UserProfileActivity target) {
        if (PermissionUtils.hasSelfPermissions((Context) target, CAMERA_PERMISSIONS)) {
            target.openCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
            target.onCameraRationale(new WeakCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, REQUEST_CAMERA);
        }
    }

    static void onCameraPermissionResult(UserProfileActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.openCamera();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                target.onCameraNeverAskAgain();
            } else {
                target.onCameraDenied();
            }
        }
    }

    /**
     * Holds the activity weakly so a rationale prompt that outlives the activity does not keep it
     * alive; proceed and cancel then do nothing.
     */
    private static final class WeakCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<UserProfileActivity> weakTarget;

        private WeakCameraPermissionRequest(UserProfileActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            UserProfileActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, REQUEST_CAMERA);
        }

        @Override
        public void cancel() {
            UserProfileActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.onCameraDenied();
        }
    }
}
