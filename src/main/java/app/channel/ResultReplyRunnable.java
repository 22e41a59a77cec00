package app.channel;

import bridge.ResultCallback;

import collections.MapsKt;

import com.example.selrenix.MainActivity;

import core.Pair;

import java.util.UUID;

/**
 * Sends one reply, built from the message, through the result callback. The kind picks the reply's
 * shape.
 */
public final class ResultReplyRunnable implements Runnable {
    public final int kind;
    public final ResultCallback result;
    public final String message;

    public ResultReplyRunnable(ResultCallback resultCallback, String str, int i) {
        this.kind = i;
        this.result = resultCallback;
        this.message = str;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.message;
        ResultCallback resultCallback = this.result;
        switch (i) {
            case 0:
                // The failure goes back as a success reply whose map holds success=false and the
                // message. The caller receives it as data, not as a channel error.
                Boolean bool = Boolean.FALSE;
                UUID uuid = MainActivity.uuid;
                resultCallback.success(MapsKt.mapOf(new Pair("success", bool), new Pair("error", str)));
                return;
            case 1:
                UUID uuid2 = MainActivity.uuid;
                resultCallback.error("UNKNOWN_METHOD", "未知的方法: ".concat(str), null);
                return;
            case 2:
                UUID uuid3 = MainActivity.uuid;
                // Same shape as kind 0, plus an explicit null data entry.
                resultCallback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", str), new Pair("data", null)));
                return;
            default:
                resultCallback.success(str);
                return;
        }
    }
}
