/*
 * Static wrappers over the Android runtime permission API. Below API 23 every permission counts as
 * held, requests do nothing, and no permission is reported as denied.
 */
package com.elvaren.base.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Returns only the permissions that still need asking. It returns null instead of an empty
     * array when none do or when the API level is below 23. WRITE_SETTINGS is left out whenever
     * Settings.System.canWrite already allows writing.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedList = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (!(permission.equals(Manifest.permission.WRITE_SETTINGS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && Settings.System.canWrite(context)))
                        deniedList.add(permission);
                }
            }
            if (deniedList.size() > 0) {
                // A correctly sized array lets toArray fill it in place and return it.
                String[] res = new String[deniedList.size()];
                return deniedList.toArray(res);
            }
        }
        return null;
    }
}
