/*
 * Defines what PermissionHelper needs from its user: the permissions and request code to ask with,
 * then either a success call or the denied permissions.
 */
package com.elvaren.base.permission;

import java.util.List;

public interface PermissionCallBack {

    /**
     * 返回需要请求的权限列表。
     */
    String[] getPermissions();

    /**
     * 返回用于请求权限的请求码。内部会检查该请求码，如果请求码不同则不会进行任何操作。
     */
    int getPermissionsRequestCode();

    /**
     * 请求权限成功会回调此方法。
     */
    void requestPermissionsSuccess();

    /**
     * 请求权限失败将回调此方法。返回请求失败的权限列表。
     * WRITE_SETTINGS 仅在无法写入系统设置时才计入失败的权限中。
     */
    void requestPermissionsFail(List<String> deniedPermissions);
}
