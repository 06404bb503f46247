/*
 * Application for the test host. onCreate does its setup before and after the app's own start-up,
 * then points the app at a local stub backend. That backend is started once and shared through the
 * static server(). waitFor and settle run the main looper while replies from network threads
 * arrive, so their callbacks happen inside the test.
 */
package com.obvizo.obvizo;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.soloader.SoLoader;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.util.UserManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/**
 * The host's side of a test run: Fresco's native loader in test mode, the backend stand-in started
 * once for the whole run, and the app pointed at it through its own setting "SP_URL".
 */
public class TestApp extends MainApplication {

    /**
     * Static, so every test in the same JVM shares one server.
     */
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer().start();
            } catch (IOException e) {
                // A failed start is wrapped as unchecked so server() can be called anywhere.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        // Comes before super.onCreate so the app's own start-up already sees test mode.
        SoLoader.setInTestMode();
        // Clears the session user that an earlier test in the same JVM may have left, before the
        // app starts.
        UserManager.UserSession.userInfo = null;
        super.onCreate();
        // the host is on Wi-Fi
        Shadows.shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The stub's base url goes into SP_URL; server() starts the stub on first use.
        UserManager.SpHelper.getInstance().putString("SP_URL", server().baseUrl()).commit();
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // Gives up after 10 seconds with an AssertionError.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
                // idle runs the tasks that network threads have posted to the main looper; the
                // sleep gives them time to post more.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets pending network replies arrive and run. */
    public static void settle(long millis) {
        // Always waits the full time on the wall clock, even when nothing is pending.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }
}
