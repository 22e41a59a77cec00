/*
 * The comparison mode is fixed at construction, and only kind 2 is handled; any other kind throws
 * IllegalStateException on its first compare.
 */
package sorting;

import ui.danmaku.DanmakuItem;

import java.util.Comparator;

/**
 * 按 kind 分派的 Comparator
 */
public final class TimeComparator implements Comparator<Object> {
    public final int kind;

    public TimeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 2: // 弹幕按时间升序
                // Long.compare avoids the overflow that subtracting times could cause. Equal times
                // give 0, and arguments that are not DanmakuItem throw ClassCastException.
                return Long.compare(((DanmakuItem) a).timeMs, ((DanmakuItem) b).timeMs);
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
