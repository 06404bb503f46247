/*
 * Draws a 270-degree stroked arc whose start angle is turned by a ValueAnimator. The animator runs
 * from 0 to 360 degrees every second, repeating at a constant pace. Each frame stores the angle
 * and invalidates the drawable, and draw then paints the arc at that angle. Colour and stroke
 * width are copied from the builder once, in the constructor, and the builder's size serves as the
 * intrinsic width and height.
 */
package com.obvizo.obvizo.util.loading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A turning arc that shows loading.
 */
public class SpinnerDrawable extends Drawable implements Animatable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final LoadingSpinnerBuilder builder;
    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    /**
     * Current start angle in degrees, from 0 to 360.
     */
    float angle;

    public SpinnerDrawable(LoadingSpinnerBuilder builder) {
        this.builder = builder;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(builder.strokeWidth);
        paint.setColor(builder.color);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Linear, so the turning speed is constant and the wrap from 360 back to 0 shows no jump.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = builder.strokeWidth;
        RectF oval = new RectF(getBounds());
        // The stroke is centred on the oval's edge. Insetting by the full stroke width keeps the
        // round ends inside the bounds.
        oval.inset(inset, inset);
        // The 270-degree sweep leaves a 90-degree gap, which makes the turning visible. Angle 0 is
        // the 3 o'clock position.
        canvas.drawArc(oval, angle, 270f, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return builder.size;
    }

    @Override
    public int getIntrinsicHeight() {
        return builder.size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the gap and the area around the arc are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        // cancel leaves angle at its last value, so the arc stays where it stopped until the
        // spinner is started again.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
