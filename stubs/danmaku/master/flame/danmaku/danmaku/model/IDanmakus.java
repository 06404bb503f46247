// Stand-in for DanmakuFlameMaster's IDanmakus (a set of barrage items).
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    int size();
}
