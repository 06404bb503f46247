/*
 * Sets a new Fresco controller on the view for the given URL, and plays animations automatically
 * when asked. A null view is ignored.
 */
package com.obvizo.obvizo.util;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Loads an image URL into a SimpleDraweeView through Fresco.
 */
public class ImageLoader {

    /** animated: play a GIF/WebP animation once loaded. */
    public static void load(SimpleDraweeView view, String url, boolean animated) {
        if (view == null) return;
        // Passing the old controller lets Fresco reuse it instead of building a fresh one for each
        // load.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setAutoPlayAnimations(animated)
                .setOldController(view.getController())
                .build());
    }
}
