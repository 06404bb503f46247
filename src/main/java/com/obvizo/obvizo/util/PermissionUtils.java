/*
 * Checks for and requests the permission to draw over other apps. Before Android 6.0 the
 * permission is granted at install, so the check passes and no request is made. From 6.0 on, the
 * request only opens this app's settings page, so the caller must check again when the user comes
 * back.
 */
package com.obvizo.obvizo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The permission to draw over other apps, which the floating player window needs.
 */
public class PermissionUtils {

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
