/*
 * Checks each permission first and calls the listener at once, without any system request, when
 * all are already granted. Otherwise it asks only for the missing ones. The listener waits in a
 * static map until the result for its code is passed in.
 */
package cn.com.jalrilia.libray.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the permissions not yet granted; the activity forwards its result to
 * onRequestPermissionsResult, which tells the listener kept for that request code.
 */
public class PermissionUtils {

    /**
     * A second request with the same code, made before the first is answered, replaces the earlier
     * listener; an entry stays until its result arrives.
     */
    private static final Map<Integer, OnPermissionListener> LISTENERS = new HashMap<>();

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // Stored before the request because the answer comes back later, through the activity.
        LISTENERS.put(requestCode, listener);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Removed rather than read, so each listener is told once; a result for an unknown or
        // already handled code is dropped.
        OnPermissionListener listener = LISTENERS.remove(requestCode);
        if (listener == null) return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // Only the permissions in this result are judged. Example: CAMERA and STORAGE were
            // asked for and only STORAGE is refused, so onPermissionDenied gets just STORAGE.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }
}
