/*
 * Sets up a DanmakuView for live chat and adds scrolling text to it. init must run first: it
 * builds the DanmakuContext, prepares the view with a parser that yields no items, and starts the
 * view once the prepared callback fires. After that, addBarrage creates one right-to-left
 * scrolling item per call. Calls made before the view is prepared, or with null text, are dropped.
 */
package com.obvizo.obvizo.view;

import android.graphics.Color;
import android.util.TypedValue;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * The barrage over the live video: prepares the DanmakuView once and scrolls each chat line across it,
 * the user's own lines framed.
 */
public class BarrageController {
    DanmakuView danmakuView;
    DanmakuContext danmakuContext;

    public BarrageController(DanmakuView danmakuView) {
        this.danmakuView = danmakuView;
    }

    public void init() {
        danmakuContext = DanmakuContext.create();
        // Text gets a stroke of width 3. Merging is off, so identical lines each scroll across.
        // Scrolling runs at 1.2 times the library's default speed.
        danmakuContext.setDanmakuStyle(DanmakuContext.STYLE_STROKEN, 3)
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f);
        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                // Drawing starts only here, after preparation has finished.
                danmakuView.start();
            }

            @Override
            public void updateTimer(DanmakuTimer timer) {
            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
            }

            @Override
            public void drawingFinished() {
            }
        });
        danmakuView.prepare(new BaseDanmakuParser() {
            @Override
            protected IDanmakus parse() {
                // An empty list: the barrage has no preset items, and every item comes from
                // addBarrage.
                return new Danmakus();
            }
        }, danmakuContext);
        // Caches drawn items so that each frame costs less to redraw.
        danmakuView.enableDanmakuDrawingCache(true);
    }

    public void addBarrage(String text, boolean isMine) {
        if (danmakuContext == null || !danmakuView.isPrepared() || text == null)
            return;
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        danmaku.text = text;
        danmaku.padding = 5;
        // 16sp is converted to px with the view's metrics, so the size follows the user's font
        // scale.
        danmaku.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, danmakuView.getResources().getDisplayMetrics());
        danmaku.textColor = Color.WHITE;
        danmaku.textShadowColor = Color.BLACK;
        // Only the user's own lines get a border. Other lines have none.
        if (isMine)
            danmaku.borderColor = Color.GREEN;
        // Timed 500 ms after the view's current time, so the item enters shortly after it is added
        // instead of at a time that has already passed.
        danmaku.setTime(danmakuView.getCurrentTime() + 500);
        danmakuView.addDanmaku(danmaku);
    }
}
