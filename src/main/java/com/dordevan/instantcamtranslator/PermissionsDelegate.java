/*
 * Checks, requests and reads back the camera permission for one activity, linking each request to
 * its result through the fixed request code 10.
 */
package com.dordevan.instantcamtranslator;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class PermissionsDelegate {
    private static final int REQUEST_CODE = 10;
    private final Activity activity;

    PermissionsDelegate(Activity activity) {
        this.activity = activity;
    }

    boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    void requestCameraPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    /**
     * Granted only when the code is 10 and the first result is granted. An empty results array, as
     * from a cancelled request, counts as denied. The permissions array is not read.
     */
    boolean resultGranted(int requestCode, String[] permissions, int[] results) {
        return requestCode == REQUEST_CODE && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED;
    }
}
