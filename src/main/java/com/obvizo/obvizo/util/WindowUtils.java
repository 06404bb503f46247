/*
 * Sets up a screen's window: it either keeps the display awake or lets it sleep, and makes the
 * keyboard pan the content instead of resizing it.
 */
package com.obvizo.obvizo.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up of a screen: whether it keeps the screen on, and the keyboard pans the content.
 */
public class WindowUtils {

    public static void setup(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // The flag is cleared explicitly, so that calling again with false drops an earlier
            // keep-on.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
