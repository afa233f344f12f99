/*
 * Runs the location runtime permission flow for EditGeofenceActivity, covering both coarse and
 * fine access. CheckLocationPermissionWithCheck calls target.CheckLocationPermission at once when
 * both are held. Otherwise it has the activity show a rationale, or requests the permissions
 * directly under request code 4. The activity must pass its results to onRequestPermissionsResult,
 * which continues on grant and calls showDeniedForPhone on denial.
 */
package com.renrero.powertools;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditGeofenceActivityPermissionsDispatcher {
  /**
   * Distinct from the contacts request code 5, so each result is matched to the request that
   * caused it.
   */
  private static final int REQUEST_CHECKLOCATIONPERMISSION = 4;

  private static final String[] PERMISSION_CHECKLOCATIONPERMISSION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

  private EditGeofenceActivityPermissionsDispatcher() {
  }

  static void CheckLocationPermissionWithCheck(EditGeofenceActivity target) {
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

  static void onRequestPermissionsResult(EditGeofenceActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKLOCATIONPERMISSION:
        // Below target SDK 23, grantResults are not relied on; the current permission state
        // decides instead.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKLOCATIONPERMISSION)) {
          target.showDeniedForPhone();
        } else {
        // Continues only if every entry in grantResults is granted, so denying either location
        // permission leads to showDeniedForPhone.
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
   * Keeps only a weak reference to the activity, so proceed and cancel return quietly if it has
   * been destroyed while the rationale was shown.
   */
  private static final class CheckLocationPermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<EditGeofenceActivity> weakTarget;

    private CheckLocationPermissionPermissionRequest(EditGeofenceActivity target) {
      this.weakTarget = new WeakReference<EditGeofenceActivity>(target);
    }

    @Override
    public void proceed() {
      EditGeofenceActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKLOCATIONPERMISSION, REQUEST_CHECKLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      EditGeofenceActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
