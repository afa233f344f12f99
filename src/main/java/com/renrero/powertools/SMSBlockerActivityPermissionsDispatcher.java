/*
 * Decides how the activity gets READ_SMS, RECEIVE_SMS and RECEIVE_MMS before its editor opens.
 * With all three already held it calls CheckSMSPermission at once. When a rationale is due it
 * hands the activity a PermissionRequest to show first. Otherwise it asks the system with request
 * code 10. The answer comes back through the activity's onRequestPermissionsResult, which forwards
 * it here.
 */
package com.renrero.powertools;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SMSBlockerActivityPermissionsDispatcher {

    /**
     * The only request code acted on in onRequestPermissionsResult; any other code is ignored.
     */
    private static final int REQUEST_CHECKSMSPERMISSION = 10;

    private static final String[] PERMISSION_CHECKSMSPERMISSION = new String[] {"android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.RECEIVE_MMS"};

    private SMSBlockerActivityPermissionsDispatcher() {
    }

    static void CheckSMSPermissionWithCheck(SMSBlockerActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSMSPERMISSION)) {
            target.CheckSMSPermission();
        } else {
            // The rationale dialog's OK leads to the same system request as the branch below,
            // through CheckSMSPermissionPermissionRequest.proceed.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKSMSPERMISSION)) {
                target.showRationaleForPhone(new SMSBlockerActivityPermissionsDispatcher.CheckSMSPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKSMSPERMISSION, REQUEST_CHECKSMSPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(SMSBlockerActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECKSMSPERMISSION:
                // For apps targeting below 23, the actual permission state is checked first, and a
                // missing permission is reported as denied before the grant array is looked at.
                if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSMSPERMISSION))) {
                    target.showDeniedForPhone();
                } else {
                    // Every entry in grantResults must be granted for the editor to open; anything
                    // else shows the denied toast.
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.CheckSMSPermission();
                   } else {
                        target.showDeniedForPhone();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class CheckSMSPermissionPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending rationale dialog does not keep a finished activity in memory. proceed
         * and cancel do nothing once the activity is gone.
         */
        private final WeakReference<SMSBlockerActivity> weakTarget;

        private CheckSMSPermissionPermissionRequest(SMSBlockerActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            SMSBlockerActivity target = (SMSBlockerActivity)this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKSMSPERMISSION, REQUEST_CHECKSMSPERMISSION);
            }

        }

        public void cancel() {
            SMSBlockerActivity target = (SMSBlockerActivity)this.weakTarget.get();
            if(target != null) {
                target.showDeniedForPhone();
            }

        }
    }
}
