/*
 * Wraps the runtime permission calls: checkPermission asks the context whether this process and
 * user id hold a permission, and requestPermission asks the user for one permission per request.
 */
package com.drarerix.vmtracker.constants;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionManager {

	public static boolean checkPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The answer comes back to the activity's onRequestPermissionsResult with this request code.
	 */
	public static void requestPermission(Activity activity, String permission, int requestCode) {
		activity.requestPermissions(new String[] { permission }, requestCode);
	}
}
