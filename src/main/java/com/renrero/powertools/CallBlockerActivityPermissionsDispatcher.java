/*
 * Gates CallBlockerActivity's add-filter action behind READ_PHONE_STATE.
 * CheckPhonePermissionWithCheck calls CheckPhonePermission at once if the permission is held.
 * Otherwise it shows the activity's rationale dialog or requests the permission with code 0.
 * onRequestPermissionsResult then turns the answer into CheckPhonePermission or
 * showDeniedForPhone. The rationale receives a request object that holds the activity weakly, so
 * proceed and cancel do nothing once the activity is gone.
 */
package com.renrero.powertools;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CallBlockerActivityPermissionsDispatcher
{
    private static final int REQUEST_CHECKPHONEPERMISSION = 0;
    private static final String[] PERMISSION_CHECKPHONEPERMISSION = new String[] {"android.permission.READ_PHONE_STATE"};

    private CallBlockerActivityPermissionsDispatcher()
    {
    }

    static void CheckPhonePermissionWithCheck(CallBlockerActivity target)
    {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKPHONEPERMISSION))
            target.CheckPhonePermission();
        else
        {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKPHONEPERMISSION))
                target.showRationaleForPhone(new CheckPhonePermissionPermissionRequest(target));
            else
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKPHONEPERMISSION, REQUEST_CHECKPHONEPERMISSION);
        }
    }

    static void onRequestPermissionsResult(CallBlockerActivity target, int requestCode, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CHECKPHONEPERMISSION:
                // For a target SDK below 23 the real permission state is checked instead of
                // trusting grantResults.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKPHONEPERMISSION))
                    target.showDeniedForPhone();
                else if (PermissionUtils.verifyPermissions(grantResults))
                    target.CheckPhonePermission();
                else
                    target.showDeniedForPhone();
                break;
            default:
                break;
        }
    }

    private static final class CheckPhonePermissionPermissionRequest implements PermissionRequest
    {
        /**
         * A weak reference, so a rationale dialog left pending does not keep a finished activity
         * alive.
         */
        private final WeakReference<CallBlockerActivity> weakTarget;

        private CheckPhonePermissionPermissionRequest(CallBlockerActivity target)
        {
            this.weakTarget = new WeakReference<CallBlockerActivity>(target);
        }

        public void proceed()
        {
            CallBlockerActivity target = (CallBlockerActivity)this.weakTarget.get();
            if (target != null)
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKPHONEPERMISSION, REQUEST_CHECKPHONEPERMISSION);

        }

        public void cancel()
        {
            CallBlockerActivity target = (CallBlockerActivity)this.weakTarget.get();
            if (target != null)
                target.showDeniedForPhone();

        }
    }
}
