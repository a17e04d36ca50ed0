package com.elvaren.base.tool;

import android.Manifest;
import android.app.Activity;

import com.elvaren.base.PermissionHelper;

public class PermissionPageUtils {

    /**
     * True if reading storage is already allowed. Otherwise the permission is requested with
     * requestCode (the answer arrives in onRequestPermissionsResult) and false is returned.
     */
    public static boolean isFilePermission(Activity activity, int requestCode) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (PermissionHelper.checkPermissionAllGranted(activity, permissions)) {
            return true;
        }
        PermissionHelper.requestPermissionAllGranted(activity, permissions, requestCode);
        return false;
    }
}
