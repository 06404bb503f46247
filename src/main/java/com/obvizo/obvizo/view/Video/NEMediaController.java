/*
 * Inflates the controller layout, wires every button and keeps the bars in step with the
 * VideoPlayer given through setPlayer. show makes the controller visible and restarts a SHOW_TIME
 * hide timer. The first show after being hidden also starts progressTick, which refreshes the time
 * and seek bar every second while the controller stays visible; hide cancels both. Actions the
 * controller can't carry out itself go to the listeners the host sets. The gift effects switch is
 * stored in SpHelper and posted on EventBus, and the settings button opens an OpenEffectsDialog.
 * The remaining boolean setters only record their value.
 */
package com.obvizo.obvizo.view.Video;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.dialog.OpenEffectsDialog;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.util.MatchScoreManager;
import com.obvizo.obvizo.util.UserManager.SpHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * The controls over the video: a top bar (back, title, anchor info) and a bottom bar (play/pause,
 * progress, barrage, gift, clarity and full-screen buttons). Shown for a few seconds at a time.
 */
public class NEMediaController extends FrameLayout {

    /** Posted (payload Boolean) when the gift effects switch is turned. */
    public static final String ACTION_GIFT_CHAT_SWITCH = NEMediaController.class.getName() + ".GIFT_CHAT_SWITCH";
    /**
     * Milliseconds the controls stay up after the last show call.
     */
    private static final int SHOW_TIME = 4000;

    public interface OnFullScreenListener {
        void onFullScreen(boolean isFullScreen);
    }

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface OnSendBarrageListener {
        void onSendBarrage();
    }

    public interface OnSwitchLineListener {
        void onSwitchLine();
    }

    /**
     * Read by the back button and flipped by the full-screen button; set through setFullScreen so
     * the button label stays in step.
     */
    public boolean isFullScreen;

    private VideoPlayer player;
    private final View topBar, backButton, timeLayout, sendBarrageButton, giftButton, settingsButton;
    private final TextView titleText, playButton, timeText, durationText, clarityButton, fullScreenButton;
    private final TextView anchorName, anchorCount;
    private final SimpleDraweeView anchorHead;
    private final SeekBar seekBar;
    private final CheckBox barrageBox, giftChatBox;
    private OnFullScreenListener fullScreenListener;
    private OnShownListener shownListener;
    private OnHiddenListener hiddenListener;
    private OnSendBarrageListener sendBarrageListener;
    private OnSwitchLineListener switchLineListener;
    /** Options for controls this bar doesn't have; kept as set. */
    boolean snapshotVisible, muteVisible, scaleVisible, collectVisible, likeVisible, mobileNetworkPlay, hdOptionShown, audioModeShown;

    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Stops rescheduling itself once the controller is no longer visible.
            if (getVisibility() == VISIBLE) postDelayed(this, 1000);
        }
    };

    public NEMediaController(Context context) {
        this(context, null);
    }

    public NEMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.nemediacontroller, this);
        topBar = findViewById(R.id.necTopBar);
        backButton = findViewById(R.id.necBack);
        titleText = findViewById(R.id.necTitle);
        anchorHead = findViewById(R.id.necAnchorHead);
        anchorName = findViewById(R.id.necAnchorName);
        anchorCount = findViewById(R.id.necAnchorCount);
        playButton = findViewById(R.id.necPlayPause);
        timeLayout = findViewById(R.id.necTimeLayout);
        timeText = findViewById(R.id.necTime);
        durationText = findViewById(R.id.necDuration);
        seekBar = findViewById(R.id.necSeek);
        barrageBox = findViewById(R.id.necBarrage);
        sendBarrageButton = findViewById(R.id.necSendBarrage);
        giftButton = findViewById(R.id.necGift);
        giftChatBox = findViewById(R.id.necGiftChat);
        settingsButton = findViewById(R.id.necSettings);
        clarityButton = findViewById(R.id.necClarity);
        fullScreenButton = findViewById(R.id.necFullScreen);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                // A player that isn't playing is started; show then restarts the hide timer so the
                // controls stay up while the user taps.
                if (player.isPlaying()) player.pause();
                else player.start();
                show();
            }
        });
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state and keeps the controls visible for another SHOW_TIME.
                setFullScreen(!isFullScreen);
                show();
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen, back only leaves full screen; otherwise the host activity
                // handles it as a normal back press.
                if (isFullScreen) exitFullScreen();
                else if (getContext() instanceof Activity) ((Activity) getContext()).onBackPressed();
            }
        });
        sendBarrageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendBarrageListener != null) sendBarrageListener.onSendBarrage();
            }
        });
        clarityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchLineListener != null) switchLineListener.onSwitchLine();
            }
        });
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the effects popup (welcome lines, score, gift effects) opens from the button
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                OpenEffectsDialog dialog = new OpenEffectsDialog();
                // The dialog is anchored at the centre of the button on screen.
                dialog.setPosition(location[0] + v.getWidth() / 2, location[1] + v.getHeight() / 2);
                dialog.setOnChangeEffectsListener(new OpenEffectsDialog.EffectsListener() {
                    @Override
                    public void onWelcomeChatChanged(boolean welcome) {
                    }

                    @Override
                    public void onScoreChanged(boolean show) {
                        // the room redraws its score from the setting at once
                        EventBus.getDefault().post(new EvenbusMessage(MatchScoreManager.ACTION_SCORE_UPDATE, null));
                    }

                    @Override
                    public void onGiftChanged(boolean gift) {
                    }

                    @Override
                    public void onEffectsClosed() {
                    }
                });
                // Needs the context to be a FragmentActivity; any other context fails this cast.
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "OpenEffectsDialog");
            }
        });
        giftChatBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Stored before posting, so the setting already matches when the event goes out.
                SpHelper.getInstance().putBoolean("SP_OPEN_GIFT_CHAT", checked).apply();
                EventBus.getDefault().post(new EvenbusMessage(ACTION_GIFT_CHAT_SWITCH, checked));
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the controls up while the thumb is dragged.
                removeCallbacks(autoHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Maps the bar to time: duration 600000 ms and progress 250 of max 1000 seek to
                // 150000 ms. Multiplying before dividing keeps the fraction from rounding down to
                // 0.
                if (player != null) player.seekTo(player.getDuration() * bar.getProgress() / bar.getMax());
                // The seek is applied only when the drag ends, since onProgressChanged ignores
                // moves; show restarts the hide timer that the drag cancelled.
                show();
            }
        });
        // Runs after the switch listener is set. If the stored value differs from the layout's
        // checked state, the listener fires, and the value is stored and posted once.
        refreshSetting();
    }

    /**
     * Refreshes the play label and the progress for the new player at once.
     */
    void setPlayer(VideoPlayer player) {
        this.player = player;
        updatePlayState();
    }

    /** Attaches this controller to the shared player (or does nothing for false). */
    public void syncToPlayer(boolean sync) {
        // Hands this controller to the instance returned by VideoPlayer.getInstance().
        if (sync) VideoPlayer.getInstance().setMediaController(this);
    }

    void updatePlayState() {
        boolean paused = player != null && player.isPaused();
        // Keyed on isPaused, not isPlaying: the play label shows only for a paused player, and the
        // pause label in every other case, including no player.
        playButton.setText(paused ? R.string.nemediacontroller_play : R.string.nemediacontroller_pause);
        updateProgress();
    }

    private void updateProgress() {
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        // With no player or no duration the bar stays at 0 instead of dividing by zero. Example:
        // position 30000 of 120000 ms with max 100 gives 25.
        seekBar.setProgress(duration > 0 ? (int) (position * seekBar.getMax() / duration) : 0);
        timeText.setText(time(position));
        durationText.setText(time(duration));
    }

    private static String time(long ms) {
        long s = ms / 1000;
        // Minutes are not split into hours: 125000 ms gives 02:05 and 3725000 ms gives 62:05.
        // Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public void show() {
        // Read before the change, so the tick and onShown start only on the hidden-to-shown step,
        // not on every call.
        boolean wasShown = getVisibility() == VISIBLE;
        setVisibility(VISIBLE);
        // Removing first means every call restarts the full SHOW_TIME countdown instead of
        // stacking timers.
        removeCallbacks(autoHide);
        postDelayed(autoHide, SHOW_TIME);
        if (!wasShown) {
            post(progressTick);
            if (shownListener != null) shownListener.onShown();
        }
    }

    public void hide() {
        removeCallbacks(autoHide);
        removeCallbacks(progressTick);
        // Callbacks are dropped even when already hidden, but onHidden fires only on a real
        // change.
        if (getVisibility() != VISIBLE) return;
        setVisibility(GONE);
        if (hiddenListener != null) hiddenListener.onHidden();
    }

    private void setFullScreen(boolean full) {
        isFullScreen = full;
        // Only the state and label change here; the listener performs the actual screen switch.
        fullScreenButton.setText(full ? R.string.nemediacontroller_exit_full : R.string.nemediacontroller_full);
        if (fullScreenListener != null) fullScreenListener.onFullScreen(full);
    }

    public void exitFullScreen() {
        // No listener call when already out of full screen.
        if (isFullScreen) setFullScreen(false);
    }

    /** Full-screen look: the anchor info shows in the top bar. */
    public void setFullScreenStyle(boolean full) {
        // Only the anchor head, name and count change; the rest of the bar is left as it was.
        int v = full ? VISIBLE : GONE;
        anchorHead.setVisibility(v);
        anchorName.setVisibility(v);
        anchorCount.setVisibility(v);
    }

    public void setOnFullScreenListener(OnFullScreenListener listener) {
        fullScreenListener = listener;
    }

    public void setOnShownListener(OnShownListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        hiddenListener = listener;
    }

    public void setOnSendBarrageListener(OnSendBarrageListener listener) {
        sendBarrageListener = listener;
    }

    public void setSwitchLineLitener(OnSwitchLineListener listener) {
        switchLineListener = listener;
    }

    public void setOnGiftOnClickListener(OnClickListener listener) {
        giftButton.setOnClickListener(listener);
    }

    public void setTitle(boolean show, String title) {
        // INVISIBLE keeps the title's space in the bar when it is hidden.
        titleText.setVisibility(show ? VISIBLE : INVISIBLE);
        titleText.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        topBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBackVisible(boolean visible) {
        backButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setFullScreenVisible(boolean visible) {
        fullScreenButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setProgressVisible(boolean visible) {
        timeLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setClarity(boolean show, String clarity) {
        clarityButton.setVisibility(show ? VISIBLE : GONE);
        // The clarity text is set even when the button is hidden.
        clarityButton.setText(clarity);
    }

    /** Shows the barrage switch, the send-barrage button, the gift effects switch and the effects settings. */
    public void setBarrageEnabled(boolean enabled) {
        int v = enabled ? VISIBLE : GONE;
        barrageBox.setVisibility(v);
        sendBarrageButton.setVisibility(v);
        giftChatBox.setVisibility(v);
        settingsButton.setVisibility(v);
    }

    /** 1 when barrages are shown, 0 when turned off. */
    public int getBarrageStatus() {
        return barrageBox.isChecked() ? 1 : 0;
    }

    public void setGiftVisible(boolean visible) {
        giftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAnchorInfo(String headPic, String nickname, String countText) {
        // Given straight to the Fresco view; a null nickname or count falls back to empty text.
        anchorHead.setImageURI(headPic);
        anchorName.setText(nickname == null ? "" : nickname);
        anchorCount.setText(countText == null ? "" : countText);
    }

    /** Reads the stored settings back into the switches. */
    public void refreshSetting() {
        // Defaults to on when nothing has been stored yet.
        giftChatBox.setChecked(SpHelper.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true));
    }

    public void setSnapshotVisible(boolean visible) {
        snapshotVisible = visible;
    }

    public void setMuteVisible(boolean visible) {
        muteVisible = visible;
    }

    public void setScaleVisible(boolean visible) {
        scaleVisible = visible;
    }

    public void setCollectVisible(boolean visible) {
        collectVisible = visible;
    }

    public void setLikeVisible(boolean visible) {
        likeVisible = visible;
    }

    public void setMobileNetworkPlay(boolean allowed) {
        mobileNetworkPlay = allowed;
    }

    public void setHdOptionShown(boolean shown) {
        hdOptionShown = shown;
    }

    public void setAudioModeShown(boolean shown) {
        audioModeShown = shown;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending hide and progress runnables are dropped so they don't run on a detached view.
        removeCallbacks(autoHide);
        removeCallbacks(progressTick);
        super.onDetachedFromWindow();
    }
}
