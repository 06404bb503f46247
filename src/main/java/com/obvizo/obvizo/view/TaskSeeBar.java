/*
 * A SeekBar that can animate its progress from the current value to a new one.
 */
package com.obvizo.obvizo.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 签到进度条: a SeekBar (100 a day of the streak, max in the layout) whose progress can move animated.
 */
public class TaskSeeBar extends SeekBar {

    public TaskSeeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the progress to the value over half a second. */
    public void setAnimProgress(int progress) {
        // Targets above getMax() are cut to the max; the animator sets "progress" through
        // setProgress.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", getProgress(), Math.min(progress, getMax()));
        animator.setDuration(500);
        animator.start();
    }
}
