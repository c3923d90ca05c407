package com.brivarex.chat.helpers

/**
 * Results of a permission request, each method getting the permissions in that state.
 */
interface PermissionCallback {
    fun onGranted(grantedPermissions: Array<String>)
    fun onDenied(deniedPermissions: Array<String>)
    fun onRationale(rationalePermissions: Array<String>)
}
