/*
 * Checks whether the running app holds a given permission by asking the engine's context about
 * this process's own pid and uid.
 */
package com.weldevex.dyutils.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.weldevex.engine.DYEngine;

public class DYPermissionHelper {

    /**
     * True when the app holds the permission. Without a context nothing is granted.
     */
    public static boolean permissionExist(String permission) {
        Context context = DYEngine.getContext();
        return context != null && context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
