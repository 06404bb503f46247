/*
 * Draws the text layout once more with the paint in STROKE style and the stroke colour, then lets
 * TextView draw the normal filled text on top. The fill therefore covers the inner half of the
 * stroke.
 */
package com.obvizo.obvizo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text has an outline of its own colour and width.
 */
public class StrokeTextView extends TextView {
    int strokeColor;
    int strokeWidth;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorStroke(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeWdith(int px) {
        strokeWidth = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of 0 (the default), or no layout yet, skips the outline.
        if (strokeWidth > 0 && getLayout() != null) {
            TextPaint paint = getPaint();
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.save();
            // Same offset TextView uses for its own layout, so the outline lines up with the fill.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            canvas.restore();
            // The paint is the TextView's own, so its style and colour go back before super draws.
            paint.setStyle(style);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
