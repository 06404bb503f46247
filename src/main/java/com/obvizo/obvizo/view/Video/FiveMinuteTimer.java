/*
 * A main-thread Handler runs tick every TICK ms while running. Each tick adds TICK to played only
 * if the shared VideoPlayer exists and is playing, then reports the running total.
 */
package com.obvizo.obvizo.view.Video;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts, once a second, the time the shared player spends playing and reports the total so far.
 */
public class FiveMinuteTimer {

    public interface OnTimeListener {
        void onTime(long durationMs);
    }

    private static final long TICK = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTimeListener listener;
    /**
     * Never reset, so stop followed by a later start keeps adding to the same total.
     */
    private long played;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (VideoPlayer.hasInstance() && VideoPlayer.getInstance().isPlaying()) {
                played += TICK;
                if (listener != null) listener.onTime(played);
            }
            if (running) handler.postDelayed(this, TICK);
        }
    };

    public void setOnTimeListener(OnTimeListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Guards against posting tick twice, which would count each second double.
        if (running) return;
        running = true;
        handler.postDelayed(tick, TICK);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
