/*
 * Holds the spinner's look, sized from the screen density: a 3dp stroke and a 36dp square, which
 * at density 2 gives 6px and 72px. Only the colour can be changed.
 */
package com.obvizo.obvizo.util.loading;

import android.content.Context;
import android.graphics.Color;

/**
 * The look of a SpinnerDrawable: colour, stroke width and size (px).
 */
public class LoadingSpinnerBuilder {
    int color = Color.WHITE;
    float strokeWidth;
    int size;

    public LoadingSpinnerBuilder(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 3 * density;
        size = (int) (36 * density);
    }

    public LoadingSpinnerBuilder setColor(int color) {
        this.color = color;
        // Returns itself for chaining. SpinnerDrawable reads the colour only when it is created.
        return this;
    }
}
