/*
 * Starts the contact lookup for EditCallBlockerActivity once both permissions are held. If they
 * are held it calls CheckContactPermission at once; otherwise it shows the activity's rationale
 * dialog or asks the system under code 2. The result comes back through
 * onRequestPermissionsResult, which runs the lookup or reports a denial. The request object holds
 * the activity weakly, so a rationale dialog does not keep a closed screen alive; if the activity
 * is gone, proceed and cancel do nothing.
 */
package com.renrero.powertools;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class EditCallBlockerActivityPermissionsDispatcher {
  /**
   * Other request codes are ignored in onRequestPermissionsResult, so this code must differ from
   * the activity's other requests.
   */
  private static final int REQUEST_CHECKCONTACTPERMISSION = 2;

  private static final String[] PERMISSION_CHECKCONTACTPERMISSION = new String[] {"android.permission.READ_CONTACTS", "android.permission.PROCESS_OUTGOING_CALLS"};

  private EditCallBlockerActivityPermissionsDispatcher() {
  }

  static void CheckContactPermissionWithCheck(EditCallBlockerActivity target) {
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

  static void onRequestPermissionsResult(EditCallBlockerActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKCONTACTPERMISSION:
      // For apps targeting below M, the current permission state is checked again instead of
      // relying on the grant array.
      if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCONTACTPERMISSION)) {
            target.showDeniedForPhone();
          } else {
      // Every entry in grantResults must be granted; a single denial leads to showDeniedForPhone.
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
   * Given to showRationaleForPhone so the dialog buttons can continue to the system request or
   * cancel it.
   */
  private static final class CheckContactPermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<EditCallBlockerActivity> weakTarget;

    private CheckContactPermissionPermissionRequest(EditCallBlockerActivity target) {
      this.weakTarget = new WeakReference<EditCallBlockerActivity>(target);
    }

    @Override
    public void proceed() {
      EditCallBlockerActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKCONTACTPERMISSION, REQUEST_CHECKCONTACTPERMISSION);
    }

    @Override
    public void cancel() {
      EditCallBlockerActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
