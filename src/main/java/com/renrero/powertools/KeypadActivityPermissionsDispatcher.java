/*
 * Checks and obtains the overlay permission for KeypadActivity and reports the outcome to it. The
 * permission counts as held when either PermissionUtils or Settings.canDrawOverlays says so, and
 * in that case CheckSystemWindowPermission is called right away. Otherwise the activity shows its
 * rationale dialog, or the app's overlay settings page is opened for a result. On return,
 * onActivityResult checks again and either sets up the overlay or reports a denial, while the
 * request object passes the dialog's choice back to the activity.
 */
package com.renrero.powertools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class KeypadActivityPermissionsDispatcher
{
    /**
     * Request code for the settings screen; onActivityResult acts only on this value.
     */
    private static final int REQUEST_CHECKSYSTEMWINDOWPERMISSION = 6;

    private static final String[] PERMISSION_CHECKSYSTEMWINDOWPERMISSION = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};

    private KeypadActivityPermissionsDispatcher() { }

    static void CheckSystemWindowPermissionWithCheck(KeypadActivity target)
    {
        // Either check is enough, so overlay access granted on the settings page passes even when
        // the manifest-style check does not.
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSYSTEMWINDOWPERMISSION) || Settings.canDrawOverlays(target))
        {
            target.CheckSystemWindowPermission();
        }
        else
        {
            if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKSYSTEMWINDOWPERMISSION))
            {
                target.showRationaleForPhone(new CheckSystemWindowPermissionPermissionRequest(target));
            }
            else
            {
                // The package: URI opens the overlay page for this app alone.
                @SuppressLint({"NewApi", "LocalSuppress"}) Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + target.getPackageName()));
                target.startActivityForResult(intent, REQUEST_CHECKSYSTEMWINDOWPERMISSION);
            }
        }
    }

    static void onActivityResult(KeypadActivity target, int requestCode)
    {
        switch(requestCode)
        {
            case REQUEST_CHECKSYSTEMWINDOWPERMISSION:
            {
                // Checked again because the user can come back from the settings screen without
                // granting access.
                if(!PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSYSTEMWINDOWPERMISSION) && !Settings.canDrawOverlays(target))
                {
                    target.showDeniedForPhone();
                }
                else
                {
                    target.CheckSystemWindowPermission();
                }
            }
            break;
            default:
                break;
        }
    }

    private static final class CheckSystemWindowPermissionPermissionRequest implements PermissionRequest
    {
        /**
         * Weak reference, so a pending dialog does not keep the activity alive; if it is gone,
         * proceed and cancel do nothing.
         */
        private final WeakReference<KeypadActivity> weakTarget;

        private CheckSystemWindowPermissionPermissionRequest(KeypadActivity target)
        {
            this.weakTarget = new WeakReference<KeypadActivity>(target);
        }

        @Override
        public void proceed()
        {
            KeypadActivity target = weakTarget.get();
            if(target == null) return;

            @SuppressLint({"NewApi", "LocalSuppress"}) Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + target.getPackageName()));
            target.startActivityForResult(intent, REQUEST_CHECKSYSTEMWINDOWPERMISSION);
        }

        @Override
        public void cancel()
        {
            KeypadActivity target = weakTarget.get();
            if(target == null) return;

            target.showDeniedForPhone();
        }
    }
}
