/*
 * Holds the running byte count for one extraction request and decides which updates reach Dart.
 * extractEntry adds written bytes to currentBytes and calls reportProgress; extractArchive forces
 * the first and last events. Calls come from the executor thread, while each event is posted to
 * the main handler.
 */
package app.jarplugin;

public final class ProgressTracker {
    public final Extract7zPlugin plugin;
    public final String requestId;
    public final long totalBytes;
    public long currentBytes;
    public long lastReportedBytes;
    public int lastPercent;

    public ProgressTracker(Extract7zPlugin plugin, String requestId, long totalBytes) {
        this.plugin = plugin;
        this.requestId = requestId;
        this.totalBytes = totalBytes;
        // Long.MIN_VALUE marks that nothing has been reported yet, so the first call always posts.
        this.lastReportedBytes = Long.MIN_VALUE;
        this.lastPercent = -1;
    }

    public final void reportProgress(long bytes, boolean force) {
        this.currentBytes = bytes;
        long total = this.totalBytes;
        // Keeps bytes within 0..total, e.g. 1200 against a total of 1000 is sent as 1000; when
        // total is 0 or less, bytes pass through.
        long clamped = bytes < 0 ? 0L : (total <= 0 || bytes <= total) ? bytes : total;
        // Whole percent, e.g. 300 of 1000 gives 30; -1 when total is not positive, leaving only
        // the other triggers.
        int percent = total > 0 ? (int) ((clamped * 100) / total) : -1;
        // 非强制时，仅在首次、完成、增量达到 512KB 或百分比变化时上报
        if (force || this.lastReportedBytes == Long.MIN_VALUE || clamped == total || clamped - this.lastReportedBytes >= 524288 || (percent >= 0 && percent != this.lastPercent)) {
            this.lastReportedBytes = clamped;
            this.lastPercent = percent;
            this.plugin.mainHandler.post(new EventDispatchTask(this.plugin, this.requestId, clamped, total, 0));
        }
    }
}
