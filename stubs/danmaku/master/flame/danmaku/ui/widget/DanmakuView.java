// Stand-in for DanmakuFlameMaster's DanmakuView (the barrage over the live video): it draws nothing, but
// prepares, starts, pauses and keeps the barrage items it was given, so that they can be seen.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.ArrayList;
import java.util.List;

public class DanmakuView extends View {

    /** The items added since the view was prepared, oldest first. */
    public final List<BaseDanmaku> items = new ArrayList<>();
    private DrawHandler.Callback callback;
    private boolean prepared, started, paused;
    private long startTime;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        parser.load();
        post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                if (callback != null) callback.prepared();
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        started = true;
        paused = false;
        startTime = System.currentTimeMillis();
        // Called once here with a zeroed timer; DanmakuFlameMaster calls updateTimer on every
        // frame as its clock moves.
        if (callback != null) callback.updateTimer(new DanmakuTimer());
    }

    public void addDanmaku(BaseDanmaku item) {
        if (!prepared) return;
        items.add(item);
        if (callback != null) callback.danmakuShown(item);
    }

    public long getCurrentTime() {
        // Wall time since start, and it keeps running while paused, unlike DanmakuFlameMaster's
        // clock, which stops on pause.
        return started ? System.currentTimeMillis() - startTime : 0;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void release() {
        prepared = started = false;
        items.clear();
    }
}
