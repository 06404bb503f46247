/*
 * Shows the shared VideoPlayer inside a small overlay window owned by a started Service. Callers
 * use only the static methods. startPip stores the room number and starts the service,
 * showFloatWindow re-sends a show or hide request to a running service, and stop stops it and
 * clears the room. Hiding is done by stopping the service, whose onDestroy removes the window. The
 * static running flag, set in onCreate and cleared in onDestroy, tells the static methods whether
 * a service is alive.
 */
package com.obvizo.obvizo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.view.Video.NEVideoView;
import com.obvizo.obvizo.view.Video.VideoPlayer;

/**
 * The floating window that keeps a live room's video playing over other screens (where the system has
 * no picture-in-picture). A tap reopens the room; the close button ends the video.
 */
public class PipService extends Service {

    static boolean running;
    /**
     * Static so that it outlives the service instance; a tap on the window reads it to reopen the
     * room, and stop sets it back to null.
     */
    static String roomNum;

    WindowManager windowManager;
    View floatView;

    /** Moves the room's video into the floating window; false when the window may not be shown. */
    public static boolean startPip(Context context, String room) {
        if (!VideoPlayer.isFloatWindowEnabled())
            return false;
        roomNum = room;
        start(context, true);
        return true;
    }

    /** Starts the service with the window shown (or hidden); nothing without a room. */
    public static void start(Context context, boolean show) {
        // Once stop has cleared roomNum, start does nothing, so a show request cannot bring back a
        // window that has no room.
        if (roomNum == null)
            return;
        context.startService(new Intent(context, PipService.class).putExtra("show", show));
    }

    /** Shows or hides the window of a running service (hidden when the room itself is back in front). */
    public static void showFloatWindow(Context context, boolean show) {
        // Only re-sends to a live service, so a show or hide request never starts one on its own.
        if (running)
            start(context, show);
    }

    /** Closes the window; release also ends the video. */
    public static void stop(Context context, boolean release) {
        context.stopService(new Intent(context, PipService.class));
        roomNum = null;
        // hasInstance is checked first so that closing never creates a player only to release it.
        if (release && VideoPlayer.hasInstance())
            VideoPlayer.getInstance().release();
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or show set to false, stops the service, and onDestroy then removes the
        // window.
        if (intent != null && intent.getBooleanExtra("show", true))
            showWindow();
        else
            stopSelf();
        // Not sticky: a service the system kills is not restarted, so no window reappears by
        // itself.
        return START_NOT_STICKY;
    }

    void showWindow() {
        // A second show request while the window is up adds nothing.
        if (floatView != null)
            return;
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        NEVideoView videoView = new NEVideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(this);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setPadding(12, 6, 12, 6);
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop(PipService.this, true);
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Service has no activity task of its own, so the room is opened through
                // startNewTask; stopSelf then removes the window.
                LiveDetailsActivity.startNewTask(PipService.this, roomNum, null);
                stopSelf();
            }
        });
        // Half the screen width with a 16:9 height, computed in integer steps; for example, a
        // 1080-pixel screen gives 540 wide and 540 / 16 * 9 = 33 * 9 = 297 high.
        int width = DisplayUtil.getScreenWidth(this) / 2;
        // TYPE_APPLICATION_OVERLAY is used from Android O onward and TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, width / 16 * 9,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        windowManager.addView(layout, params);
        floatView = layout;
        // The player is handed the video view only after the window has been added.
        VideoPlayer.getInstance().setVideoView(videoView);
    }

    @Override
    public void onDestroy() {
        running = false;
        if (floatView != null)
            windowManager.removeView(floatView);
        floatView = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
