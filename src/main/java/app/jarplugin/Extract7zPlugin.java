/*
 * Flutter plugin that extracts 7z archives and reports progress over the channel
 * com.selrenix/archive_extract. onMethodCall checks the extract7z arguments and queues an
 * ExtractTask on a single-thread executor, so extractions run one at a time in call order.
 * extractArchive reads the archive twice: a first pass sums the bytes that will be written, and a
 * second pass hands each entry to extractEntry, which writes it under the destination and feeds
 * one shared ProgressTracker. Progress events and the final reply are posted to mainHandler, so
 * channel traffic stays on the main looper.
 */
package app.jarplugin;

import android.os.Handler;
import android.os.Looper;

import app.text.ConcatHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

public final class Extract7zPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine; EventDispatchTask reads it directly, so the plugin must be
     * attached before any progress is posted.
     */
    public MethodChannel channel;
    /**
     * Main-looper handler that ProgressTracker and ExtractTask post to from the worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a second extract7z waits for the first to finish; it is stopped with
     * shutdownNow on detach.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Must be called right after getNextEntry returned archiveEntry, because read pulls that
     * entry's bytes from the same reader; skipping an entry's bytes is left to the reader.
     */
    public static void extractEntry(SevenZFile archiveReader, File outputDir, SevenZArchiveEntry archiveEntry, ProgressTracker progressTracker) throws IOException {
        // Anti-items, and entries with a null or blank name, write nothing.
        if (archiveEntry.isAntiItem()) return;
        String path = archiveEntry.getName();
        if (path == null || StringsKt.isBlank(path)) return;

        // Backslashes become '/' and outer whitespace goes, so a name such as \dir\f.txt becomes
        // /dir/f.txt, then dir/f.txt once the loop strips leading slashes.
        String normalized = StringsKt.trim((CharSequence) StringsKt.replace(path, '\\', '/', false)).toString();
        // 去掉开头所有的 '/'
        int start = 0;
        while (start < normalized.length() && normalized.charAt(start) == '/') {
            start++;
        }
        String relative = normalized.substring(start);
        // A name made only of slashes, such as "//", ends up empty here and fails the whole
        // extraction instead of being skipped.
        if (relative.length() == 0) throw new IOException("压缩包内存在空路径条目");

        File target = new File(outputDir, relative);
        // Canonical paths resolve ".." and symlinks, so an entry like a/../../x lands outside
        // outputDir and is rejected; the separator suffix stops a sibling such as /out2 passing a
        // prefix check against /out.
        String canonicalParent = outputDir.getCanonicalPath();
        String canonicalTarget = target.getCanonicalPath();
        // 目标必须位于解压目录之内
        if (!canonicalTarget.equals(canonicalParent) &&
            !StringsKt.startsWith(canonicalTarget, canonicalParent + File.separator, false)) {
            throw new IOException("检测到非法路径穿越条目: ".concat(path));
        }

        // An existing directory is accepted as is; directories never write bytes or report
        // progress.
        if (archiveEntry.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException(ConcatHelper.concat("无法创建目录: ", target.getAbsolutePath()));
            }
            return;
        }

        // Parents are made here as well, because a file entry can appear without a directory entry
        // before it.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException(ConcatHelper.concat("无法创建父目录: ", parent.getAbsolutePath()));
        }

        // Entries without a stream get an empty file, and an existing file is left as it is.
        if (archiveEntry.hasStream()) {
            // FileOutputStream truncates an existing file, so an entry replaces whatever is
            // already at target.
            try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(target))) {
                byte[] buf = new byte[8192];
                long remaining = archiveEntry.getSize();
                while (true) {
                    // A positive size bounds the reads; with size 10000 they are 8192 then 1808. A
                    // negative size reads until the reader returns 0 or less.
                    int toRead = (remaining == 0) ? 0 : (remaining > 0) ? (int) Math.min(8192, remaining) : 8192;
                    if (toRead <= 0) break;
                    int n = archiveReader.read(buf, 0, toRead);
                    if (n <= 0) break;
                    fos.write(buf, 0, n);
                    if (remaining > 0) remaining -= n;
                    if (n > 0) {
                        // currentBytes accumulates over every entry of the archive, not per entry;
                        // reportProgress stores the same value back and decides whether to post.
                        progressTracker.currentBytes += n;
                        progressTracker.reportProgress(progressTracker.currentBytes, false);
                    }
                }
                fos.flush();
            }
        } else if (!target.exists()) {
            target.createNewFile();
        }

        // Timestamp failures are swallowed so a file that was already written never turns into an
        // extraction error.
        try {
            boolean hasModifiedTime = archiveEntry.getHasLastModifiedDate();
            if (hasModifiedTime) {
                target.setLastModified(archiveEntry.getLastModifiedDate().getTime());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the executor thread; any IOException reaches ExtractTask, which turns it into the
     * error reply, and files written before the failure stay on disk.
     */
    public final void extractArchive(File archiveFile, File destinationDir, String requestId) throws IOException {
        if (!archiveFile.exists() || !archiveFile.isFile()) {
            throw new IOException(ConcatHelper.concat("压缩包不存在: ", archiveFile.getAbsolutePath()));
        }
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            throw new IOException(ConcatHelper.concat("无法创建目标目录: ", destinationDir.getAbsolutePath()));
        }

        // 第一遍统计需要写出的总字节数
        long totalSize = 0;
        try (SevenZFile reader = new SevenZFile(archiveFile)) {
            while (true) {
                SevenZArchiveEntry entry = reader.getNextEntry();
                if (entry == null) break;
                // Counts only entries extractEntry fills with bytes; entries whose size is zero or
                // negative add nothing, so their bytes can push currentBytes past totalSize, which
                // reportProgress clamps.
                if (!entry.isAntiItem() && !entry.isDirectory() && entry.hasStream() && entry.getSize() > 0) {
                    totalSize += entry.getSize();
                }
            }
        }

        ProgressTracker progressTracker = new ProgressTracker(this, requestId, totalSize);
        // A forced 0 event announces the request before any bytes are written; with totalSize 0
        // its percent is -1.
        progressTracker.reportProgress(0, true);

        // A fresh reader is needed because the first pass has already walked through every entry.
        try (SevenZFile reader = new SevenZFile(archiveFile)) {
            while (true) {
                SevenZArchiveEntry entry = reader.getNextEntry();
                if (entry == null) break;
                extractEntry(reader, destinationDir, entry, progressTracker);
            }
        }

        // The forced final event reports completed equal to total even if the written count
        // drifted, e.g. 0 of 0 for an archive of only empty files.
        progressTracker.reportProgress(totalSize, true);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The name must match the MethodChannel name used on the Dart side.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.selrenix/archive_extract");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // Removing the handler stops new calls; an extraction already running can still post
        // events through channel.
        channel.setMethodCallHandler(null);
        executor.shutdownNow();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // extract7z is the only method handled; every other name gets notImplemented.
        if ("extract7z".equals(call.method)) {
            String archivePath = call.argument("archivePath");
            String destinationDir = call.argument("destinationDir");
            String requestId = call.argument("requestId");
            // A missing requestId becomes "" so progress events still carry a string.
            if (requestId == null) requestId = "";
            if (archivePath == null || StringsKt.isBlank(archivePath) || destinationDir == null || StringsKt.isBlank(destinationDir)) {
                result.error("invalid_args", "archivePath 或 destinationDir 为空", null);
            } else {
                // The Result is not completed here; ExtractTask answers it later through the main
                // handler.
                executor.execute(new ExtractTask(this, archivePath, destinationDir, requestId, result));
            }
        } else {
            result.notImplemented();
        }
    }
}
