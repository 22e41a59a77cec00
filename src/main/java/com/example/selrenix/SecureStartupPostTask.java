package com.example.selrenix;

import app.channel.ErrorTask;
import app.channel.ValueReplyRunnable;

import com.example.selrenix.MainActivity;
import com.example.selrenix.SecureStartupTransport;

import io.flutter.plugin.common.MethodChannel;

/**
 * Posts the startup query through the startup client on a worker thread, then replies on the main
 * thread: the server's answer, or the error secure_startup_post_failed.
 */
public final class SecureStartupPostTask implements Runnable {
    public final String q;
    public final long timeoutMs;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public SecureStartupPostTask(String q, long timeoutMs, MainActivity activity, MethodChannel.Result result) {
        this.q = q;
        this.timeoutMs = timeoutMs;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            String body = SecureStartupTransport.INSTANCE.post(q, timeoutMs);
            activity.mainHandler.post(new ValueReplyRunnable(result, body, 0));
        } catch (Throwable e) {
            activity.mainHandler.post(new ErrorTask(result, e, 0));
        }
    }
}
