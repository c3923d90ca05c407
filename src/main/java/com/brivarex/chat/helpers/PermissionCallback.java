/*
 * Three callbacks for the outcome of a permission request: permissions granted, permissions
 * denied, and permissions for which a rationale should be shown.
 */
package com.brivarex.chat.helpers;

/**
 * Results of a permission request, each method getting the permissions in that state.
 * Java, so that implementations may declare the array as Array<String>, Array<out String> or
 * Array<String?>, as the screens do.
 */
public interface PermissionCallback {
    void onGranted(String[] grantedPermissions);

    void onDenied(String[] deniedPermissions);

    void onRationale(String[] rationalePermissions);
}
