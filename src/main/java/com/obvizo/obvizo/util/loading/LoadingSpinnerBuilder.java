package com.obvizo.obvizo.util.loading;

import android.content.Context;

/**
 * The look of a SpinnerDrawable: colour, stroke width and size (px).
 */
public class LoadingSpinnerBuilder {
    int color = 0xFFFFFFFF;
    float strokeWidth;
    int size;

    public LoadingSpinnerBuilder(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 3 * density;
        size = (int) (36 * density);
    }

    public LoadingSpinnerBuilder setColor(int color) {
        this.color = color;
        return this;
    }
}
