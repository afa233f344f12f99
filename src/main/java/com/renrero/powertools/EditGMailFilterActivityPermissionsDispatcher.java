/*
 * Runs the READ_CONTACTS runtime permission flow for EditGMailFilterActivity.
 * CheckContactPermissionWithCheck calls target.CheckContactPermission at once if the permission is
 * held. Otherwise it has the activity show a rationale, or requests the permission directly under
 * request code 5. The activity must pass its permission results to onRequestPermissionsResult,
 * which calls CheckContactPermission on grant and showDeniedForPhone on denial.
 */
package com.renrero.powertools;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditGMailFilterActivityPermissionsDispatcher {
  /**
   * Ties the system's result callback to this request; results with any other code fall to the
   * default branch and are ignored.
   */
  private static final int REQUEST_CHECKCONTACTPERMISSION = 5;

  private static final String[] PERMISSION_CHECKCONTACTPERMISSION = new String[]{Manifest.permission.READ_CONTACTS};

  private EditGMailFilterActivityPermissionsDispatcher() {
  }

  static void CheckContactPermissionWithCheck(EditGMailFilterActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCONTACTPERMISSION)) {
      target.CheckContactPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKCONTACTPERMISSION)) {
        target.showRationaleForPhone(new CheckContactPermissionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CHECKCONTACTPERMISSION, REQUEST_CHECKCONTACTPERMISSION);
      }
    }
  }

  static void onRequestPermissionsResult(EditGMailFilterActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKCONTACTPERMISSION:
        // Below target SDK 23, grantResults are not relied on; the permission state is checked
        // directly instead.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCONTACTPERMISSION)) {
          target.showDeniedForPhone();
        } else {
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.CheckContactPermission();
        } else {
          target.showDeniedForPhone();
        }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the activity weakly so a pending rationale does not keep a destroyed activity alive;
   * proceed and cancel do nothing once it has been collected.
   */
  private static final class CheckContactPermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<EditGMailFilterActivity> weakTarget;

    private CheckContactPermissionPermissionRequest(EditGMailFilterActivity target) {
      this.weakTarget = new WeakReference<EditGMailFilterActivity>(target);
    }

    @Override
    public void proceed() {
      EditGMailFilterActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKCONTACTPERMISSION, REQUEST_CHECKCONTACTPERMISSION);
    }

    @Override
    public void cancel() {
      EditGMailFilterActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
