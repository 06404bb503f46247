/*
 * Keeps the surface sized to the video and turns taps into show/hide of either the controller or
 * the lock box. The lock state comes from the CheckBox given to setLockView: checking it calls
 * setLock, which hides the controller, and from then on taps toggle only the box. VideoPlayer
 * reports the video size through setVideoSize, which starts a new layout pass so onMeasure can fit
 * the surface to the new ratio.
 */
package com.obvizo.obvizo.view.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The surface the player draws on, kept at the video's aspect ratio. A tap shows or hides the
 * controller; while locked, a tap only shows or hides the lock box.
 */
public class NEVideoView extends SurfaceView {

    public boolean isFullScreen;

    private NEMediaController controller;
    private CheckBox lockView;
    private boolean locked;
    private int videoWidth, videoHeight;

    public NEVideoView(Context context) {
        super(context);
    }

    public NEVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(NEMediaController controller) {
        this.controller = controller;
    }

    public void setLockView(CheckBox box) {
        lockView = box;
        // The box is the source of the lock: checking or unchecking it by hand goes straight into
        // setLock.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setLock(checked);
            }
        });
    }

    public void setLock(boolean lock) {
        locked = lock;
        // Comparing with isChecked first stops a loop, since setChecked fires the listener above,
        // which calls setLock again; with the same state the second call changes nothing.
        if (lockView != null && lockView.isChecked() != lock) lockView.setChecked(lock);
        // Locking hides the controller at once, so the screen shows only the video and, on a tap,
        // the lock box.
        if (lock && controller != null) controller.hide();
    }

    public void showLockView() {
        if (lockView != null) lockView.setVisibility(View.VISIBLE);
    }

    public void hideLockView() {
        if (lockView != null) lockView.setVisibility(View.GONE);
    }

    /**
     * Package-private so only VideoPlayer feeds it the size. requestLayout makes onMeasure run
     * again with the new ratio.
     */
    void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so the view goes on to receive the gesture up to ACTION_UP.
        // Only ACTION_UP acts, so one tap toggles once and not once per event.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        if (locked) {
            if (lockView != null && lockView.getVisibility() == View.VISIBLE) hideLockView();
            else showLockView();
        } else if (controller != null) {
            if (controller.getVisibility() == View.VISIBLE) controller.hide();
            else controller.show();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the size the parent offers, and the video's own size only when the
        // parent leaves it unspecified.
        int w = getDefaultSize(videoWidth, widthMeasureSpec);
        int h = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Shrinks whichever side is too long for the ratio. A 1920x1080 video in a 720x720 box
            // gives 1920*720 > 720*1080, so h = 720*1080/1920 = 405. While either video size is 0,
            // the parent's size is kept unchanged.
            if (videoWidth * h > w * videoHeight) h = w * videoHeight / videoWidth;
            else w = h * videoWidth / videoHeight;
        }
        setMeasuredDimension(w, h);
    }
}
