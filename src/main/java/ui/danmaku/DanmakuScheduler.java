/*
 * Decides which items the view holds, based on the player position, and keeps the view's rendering
 * clock in step with play and pause. Items sit in one array ordered by timeMs. updateDanmakus
 * keeps a window running from 10 s before the adjusted position to 120 s after it, filled through
 * findDanmakus either by a clear-and-reload or by appending only what lies past the old windowEnd.
 * Player callbacks arrive through PlayerEventBridge. Bumping generation on a media change or view
 * clear makes a late DispatchTask handoff get dropped.
 */
package ui.danmaku;

import task.UpdateRunnable;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 弹幕调度器：控制器
 * <p>
 * 持有播放器监听器和定时更新，通过 view 驱动渲染。
 * 负责时间窗口管理和弹幕调度。
 */
public final class DanmakuScheduler {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 原子状态
    public final AtomicInteger generation = new AtomicInteger();
    /**
     * When false, updateFromPlayer does nothing and scheduleUpdate only cancels the pending task.
     */
    public boolean enabled = true;

    // 播放器引用
    public Player player;
    // 弹幕视图
    public DanmakuView view;

    // 弹幕数据：已按时间排序，二分查找
    public DanmakuItem[] danmakus = new DanmakuItem[0];

    // 时间窗口管理
    public long windowStart;      // 缓冲窗口起始
    /**
     * Both bounds are Long.MIN_VALUE after resetTimestamps, which puts any position outside the
     * window and forces the next check to rebuild.
     */
    public long windowEnd;      // 缓冲窗口结束
    public final long maxWindowMs = 120000L;
    public final long seekThresholdMs = 10000L;        // 重建窗口时起点向前回退量
    // 预加载阈值
    public final long preloadMs = 30000L;
    // 配置
    public DanmakuConfig config = DanmakuConfig.DEFAULT;
    // 定时更新任务
    public final UpdateRunnable updateTask = new UpdateRunnable(this, 6);
    public final PlayerEventBridge listener = new PlayerEventBridge(this);
    public HandlerThread updateThread;
    public Handler updateHandler;

    public final HashSet<DanmakuItem> pendingDanmakus = new HashSet<>();
    public final HashSet<DanmakuItem> dirtyDanmakus = new HashSet<>();

    public DanmakuScheduler() {
        resetTimestamps();
    }

    /**
     * An item passes only if its type's toggle is on. Mode 2 also needs advancedVisible, and other
     * modes always pass.
     */
    public static boolean shouldRender(DanmakuItem d, DanmakuConfig c) {
        // Types other than 1, 4, 5, 6 and 7 are never rendered.
        return switch (d.type) {
            case 1 -> c.scrollVisible;
            case 7 -> c.specialVisible;
            case 6 -> c.reverseScrollVisible;
            case 4 -> c.bottomVisible;
            case 5 -> c.topVisible;
            default -> false;
        } && (switch (d.mode) {
            case 1 -> true;
            case 2 -> c.advancedVisible;
            default -> true;
        });
    }

    /**
     * Returns a new empty array for null or empty input; otherwise it sorts an array copy, leaving
     * the list's order untouched. The binary searches in findDanmakus rely on the array being
     * ordered by timeMs.
     */
    public static DanmakuItem[] toSortedArray(List<DanmakuItem> list) {
        if (list != null && !list.isEmpty()) {
            DanmakuItem[] arr = list.toArray(new DanmakuItem[0]);
            Arrays.sort(arr, DanmakuItem.TIME_COMPARATOR);
            return arr;
        }
        return new DanmakuItem[0];
    }

    /**
     * With no player the window is loaded from position 0. With a player, updateFromPlayer(true)
     * uses the current position, and because resetTimestamps ran first, its window check always
     * rebuilds.
     */
    public void setDanmakus(DanmakuItem[] sorted) {
        danmakus = sorted;
        resetTimestamps();
        if (player != null) {
            updateFromPlayer(true);
        } else if (view != null) {
            updateDanmakus(0, true);
        }
    }

    public void clearPending() {
        pendingDanmakus.clear();
        dirtyDanmakus.clear();
    }

    /**
     * Bumping generation first means a sort still running for the previous item will not install
     * its result.
     */
    public void onMediaItemChanged() {
        generation.incrementAndGet();
        clearPending();
        danmakus = new DanmakuItem[0];
        resetTimestamps();
        if (view != null) view.clearDanmakus();
    }

    public void updateDanmakus(long playbackPositionMs, boolean force) {
        // Example: position 10000 with offsetMs 2000 gives tPlaying 8000, a target window [8000,
        // 128000], and a rebuild start of -2000.
        long tPlaying = playbackPositionMs - config.offsetMs;  // 播放进度
        // 计算需要显示的窗口
        long windowStartMs = tPlaying;       // 开始时间
        long windowEndMs = tPlaying + maxWindowMs; // 结束时间

        if (danmakus.length == 0) {
            if (view != null && force) {
                view.clearDanmakus();
            }
            this.windowStart = windowStartMs - seekThresholdMs;
            this.windowEnd = windowEndMs;
            return;
        }

        // rebuild is true after a seek out of the window or after resetTimestamps; shouldUpdate is
        // true once less than 30 s of loaded time remains ahead, e.g. windowEnd 120000 with
        // tPlaying 95000 leaves 25000.
        boolean rebuild = tPlaying < windowStart || tPlaying > this.windowEnd;
        boolean shouldUpdate = this.windowEnd - tPlaying < preloadMs;

        if (!force && !rebuild && !shouldUpdate) {
            return;
        }

        // Append case: only items with timeMs in (windowEnd, tPlaying + 120000] are added, so
        // items already in the view are not added twice, and windowStart is kept.
        if (!force && !rebuild) {
            // 需要补充新窗口
            if (view != null) {
                List<DanmakuItem> newDanmakus = findDanmakus(danmakus, this.windowEnd + 1, windowEndMs);
                if (!newDanmakus.isEmpty()) {
                    view.addDanmakus(newDanmakus);
                }
            }
        } else {
            // The rebuild start moves back by seekThresholdMs so items timed up to 10 s before the
            // position are loaded too.
            windowStartMs = windowStartMs - seekThresholdMs;
            if (view != null) {
                view.clearDanmakus();
                List<DanmakuItem> newDanmakus = findDanmakus(danmakus, windowStartMs, windowEndMs);
                if (!newDanmakus.isEmpty()) {
                    view.addDanmakus(newDanmakus);
                }
            }
            this.windowStart = windowStartMs;
        }
        this.windowEnd = windowEndMs;
    }

    public void resetTimestamps() {
        windowStart = Long.MIN_VALUE;
        windowEnd = Long.MIN_VALUE;
    }

    /**
     * Removing the pending post first keeps at most one updateTask queued; when disabled or
     * lacking a player or view, the call only cancels.
     */
    public void scheduleUpdate() {
        mainHandler.removeCallbacks(updateTask);
        if (enabled && player != null && view != null) {
            mainHandler.postDelayed(updateTask, 1000);
        }
    }

    /**
     * 设置播放器。传入 null 表示清除。
     */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }

        if (this.player != null) {
            this.player.removeListener(listener);
        }
        // 通知视图停止渲染并释放资源
        if (view != null) view.release();

        this.player = player;
        if (this.player != null) {
            this.player.addListener(listener);
            if (enabled) {
                updateFromPlayer(true);
            }
        }

        scheduleUpdate();
    }

    /**
     * 设置弹幕绘制视图（DanmakuView）。传入 null 表示清除。
     */
    public void setDanmakuView(DanmakuView danmakuView) {
        if (view == danmakuView) {
            return;
        }

        // Only clearing with null bumps generation, empties the pending sets and quits the update
        // thread; switching to another view keeps all three.
        boolean clearing = danmakuView == null;
        if (view != null) {
            if (clearing) {
                generation.incrementAndGet();
                clearPending();
                if (updateThread != null) {
                    updateThread.quit();
                    updateThread = null;
                    updateHandler = null;
                }
            }
            // 停止旧视图渲染
            view.release();
        }

        this.view = danmakuView;

        if (this.view != null) {
            this.view.setConfig(config);
            this.view.setDrawEnabled(enabled);
            if (player != null && enabled) {
                // Resetting the window makes updateFromPlayer reload the items into the new view
                // instead of trusting a window built for the old one.
                resetTimestamps();
                updateFromPlayer(true);
            }
        }

        scheduleUpdate();
    }

    public void updateFromPlayer(boolean positionChanged) {
        if (!enabled || view == null || player == null) return;

        long tPlaying = player.getCurrentPosition();
        view.setPlaybackSpeed(player.getPlaybackParameters().speed);

        if (positionChanged) {
            // 检查是否需要重建窗口
            long windowStartMs = tPlaying - config.offsetMs;
            // A seek inside the current window leaves the loaded items alone and only resyncs the
            // clock below.
            if (windowStartMs < windowStart || windowStartMs > windowEnd) {
                updateDanmakus(tPlaying, true);
            }

            if (player.isPlaying()) {
                if (!view.clock.active) {
                    view.startRendering(tPlaying);
                } else {
                    view.updateRendering(tPlaying);
                }
            } else {
                if (view.clock.active) {
                    view.updateRendering(tPlaying);
                    if (!view.clock.idle) {
                        view.pauseRendering();
                    }
                }
            }
        } else {
            // 单纯播放/暂停状态变化
            updateDanmakus(tPlaying, false);
            if (player.isPlaying()) {
                if (!view.clock.active) {
                    view.startRendering(tPlaying);
                } else if (view.clock.idle) {
                    // The active and idle flags are rechecked under frameLock because they may
                    // change after the unlocked check; resuming sets the clock base to the current
                    // time.
                    synchronized (view.frameLock) {
                        if (view.clock.active && view.clock.idle) {
                            // 从空闲恢复：重设时钟基准并请求重绘
                            view.clock.resumedAtNanos = SystemClock.elapsedRealtimeNanos();
                            view.clock.idle = false;
                            view.postInvalidateOnAnimation();
                        }
                    }
                    view.drawFrame(tPlaying);
                } else {
                    view.drawFrame(tPlaying);
                }
            } else {
                if (view.clock.active && !view.clock.idle) {
                    view.pauseRendering();
                    view.drawFrame(tPlaying);
                }
            }
        }
    }

    /**
     * 二分查找指定时间范围内的所有弹幕
     */
    public List<DanmakuItem> findDanmakus(DanmakuItem[] arr, long startMs, long endMs) {
        if (arr.length == 0 || startMs > endMs) {
            return Collections.emptyList();
        }

        // 二分查找时间范围 [startMs, endMs]
        int from = 0, to = arr.length;
        // Lower bound: from ends at the first index whose timeMs is at least startMs.
        while (from < to) {
            int mid = (from + to) >>> 1;
            if (arr[mid].timeMs < startMs) from = mid + 1;
            else to = mid;
        }
        int i = from;

        to = arr.length;
        int j = 0;
        // Upper bound: j ends at the first index whose timeMs exceeds endMs, so [i, j) covers the
        // inclusive range; times 10, 20, 20, 30 with range [20, 20] give i 1 and j 3.
        while (j < to) {
            int mid = (j + to) >>> 1;
            if (arr[mid].timeMs <= endMs) j = mid + 1;
            else to = mid;
        }

        if (i >= j) {
            return Collections.emptyList();
        }

        DanmakuConfig c = this.config;

        // 数量上限：maxDanmakuCount 的 12 倍，限定在 [300, 2400]
        long rawCap = 12L * Math.max(1, c.maxDanmakuCount);
        // Examples: maxDanmakuCount 150 gives 1800, 10 gives 300, 500 gives 2400, and 0 or a negative
        // value gives 300.
        int mCap = (int) Math.max(300L, Math.min(2400, rawCap));

        // 第一次遍历：计数符合条件的弹幕数量并预查状态
        boolean hasHiddenType = false;
        int validCount = 0;
        for (int k = i; k < j; k++) {
            DanmakuItem item = arr[k];
            if (shouldRender(item, c)) validCount++;
            else hasHiddenType = true;
        }
        if (validCount == 0) return Collections.emptyList();

        // 没超额：无需过滤，直接返回
        if (validCount <= mCap) {
            if (!hasHiddenType) {
                // 全部可渲染：零分配视图
                // This view is backed by the danmakus array and has a fixed size.
                return Arrays.asList(arr).subList(i, j);
            }
            // 有隐藏：一次遍历复制过滤
            ArrayList<DanmakuItem> result = new ArrayList<>(validCount);
            for (int k = i; k < j; k++) {
                DanmakuItem item = arr[k];
                if (shouldRender(item, c)) result.add(item);
            }
            return result;
        }

        // 第二次遍历：超额则一次遍历做均匀采样
        ArrayList<DanmakuItem> result = new ArrayList<>(mCap);
        int count = 0;      // 累计符合条件的弹幕数
        int sampled = 0;    // 已采样数
        for (int k = i; k < j && sampled < mCap; k++) {
            DanmakuItem item = arr[k];
            if (shouldRender(item, c)) {
                // An item is taken once its running position among visible items reaches sampled *
                // validCount / mCap, which spreads the picks evenly. With validCount 3600 and mCap
                // 1800 it takes every second visible item: counts 0, 2, 4 and so on. The long cast
                // keeps the product from overflowing int.
                if (((long) sampled * validCount) / mCap <= count) {
                    sampled++;
                    result.add(item);
                }
                count++;
            }
        }
        return result;
    }
}
