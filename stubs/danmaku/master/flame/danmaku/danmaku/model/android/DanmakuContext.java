// Stand-in for DanmakuFlameMaster's DanmakuContext: the barrage settings and its item factory.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuContext {

    public static final int STYLE_STROKEN = 1;

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    public int style;
    public float scrollSpeedFactor = 1f;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        this.style = style;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    /**
     * The argument is ignored here; in DanmakuFlameMaster, enabling this merges duplicate barrage
     * items.
     */
    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        return this;
    }
}
