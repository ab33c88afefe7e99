/*
 * Requests Android runtime permissions and reports the outcome through a callback.
 * requestPermissions asks only for those not yet granted and calls onAllGranted at once when none
 * are missing. Otherwise it keeps the callback, and the owning activity must forward its
 * permission result to onRequestPermissionsResult, which splits the answers under request code
 * 100.
 */
package com.eltarel.cneas_daet.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private PermissionCallback callback;

    public interface PermissionCallback {
        void onAllGranted();
        void onPermissionsDenied(String[] deniedPermissions);
    }

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the caller's order, so the request lists missing permissions as they were given.
     */
    private String[] filterDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        String[] deniedPermissions = filterDeniedPermissions(activity, permissions);

        if (deniedPermissions.length > 0) {
            ActivityCompat.requestPermissions(activity, deniedPermissions, 100);
            // A second request before the first answer replaces the stored callback, so only the
            // latest one is told the result.
            this.callback = callback;
        } else {
            if (callback != null) callback.onAllGranted();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request delivers empty result arrays, which this check ignores without
        // calling back; the callback is not cleared afterwards.
        if (requestCode == 100 && grantResults.length > 0 && callback != null) {
            List<String> denied = new ArrayList<>();
            // For permissions [CAMERA, LOCATION] with results [GRANTED, DENIED], only LOCATION is
            // collected and passed to onPermissionsDenied.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    denied.add(permissions[i]);
                }
            }

            if (denied.size() == 0) {
                callback.onAllGranted();
            } else {
                callback.onPermissionsDenied(denied.toArray(new String[0]));
            }
        }
    }
}
