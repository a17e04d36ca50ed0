/*
 * Drives a runtime permission request for one activity and reports the outcome through a
 * PermissionCallBack. requestPermissions asks the system only for permissions that are still
 * denied, or reports success at once when none are. The activity's permission-result callback then
 * has to pass its arguments to requestPermissionsResult, which matches the request code and turns
 * the grant results into a success or failure callback.
 */
package com.elvaren.base.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查权限的助手类。
 */
public class PermissionHelper {

    private PermissionCallBack mPermissionCallBack;
    private Activity mActivity;

    public PermissionHelper(Activity activity, PermissionCallBack permissionCallBack) {
        mActivity = activity;
        mPermissionCallBack = permissionCallBack;
    }

    /**
     * 请求权限。在 Activity.OnCreate() 或 Activity.onStart() 或更适当的地方中调用此方法。
     */
    public void requestPermissions() {
        // Null comes back both below API 23 and when every permission is already held, so both
        // cases take the success branch without any system dialog.
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(mActivity,
                mPermissionCallBack.getPermissions());
        if (deniedPermissions != null && deniedPermissions.length > 0)
            PermissionUtil.requestPermissions(mActivity, deniedPermissions,
                    mPermissionCallBack.getPermissionsRequestCode());
        else
            mPermissionCallBack.requestPermissionsSuccess();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A different code belongs to some other request; returning false tells the caller it was
        // not handled here.
        if (requestCode == mPermissionCallBack.getPermissionsRequestCode()) {
            // 收集被拒绝的权限，遇到第一个即停止。
            List<String> deniedList = new ArrayList<>();
            boolean bSuccess = true;
            // grantResults is read at the same index as permissions, and empty arrays leave
            // bSuccess true, which reports success. Example: CAMERA granted and WRITE_SETTINGS
            // denied while Settings.System.canWrite is true also reports success.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && permissions[i].equals(Manifest.permission.WRITE_SETTINGS)) {
                        // WRITE_SETTINGS 需要通过 Settings.System.canWrite 判断实际结果。
                        if (!Settings.System.canWrite(mActivity)) {
                            bSuccess = false;
                            deniedList.add(permissions[i]);
                            break;
                        }
                    } else {
                        bSuccess = false;
                        deniedList.add(permissions[i]);
                        break;
                    }
                }
            }
            if (bSuccess) {
                mPermissionCallBack.requestPermissionsSuccess();
            } else {
                mPermissionCallBack.requestPermissionsFail(deniedList);
            }
            return true;
        } else {
            return false;
        }
    }
}
