/*
 * Runs the app's start-up steps. init creates the preferences helper up front. initX5Core starts
 * loading the X5 web core and logs whether the X5 core or the system web view ended up in use.
 */
package com.obvizo.obvizo.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

/**
 * Start-up work of the app: the preferences store, and the X5 web core, which a web page asks for
 * again when it was not ready.
 */
public class AppInitializer {

    public static void init(Application application) {
        // Only touches the singleton, so that it exists before anything reads preferences.
        UserManager.SpHelper.getInstance();
    }

    public static void initX5Core(Context context) {
        // Always passes the application context, whatever context the caller gives.
        QbSdk.initX5Environment(context.getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.i("AppInitializer", "X5 core ready: " + isX5Core);
            }
        });
    }
}
