/*
 * Adds up playing time in milliseconds. total holds the finished stretches and since holds the
 * start of the running one, or -1 when none is running. getElapsed counts the running stretch
 * without ending it.
 */
package com.obvizo.obvizo.view.Video;

import android.os.SystemClock;

/**
 * Time spent watching: VideoPlayer adds every stretch it plays. MainActivity uploads it and resets
 * it after the upload.
 */
public class WatchTimer {

    private static long total;
    /**
     * -1 means no stretch is running.
     */
    private static long since = -1;

    static synchronized void begin() {
        // A second begin keeps the original start, so a repeated PLAYING state is not counted
        // twice.
        if (since < 0) since = SystemClock.elapsedRealtime();
    }

    static synchronized void end() {
        if (since < 0) return;
        total += SystemClock.elapsedRealtime() - since;
        since = -1;
    }

    /** Seconds watched since the last reset. */
    public static synchronized int getElapsed() {
        long ms = total + (since < 0 ? 0 : SystemClock.elapsedRealtime() - since);
        // Cut down to whole seconds, so 2999 ms reads as 2.
        return (int) (ms / 1000);
    }

    public static synchronized void reset() {
        total = 0;
        // A running stretch restarts from now, so time before the reset is not counted again.
        if (since >= 0) since = SystemClock.elapsedRealtime();
    }
}
