/*
 * Decides whether to show the runtime permission dialog for phone state, storage and location, and
 * opens it when allowed. A request is made only on Android 6.0 or later, and only while at least
 * one of the five permissions is missing. It is also made only if more than ten minutes have
 * passed since the last request and fewer than 300 requests have been made. The time and count are
 * kept in HBMMKV under the two key constants. The user's answer comes back to the activity's
 * onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
 */
package com.obmelia.walker.modules.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.prinotec.cnframework.mmkv.HBMMKV;

public final class PermissionManager {
    /**
     * Callers match this code in onRequestPermissionsResult to tell this request's result apart
     * from others.
     */
    public static final int PERMISSION_REQUEST_CODE = 1000;

    public static final String MMKV_LAST_REQUEST_PERMISSION_TIME = "MMKV_LAST_REQUEST_PERMISSION_TIME";
    public static final String MMKV_REQUEST_PERMISSION_COUNT = "MMKV_REQUEST_PERMISSION_COUNT";

    public static final PermissionManager INSTANCE = new PermissionManager();

    public final boolean tryToRequestPermission(Activity activity) {
        // Earlier versions grant permissions at install time and have no
        // Activity.requestPermissions, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        // Returning here when all five are granted leaves the throttle counters untouched.
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        long lastRequestTime = HBMMKV.INSTANCE.getLong(MMKV_LAST_REQUEST_PERMISSION_TIME, 0);//上次请求的时间
        int requestCount = HBMMKV.INSTANCE.getInt(MMKV_REQUEST_PERMISSION_COUNT, 0);//已请求次数

        // Ten minutes is 600,000 ms, and a missing stored time defaults to 0, so the first call
        // passes. A call 9 minutes after the last request returns false, while one 11 minutes
        // after goes ahead. With a stored count of 299, one more request runs and none after it.
        if (System.currentTimeMillis() - lastRequestTime > 10 * 60 * 1000 && requestCount < 300) {
            // Both counters are written before the dialog opens, so a request is counted even if
            // the user dismisses it.
            HBMMKV.INSTANCE.putLong(MMKV_LAST_REQUEST_PERMISSION_TIME, System.currentTimeMillis());
            HBMMKV.INSTANCE.putInt(MMKV_REQUEST_PERMISSION_COUNT, requestCount + 1);

            final String[] needPermission = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            activity.requestPermissions(needPermission, PERMISSION_REQUEST_CODE);
            // True means a dialog was requested; false covers old versions, all permissions
            // granted, and throttled calls.
            return true;
        }

        return false;
    }
}
