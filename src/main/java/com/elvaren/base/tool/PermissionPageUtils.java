package com.elvaren.base.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.elvaren.base.PermissionHelper;

public class PermissionPageUtils {

    /**
     * True if reading storage is already allowed. Otherwise, once the user has refused it, the
     * app's settings page opens so it can be allowed there; before that the permission is
     * requested with requestCode (the answer arrives in onRequestPermissionsResult). Both give false.
     */
    public static boolean isFilePermission(Activity activity, int requestCode) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (PermissionHelper.checkPermissionAllGranted(activity, permissions)) {
            return true;
        }
        SharedPreferences prefs = activity.getSharedPreferences("permission_page", Context.MODE_PRIVATE);
        if (prefs.getBoolean(permissions[0], false)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } else {
            prefs.edit().putBoolean(permissions[0], true).apply();
            PermissionHelper.requestPermissionAllGranted(activity, permissions, requestCode);
        }
        return false;
    }
}
