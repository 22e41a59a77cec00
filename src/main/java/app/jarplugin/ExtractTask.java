/*
 * Carries one extract7z request onto the plugin's executor thread. run calls extractArchive with
 * the given paths and request id, then posts a success reply through SimpleReplyRunnable or, when
 * an Exception is thrown, logs it and posts an error reply through ErrorReplyRunnable, so Dart's
 * future completes on the main looper.
 */
package app.jarplugin;

import android.os.Handler;
import android.util.Log;

import app.channel.ErrorReplyRunnable;
import app.channel.SimpleReplyRunnable;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;

public final class ExtractTask implements Runnable {
    public final Extract7zPlugin plugin;
    public final String archivePath;
    public final String destinationDir;
    public final String requestId;
    public final Result result;

    public ExtractTask(Extract7zPlugin plugin, String archivePath, String destinationDir, String requestId, Result result) {
        this.plugin = plugin;
        this.archivePath = archivePath;
        this.destinationDir = destinationDir;
        this.requestId = requestId;
        this.result = result;
    }

    @Override
    public final void run() {
        Handler mainHandler = this.plugin.mainHandler;
        try {
            this.plugin.extractArchive(new File(this.archivePath), new File(this.destinationDir), this.requestId);
            // Posted after extractArchive's final forced progress event on the same handler, so
            // Dart receives the last progress before the reply.
            mainHandler.post(new SimpleReplyRunnable(this.result, 2));
        } catch (Exception e) {
            // Any Exception, such as a missing archive or a rejected path, is logged with its
            // stack trace before it is returned.
            Log.e("ArchiveExtractPlugin", "7z 解压失败: " + e.getMessage(), e);
            mainHandler.post(new ErrorReplyRunnable(this.result, e, 2));
        }
    }
}
