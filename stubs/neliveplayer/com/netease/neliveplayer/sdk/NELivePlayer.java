// Stand-in for the NetEase live/VOD player SDK (com.netease.neliveplayer.sdk, a vendored native player that no
// registry serves), written from what the project's VideoPlayer calls. It decodes and draws nothing.
// prepareAsync opens the URL off the main thread: an http(s) URL must answer a GET below status 400; an empty URL,
// another scheme or a host that doesn't answer is reported through OnErrorListener. A file that starts with the line
// "#media duration=<ms> width=<px> height=<px>" gives the stream's length and picture size; any other stream has
// no end (like a live stream) and a 1280x720 picture. Callbacks arrive on the main looper; the position advances
// while started and OnCompletionListener is called at the end of the duration.
package com.netease.neliveplayer.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NELivePlayer {

    public interface OnPreparedListener {
        void onPrepared(NELivePlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(NELivePlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(NELivePlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(NELivePlayer mp, int width, int height, int sarNum, int sarDen);
    }

    /** what of an error: the source could not be opened; extra is the HTTP status, or 0. */
    public static final int ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnVideoSizeChangedListener sizeListener;
    private volatile boolean released;
    private boolean prepared, started;
    private long duration, position, startedAt;
    private int width = 1280, height = 720;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            position = duration;
            started = false;
            if (completionListener != null) completionListener.onCompletion(NELivePlayer.this);
        }
    };

    public static NELivePlayer create(Context context) {
        return new NELivePlayer();
    }

    public void setDataSource(String url) {
        this.url = url == null ? null : url.trim();
    }

    /** The stand-in draws no picture, so the surface is only accepted. */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        sizeListener = l;
    }

    public void prepareAsync() {
        new Thread("NELivePlayer-open") {
            @Override
            public void run() {
                final int status = open();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) return;
                        if (status != 0) {
                            if (errorListener != null) errorListener.onError(NELivePlayer.this, ERROR_IO, Math.max(status, 0));
                            return;
                        }
                        prepared = true;
                        if (sizeListener != null) sizeListener.onVideoSizeChanged(NELivePlayer.this, width, height, 1, 1);
                        if (preparedListener != null) preparedListener.onPrepared(NELivePlayer.this);
                    }
                });
            }
        }.start();
    }

    /** 0 when the source answers; otherwise the HTTP status, or -1. Reads the stand-in media header if any. */
    private int open() {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return -1;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            int code = c.getResponseCode();
            if (code >= 400) return code;
            byte[] head = new byte[256];
            int n = 0;
            InputStream in = c.getInputStream();
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
            String line = new String(head, 0, n, "UTF-8").split("\n")[0];
            if (line.startsWith("#media")) {
                for (String kv : line.substring(6).trim().split("\\s+")) {
                    String[] p = kv.split("=");
                    if (p.length != 2) continue;
                    if (p[0].equals("duration")) duration = Long.parseLong(p[1]);
                    if (p[0].equals("width")) width = Integer.parseInt(p[1]);
                    if (p[0].equals("height")) height = Integer.parseInt(p[1]);
                }
            }
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public void start() {
        if (!prepared || started || released) return;
        if (duration > 0 && position >= duration) position = 0;
        started = true;
        startedAt = SystemClock.uptimeMillis();
        if (duration > 0) handler.postDelayed(complete, duration - position);
    }

    public void pause() {
        if (!started) return;
        position = getCurrentPosition();
        started = false;
        handler.removeCallbacks(complete);
    }

    public boolean isPlaying() {
        return started;
    }

    public long getCurrentPosition() {
        if (!started) return position;
        long p = position + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    /** Length in ms; 0 for a stream without an end. */
    public long getDuration() {
        return duration;
    }

    public void seekTo(long ms) {
        boolean playing = started;
        pause();
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        if (playing) start();
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public void release() {
        released = true;
        started = false;
        handler.removeCallbacks(complete);
    }
}
