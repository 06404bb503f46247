// Stand-in for DanmakuFlameMaster's BaseDanmakuParser: gives the barrage its first items.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {

    protected abstract IDanmakus parse();

    /** What the view calls when it is prepared. */
    public IDanmakus load() {
        return parse();
    }
}
