/*
 * Gates EditConnectionActivity's CheckLocationPermission on fine location access, using request
 * code 3. If the permission is held the method runs at once; otherwise the rationale dialog or a
 * system request comes first, and onRequestPermissionsResult later runs the method or calls
 * showDeniedForPhone. The pending request object holds the activity weakly, so proceed and cancel
 * do nothing once it is gone.
 */
package com.renrero.powertools;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class EditConnectionActivityPermissionsDispatcher {
  /**
   * Code 3 must differ from the activity's other requests, since only this code is handled below.
   */
  private static final int REQUEST_CHECKLOCATIONPERMISSION = 3;

  private static final String[] PERMISSION_CHECKLOCATIONPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private EditConnectionActivityPermissionsDispatcher() {
  }

  static void CheckLocationPermissionWithCheck(EditConnectionActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKLOCATIONPERMISSION)) {
      target.CheckLocationPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKLOCATIONPERMISSION)) {
        target.showRationaleForPhone(new CheckLocationPermissionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CHECKLOCATIONPERMISSION, REQUEST_CHECKLOCATIONPERMISSION);
      }
    }
  }

  static void onRequestPermissionsResult(EditConnectionActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKLOCATIONPERMISSION:
      // For apps targeting below M, access is checked again directly, because the grant array is
      // not relied on there.
      if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKLOCATIONPERMISSION)) {
            target.showDeniedForPhone();
          } else {
      if (PermissionUtils.verifyPermissions(grantResults)) {
              target.CheckLocationPermission();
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
   * The activity's rationale dialog calls proceed or cancel on this object to resume or end the
   * request.
   */
  private static final class CheckLocationPermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<EditConnectionActivity> weakTarget;

    private CheckLocationPermissionPermissionRequest(EditConnectionActivity target) {
      this.weakTarget = new WeakReference<EditConnectionActivity>(target);
    }

    @Override
    public void proceed() {
      EditConnectionActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKLOCATIONPERMISSION, REQUEST_CHECKLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      EditConnectionActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
