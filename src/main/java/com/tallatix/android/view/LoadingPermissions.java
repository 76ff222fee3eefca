/*
 * Drives the launch screen's request for four permissions. If all are already held, it calls
 * onPermissionGranted; otherwise it offers a rationale or asks the system directly. Results
 * carrying request code 1 are mapped to the grant, never-ask-again or denied handler.
 */
package com.tallatix.android.view;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoadingPermissions {
  private static final int requestCode = 1;
  private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};

  private LoadingPermissions() {
  }

  static void requestStoragePermissions(LoadingActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
      target.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
      target.showPermissionRationale(new WeakPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, storagePermissions, requestCode);
    }
  }

  /**
   * verifyPermissions needs every entry granted. After a refusal where no rationale should be
   * shown, the result is treated as never-ask-again.
   */
  static void handlePermissionResult(LoadingActivity target, int requestCode,
                                     int[] grantResults) {
    if (requestCode == LoadingPermissions.requestCode) {
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onPermissionGranted();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
        target.onPermissionNeverAskAgain();
      } else {
        target.onPermissionDenied();
      }
    }
  }

  /**
   * Holds the activity weakly, so a rationale that outlives it does nothing.
   */
  private static final class WeakPermissionRequest implements PermissionRequest {
    private final WeakReference<LoadingActivity> weakTarget;

    private WeakPermissionRequest(LoadingActivity target) {
      this.weakTarget = new WeakReference<LoadingActivity>(target);
    }

    @Override
    public void proceed() {
      LoadingActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, storagePermissions, requestCode);
    }

    @Override
    public void cancel() {
      LoadingActivity target = weakTarget.get();
      if (target == null) return;
      target.onPermissionDenied();
    }
  }
}
