/*
 * Checks the external storage write permission for MainActivity and calls back into it. If the
 * permission is already granted, CheckWriteStoragePermissionWithCheck runs the activity's
 * CheckWriteStoragePermission at once. Otherwise it shows the activity's rationale with a request
 * object, or asks the system directly using request code 7. The activity must forward
 * onRequestPermissionsResult here. That method matches code 7 and then either runs the same method
 * or shows the denied message; other codes are ignored.
 */
package com.renrero.powertools;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
  private static final int REQUEST_CHECKWRITESTORAGEPERMISSION = 7;
  private static final String[] PERMISSION_CHECKWRITESTORAGEPERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  private MainActivityPermissionsDispatcher() {
  }

  static void CheckWriteStoragePermissionWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKWRITESTORAGEPERMISSION)) {
      target.CheckWriteStoragePermission();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKWRITESTORAGEPERMISSION)) {
      target.showRationaleForPhone(new CheckWriteStoragePermissionPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKWRITESTORAGEPERMISSION, REQUEST_CHECKWRITESTORAGEPERMISSION);
    }
  }

  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKWRITESTORAGEPERMISSION:
        // Apps targeting below API 23 get permissions at install, so a failed self-check means
        // denial whatever grantResults says.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKWRITESTORAGEPERMISSION)) {
          // Show denied dialog
          target.showDeniedForPhone();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.CheckWriteStoragePermission();
        } else {
          // Show denied dialog
          target.showDeniedForPhone();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Passed to the rationale UI: proceed asks the system again with the same code, and cancel shows
   * the denied message.
   */
  private static final class CheckWriteStoragePermissionPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a rationale outliving the activity does not keep it in memory. Both methods
     * do nothing once it is gone.
     */
    private final WeakReference<MainActivity> weakTarget;

    private CheckWriteStoragePermissionPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference<MainActivity>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKWRITESTORAGEPERMISSION, REQUEST_CHECKWRITESTORAGEPERMISSION);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
