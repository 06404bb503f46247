/*
 * Owns one UPnP ControlPoint for the service's lifetime. onCreate creates it and publishes it to
 * MainApplication. Each start request runs start and search on a background thread. onDestroy
 * stops it and clears the published reference. Binding returns null, so the service can only be
 * started.
 */
package com.obvizo.obvizo.cyberlink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obvizo.obvizo.application.MainApplication;

import org.cybergarage.upnp.ControlPoint;

/**
 * Runs the UPnP control point that finds the TV renderers on the Wi-Fi, and hands it to the
 * application (MainApplication.controlPoint). Each start searches again.
 */
public class DLNAService extends Service {

    ControlPoint controlPoint;

    @Override
    public void onCreate() {
        super.onCreate();
        controlPoint = new ControlPoint();
        ((MainApplication) getApplication()).setControlPoint(controlPoint);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ControlPoint cp = controlPoint;
        // start and search do network work, so they run off the main thread; each start request
        // spawns a new thread.
        new Thread("dlna-search") {
            @Override
            public void run() {
                // Locking on the control point keeps two start requests from running start and
                // search at the same time.
                synchronized (cp) {
                    cp.start();
                    cp.search();
                }
            }
        }.start();
        // If the process is killed the service is not recreated; the next explicit start searches
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        controlPoint.stop();
        ((MainApplication) getApplication()).setControlPoint(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
