/*
 * A lazily created singleton that holds the application object between init and release, and uses
 * it to close the whole app. exitApp first finishes every activity the application tracks, then,
 * on Android 5.0 and later, removes each of the app's tasks from the recent apps list.
 */
package com.obvizo.obvizo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.obvizo.obvizo.application.MainApplication;

/**
 * App lifetime: init() when the main screen starts, release() when it ends, exitApp() to close
 * every screen (e.g. a forced update that the user refuses).
 */
public class AppManager {

    private static AppManager instance;
    private MainApplication app;

    public static synchronized AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    public void init() {
        app = (MainApplication) MainApplication.appContext;
    }

    public void release() {
        app = null;
    }

    /** Finishes every registered activity and removes the app's tasks. */
    public void exitApp() {
        // After release, or before init, it falls back to the static appContext. If that is also
        // unset, nothing happens.
        MainApplication application = app != null ? app : (MainApplication) MainApplication.appContext;
        if (application == null) return;
        application.finishAllActivities();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            // getAppTasks exists only from API 21, hence the version check.
            for (ActivityManager.AppTask task : am.getAppTasks()) task.finishAndRemoveTask();
        }
    }
}
