/*
 * Runs a queue of gift rows with at most MAX_ROWS on screen. addGift queues the data and calls
 * next, which gets a row from the adapter, starts its enter animation and schedules its exit after
 * getDuration ms. When an exit finishes, remove drops the row and calls next again to pull in the
 * next queued gift. Rows are keyed by the identity of the data object, so updateGift must be given
 * the same instance that was added.
 */
package com.obvizo.obvizo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays gift rows one above the other: each row enters, stays for the adapter's duration and exits;
 * rows beyond MAX_ROWS wait in a queue. A row still shown can be updated (its count) and stays longer.
 */
public class GiftPlayLayout extends LinearLayout {

    public static final int MAX_ROWS = 2;

    public interface GiftPlayAdapter {
        View getView(Object data, View convertView);

        Animator getEnterAnimator(View view);

        Animator getExitAnimator(View view);

        int getDuration(Object data);
    }

    GiftPlayAdapter adapter;
    final List<Object> queue = new ArrayList<>();
    final Map<Object, View> shown = new IdentityHashMap<>();
    /**
     * One pending exit per shown row, so rescheduling can cancel the earlier one.
     */
    final Map<Object, Runnable> exits = new IdentityHashMap<>();
    /**
     * Only stops new rows from starting; rows already shown still run their exit timers, and
     * resume fills any free rows at once.
     */
    boolean paused;

    public GiftPlayLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public GiftPlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(GiftPlayAdapter adapter) {
        this.adapter = adapter;
    }

    public void addGift(Object data) {
        queue.add(data);
        next();
    }

    /** Shows a changed row again and restarts its stay; a queued one just waits. */
    public void updateGift(Object data) {
        View view = shown.get(data);
        if (view == null || adapter == null)
            return;
        // The existing view is passed as convertView so the adapter can rebind the row in place.
        adapter.getView(data, view);
        scheduleExit(data, view);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        next();
    }

    void next() {
        if (adapter == null || paused)
            return;
        while (!queue.isEmpty() && shown.size() < MAX_ROWS) {
            Object data = queue.remove(0);
            View view = adapter.getView(data, null);
            shown.put(data, view);
            addView(view);
            Animator enter = adapter.getEnterAnimator(view);
            if (enter != null)
                enter.start();
            scheduleExit(data, view);
        }
    }

    void scheduleExit(final Object data, final View view) {
        // Cancelling the old runnable is what lets an update restart the stay; otherwise the first
        // timer would still remove the row.
        Runnable old = exits.get(data);
        if (old != null)
            removeCallbacks(old);
        Runnable exit = new Runnable() {
            @Override
            public void run() {
                exits.remove(data);
                Animator animator = adapter.getExitAnimator(view);
                if (animator == null) {
                    remove(data, view);
                    return;
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        remove(data, view);
                    }
                });
                animator.start();
            }
        };
        exits.put(data, exit);
        postDelayed(exit, adapter.getDuration(data));
    }

    void remove(Object data, View view) {
        // Guards against removing the same row twice; next then fills the freed slot.
        if (shown.remove(data) == null)
            return;
        removeView(view);
        next();
    }
}
