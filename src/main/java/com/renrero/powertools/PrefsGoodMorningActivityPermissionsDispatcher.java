/*
 * Gates the activity's calendar work behind the READ_CALENDAR runtime permission.
 * CheckCalendarPermissionWithCheck either runs PrefsGoodMorningActivity.CheckCalendarPermission at
 * once, shows the activity's rationale, or asks the system. The activity must forward its
 * permission result to onRequestPermissionsResult, which then runs the work or reports denial. The
 * rationale's proceed and cancel re-enter the same flow.
 */
package com.renrero.powertools;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PrefsGoodMorningActivityPermissionsDispatcher {
	private static final String[] PERMISSION_CHECKCALENDARPERMISSION;
	/**
	 * Request code matched in onRequestPermissionsResult. The requestPermissions calls pass the
	 * literal 8 rather than this field, so any change must be made in every one of those places.
	 */
	private static final int REQUEST_CHECKCALENDARPERMISSION = 8;

	static {
		PERMISSION_CHECKCALENDARPERMISSION = new String[]{"android.permission.READ_CALENDAR"};
	}

	private PrefsGoodMorningActivityPermissionsDispatcher() {
	}

	static void CheckCalendarPermissionWithCheck(PrefsGoodMorningActivity target) {
		if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCALENDARPERMISSION)) {
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKCALENDARPERMISSION)) {
				target.showRationaleForPhone(new CheckCalendarPermissionPermissionRequest(target));
				return;
			} else {
				ActivityCompat.requestPermissions(target, PERMISSION_CHECKCALENDARPERMISSION, 8);
				return;
			}
		}
		target.CheckCalendarPermission();
	}

	static void onRequestPermissionsResult(PrefsGoodMorningActivity target, int requestCode, int[] grantResults) {
		switch(requestCode) {
		case 8:
			// Below target SDK 23 the grant array is not relied on; the live permission state
			// decides instead.
			if(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCALENDARPERMISSION)) {
				target.showDeniedForPhone();
			} else if(PermissionUtils.verifyPermissions(grantResults)) {
				target.CheckCalendarPermission();
			} else {
				target.showDeniedForPhone();
			}
		default:
		}
	}

	private static final class CheckCalendarPermissionPermissionRequest implements PermissionRequest {
		/**
		 * Held weakly so a pending rationale does not keep the activity alive; both callbacks
		 * return quietly once it has been collected.
		 */
		private final WeakReference<PrefsGoodMorningActivity> weakTarget;

		private CheckCalendarPermissionPermissionRequest(PrefsGoodMorningActivity target) {
			weakTarget = new WeakReference<PrefsGoodMorningActivity>(target);
		}

		public void proceed() {
			PrefsGoodMorningActivity target = weakTarget.get();
			if (target == null) return;
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKCALENDARPERMISSION, 8);
		}

		public void cancel() {
			PrefsGoodMorningActivity target = weakTarget.get();
			if (target == null) return;
			target.showDeniedForPhone();
		}
	}
}
