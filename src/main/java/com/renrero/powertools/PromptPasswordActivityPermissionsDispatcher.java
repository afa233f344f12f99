/*
 * Gates PromptPasswordActivity's overlay work behind the draw-over-other-apps permission. The
 * permission counts as granted if either the SYSTEM_ALERT_WINDOW check or Settings.canDrawOverlays
 * passes. When neither does, it shows the activity's rationale or opens the system overlay
 * settings screen for this package with request code 9. The activity must pass that result to
 * onActivityResult, which re-checks and then runs CheckSystemWindowPermission or reports denial.
 */
package com.renrero.powertools;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PromptPasswordActivityPermissionsDispatcher {
	private static final String[] PERMISSION_CHECKSYSTEMWINDOWPERMISSION;
	private static final int REQUEST_CHECKSYSTEMWINDOWPERMISSION = 9;

	static {
		PERMISSION_CHECKSYSTEMWINDOWPERMISSION = new String[]{"android.permission.SYSTEM_ALERT_WINDOW"};
	}

	private PromptPasswordActivityPermissionsDispatcher() {
	}

	static void CheckSystemWindowPermissionWithCheck(PromptPasswordActivity target) {
		if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSYSTEMWINDOWPERMISSION) && !Settings.canDrawOverlays(target)) {
				if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKSYSTEMWINDOWPERMISSION)) {
				target.showRationaleForPhone(new CheckSystemWindowPermissionPermissionRequest(target));
			} else {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + target.getPackageName()));

				// The overlay grant comes from a settings screen rather than the runtime
				// permission dialog, so the answer arrives through onActivityResult instead of
				// onRequestPermissionsResult.
				target.startActivityForResult(intent, REQUEST_CHECKSYSTEMWINDOWPERMISSION);
			}
		} else {
				target.CheckSystemWindowPermission();
		}
	}

	static void onActivityResult(PromptPasswordActivity target, int requestCode) {
		switch(requestCode) {
		case REQUEST_CHECKSYSTEMWINDOWPERMISSION:
				// No result code or grant array is passed in; the permission state is tested again
				// with the same two checks as the request.
				if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSYSTEMWINDOWPERMISSION) && !Settings.canDrawOverlays(target)) {
				target.showDeniedForPhone();
			} else {
				target.CheckSystemWindowPermission();
			}
		default:
		}
	}

	/**
	 * Held weakly so a pending rationale does not keep the activity alive; if the activity is
	 * gone, proceed and cancel do nothing.
	 */
	private static final class CheckSystemWindowPermissionPermissionRequest implements PermissionRequest {
		private final WeakReference<PromptPasswordActivity> weakTarget;

		private CheckSystemWindowPermissionPermissionRequest(PromptPasswordActivity target) {
				weakTarget = new WeakReference<PromptPasswordActivity>(target);
		}

		public void proceed() {
				PromptPasswordActivity target = weakTarget.get();
				if (target == null) return;
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + target.getPackageName()));

				target.startActivityForResult(intent, REQUEST_CHECKSYSTEMWINDOWPERMISSION);
		}

		public void cancel() {
				PromptPasswordActivity target = weakTarget.get();
				if (target == null) return;
				target.showDeniedForPhone();
		}
	}
}
