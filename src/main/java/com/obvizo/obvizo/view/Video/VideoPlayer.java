/*
 * Wraps a single NELivePlayer in a process-wide instance and tracks its own state, changed only
 * through setState. setState keeps WatchTimer, the loading view and the controller in step with
 * that state. play either rebinds the stored views to the player already running the same url, or
 * releases the old player, checks the mobile-data setting, and builds a new one whose callbacks
 * drive prepared, state and the video size. Views and listeners can be set before or after play:
 * the setters apply the current display, size and state at once.
 */
package com.obvizo.obvizo.view.Video;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.netease.neliveplayer.sdk.NELivePlayer;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.util.NetworkUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;

/**
 * The one player of the app, shared by the screens: each screen hands it its video view, controller
 * and loading view, then plays a url. Playing the url that is already playing keeps it going, so a
 * video moves from a list to the details screen without restarting.
 */
public class VideoPlayer {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_PAUSED = 5;

    private static VideoPlayer instance;

    public int videoWidth;
    public int videoHeight;

    private Context context;
    private NELivePlayer mp;
    private boolean prepared;
    private String url;
    private String mediaType = "livestream";
    private int state = STATE_IDLE;
    private NEMediaController controller;
    private NEVideoView videoView;
    private View progressView;
    private NELivePlayer.OnCompletionListener completionListener;
    private NELivePlayer.OnErrorListener errorListener;

    /**
     * Lazily created under the class lock; release clears it under the same lock, so a later call
     * builds a new player.
     */
    public static synchronized VideoPlayer getInstance() {
        if (instance == null) instance = new VideoPlayer();
        return instance;
    }

    /**
     * Checks for a player without creating one.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /** Whether the app may show the floating window (draw over other apps). */
    public static boolean isFloatWindowEnabled() {
        // The context is stored only by play, so before the first play this answers false.
        if (instance == null || instance.context == null) return false;
        // Below Android M (API 23) the overlay permission comes with install, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(instance.context);
    }

    public void play(Context ctx, String url) {
        // The application context is kept, so the long-lived instance never holds on to an
        // Activity.
        context = ctx.getApplicationContext();
        // Same url and still live (not ended or failed): the player keeps going. The stored views
        // are set again so the current surface, size and loading state reach the player and the
        // new screen.
        if (mp != null && url != null && url.equals(this.url) && state != STATE_ERROR && state != STATE_COMPLETED) {
            setVideoView(videoView);
            setProgressView(progressView);
            if (controller != null) controller.setPlayer(this);
            // Only a paused video is resumed; one that is preparing or playing is left as it is.
            if (state == STATE_PAUSED) start();
            return;
        }
        // Every other case starts from nothing: url null, prepared false, state IDLE.
        stopPlayer();
        // on mobile data a video starts only when the settings allow it
        if (NetworkUtil.getNetworkType(context) == NetworkUtil.NETWORK_MOBILE
                && !SpHelper.getInstance().getBoolean(Const.SP_IS_NON_WIFI_PLAY, false)) {
            Toast.makeText(context, "当前为移动网络，可在设置中开启移动网络播放", Toast.LENGTH_SHORT).show();
            // Returning here leaves the player released and url null, so a later play with the
            // same url starts a new player.
            return;
        }
        this.url = url;
        // The callbacks use p, the player they were set on, and not the field mp.
        final NELivePlayer p = mp = NELivePlayer.create(context);
        p.setOnPreparedListener(new NELivePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NELivePlayer player) {
                prepared = true;
                // A pause during preparing set PAUSED. The video then stays paused once ready, and
                // setState hides the loading view.
                if (state == STATE_PAUSED) {
                    setState(STATE_PAUSED);
                    return;
                }
                p.start();
                setState(STATE_PLAYING);
                if (controller != null) controller.show();
            }
        });
        p.setOnVideoSizeChangedListener(new NELivePlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(NELivePlayer player, int width, int height, int sarNum, int sarDen) {
                videoWidth = width;
                videoHeight = height;
                // The size is kept so a view attached later through setVideoView gets it too.
                if (videoView != null) videoView.setVideoSize(width, height);
            }
        });
        p.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer player) {
                setState(STATE_COMPLETED);
                if (completionListener != null) completionListener.onCompletion(player);
            }
        });
        p.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer player, int what, int extra) {
                setState(STATE_ERROR);
                // With no error listener this answers true; otherwise it passes on the listener's
                // answer.
                return errorListener == null || errorListener.onError(player, what, extra);
            }
        });
        p.setDataSource(url);
        // With no view yet, setVideoView gives the player its display later.
        if (videoView != null) p.setDisplay(videoView.getHolder());
        // PREPARING shows the loading view until onPrepared changes the state.
        setState(STATE_PREPARING);
        p.prepareAsync();
    }

    /** Resumes a paused video. */
    public void start() {
        // Acts only on PAUSED, so calling it while playing or preparing does nothing.
        if (mp == null || state != STATE_PAUSED) return;
        if (prepared) mp.start();
        // If the pause came before the player was ready, the state goes back to PREPARING.
        // onPrepared then sees a state other than PAUSED and starts playback.
        setState(prepared ? STATE_PLAYING : STATE_PREPARING);
    }

    public void pause() {
        // Pausing is allowed while preparing, and the PAUSED state is what keeps onPrepared from
        // starting the video.
        if (state != STATE_PLAYING && state != STATE_PREPARING) return;
        if (mp != null) mp.pause();
        setState(STATE_PAUSED);
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getState() {
        return state;
    }

    public String getPlayUrl() {
        return url;
    }

    /** Stops the video; the next getInstance() gives a fresh player. */
    public void release() {
        stopPlayer();
        synchronized (VideoPlayer.class) {
            // The instance is cleared only if it is still this object, so an older reference
            // cannot drop a newer player.
            if (instance == this) instance = null;
        }
    }

    private void stopPlayer() {
        if (mp != null) mp.release();
        mp = null;
        // Clearing the url makes the next play of the same url build a new player.
        url = null;
        prepared = false;
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        state = newState;
        // Only PLAYING counts as watch time. WatchTimer ignores a begin while already running and
        // an end while stopped, so calling it on every change is fine.
        if (state == STATE_PLAYING) WatchTimer.begin();
        else WatchTimer.end();
        // The loading view is shown only while preparing.
        if (progressView != null) progressView.setVisibility(state == STATE_PREPARING ? View.VISIBLE : View.GONE);
        if (controller != null) controller.updatePlayState();
    }

    public void setProgressView(View view) {
        progressView = view;
        // A new loading view takes the current state at once, for example a view handed over
        // mid-preparation.
        if (view != null) view.setVisibility(state == STATE_PREPARING ? View.VISIBLE : View.GONE);
    }

    public View getProgressView() {
        return progressView;
    }

    public void setMediaController(NEMediaController controller) {
        this.controller = controller;
        // The controller gets a back-reference so it can query and control this player.
        if (controller != null) controller.setPlayer(this);
    }

    public NEMediaController getMediaController() {
        return controller;
    }

    public void setVideoView(NEVideoView view) {
        videoView = view;
        if (view == null) return;
        if (mp != null) mp.setDisplay(view.getHolder());
        // A videoWidth of 0 means no size has been reported yet, so the view keeps its parent's
        // size.
        if (videoWidth > 0) view.setVideoSize(videoWidth, videoHeight);
    }

    /** "videoondemand" or "livestream" (the default). */
    public void setMediaType(String type) {
        // Read only by seekTo.
        mediaType = type;
    }

    public void setOnCompletionListener(NELivePlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(NELivePlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    long getDuration() {
        // These return 0 while there is no player.
        return mp == null ? 0 : mp.getDuration();
    }

    long getCurrentPosition() {
        return mp == null ? 0 : mp.getCurrentPosition();
    }

    void seekTo(long ms) {
        // Seeking applies only to "videoondemand"; in the default "livestream" it does nothing.
        if (mp != null && "videoondemand".equals(mediaType)) mp.seekTo(ms);
    }
}
