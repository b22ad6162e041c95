package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the permissions library's (com.nabinbhandari.android.permissions) PermissionHandler,
 * written from this app's calls: the answer to Permissions.check. This stand-in does not tell
 * "don't ask again" apart from a plain denial, so it calls only onGranted and onDenied; onBlocked
 * and onJustBlocked are here for handlers that override them.
 */
public abstract class PermissionHandler {

    /** Every permission asked for is granted. */
    public abstract void onGranted();

    /** Some permissions are not granted: those are listed. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }

    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }

    public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
        onDenied(context, deniedPermissions);
    }
}
